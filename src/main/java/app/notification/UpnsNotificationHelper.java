package app.notification;

import android.content.Context;

import org.json.JSONObject;

/**
 * Shows a UPNS push ({MESSAGE, EXT, SEQNO, ...}) the way FcmNotificationHelper shows an FCM one.
 */
public class UpnsNotificationHelper {

    public static void showNotification(Context context, JSONObject payload, String psid, String msgEncrypt, NotificationBuilder builder) {
        FcmNotificationHelper.post(context, payload.optString("MESSAGE"), payload.optString("EXT"), payload, psid, payload.optString("SEQNO"), builder);
    }
}
