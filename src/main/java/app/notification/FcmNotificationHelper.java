/*
 * Turns a push payload into a system notification. showNotification takes the title from
 * aps.alert, and the text and sequence number from mps. post, which the UPNS helper calls too,
 * creates the channel, builds the launch intent that carries the payload, posts the notification
 * and hands the payload text to PushManager.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.push.PushManager;

import org.json.JSONObject;

/**
 * Shows an FCM push ({"aps":{"alert",...},"mps":{...}}) as a notification whose tap opens the app's
 * launcher screen with the payload (extras "JSON", "PSID").
 */
public class FcmNotificationHelper {

    public static void showNotification(Context context, JSONObject payload, String psid, String msgEncrypt, NotificationBuilder builder) {
        JSONObject aps = payload.optJSONObject("aps");
        JSONObject mps = payload.optJSONObject("mps");
        // A missing "aps" or "mps" object gives empty strings, not an exception.
        String alert = aps == null ? "" : aps.optString("alert");
        post(context, alert, mps == null ? "" : mps.optString("ext"), payload, psid, mps == null ? "" : mps.optString("seqno"), builder);
    }

    static void post(Context context, String title, String text, JSONObject payload, String psid, String seqNo, NotificationBuilder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (builder == null) {
            // A caller's builder is used as it is; title and text are applied only to this default
            // one.
            builder = new NotificationBuilder().setAutoCancel(true).setContentTitle(title).setContentText(text);
        }
        if (builder.mChannel == null) {
            // Without a channel of its own, the notification goes to a channel whose id and name
            // are the package name; creating it again with the same id does not duplicate it.
            manager.createNotificationChannel(new NotificationChannel(context.getPackageName(), context.getPackageName(), NotificationManager.IMPORTANCE_DEFAULT));
        } else {
            manager.createNotificationChannel(builder.mChannel);
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open == null) {
            // An app without a launcher activity gets a bare intent limited to its package.
            open = new Intent().setPackage(context.getPackageName());
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("JSON", payload.toString()).putExtra("PSID", psid);
        // The same id serves as PendingIntent request code and notification id, so a repeated
        // seqNo replaces the earlier notification and, through FLAG_UPDATE_CURRENT, its extras.
        // Without a seqNo the hash of the payload text is used, so identical payloads replace each
        // other the same way.
        int id = seqNo == null || seqNo.isEmpty() ? payload.toString().hashCode() : seqNo.hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Falls back to a system icon when the app declares none (icon 0).
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        manager.notify(id, PushManager.customBuilder(context, builder, pendingIntent, icon));
        // the notification center's last one (wn2PluginPushNotificationCenterLastOne)
        PushManager.getInstance().setPushJsonData(context, payload.toString());
    }
}
