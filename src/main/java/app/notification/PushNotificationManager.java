/*
 * Turns push intents into notifications or toasts. createNotification sends "UPNS" intents to
 * createUpnsNotification and all others to createFcmNotification. Each of those parses the "JSON"
 * extra and passes it, with the "PSID" and "message_encrypt" extras, to a helper, then confirms
 * receipt through PushManager. Exceptions are printed and swallowed, so a failed parse or display
 * sends no confirmation. showToast reads the same extra and uses lastSeqNo to skip repeated FCM
 * toasts.
 */
package app.notification;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.push.PushHandler;
import app.push.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationManager {
	public static CharSequence name = "";

	/**
	 * Holds the FCM sequence number of the last toast shown; it is static, so every showToast call
	 * shares it.
	 */
	private static String lastSeqNo = "";

	public static void createUpnsNotification(Context context, Intent intent, NotificationBuilder builder) {
		String message = intent.getExtras().getString("JSON");
		String messageEncrypt = intent.getExtras().getString("message_encrypt");
		try {
			new StringBuilder().append("[PushNotificationManager] createUpnsNotification: ").append(message);

			JSONObject jasonObject = new JSONObject(message);
			String pushsvctype = intent.getExtras().getString("PSID");
			// With the "MULTI" push type, a payload without SEQNO (optString gives an empty value
			// when it is absent) is shown through the FCM helper; any other payload goes through
			// the UPNS helper.
			if (PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("MULTI") &&
				 jasonObject.optString("SEQNO").isEmpty()) {
				FcmNotificationHelper.showNotification(context, jasonObject, pushsvctype, messageEncrypt, builder);
			} else {
				UpnsNotificationHelper.showNotification(context, jasonObject, pushsvctype, messageEncrypt, builder);
			}
			// Runs only after display succeeds, because an exception from the helper jumps past
			// it.
			PushManager.getInstance().pushMessageReceiveConfirm(context, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void createFcmNotification(Context context, Intent intent, NotificationBuilder builder) {
		String message = intent.getExtras().getString("JSON");
		String messageEncrypt = intent.getExtras().getString("message_encrypt");
		try {
			new StringBuilder().append("[PushNotificationManager] createFcmNotification: ").append(message);
			String pushsvctype = intent.getExtras().getString("PSID");
			JSONObject jasonObject = new JSONObject(message);
			FcmNotificationHelper.showNotification(context, jasonObject, pushsvctype, messageEncrypt, builder);
			PushManager.getInstance().pushMessageReceiveConfirm(context, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void createNotification(Context context, Intent intent, NotificationBuilder builder, String pushSvcType) {
		try {
			// Only an exact "UPNS" match takes the UPNS path; a null pushSvcType throws here and
			// is caught below.
			if (pushSvcType.equals("UPNS")) {
				createUpnsNotification(context, intent, builder);
			} else {
				createFcmNotification(context, intent, builder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isRestrictedScreen(Context context) {
		return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
	}

	public static void showToast(Context context, Intent intent, String pushSvcType) throws JSONException {

		String jsonMessage = intent.getExtras().getString("JSON");
		JSONObject jsonObject = new JSONObject(jsonMessage);
		String msgText = "";
		String extText = "";
		if ("UPNS".equals(pushSvcType)) // UPNS NOTIFICATION
		{
			if (jsonObject.has("EXT")) {
				extText = jsonObject.optString("EXT");
			}
			msgText = jsonObject.optString("MESSAGE");
		} else // FCM NOTIFICATION
		{
			// Both "aps" and "mps" must be objects, otherwise getJSONObject throws JSONException
			// to the caller.
			JSONObject apsJsonObject = jsonObject.getJSONObject("aps");
			JSONObject mpsJsonObject = jsonObject.getJSONObject("mps");
			if (apsJsonObject.has("alert")) {
				msgText = apsJsonObject.getString("alert");
			}
			if (mpsJsonObject.has("EXT")) {
				extText = mpsJsonObject.optString("EXT");
			}
			// Skip a toast for the same sequence number shown last time
			if (mpsJsonObject.has("seqno")) {
				String currentSeqNo = mpsJsonObject.optString("seqno");
				// Example: seqno "7" shows a toast and records "7", a second "7" returns early,
				// and a later "8" is shown; only back-to-back repeats are dropped.
				if (lastSeqNo.equals(currentSeqNo)) {
					return;
				}
				lastSeqNo = currentSeqNo;
			}
		}

		// Missing fields leave their part empty.
		Toast.makeText(context, msgText + ": " + extText, Toast.LENGTH_SHORT).show();
	}
}
