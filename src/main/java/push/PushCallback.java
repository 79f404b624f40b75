/*
 * Handles events from a push client connection. A lost connection makes the UpnsService singleton
 * reconnect unless its connect task is running, and ping responses stamp the static
 * lastResponseTime that checkPingTime compares with a period. Payloads are read as UTF-8:
 * "#SYSMSG_" strings become server commands, while other text is URL-decoded unless the push type
 * is "UPNC" and then parsed as HEADER/BODY JSON. SENDMSG bodies are deduplicated by sequence
 * number and broadcast as two intents, followed by delayed setScreenLock and foreground-stop
 * steps.
 */
package push;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.push.common.DebugLog;
import app.push.common.PushLog;

import app.push2.UpnsService;

import app.push3.PushUtils;

import app.push.PushHandler;

import app.push3.CipherUtil;

import client.DeliveryToken;
import client.MessageCallback;
import client.PushMessage;
import client.PushTopic;

import java.net.URLDecoder;

import m.client.push.library.service.UPNSConnectService;

import org.json.JSONException;
import org.json.JSONObject;

public class PushCallback implements MessageCallback {

    private static final String TAG = "a";

    /**
     * Ping 응답 마지막 시간 체크
     */
    public static long lastResponseTime = System.currentTimeMillis();


    private Context context;

    /**
     * Static, so shared by all instances; holds the last BODY SEQNO kept by the three-argument
     * messageArrived. The empty start value never causes a drop, since empty SEQNOs are never
     * treated as repeats.
     */
    static String lastSeqNo = "";

    public PushCallback(Context context) {
        this.context = context;
    }

    /**
     * 서버 연결 끊김
     */
    @Override
    public void connectionLost(Throwable cause) {
        DebugLog.i(TAG, "[UPNSCallback] connectionLost:: 서버 연결 끊김(1.클라이언트 네트웍이 끊겼을경우, 2.서버가 죽었을경우) 재접속 시도");

        // 재접속을 하기위해 connect 스레드에서 사용된 변수값을 초기화 한다.
        UpnsService.getInstance().resetConnectionTime();

        if (UpnsService.getInstance().mConnectTask != null) {
            DebugLog.d(TAG, "[UPNSCallback] connectionLost:: 테스크 상태: " + UpnsService.getInstance().mConnectTask.getStatus());
        }
        // Reconnects only when no connect task exists or it is PENDING or FINISHED, so a loss
        // during a running connect starts no second attempt.
        if (UpnsService.getInstance().mConnectTask == null || UpnsService.getInstance().mConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
            DebugLog.d(TAG, "[UPNSCallback] connectionLost:: UPNSService Reconnect");
            UpnsService.getInstance().actionReconnect(context);
        }
    }

    /**
     * 메세지 전송 완료
     */
    @Override
    public void deliveryComplete(DeliveryToken token) {
        DebugLog.d(TAG, "[UPNSCallback] deliveryComplete!");
    }

    /**
     * Ping 응답
     */
    @Override
    public void pingResponse() {
        DebugLog.d(TAG, "[UPNSCallback] pingResponse!");
        lastResponseTime = System.currentTimeMillis();
    }

    /**
     * Ping 응답 타임이 비정상적인지 체크
     */
    public static boolean checkPingTime(long period) {
        DebugLog.d(TAG, "[UPNSCallback] checkPingTime!" + lastResponseTime);
        // With period 60000, a stamp exactly 60000 ms old returns true and one 59999 ms old
        // returns false.
        long interval = System.currentTimeMillis() - lastResponseTime;

        if (interval >= period) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 메세지 도착
     */
    @Override
    public void messageArrived(PushTopic topic, PushMessage message) {
        try {
            //================ UTF-8 Format ==================
            byte[] payload = message.getPayload();
            String realPayload = new String(payload, "UTF-8");

            DebugLog.d(TAG, "[UPNSCallback] messageArrived raw data: " + realPayload);

            // Server command strings go to handleSystemAction and skip decoding and JSON parsing.
            if (!TextUtils.isEmpty(realPayload) && realPayload.startsWith("#SYSMSG_")) {
                handleSystemAction(realPayload);
            } else {
                // Holds the decoded payload once decoding succeeded, the raw one otherwise
                String realPayloadDecode = realPayload;

                try {
                    // Payloads for any push type but "UPNC" are treated as URL-encoded; "UPNC"
                    // payloads pass through as received. A failing config lookup also lands in the
                    // catch below.
                    if (!"UPNC".equals(PushHandler.getInstance().getPushConfigInfo(context).getPushType())) {
                        realPayloadDecode = URLDecoder.decode(realPayload, "UTF-8");

                        DebugLog.d(TAG, "[UPNSCallback] messageArrived_1 decoded data: " + realPayloadDecode);

                        if (realPayloadDecode == null || realPayloadDecode.equals("$session_check")) {
                            return;
                        }
                    } else {
                        realPayloadDecode = realPayload;
                    }

                    // This overload has no message id, so receivers get an empty UPNSMESSAGEID
                    // extra.
                    handlePushMessage(realPayloadDecode, "", payload);
                } catch (Exception e) {
                    // Any failure above, including a JSONException from handlePushMessage, retries
                    // handlePushMessage once with what realPayloadDecode holds: the raw text if
                    // decoding failed, the decoded text otherwise; a second failure ends in the
                    // outer catch.
                    DebugLog.d(TAG, "[UPNSCallback] messageArrived_1 decoded data: " + realPayloadDecode);

                    if (realPayloadDecode == null || realPayloadDecode.equals("$session_check")) {
                        return;
                    }

                    handlePushMessage(realPayloadDecode, "", payload);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on prefix: "#SYSMSG_01" asks UpnsService to reallocate, "#SYSMSG_04" carries new
     * server settings, and any other text is only logged.
     */
    private void handleSystemAction(String realPayload) {
        if (TextUtils.isEmpty(realPayload)) {
            DebugLog.e(TAG, "action is null.");
        } else if (realPayload.startsWith("#SYSMSG_01")) {
            DebugLog.e(TAG, "action: " + realPayload);
            UpnsService.getInstance().actionReallocate(context);
        } else if (realPayload.startsWith("#SYSMSG_04")) {
            try {
                String[] split = realPayload.split("\\|");
                if (split != null && split.length > 3) {
                    String ip = split[1];
                    String port = split[2];
                    String pingInterval = split[3];

                    PushUtils.setStringToStorage("UPNS_SERVER_URL", "tcp://" + ip + ":" + port, context);
                    PushUtils.setStringToStorage("ROLLBACK_CON", pingInterval, context);

                    // Called only after both values are stored, passing the "CHANGED_UPNS_URL"
                    // string.
                    UpnsService.getInstance().actionReconnect(context, "CHANGED_UPNS_URL", null);
                } else {
                    DebugLog.e(TAG, "#SYSMSG PARAMS ERROR: " + realPayload);
                }
            } catch (Exception e) {
                DebugLog.e(TAG, "#SYSMSG PARAMS ERROR: " + e.getLocalizedMessage());
            }
        } else {
            DebugLog.e(TAG, "Undefined action: " + realPayload);
        }
    }

    /**
     * 메세지 도착
     */
    @Override
    public void messageArrived(PushTopic topic, PushMessage message, String UPNC_ID) {
        // Same flow as the two-argument overload, plus a pretty-printed log, an adjacent-duplicate
        // SEQNO check and the received message id passed along.
        try {
            byte[] payload = message.getPayload();
            String realPayload = new String(payload, "UTF-8");

            try {
                // Parsed only for logging: valid JSON is printed with indent 2, anything else is
                // logged raw and processing continues.
                JSONObject jsonObject = new JSONObject(realPayload);
                PushLog.d("[UPNSCallback] messageArrived with id: raw data: \n" + jsonObject.toString(2));
            } catch (JSONException e) {
                PushLog.d("[UPNSCallback] messageArrived with id: raw data: " + realPayload);
            }

            if (!TextUtils.isEmpty(realPayload) && realPayload.startsWith("#SYSMSG_")) {
                handleSystemAction(realPayload);
            } else {
                // Holds the decoded payload once decoding succeeded, the raw one otherwise
                String realPayloadDecode = realPayload;
                try {
                    if (!"UPNC".equals(PushHandler.getInstance().getPushConfigInfo(context).getPushType())) {
                        realPayloadDecode = URLDecoder.decode(realPayload, "UTF-8");

                        PushLog.d("[UPNSCallback] messageArrived_2 decoded data: " + realPayloadDecode);

                        // Runs only for non-"UPNC" payloads. Drops a message whose BODY SEQNO is
                        // non-empty, not "0" and equal to the last one kept: 17 twice in a row
                        // returns on the second, but 17, 18, 17 passes. Any message not dropped
                        // stores its SEQNO, even empty or "0". Invalid JSON or a missing BODY
                        // (optJSONObject then gives null) is swallowed and handling goes on.
                        try {
                            JSONObject jsonObject = new JSONObject(realPayloadDecode);

                            JSONObject jsonObjectBody = jsonObject.optJSONObject("BODY");
                            String seqNO = jsonObjectBody.optString("SEQNO").trim();

                            if (!TextUtils.isEmpty(seqNO) && !seqNO.equals("0") && lastSeqNo.equals(seqNO)) {
                                return;
                            } else {
                                lastSeqNo = seqNO;
                            }
                        } catch (Exception e) {
                        }

                        if (realPayloadDecode == null || realPayloadDecode.equals("$session_check")) {
                            return;
                        }
                    } else {
                        realPayloadDecode = realPayload;
                    }

                    // The id passed with the message becomes the UPNSMESSAGEID extra.
                    handlePushMessage(realPayloadDecode, UPNC_ID, payload);
                } catch (Exception e) {
                    // Same one-time fallback as the other overload; if decoding failed, no SEQNO
                    // check ran.
                    PushLog.d("[UPNSCallback] messageArrived_2 decoded data: " + realPayloadDecode);

                    if (realPayloadDecode == null || realPayloadDecode.equals("$session_check")) {
                        return;
                    }

                    handlePushMessage(realPayloadDecode, UPNC_ID, payload);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a JSON object with HEADER.ACTION and a BODY object, else a JSONException propagates to
     * the caller. Only "SENDMSG" broadcasts; other actions go straight to the foreground-stop step
     * at the end.
     */
    private void handlePushMessage(String realPayloadDecode, String UPNC_ID, byte[] payload) throws JSONException {
        JSONObject jsonObject = new JSONObject(realPayloadDecode);
        JSONObject jsonObjectHeader = jsonObject.getJSONObject("HEADER");

        String ACTION = jsonObjectHeader.getString("ACTION");

        JSONObject jsonObjectBody = jsonObject.getJSONObject("BODY");

        if (TextUtils.equals(ACTION, "SENDMSG")) {
            // APPID and PSID must be present or getString throws; SEQNO is optional and becomes an
            // empty string when absent.
            String APPID = jsonObjectBody.getString("APPID");
            String PSID = jsonObjectBody.getString("PSID");
            String seqNO = jsonObjectBody.optString("SEQNO");

            // PSID SAVE
            PushUtils.setStringToStorage("UPNS_PSID", PSID, context.getApplicationContext());

            // PSID is already stored by this point, even for a repeat. A SEQNO saved by
            // setPushSeqNos earlier returns here, skipping broadcasts and the foreground-stop
            // step.
            boolean isSavedSeq = PushUtils.isSavedSeqNos(context, seqNO);

            if (isSavedSeq) {
                PushLog.i("UPNS is already received ");
                return;
            }

            // Under the "MULTI" property push type, a false isFirstReceive result for this SEQNO
            // with the "upns" tag also ends handling.
            if (PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("MULTI")) {
                boolean isFirstReceive = PushUtils.isFirstReceive(context, seqNO, "upns");
                if (!isFirstReceive) {
                    return;
                }
            }

            String packageName = context.getPackageName();
            // Package name plus suffix: package p gives p.UPNS_MESSAGE_ARRIVED and
            // p.BASIC_MESSAGE_ARRIVED.
            String upnsAction = packageName + ".UPNS_MESSAGE_ARRIVED";
            String basicAction = packageName + ".BASIC_MESSAGE_ARRIVED";

            Intent upnsIntent = new Intent(upnsAction);
            Intent basicIntent = new Intent(basicAction);

            upnsIntent.putExtra("PSID", PSID);
            upnsIntent.putExtra("UPNSMESSAGEID", UPNC_ID);
            upnsIntent.putExtra("ORIGINAL_PAYLOAD_STRING", realPayloadDecode);
            upnsIntent.putExtra("ORIGINAL_PAYLOAD_BYTES", payload);

            basicIntent.putExtra("PSID", PSID);
            basicIntent.putExtra("UPNSMESSAGEID", UPNC_ID);
            basicIntent.putExtra("ORIGINAL_PAYLOAD_STRING", realPayloadDecode);
            basicIntent.putExtra("ORIGINAL_PAYLOAD_BYTES", payload);

            // For "UPNC", BODY MESSAGE goes through CipherUtil.decryptFromBase64 keyed by PSID and
            // becomes a String in the default charset; if that throws, the original text is
            // written back unchanged.
            if ("UPNC".equals(PushHandler.getInstance().getPushConfigInfo(context).getPushType())) {
                String MESSAGE = jsonObjectBody.getString("MESSAGE");
                try {
                    MESSAGE = new String(CipherUtil
                            .decryptFromBase64(MESSAGE, PSID));
                    DebugLog.i("MQTT", "pushString: " + MESSAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                jsonObjectBody.put("MESSAGE", MESSAGE);
            }

            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcasts reach apps in the stopped state;
            // it is added only when higherVersion3dot1 returns true.
            if(PushUtils.higherVersion3dot1()){
                upnsIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                basicIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            // Set after the MESSAGE replacement, so "UPNC" receivers get the decrypted text;
            // JSON_DECRYPT is the same body after convertStandardJSONString.
            upnsIntent.putExtra("JSON", jsonObjectBody.toString());
            upnsIntent.putExtra("JSON_DECRYPT", PushUtils.convertStandardJSONString(jsonObjectBody.toString()));
            basicIntent.putExtra("JSON", jsonObjectBody.toString());
            basicIntent.putExtra("JSON_DECRYPT", PushUtils.convertStandardJSONString(jsonObjectBody.toString()));

            PushUtils.registerAndBroadCastForAndroidManifest(context, ".UPNS_MESSAGE_ARRIVED", upnsIntent);
            PushUtils.registerAndBroadCastForAndroidManifest(context, ".BASIC_MESSAGE_ARRIVED", basicIntent);

            DebugLog.d(TAG, "[UPNSCallback] sendBroadcast");

            // A delivered message also resets the timestamp checkPingTime measures from.
            lastResponseTime = System.currentTimeMillis();

            // Turns the screen lock off then on through UpnsService; the delayed task below turns
            // it off again.
            UpnsService.getInstance().setScreenLock(false, context);
            UpnsService.getInstance().setScreenLock(true, context);

            // Saved only after both broadcasts, for the isSavedSeqNos check above on later
            // arrivals; an empty SEQNO is saved too.
            PushUtils.setPushSeqNos(context, seqNO);

            // The delay for the main-looper setScreenLock(false) below is 10000 ms if either
            // action has a non-null, non-empty manifest receiver entry, else 15000 ms.
            boolean hasUpnsReceiver = PushUtils.getObjectAndroidManifestReceiver(".UPNS_MESSAGE_ARRIVED") != null && !PushUtils.getObjectAndroidManifestReceiver(".UPNS_MESSAGE_ARRIVED").isEmpty();
            boolean hasBasicReceiver = PushUtils.getObjectAndroidManifestReceiver(".BASIC_MESSAGE_ARRIVED") != null && !PushUtils.getObjectAndroidManifestReceiver(".BASIC_MESSAGE_ARRIVED").isEmpty();
            boolean hasReceiver = false;

            if (hasUpnsReceiver || hasBasicReceiver) {
                hasReceiver = true;
            }

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    UpnsService.getInstance().setScreenLock(false, context);
                }
            }, hasReceiver ? 10000 : 15000);
        }

        // Stays true if the stored KEY_IS_LIB_SELF_STOP flag is absent (default true) or reading
        // it throws.
        boolean isLibSelfStop = true;

        try {
            isLibSelfStop = PushUtils.getBoolFromStorage("KEY_IS_LIB_SELF_STOP", context, true);
        } catch (Exception e) {
        }

        if(isLibSelfStop) {
            // Three seconds later, and only if UpnsService then reports a foreground service,
            // sends the ".ACTION_FOREGROUND_STOP" action to UPNSConnectService via
            // startForegroundService.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UpnsService.getInstance().getIsForegroundService()) {
                        Intent serviceIntent = new Intent(context, UPNSConnectService.class);
                        serviceIntent.setAction(".ACTION_FOREGROUND_STOP");
                        ContextCompat.startForegroundService(context, serviceIntent);
                    }
                }
            }, 3000);
        }
    }
}
