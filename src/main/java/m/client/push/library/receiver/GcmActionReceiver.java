/*
 * Routes push-service commands sent to this receiver as broadcasts. The action must be the app's
 * package name plus ".ACTION_GCM", and the "BUNDLE" extra names the command. Before anything else,
 * the push configuration is loaded through PushHandler. Each recognised bundle reads its request
 * from a branch-specific extra and hands it to one GcmPushService call on an anonymous subclass.
 * That subclass's taskCompleted copies the result map and, in most branches, broadcasts its string
 * form under the package name plus ".ACTION_COMPLETED", with API_TYPE "GCM" and a reply bundle.
 * Several replies are withheld when the configured push type is "ALL".
 */
package m.client.push.library.receiver;

import app.push.PushHandler;
import app.push2.GcmPushService;
import app.push3.PushUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.push.common.AckRequest;
import app.push.common.DebugLog;
import app.push.common.MessageRequest;
import app.push.common.PushLog;
import app.push.common.PushRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCM 액션을 처리하는  Receiver
 *
 */
public class GcmActionReceiver extends BroadcastReceiver
{
    /**
     * Log tag passed to every DebugLog.d call in this receiver, including those made from the
     * anonymous callbacks.
     */
    private final static String TAG = "GcmActionReceiver";

    /**
     * Checks the bundle and the action, then runs at most one branch. Each branch builds a fresh
     * GcmPushService whose taskCompleted closure captures the final context, so the reply is sent
     * through the same context that received the command.
     */
    @Override
    public void onReceive( final Context context, final Intent intent )
    {
        // GCM 프로퍼티 셋팅
        PushHandler.getInstance().initPushConfigInfo( context );

        // A single try wraps the checks and all dispatch, so any exception thrown while reading
        // extras, casting them or starting a service call is logged and the command is dropped
        // without a reply.
        try
        {
            // The bundle is checked before the action, so an intent without "BUNDLE" is rejected
            // even if its action matches.
            String bundle = intent.getStringExtra( "BUNDLE" );
            if( bundle == null )
            {
                PushLog.i( "[GcmActionReceiver] Empty Bundle !!" );

                return;
            }

            PushLog.v( intent.getStringExtra( "LOCAL_BROADCAST" ) );
            // If the intent carries no action, this call throws; the outer catch logs it and
            // nothing is dispatched.
            PushLog.d( intent.getAction().toString() );
            PushLog.i( intent.getExtras().toString() );

            // The expected action depends on the installed package: for package p, only
            // "p.ACTION_GCM" is accepted, so another app's command action is refused.
            if( !intent.getAction().equals( context.getPackageName() + ".ACTION_GCM" ) )
            {
                PushLog.i( "[GcmActionReceiver] Not Support Action : " + context.getPackageName() + ".ACTION_GCM" );

                return;
            }

            // Bundle names are matched exactly, including the leading dot; ".GCM_GET_REGISTERED"
            // selects this branch, while "GCM_GET_REGISTERED" without the dot reaches the final
            // else.
            if( bundle.equals( ".GCM_GET_REGISTERED" ) )
            {
                // The cast fails with ClassCastException if the extra holds another serializable
                // type. The outer catch then logs it and getregistered is never called.
                final PushRequest pushInfo = ( PushRequest )intent.getSerializableExtra( "regist_push_info" );
                // This anonymous subclass exists only to supply taskCompleted. The service call at
                // the end of the branch is the only way its result reaches listeners.
                GcmPushService gcm = new GcmPushService()
                {
                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        // This local intent shadows the incoming one. From here on, "intent" is
                        // the reply, not the command.
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );
                        try
                        {
                            // The map is copied into a HashMap and sent as its toString text, not
                            // as JSON. For example, entries a=1 and b=2 become "{a=1, b=2}" in
                            // some order. A null map makes putAll throw, and the catch below logs
                            // it without sending.
                            Map< String, String > newMap = new HashMap<String, String>();
                            newMap.putAll( map );

                            intent.putExtra( "RESULT", newMap.toString() );
                            // The reply bundle is the command bundle without its "GCM_" part, so
                            // listeners can match replies to commands.
                            intent.putExtra( "BUNDLE", ".GET_REGISTERED" );

                            PushUtils.sendBroadcast( context, intent );
                        }
                        catch( Exception e )
                        {
                            PushLog.getTraceLog( e );
                        }
                    }
                };

                // Starts the lookup with the request read above, which may be null if the extra
                // was absent.
                gcm.getregistered( context, pushInfo );
            }
            else if( bundle.equals( ".GCM_IS_REGISTERED_SERVICE" ) )
            {
                // This branch reads its request from "upns_checkon_info" rather than
                // "regist_push_info", so the sender must use that key.
                final PushRequest pushInfo = ( PushRequest )intent.getSerializableExtra( "upns_checkon_info" );
                GcmPushService gcm = new GcmPushService()
                {

                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );
                        try
                        {
                            Map< String, String > newMap = new HashMap<String, String>();
                            newMap.putAll( map );
                            // The result is only logged at debug level here; the broadcast below
                            // carries the same text in RESULT.
                            DebugLog.d( TAG, "[GCMActionReceiver] ACTION_GCM_CHECKON_SERVICE task Completed! taskNo: " + newMap.toString() );

                            intent.putExtra( "BUNDLE", ".IS_REGISTERED_SERVICE" );
                            intent.putExtra( "RESULT", newMap.toString() );

                            PushUtils.sendBroadcast( context, intent );
                        }
                        catch( Exception e )
                        {
                            PushLog.getTraceLog( e );
                        }
                    }
                };

                // The completion callback above replies with bundle ".IS_REGISTERED_SERVICE".
                gcm.checkOnService( context, pushInfo );
            }
            else if( bundle.equals( ".GCM_REG_PUSHSERVICE" ) )
            {
                final PushRequest pushInfo = ( PushRequest )intent.getSerializableExtra( "regist_push_info" );
                GcmPushService gcm = new GcmPushService()
                {
                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {

                        // The push type is read when the callback runs, not when the command
                        // arrived, so a configuration change in between affects whether a reply is
                        // sent.
                        String PUSH_TYPE = PushHandler.getInstance().getPushConfigInfo( context ).getPropertyPushType();

                        // With push type "ALL", no reply is broadcast for this command. A null
                        // push type does not equal "ALL", so the reply is still sent.
                        if( "ALL".equals( PUSH_TYPE ) )
                        {
                            return;
                        }

                        try
                        {
                            Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                            intent.putExtra( "API_TYPE", "GCM" );

                            Map< String, String > newMap = new HashMap<String, String>();
                            newMap.putAll( map );
                            PushLog.d( newMap.toString() );

                            intent.putExtra( "BUNDLE", ".REG_PUSHSERVICE" );
                            intent.putExtra( "RESULT", newMap.toString() );

                            PushUtils.sendBroadcast( context, intent );
                        }
                        catch( Exception e )
                        {
                            PushLog.getTraceLog( e );
                        }
                    }
                };

                // Registration starts here. Whether listeners hear about it depends on the
                // push-type check in the callback.
                gcm.registService( context, pushInfo );
            }
            else if( bundle.equals( ".GCM_REG_SERVICE_AND_USER" ) )
            {
                // When push type is "ALL", this branch's reply is gated by a stored flag rather
                // than suppressed outright.
                final PushRequest pushInfo = ( PushRequest )intent.getSerializableExtra( "regist_push_info" );
                GcmPushService gcm = new GcmPushService()
                {
                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );

                        // The copy and the log sit outside the try below, so a null map here
                        // throws out of taskCompleted instead of being caught.
                        Map< String, String > newMap = new HashMap<String, String>();
                        newMap.putAll( map );

                        PushLog.d( newMap.toString() );

                        try
                        {
                            String PUSH_TYPE = PushHandler.getInstance().getPushConfigInfo( context ).getPropertyPushType();

                            if( "ALL".equals( PUSH_TYPE ) )
                            {
                                // KEY_BROADCAST_FCM defaults to false, so in "ALL" mode the reply
                                // is sent only after that flag has been stored as true.
                                boolean isAll = PushUtils.getBoolFromStorage( "KEY_BROADCAST_FCM", context, false );
                                
                                if( isAll )
                                {
                                    intent.putExtra( "BUNDLE", ".REG_SERVICE_AND_USER" );
                                    intent.putExtra( "RESULT", newMap.toString() );

                                    PushUtils.sendBroadcast( context, intent );

                                    // In "ALL" mode the sent result is also logged at info level,
                                    // which the non-"ALL" path does not do.
                                    PushLog.i( newMap.toString() );
                                }
                                else
                                {
                                    return;
                                }
                            }
                            else
                            {
                                // Any push type other than "ALL", including null, always
                                // broadcasts the reply.
                                intent.putExtra( "BUNDLE", ".REG_SERVICE_AND_USER" );
                                intent.putExtra( "RESULT", newMap.toString() );

                                PushUtils.sendBroadcast( context, intent );
                            }
                        }
                        catch( Exception e )
                        {
                        }
                    }
                };

                // Uses the same service call as ".GCM_REG_SERVICE_AND_USER"; the two branches
                // differ only in their completion handling.
                gcm.registServiceAndUser( context, pushInfo );
            }
            else if( bundle.equals( ".GCM_REG_SERVICE_AND_USER_FOR_CHANGE" ) )
            {
                final PushRequest pushInfo = ( PushRequest )intent.getSerializableExtra( "regist_push_info" );
                GcmPushService gcm = new GcmPushService()
                {
                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        // This callback has no try, so any exception from copying the map, reading
                        // the config or broadcasting propagates out of taskCompleted.
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );

                        Map< String, String > newMap = new HashMap<String, String>();
                        newMap.putAll( map );

                        DebugLog.d( TAG, "[GcmActionReceiver] ACTION_REG_PUSHSERVICE task Completed! map.toString(): " + newMap.toString() );

                        String PUSH_TYPE = PushHandler.getInstance().getPushConfigInfo( context ).getPropertyPushType();

                        // In "ALL" mode this reply is always suppressed, unlike the stored-flag
                        // check in the previous branch.
                        if( "ALL".equals( PUSH_TYPE ) )
                        {
                            return;
                        }

                        intent.putExtra( "BUNDLE", ".REG_SERVICE_AND_USER_FOR_CHANGE" );
                        intent.putExtra( "RESULT", newMap.toString() );

                        PushUtils.sendBroadcast( context, intent );
                    }
                };

                // Same registServiceAndUser call as above; listeners tell the two apart by the
                // reply bundle ".REG_SERVICE_AND_USER_FOR_CHANGE".
                gcm.registServiceAndUser( context, pushInfo );
            }
            else if( bundle.equals( ".GCM_UPDATE_PUSHSERVICE_DATE" ) )
            {
                final PushRequest pushInfo = ( PushRequest )intent.getSerializableExtra( "regist_push_info" );
                GcmPushService gcm = new GcmPushService()
                {

                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );

                        Map< String, String > newMap = new HashMap<String, String>();
                        newMap.putAll( map );

                        DebugLog.d( TAG, "[GcmActionReceiver] ACTION_GCM_UPDATE_PUSHSERVICE_DATE task Completed! map.toString(): " + newMap.toString() );

                        // This reply reuses bundle ".REG_PUSHSERVICE", so listeners receive it
                        // exactly like a service registration reply. It is sent regardless of push
                        // type.
                        intent.putExtra( "BUNDLE", ".REG_PUSHSERVICE" );
                        intent.putExtra( "RESULT", newMap.toString() );

                        PushUtils.sendBroadcast( context, intent );
                    }
                };

                gcm.updatePushServiceDate( context, pushInfo );
            }
            else if( bundle.equals( ".GCM_UNREG_PUSHSERVICE" ) )
            {
                // Unregistration needs no request extra; only the context is passed.
                GcmPushService gcm = new GcmPushService()
                {

                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );

                        Map< String, String > newMap = new HashMap<String, String>();
                        newMap.putAll( map );

                        DebugLog.d( TAG, "[GcmActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! map.toString(): " + newMap.toString() );

                        String PUSH_TYPE = PushHandler.getInstance().getPushConfigInfo( context ).getPropertyPushType();

                        if( "ALL".equals( PUSH_TYPE ) )
                        {
                            return;
                        }

                        intent.putExtra( "BUNDLE", ".UNREG_PUSHSERVICE" );
                        intent.putExtra( "RESULT", newMap.toString() );

                        // Reached only when push type is not "ALL".
                        PushUtils.sendBroadcast( context, intent );
                    }
                };

                // Unregisters using only the context.
                gcm.unRegistService( context );
            }
            else if( bundle.equals( ".GCM_REG_USER" ) )
            {
                final PushRequest pushInfo = ( PushRequest )intent.getSerializableExtra( "regist_push_info" );
                GcmPushService gcm = new GcmPushService()
                {

                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );

                        Map< String, String > newMap = new HashMap<String, String>();
                        newMap.putAll( map );

                        DebugLog.d( TAG, "[GcmActionReceiver] ACTION_REG_USER task Completed! map.toString(): " + newMap.toString() );

                        String PUSH_TYPE = PushHandler.getInstance().getPushConfigInfo( context ).getPropertyPushType();

                        // As with service registration, user registration replies are withheld
                        // when push type is "ALL".
                        if( "ALL".equals( PUSH_TYPE ) )
                        {
                            return;
                        }

                        intent.putExtra( "BUNDLE", ".REG_USER" );
                        intent.putExtra( "RESULT", newMap.toString() );

                        PushUtils.sendBroadcast( context, intent );
                    }
                };

                gcm.registPushUser( context, pushInfo );

            }
            else if( bundle.equals( ".GCM_UNREG_USER" ) )
            {
                final PushRequest pushInfo = ( PushRequest )intent.getSerializableExtra( "regist_push_info" );
                GcmPushService gcm = new GcmPushService()
                {

                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );

                        Map< String, String > newMap = new HashMap<String, String>();
                        newMap.putAll( map );

                        DebugLog.d( TAG, "[GcmActionReceiver] ACTION_UNREG_USER task Completed! map.toString(): " + newMap.toString() );

                        // The user unregistration reply is sent regardless of push type.
                        intent.putExtra( "BUNDLE", ".UNREG_USER" );
                        intent.putExtra( "RESULT", newMap.toString() );

                        PushUtils.sendBroadcast( context, intent );
                    }
                };

                gcm.unregistPushUser( context, pushInfo );
            }
            else if( bundle.equals( ".GCM_SEND_MESSAGE" ) )
            {
                // Message sending takes a MessageRequest from "send_msg_info" instead of a
                // PushRequest.
                final MessageRequest msgInfo = ( MessageRequest )intent.getSerializableExtra( "send_msg_info" );
                GcmPushService gcm = new GcmPushService()
                {

                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );

                        Map< String, String > newMap = new HashMap<String, String>();
                        newMap.putAll( map );

                        DebugLog.d( TAG, "[GcmActionReceiver] ACTION_SEND_MESSAGE task Completed! map.toString(): " + newMap.toString() );

                        intent.putExtra( "BUNDLE", ".SEND_MESSAGE" );
                        intent.putExtra( "RESULT", newMap.toString() );

                        PushUtils.sendBroadcast( context, intent );
                    }
                };

                gcm.sendMessage( context, msgInfo );
            }
            else if( bundle.equals( ".GCM_READ_CONFIRM" ) )
            {
                // Read and receive acknowledgements both use AckRequest but read different extras:
                // "read_msg_info" here and "receive_msg_info" below.
                final AckRequest ackReadInfo = ( AckRequest )intent.getSerializableExtra( "read_msg_info" );
                GcmPushService gcm = new GcmPushService()
                {

                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );

                        Map< String, String > newMap = new HashMap<String, String>();
                        newMap.putAll( map );
                        DebugLog.d( TAG, "[GcmActionReceiver] ACTION_READ_CONFIRM task Completed! map.toString(): " + newMap.toString() );

                        intent.putExtra( "BUNDLE", ".READ_CONFIRM" );
                        intent.putExtra( "RESULT", newMap.toString() );

                        PushUtils.sendBroadcast( context, intent );
                    }
                };

                gcm.sendReadAck( context, ackReadInfo );
            }
            else if( bundle.equals( ".GCM_RECEIVE_CONFIRM" ) )
            {
                // A missing "receive_msg_info" extra gives a null request, which is still passed
                // to sendSentAck.
                final AckRequest ackSentInfo = ( AckRequest )intent.getSerializableExtra( "receive_msg_info" );
                GcmPushService gcm = new GcmPushService()
                {

                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );

                        Map< String, String > newMap = new HashMap<String, String>();
                        newMap.putAll( map );

                        DebugLog.d( TAG, "[GcmActionReceiver] ACTION_GCM_RECEIVE_CONFIRM task Completed! map.toString(): " + newMap.toString() );

                        intent.putExtra( "BUNDLE", ".RECEIVE_CONFIRM" );
                        intent.putExtra( "RESULT", newMap.toString() );

                        PushUtils.sendBroadcast( context, intent );
                    }
                };

                gcm.sendSentAck( context, ackSentInfo );
            }
            else if( bundle.equals( ".GCM_INITBADGENO" ) )
            {
                // Badge data arrives as a JSON string. If parsing fails, json stays null and the
                // stack trace is printed.
                JSONObject json = null;
                try
                {
                    json = new JSONObject( intent.getStringExtra( "badge_info" ) );
                }
                catch( JSONException e2 )
                {
                    e2.printStackTrace();
                }

                // Holds either the parsed object or null after a parse failure. Either value is
                // passed to initBadgeNo.
                final JSONObject badgeInfo = json;

                GcmPushService gcm = new GcmPushService()
                {

                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );

                        Map< String, String > newMap = new HashMap<String, String>();
                        newMap.putAll( map );

                        DebugLog.d( TAG, "[GcmActionReceiver] ACTION_INITBADGE_COMPLETED task Completed! map.toString(): " + newMap.toString() );

                        intent.putExtra( "BUNDLE", ".INITBADGENO" );
                        intent.putExtra( "RESULT", newMap.toString() );

                        PushUtils.sendBroadcast( context, intent );
                    }
                };

                gcm.initBadgeNo( context, badgeInfo );
            }
            else if( bundle.equals( ".GCM_APPALIVE" ) )
            {
                // App-alive data is parsed the same way as badge data, and null is passed on if
                // parsing fails.
                JSONObject json = null;
                try
                {
                    json = new JSONObject( intent.getStringExtra( "app_alive_info" ) );
                }
                catch( JSONException e2 )
                {
                    e2.printStackTrace();
                }

                final JSONObject badgeInfo = json;

                GcmPushService gcm = new GcmPushService()
                {

                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );

                        Map< String, String > newMap = new HashMap<String, String>();
                        newMap.putAll( map );

                        // Unlike the other branches, this one broadcasts nothing on completion. It
                        // only logs and records the update below.
                        PushLog.d( " [GcmActionReceiver] ACTION_GCM_APPALIVE task Completed! taskNo: " + newMap.toString() );

                        // Records the app-alive update through PushUtils under the key
                        // "GCM_APPALIVE_UPDATE".
                        PushUtils.setAppAliveUpdate( context, "GCM_APPALIVE_UPDATE" );

                    }
                };

                // Starts the app-alive request with the parsed JSON, which may be null.
                gcm.reqAppAvlie( context, badgeInfo );
            }
            else if( bundle.equals( ".GCM_REG_GROUP" ) )
            {
                // Group data is passed as the raw string, without JSON parsing. A missing extra
                // passes null.
                final String groupInfo = intent.getStringExtra( "group_info" );
                GcmPushService gcm = new GcmPushService()
                {
                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );

                        Map< String, String > newMap = new HashMap<String, String>();
                        newMap.putAll( map );

                        DebugLog.d( TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + newMap.toString() );

                        intent.putExtra( "BUNDLE", ".REG_GROUP" );
                        intent.putExtra( "RESULT", newMap.toString() );

                        PushUtils.sendBroadcast( context, intent );
                    }
                };

                gcm.regGroup( context, groupInfo );
            }
            else if( bundle.equals( ".GCM_UNREG_GROUP" ) )
            {
                // Group unregistration reads the same "group_info" key as group registration.
                final String groupInfo = intent.getStringExtra( "group_info" );
                GcmPushService gcm = new GcmPushService()
                {
                    @Override
                    public void taskCompleted( Map< String, String > map )
                    {
                        Intent intent = new Intent( context.getPackageName() + ".ACTION_COMPLETED" );
                        intent.putExtra( "API_TYPE", "GCM" );

                        Map< String, String > newMap = new HashMap<String, String>();
                        newMap.putAll( map );

                        DebugLog.d( TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + newMap.toString() );

                        intent.putExtra( "BUNDLE", ".UNREG_GROUP" );
                        intent.putExtra( "RESULT", newMap.toString() );

                        PushUtils.sendBroadcast( context, intent );
                    }
                };

                // The completion callback above replies with bundle ".UNREG_GROUP".
                gcm.unregGroup( context, groupInfo );
            }
            else
            {
                // Unrecognised bundles are only logged; no service call or reply is made.
                DebugLog.d( TAG, "[GcmActionReceiver] Not supported GCM action!" );
            }

        }
        catch( Exception e )
        {
            // Catches only failures on the receiving path. Exceptions inside taskCompleted are
            // handled, or not, by each callback itself.
            PushLog.getTraceLog( e );
        }
    }

}
