/*
 * Handles push-arrival broadcasts whose actions are the app's package name plus
 * UPNS_MESSAGE_ARRIVED, GCM_MESSAGE_ARRIVED or LOCAL_MESSAGE_ARRIVED, each carrying its payload as
 * a JSON string extra. For the UPNS and GCM actions it first sets the device badge count from the
 * payload. For every action, if the top activity is a MainActivity, it passes the whole payload to
 * that web view's onReceiveAndroidNotification JavaScript function, then posts a system
 * notification.
 */
package kr.co.pelterio.membership.push;

import app.push.PushManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.webview.NavigationStack;

import m.client.android.library.core.view.MainActivity;

import org.json.JSONObject;

import app.notification.PushNotificationManager;
import app.notification.UpnsNotificationHelper;

/**
 * UPNS / GCM 메세지 수신 Receiver
 *
 */
public class MessageArrivedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The outer try also catches failures outside the branch-level tries, such as a null
        // action making getAction().equals throw; these are only logged.
        try {
        // 메시지 수신처리
        if (intent.getAction().equals(context.getPackageName()+".UPNS_MESSAGE_ARRIVED"))   // UPNS 를 통해 수신한 PUSH MESSAGE를 처리하는 분기 [ UPNS_MESSAGE_ARRIVED ]
        {
            try {
                final String jsonData = intent.getExtras().getString("JSON");
                final JSONObject jsonObj = new JSONObject(jsonData);
                // getString throws JSONException when BADGENO is absent, which jumps to the catch
                // below and skips both the web view call and the notification.
                String badgeNumber = jsonObj.getString("BADGENO");
                try {
                    // Only a positive integer sets the badge: "3" sets 3; "0" or "-1" is ignored;
                    // an empty value never reaches parseInt; "abc" throws NumberFormatException,
                    // which is swallowed so handling continues.
                    if (!TextUtils.isEmpty(badgeNumber) && Integer.parseInt(badgeNumber) > 0) {
                        PushManager.getInstance().setDeviceBadgeCount(context, badgeNumber);
                    }
                } catch (NumberFormatException e) {

                }

                // mpapp Browser 화면에서 push 메시지를 수신 하였을 경우 Javascript Event 발생을 한다.
                final Activity activity = NavigationStack.getInstance().getTopActivity();
                // Only a MainActivity exposes the current web view; with any other top activity,
                // the script event is skipped but the notification below is still posted.
                if (activity != null && activity instanceof MainActivity) {
                    // The literal is built before posting so the Runnable captures a finished
                    // final string. Script calls go through runOnUiThread because a WebView must
                    // be used on the UI thread.
                    final String scriptArg = toScriptLiteral(jsonObj);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) activity).getCurrentMPWebView().loadUrl("javascript:onReceiveAndroidNotification( " + scriptArg + ")");
                        }
                    });
                }

				// Runs whether or not the web view was notified; the last argument labels the
				// message source.
				PushNotificationManager.createNotification(context , intent , null, "UPNS");
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }  else  if (intent.getAction().equals(context.getPackageName()+".GCM_MESSAGE_ARRIVED"))	// GCM 을 통해 수신한 PUSH MESSAGE를 처리하는 분기 [ GCM_MESSAGE_ARRIVED ]
        {
            try
            {
                final String jsonData = intent.getExtras().getString("JSON");
                final JSONObject jsonObj = new JSONObject(jsonData);
                // GCM payloads keep the badge inside an "aps" object; a missing "aps" or "badge"
                // throws JSONException, ending this branch the same way as a missing BADGENO.
                JSONObject aps = jsonObj.getJSONObject("aps");
                String badgeNumber = aps.getString("badge");

                try {
                    if (!TextUtils.isEmpty(badgeNumber) && Integer.parseInt(badgeNumber) > 0) {
                        PushManager.getInstance().setDeviceBadgeCount(context , badgeNumber);
                    }
                } catch (NumberFormatException e) {

                }

                final Activity activity = NavigationStack.getInstance().getTopActivity();
                if (activity != null && activity instanceof MainActivity) {
                    final String scriptArg = toScriptLiteral(jsonObj);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) activity).getCurrentMPWebView().loadUrl("javascript:onReceiveAndroidNotification( " + scriptArg + ")");
                        }
                    });
                }
                
				// Same notification call as the UPNS branch, labelled "GCM".
				PushNotificationManager.createNotification(context , intent , null, "GCM");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }  else  if (intent.getAction().equals(context.getPackageName()+".LOCAL_MESSAGE_ARRIVED"))	// wn2PluginPushLocalSchedule 의 알람으로 도착한 LOCAL MESSAGE [ LOCAL_MESSAGE_ARRIVED ]
        {
            try
            {
                // {messageUID, MESSAGE, EXT, WAIT}: shown as a UPNS message is; no server, so no
                // receive ack.
                final JSONObject jsonObj = new JSONObject(intent.getExtras().getString("JSON"));

                // Local messages carry no badge, so this branch goes straight to the script event.
                final Activity activity = NavigationStack.getInstance().getTopActivity();
                if (activity != null && activity instanceof MainActivity) {
                    final String scriptArg = toScriptLiteral(jsonObj);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) activity).getCurrentMPWebView().loadUrl("javascript:onReceiveAndroidNotification( " + scriptArg + ")");
                        }
                    });
                }

                // PSID is read from the intent extras, not from the JSON payload.
                UpnsNotificationHelper.showNotification(context, jsonObj, intent.getExtras().getString("PSID"), null, null);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }   // End of onReceive()

    private static String toScriptLiteral(JSONObject obj)
    {
        return obj.toString()
                .replace("%", "\\u0025")
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }
}   // End of MessageArrivedReceiver class
