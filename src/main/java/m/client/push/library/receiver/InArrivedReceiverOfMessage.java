/*
 * Decides whether the library shows its own notification for an arriving message. If any
 * manifest-declared receiver exists for the package's GCM or UPNS message-arrived action, it does
 * nothing. Otherwise, for the BASIC message-arrived action, it reads the JSON payload, sets the
 * device badge from aps.badge, and may obtain a NotificationBuilder from a class named in stored
 * "CUSTOM_PUSH" via reflection. It then creates the notification using the stored API_TYPE.
 */
package m.client.push.library.receiver;

import app.notification.NotificationBuilder;
import app.notification.PushNotificationManager;
import app.push.PushManager;
import app.push3.PushUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 메시지 수신에 대한 receiver<br>
 * 등록된 Action에 대한 custom receiver가 존재하지 않는 경우 기본 동작인 notification을 생성<br>
 */
public class InArrivedReceiverOfMessage extends BroadcastReceiver
{

    @Override
    public void onReceive( Context context, Intent intent )
    {
    	// Action names are prefixed with this app's package name, so only this app's actions are
    	// queried and matched.
    	String GCM_MESSAGE_ARRIVED = context.getPackageName() + ".GCM_MESSAGE_ARRIVED";
    	String BASIC_MESSAGE_ARRIVED = context.getPackageName() + ".BASIC_MESSAGE_ARRIVED";
    	String UPNS_MESSAGE_ARRIVED = context.getPackageName() + ".UPNS_MESSAGE_ARRIVED";
    	
        try
        {
            String pushType = PushUtils.getStringFromStorage( "API_TYPE", context );

            int flags = 0;

            PackageManager pm = context.getPackageManager();

            List< String > overideReceivers = new ArrayList< String >();

            // queryBroadcastReceivers finds receivers declared in a manifest; receivers registered
            // at runtime are not found here. A flags value of 0 adds no query options.
            List< ResolveInfo > receiverList = pm.queryBroadcastReceivers( new Intent( GCM_MESSAGE_ARRIVED ), flags );

            for( ResolveInfo r : receiverList )
            {
                ActivityInfo info = r.activityInfo;
                if( info != null )
                {
                    overideReceivers.add( info.name );
                }
            }

            receiverList = pm.queryBroadcastReceivers( new Intent( UPNS_MESSAGE_ARRIVED ), flags );

            for( ResolveInfo r : receiverList )
            {
                ActivityInfo info = r.activityInfo;
                if( info != null )
                {
                    overideReceivers.add( info.name );
                }
            }

            // 등록된 custom receiver가 없는 경우에만 기본 notification 생성
            if( overideReceivers.isEmpty() )
            {
                // Any other action does nothing, even when no custom receivers exist.
                if( intent.getAction().equals( BASIC_MESSAGE_ARRIVED ) )
                {
                    String strJson = intent.getExtras().getString( "JSON" );
                    String strOriUri = intent.getExtras().getString( "ORIGINAL_PAYLOAD_STRING" );
                    // Invalid JSON throws JSONException, which the outer catch prints, so no
                    // notification is created.
                    JSONObject objJson = ( new JSONObject( strJson ) ).optJSONObject( "aps" );
                    String strBadgeCount = null;
                    if( objJson != null )
                    {
                        // optString returns "" when "badge" is absent, which the badge check below
                        // skips.
                        strBadgeCount = objJson.optString( "badge" );
                    }
                    else
                    {
                        strBadgeCount = "";
                    }

                    String custompush = PushUtils.getStringFromStorage( "CUSTOM_PUSH", context, "" );
                    NotificationBuilder nBuilder = null;

                    if( !custompush.isEmpty() )
                    {
                        // 저장된 커스텀 알림 클래스를 리플렉션으로 불러와 showNotification 결과를 사용
                        try
                        {
                            Class< ? > clazz = Class.forName( custompush );
                            // The named class must expose a public no-argument getInstance.
                            // Calling it a second time with t as receiver works because the
                            // receiver is ignored for static methods.
                            Method method = clazz.getMethod( "getInstance" );
                            Object t = method.invoke( null );
                            method.invoke( t );
                            Method[] methods = clazz.getMethods();

                            // Every public method named showNotification is called with (intent,
                            // context); if there are several, the last result is kept.
                            for( Method m : methods )
                            {
                                if( m.getName().equals( "showNotification" ) )
                                {
                                    nBuilder = ( ( NotificationBuilder )m.invoke( t, intent, context ) );
                                }
                            }
                        }
                        catch( ClassNotFoundException e )
                        {
                            // ignore
                        }
                    }

                    try
                    {
                        // For example, "3" sets the badge, while "0" and "" are skipped. A
                        // non-numeric badge throws NumberFormatException, which is ignored.
                        if( !TextUtils.isEmpty( strBadgeCount ) && Integer.parseInt( strBadgeCount ) > 0 )
                        {
                            PushManager.getInstance().setDeviceBadgeCount( context, strBadgeCount );
                        }
                    }
                    catch( NumberFormatException nfe )
                    {
                        // ignore
                    }

                    // Without a custom builder, null is passed and PushNotificationManager
                    // receives no builder.
                    if( nBuilder != null )
                    {
                        PushNotificationManager.createNotification( context, intent, nBuilder, pushType );
                    }
                    else
                    {
                        PushNotificationManager.createNotification( context, intent, null, pushType );
                    }
                }
            }

        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
}
