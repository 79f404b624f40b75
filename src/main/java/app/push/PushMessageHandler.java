/*
 * Receives Firebase Cloud Messaging messages, logs them, and sends each payload down one of two
 * paths: a doze wake-up path or a decrypt-and-broadcast path. messageReceived reads the "message"
 * data field and treats an empty one as "DOZ_DUMMY". It drops batch messages, takes a sequence
 * number from the collapse key or the SEQNO field, and hands off to processPayload, which runs on
 * the main looper. The doze path re-arms two alarms, toggles the UpnsService screen lock on timers
 * and restarts the push worker. The regular path deduplicates by sequence number, decrypts alert
 * and ext when mps.enc is PBK or PVK, and broadcasts the result in two intents.
 */
package app.push;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.push2.UpnsService;
import app.push3.AESUtil;
import app.push3.PushUtils;
import app.push3.PushWorkerManager;

import app.push.common.DebugLog;
import app.push.common.PushConfigInfo;
import app.push.common.PushLog;

import com.google.firebase.messaging.RemoteMessage;

import app.push3.CipherUtil;

import m.client.push.library.receiver.UpnsActionReceiver;
import m.client.push.library.service.GCMIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageHandler {

    /**
     * Created lazily by getInstance on first use and then shared by every caller.
     */
    static PushMessageHandler instance;

    public static PushMessageHandler getInstance() {

        if(instance == null) {
            instance = new PushMessageHandler();
        }
        return instance;

    }

    public void messageReceived(final Context context, RemoteMessage remoteMessage) {


        // File logging is switched on through a post to the main looper, so it runs only after
        // this call has returned to that looper; the log lines below may be written before it
        // takes effect.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                PushConfigInfo pushConfigInfo =  PushHandler.getInstance().getPushConfigInfo(context);
                if(pushConfigInfo != null && pushConfigInfo.getIsFileLog()) {
                    DebugLog.setUseFileLogging(context, "Y", true);
                }
            }
        });

        // A null message is ignored entirely, so nothing is processed or broadcast.
        if(remoteMessage != null) {
            // This try guards only the diagnostic logging, and any failure in it is logged as
            // "messsge is null".
            try {
                DebugLog.i("onMessageReceived", "data : " + remoteMessage.getData().toString());
                DebugLog.i("onMessageReceived", "collapsekey : " + remoteMessage.getCollapseKey());
                DebugLog.i("onMessageReceived", "from : " + remoteMessage.getFrom());
                DebugLog.i("onMessageReceived", "messageid : " + remoteMessage.getMessageId());
                DebugLog.i("onMessageReceived", "msg type : " + remoteMessage.getMessageType());
                DebugLog.i("onMessageReceived", "getTo : " + remoteMessage.getTo());
                DebugLog.i("onMessageReceived", "sentTime : " + remoteMessage.getSentTime());
                DebugLog.i("onMessageReceived", " Ttl : " + remoteMessage.getTtl());
            } catch (Exception e) {
                PushLog.e("messsge is null");
            }
            // msgData is null or empty when the data map has no "message" key; the else branch
            // below replaces that with "DOZ_DUMMY".
            String msgData = remoteMessage.getData().get("message");

            try {
                // Parsing here is only for indented logging (indent 1); a payload containing
                // DOZ_DUMMY is logged as-is.
                if (!TextUtils.isEmpty(msgData) && !msgData.contains("DOZ_DUMMY")) {
                    JSONObject json = new JSONObject(msgData);
                    DebugLog.i("onMessageReceived", json.toString(1));
                } else if(!TextUtils.isEmpty(msgData)) {
                    DebugLog.i("onMessageReceived", msgData);
                } else {
                    // a message without data is handled as a doze wake-up
                    msgData = "DOZ_DUMMY";
                }
            } catch (JSONException e) {
                // A non-JSON payload is only logged, and msgData keeps its value and continues
                // down the method.
                DebugLog.i("onMessageReceived", !TextUtils.isEmpty(msgData) ? msgData.toString() : "data is null");
            }

            if(!msgData.equals("DOZ_DUMMY")) {

                try {
                    JSONObject postload = new JSONObject(msgData);
                    JSONObject aps = postload.optJSONObject("aps");
                    JSONObject mps = postload.optJSONObject("mps");

                    // When mps.batch is "1" the message is dropped; a parse failure here is
                    // ignored, so a non-JSON payload still reaches processPayload.
                    String isBatch = mps != null ? mps.optString("batch") : "";
                    if (isBatch.equals("1")) {
                        return;
                    }
                } catch (JSONException e) {
                }
            }
            if(!TextUtils.isEmpty(msgData)) {
                // The "0" default is replaced by the collapse key, which may be null. If that is
                // empty the SEQNO data field is used, and if both are missing a null seqNo is
                // passed on.
                String seq_no = "0";
                try {
                    seq_no = remoteMessage.getCollapseKey();
                } catch (Exception e) {

                }

                if(TextUtils.isEmpty(seq_no)) {
                    try {
                        seq_no = remoteMessage.getData().get("SEQNO");
                    } catch (Exception e) {

                    }
                }

                processPayload(context, msgData, seq_no);
            }

        }
    }


    /**
     * Token refresh is delegated entirely to PushUtils.newToken.
     */
    public void newToken(Context context) {
        PushUtils.newToken(context);
    }


    /**
     * All work is posted to the main looper, and the checks below use stored sequence numbers so
     * that a repeated delivery returns early.
     */
    private void processPayload(final Context context, final String payload, final  String seqNo) {
        DebugLog.i("notificatoin", payload);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                try {

                    if (!TextUtils.isEmpty(payload)) {
                        // Any payload that contains DOZ_DUMMY anywhere takes the doze path, not
                        // only one equal to it.
                        if (payload.contains("DOZ_DUMMY")) {
                            // doze wake-up: re-arm the alarms and reconnect the push service
                            PushLog.i("UPNS START : true");
                            // UPNS_STOP is cleared before the duplicate check, so even a repeated
                            // wake-up leaves it false.
                            PushUtils.setBoolToStorage("UPNS_STOP", false, context);
                            // Doze wake-ups are deduplicated against their own sequence-number
                            // store (isSavedSeqNos/setPushSeqNos), separate from the FCM store
                            // used below.
                            if (PushUtils.isSavedSeqNos(context, seqNo)) {
                                PushLog.i("UPNS is already received ");
                                return;
                            }
                            PushUtils.setPushSeqNos(context, seqNo);
                            DebugLog.d("GCM IntentService", "[IntentService] DOZ_DUMMY received.");

                            // These steps share one try, so a failure skips the remaining ones;
                            // the delayed tasks below are still scheduled.
                            try {
                                scheduleDozeAlarm(context);
                                scheduleUpnsAlarm(context);
                                UpnsService.getInstance().setScreenLock(true, context);
                                restartConnection(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // After 100 ms, the notification with tag ".DOZE_DUMMY_STRING" and id
                            // 0 is cancelled.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DebugLog.i("GCM IntentService", "[IntentService] doze.");

                                    NotificationManager mNotificationManager = (NotificationManager) context
                                            .getSystemService(Context.NOTIFICATION_SERVICE);

                                    mNotificationManager.cancel(".DOZE_DUMMY_STRING", 0);

                                    DebugLog.d("GCM IntentService", "[IntentService] DOZE NOTIFICATION CANCEL");

                                    boolean isDozeModeDelayConnection = PushUtils.getBoolFromStorage("KEY_IS_DOZEMODE_DELAY_CONNECTION", context, true);
                                    PushLog.i("doze delay :" + isDozeModeDelayConnection);
                                    // Defaults to true. The log below is then posted 3 s later
                                    // instead of running at once.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            DebugLog.d("GCM IntentService", "[IntentService] DOZE MODE GCM Received :: [UPNSCallback] connectionLost:: UPNSService Reconnect");
                                        }
                                    }, isDozeModeDelayConnection ? 3000 : 0);

                                }
                            }, 100);

                            // The screen-lock toggles end in a release: at 5 s the lock is set
                            // false then true, and 15 s later false again, about 20 s after the
                            // payload was handled.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    UpnsService.getInstance().setScreenLock(false, context);
                                    UpnsService.getInstance().setScreenLock(true, context);

                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            UpnsService.getInstance().setScreenLock(false, context);
                                        }
                                    }, 15000);
                                }
                            }, 5000);
                        }else {
                            // A seqNo already in the FCM store means the message was delivered
                            // before, so it is dropped.
                            if (PushUtils.isSavedFCMSeqNos(context, seqNo)) {
                                DebugLog.d("fcm multi push", "============== multiple fcm message seqno [ "+ seqNo +"] exception =============");
                                return;
                            }

                            PushConfigInfo pushConfigInfo = PushHandler.getInstance().getPushConfigInfo(context);
                            // In MULTI push mode, isFirstReceive with channel "fcm" is a second
                            // gate that can drop the message.
                            if (pushConfigInfo.getPropertyPushType().equals("MULTI")) {
                                boolean isFisst = PushUtils.isFirstReceive(context, seqNo, "fcm");
                                if (!isFisst) {
                                    return;
                                }
                            }

                            // The sequence number is recorded only after both gates pass, so a
                            // dropped message does not mark its seqNo as seen.
                            PushUtils.setFCMSeqNos(context, seqNo);


                            // A payload that is not valid JSON throws here, reaches the outer
                            // catch, and nothing is broadcast.
                            JSONObject json = new JSONObject(payload);
                            JSONObject aps = json.optJSONObject("aps");
                            JSONObject mps = json.optJSONObject("mps");

                            String appID = mps.optString("appid");

                            // Both broadcast actions are prefixed with the package name, e.g.
                            // "<package>.GCM_MESSAGE_ARRIVED".
                            final String filterName = context.getPackageName() + ".GCM_MESSAGE_ARRIVED";
                            final String filterBasicName = context.getPackageName() + ".BASIC_MESSAGE_ARRIVED";

                            Intent broadCastIntent = new Intent(filterName);

                            Intent broadCastBasicIntent = new Intent(filterBasicName);



                            // mps.enc chooses how alert and ext are decrypted. PBK uses the key
                            // held by AESUtil, PVK uses the stored GCM_PSID string, and any other
                            // value leaves json unchanged.
                            final String sSubtype = PushUtils.getJsonString(mps, "enc", "");
                            String encKey = "";


                            if (sSubtype.equals("PBK")) {

                                final String sAlert = PushUtils.getJsonString(aps, "alert", "");
                                String sNoti = PushUtils.getJsonString(mps, "ext", "");

                                try {
                                    AESUtil aesUtil = AESUtil.getInstance(context);
                                    // The stored key is itself decrypted, and a 16-character
                                    // result is repeated to 32 characters. If this fails encKey
                                    // stays "", and the decrypt calls below then get that key.
                                    encKey = aesUtil.decrypt(aesUtil.getkey());

                                    if (encKey.length() == 16) {
                                        encKey += encKey;
                                    }

                                } catch (Exception e) {

                                }

                                try {
                                    // Each field is decrypted on its own; a failure only logs and
                                    // leaves that field's encrypted text in json.
                                    String decAlert = new String(CipherUtil.decryptFromBase64(sAlert, encKey));
                                    aps.put("alert", decAlert);
                                    json.put("aps", aps);

                                    PushLog.w("[IntentService] alert decrypted");
                                } catch (Exception e) {
                                    PushLog.e("[IntentService] alert decrypt error");
                                }

                                try {
                                    String decNoti = new String(CipherUtil.decryptFromBase64(sNoti, encKey));
                                    mps.put("ext", decNoti);
                                    json.put("mps", mps);

                                    PushLog.w("[IntentService] ext decrypted");
                                } catch (Exception e) {

                                    PushLog.e("[IntentService] ext decrypt error");

                                }

                            } else if (sSubtype.equals("PVK")) {

                                final String sAlertMePVK = PushUtils.getJsonString(aps, "alert", "");
                                final String sNotiMePVK = PushUtils.getJsonString(mps, "ext", "");

                                // For PVK the stored GCM_PSID string is passed straight to
                                // CipherUtil as the key.
                                String gcmPsid = PushUtils.getStringFromStorage("GCM_PSID", context);

                                try {

                                    String decAlertPVK = new String(CipherUtil.decryptFromBase64(sAlertMePVK, gcmPsid));
                                    aps.put("alert", decAlertPVK);
                                    json.put("aps", aps);

                                    PushLog.w("[IntentService] alert decrypted");
                                } catch (Exception e) {
                                    PushLog.e("[IntentService] alert decrypt error");
                                }

                                try {

                                    String decNotiPVK = new String(CipherUtil.decryptFromBase64(sNotiMePVK, gcmPsid));
                                    mps.put("ext", decNotiPVK);
                                    json.put("mps", mps);

                                    PushLog.w("[IntentService] ext decrypted");
                                } catch (Exception e) {
                                    PushLog.e("[IntentService] ext decrypt error");
                                }
                            }

                            // Both intents carry the same extras: the possibly decrypted JSON, the
                            // PSID, and the untouched payload as a string and as bytes in the
                            // platform default charset.
                            broadCastIntent.putExtra("JSON", json.toString());
                            broadCastIntent.putExtra("PSID", PushUtils.getStringFromStorage("GCM_PSID", context));

                            broadCastIntent.putExtra("ORIGINAL_PAYLOAD_STRING", payload);
                            broadCastIntent.putExtra("ORIGINAL_PAYLOAD_BYTES", payload.getBytes());

                            broadCastBasicIntent.putExtra("JSON", json.toString());
                            broadCastBasicIntent.putExtra("PSID", PushUtils.getStringFromStorage("GCM_PSID", context));

                            broadCastBasicIntent.putExtra("ORIGINAL_PAYLOAD_STRING", payload);
                            broadCastBasicIntent.putExtra("ORIGINAL_PAYLOAD_BYTES", payload.getBytes());

                            // KEY_USE_SCREEN_LOCK defaults to true, in which case the screen lock
                            // is set and then released 15 s later.
                            if (PushUtils.getBoolFromStorage("KEY_USE_SCREEN_LOCK", context, true)) {

                                UpnsService.getInstance().setScreenLock(true, context);

                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        UpnsService.getInstance().setScreenLock(false, context);
                                    }
                                }, 15000);
                            }


                            // Delivery goes through PushUtils, which takes the action suffix and
                            // the prepared intent.
                            PushUtils.registerAndBroadCastForAndroidManifest(context, ".GCM_MESSAGE_ARRIVED", broadCastIntent);
                            PushUtils.registerAndBroadCastForAndroidManifest(context, ".BASIC_MESSAGE_ARRIVED", broadCastBasicIntent);
                        }
                    } else {
                        // An empty payload is only logged.
                        DebugLog.d("GCMIntentService", "JsonString::: " + payload);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets an alarm clock 500 ms ahead that broadcasts to UpnsActionReceiver with request code 0;
     * FLAG_CANCEL_CURRENT replaces any matching earlier PendingIntent.
     */
    static void scheduleDozeAlarm(final Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent dozeIntent = new Intent(context, UpnsActionReceiver.class);
            PendingIntent dozePendingIntent = PendingIntent.getBroadcast(context, 0, dozeIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(System.currentTimeMillis()+ 500, null);
            alarmManager.setAlarmClock(clockInfo, dozePendingIntent);
        } catch (Exception e) {
            // Any failure, including a null AlarmManager, is swallowed and no alarm is set.
            ;
        }
    }

    /**
     * Sets an exact RTC_WAKEUP alarm 2 s ahead that may fire while the device is idle. It carries
     * action "<package>.ACTION_UPNS" and extra BUNDLE ".ALARM_ON", and FLAG_UPDATE_CURRENT updates
     * the extras of a matching PendingIntent.
     */
    private void scheduleUpnsAlarm(final Context context) {
        try {
            Intent intent = new Intent(context, UpnsActionReceiver.class);
            intent.setAction(context.getPackageName()+".ACTION_UPNS");
            intent.putExtra("BUNDLE", ".ALARM_ON");
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // setExactAndAllowWhileIdle requires API level 23; failures are swallowed by the catch
            // below.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pi);

        } catch (Exception e) {
            ;
        }
    }

    /**
     * When KEY_IS_DUMMY_RECONNECT is true, any pending reconnect is cancelled and the worker
     * starts 100 ms later only if UpnsService is not running as a foreground service. Otherwise,
     * including the default false, the worker starts at once.
     */
    private void restartConnection(final Context context) {
        if (PushUtils.getBoolFromStorage("KEY_IS_DUMMY_RECONNECT", context, false)) {
            UpnsService.getInstance().cancelReconnect(context);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!UpnsService.getInstance().getIsForegroundService()) {
                        PushWorkerManager.startWorker(context);
                    }

                }
            }, 100);
        } else {
            PushWorkerManager.startWorker(context);
        }

    }


    /**
     * Sets the component of the given intent to GCMIntentService in this package and starts it, so
     * the passed intent object is modified.
     */
    public void onTaskRemoved(Context context, Intent i) {
        PushLog.e(" app is kill");
        context.startService(i.setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName())));

    }
}
