/*
 * Talks to a push receiver server through HTTP form posts. Each private request method builds a
 * parameter map, gets a cached or fresh auth key, posts to a ".ctl" endpoint under the receiver
 * URL, and turns the JSON HEADER/BODY answer into a result map holding RESULT_CODE and RESULT_MSG.
 * runTask picks one of these methods by an integer type code and runs it in an AsyncTask on a
 * shared thread pool. When the code is 400 or 40100 it empties the auth-key cache and runs the
 * request once more; otherwise it hands a copy of the map to taskCompleted. Registration answers
 * also update the stored PSIDs, CUID and UPNS server URL and start or reconnect the UPNS link.
 */
package app.push2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.PushHandler;
import app.push.PushManager;
import app.push.common.AckRequest;
import app.push.common.DebugLog;
import app.push.common.MessageRequest;
import app.push.common.PushConstants;
import app.push.common.PushLog;
import app.push.common.PushRequest;
import app.push3.DateUtils2;
import app.push3.PushUtils;
import push.network.PushNetworkManager;
import push.network.SslUtil;

public abstract class PushApiBase {
    /**
     * Type codes 0 to 17 select a request method in runTask. They are final with constant
     * initializers, so Java accepts them as switch case labels even though they are instance
     * fields.
     */
    public final int IS_REGISTERED_SERVICE = 0;
    public final int READ_MSG_ACK = 7;
    public final int REGISTERED_PUSHSERVICE = 12;
    public final int REGISTER_PUSHSERVICE = 1;
    public final int REGISTER_SERVICE_AND_USER = 13;
    public final int REGISTER_USER = 4;
    public final int REG_GROUP = 10;
    private static final String TAG = "d";
    /**
     * Latest task started by runTask. It is cleared when that task's result has been delivered, or
     * by a re-running parent when it still points at that parent.
     */
    private AsyncTask currentTask;
    /**
     * Auth key of the last request. Each request method overwrites it from requestAuthKey. Methods
     * whose key request fails without returning still post whatever value an earlier call left
     * here.
     */
    private String authKey = "";
    /**
     * Attempt count for registerDevice. registerServiceAndUser also falls back to it when
     * PushConstants.MAX_ATTEMPTS is not a number.
     */
    private final int retryLimit = 2;
    /**
     * The first wait is this plus a random 0 to 999 ms, so 2000 to 2999 ms; later waits double.
     */
    private final int baseRetryDelay = 2000;
    /**
     * registerServiceAndUser caps its doubled wait at two minutes.
     */
    private final int maxRetryDelay = 120000;
    private final Random random = new Random();
    /**
     * Static, so one counter is shared by every instance and every running task. At 0 a 400 or
     * 40100 result may start one re-run, which raises it to 1; a task that finishes while it is 1
     * or more sets it back to 0.
     */
    static int retryCount = 0;
    public final int UPDATE_PUSHSERVICE = 2;
    public final int UNREG_PUSHSERVICE = 3;
    public final int UNREGISTER_USER = 5;
    public final int SENT_MSG_ACK = 6;
    public final int SEND_MESSAGE = 8;
    public final int GET_SERVER_CONFIG = 9;
    public final int UNREG_GROUP = 11;
    public final int INITBADGENO = 14;
    public final int REQ_APPALIVE = 15;
    public final int GET_RECONNECT_INFO = 16;
    public final int GET_REGISTERED = 17;
    /**
     * Points at the task for REGISTER_SERVICE_AND_USER. It is null again once that task has
     * reported, or once it has handed its work to a re-run.
     */
    public static AsyncTask<Void, Void, Void> mPushRegTask = null;
    static Executor executor;

    static {
        // Core size 5, maximum 50, idle timeout 60 seconds, and an unbounded queue.
        // allowCoreThreadTimeOut lets even the core threads end after a minute idle, so an unused
        // pool shrinks to no threads.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 50, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue());
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }

    /**
     * Subclasses implement these entry points; runTask is the protected way to run one of the
     * private request methods below by its type code.
     */
    public abstract void checkOnService(Context context, PushRequest pushRequest);

    public abstract void getReconnectInfo(Context context);

    public abstract void getServerConfig(Context context);

    public abstract void getregistered(Context context, PushRequest pushRequest);

    public abstract void initBadgeNo(Context context, JSONObject reqData);

    public abstract void regGroup(Context context, String groupId);

    public abstract void registPushUser(Context context, PushRequest pushRequest);

    public abstract void registService(Context context, PushRequest pushRequest);

    public abstract void registServiceAndUser(Context context, PushRequest pushRequest);

    public abstract void reqAppAvlie(Context context, JSONObject requestData);

    public abstract void sendMessage(Context context, MessageRequest messageRequest);

    public abstract void sendReadAck(Context context, AckRequest ackRequest);

    public abstract void sendSentAck(Context context, AckRequest ackRequest);

    /**
     * Receives a copy of each finished result, on a separate thread, except for a 400 or 40100
     * that was retried (the retry's result comes instead). The map is empty when the request
     * method returned null.
     */
    public abstract void taskCompleted(Map<String, String> map);

    public abstract void unRegistService(Context context);

    public abstract void unregGroup(Context context, String groupId);

    public abstract void unregistPushUser(Context context, PushRequest pushRequest);

    public abstract void updatePushServiceDate(Context context, PushRequest pushRequest);

    // Hides auth key values in a server response before it is logged.
    private static String maskAuthKey(String response) {
        if (response == null) {
            return null;
        }
        // Group 1 keeps the key, the colon and the opening quote, and only the value is replaced.
        // So {"AUTHKEY" : "k1"} becomes {"AUTHKEY" : "***"}. Values that are not strings, and keys
        // in other casing, are left as they are.
        return response.replaceAll("(\"AUTHKEY\"\\s*:\\s*\")[^\"]*\"", "$1***\"");
    }

    /**
     * Registers the device's push token with the receiver server for the PushRequest obj. It
     * starts from a 200 SUCCESS map and gets an auth key. For GCM, or for a non-GCM request
     * without a PSID, it then posts rcv_register_service.ctl up to retryLimit times. On success it
     * stores the PSID, CUID and UPNS address and returns the new AUTHKEY in the map.
     */
    private Map registerDevice(Context context, Object obj) {
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        // A GCM request needs its token in PSID; without one nothing is sent and 600 is returned.
        if (TextUtils.isEmpty(((PushRequest) obj).getPsid()) && ((PushRequest) obj).getPnsid().equals("GCM")) {
            hashMap.put("RESULT_CODE", "600");
            // Messages are stored as JSON-quoted text, which matches the RESULT_BODY values that
            // Gson's toString returns with their quotes.
            hashMap.put("RESULT_MSG", "\"token is empty\"");
            return hashMap;
        }
        DebugLog.i(TAG, "registering device (regId = " + ((PushRequest) obj).getPsid() + ")");
        String receiverUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, ((PushRequest) obj).getReceivertServerUrl());
        String url = receiverUrl + "rcv_register_service.ctl";
        String cuid = ((PushRequest) obj).getCuid();
        // GUEST is used when either CUID or PSID is empty, so CUID "user1" with an empty PSID
        // still registers as GUEST. With an empty PSID, requestAuthKey further turns the identity
        // into TMP0GUEST.
        String re_cuid = (TextUtils.isEmpty(cuid) || TextUtils.isEmpty(((PushRequest) obj).getPsid())) ? "GUEST" : cuid;
        String reqAuthKey;
        try {
            reqAuthKey = requestAuthKey(context, re_cuid, ((PushRequest) obj).getPsid(), receiverUrl, ((PushRequest) obj).getPnsid());
            this.authKey = reqAuthKey;
        } catch (Exception e) {
            // A 400 here makes runTask empty the cached key and run the whole registration once
            // more.
            hashMap.put("RESULT_CODE", "400");
            hashMap.put("RESULT_MSG", "인증키 오류: " + e.getMessage());
            return hashMap;
        }
        // A non-GCM request that already has a PSID skips the registration post. Only the key is
        // returned and the push service is started, and the early return leaves the auth-key cache
        // filled.
        if (!((PushRequest) obj).getPnsid().equals("GCM") && ((PushRequest) obj).getPsid() != null && !((PushRequest) obj).getPsid().equals("")) {
            hashMap.put("RESULT_CODE", "200");
            hashMap.put("RESULT_MSG", "SUCCESS");
            hashMap.put("AUTHKEY", reqAuthKey);
            PushManager.getInstance().startPushService(context);
            return hashMap;
        }
        Map<String, String> params = new HashMap<>();
        params.put("AUTHKEY", reqAuthKey);
        params.put("APP_ID", ((PushRequest) obj).getAppId());
        params.put("CUID", re_cuid);
        params.put("DEVICE_ID", ((PushRequest) obj).getDeviceId());
        params.put("DEVICE_TYPE", ((PushRequest) obj).getDeviceType());
        params.put("PNSID", ((PushRequest) obj).getPnsid());
        params.put("PSID", ((PushRequest) obj).getPsid());
        params.put("KEY_DUMY", ((PushRequest) obj).getDummy());
        params.put("CNAME", ((PushRequest) obj).getCname());
        // The Build fields and the version lookup share one fallback: if any of them throws, all
        // three are sent as UNKNOWN, overwriting values already put.
        try {
            params.put("DEVICE_MD", Build.MODEL);
            params.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));
            params.put("APP_VER", PushUtils.getApplictionVersion(context));
        } catch (Exception e) {
            params.put("DEVICE_MD", "UNKNOWN");
            params.put("OS_VER", "UNKNOWN");
            params.put("APP_VER", "UNKNOWN");
        }
        // If nextInt returns 437, the wait before the second attempt is 2437 ms. With retryLimit
        // 2, this is the only wait that can happen.
        long interval = this.random.nextInt(1000) + this.baseRetryDelay;
        for (int attempt = 1; attempt <= this.retryLimit; attempt++) {
            // lastError is reset on each pass, so the message written after the last attempt comes
            // from that attempt's exception.
            Exception lastError = null;
            try {
                DebugLog.d(TAG, "Attempt #" + attempt + " to register");
                PushNetworkManager pManager = new PushNetworkManager();
                // The timeout comes from the stored KEY_RECEIVER_SERVER_TIMEOUT, 10000 when unset,
                // and applies to this PushNetworkManager only.
                pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
                String certPath = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
                String logStr;
                // A non-empty PUSH_CERT_PATH switches the post to a socket factory pinned to that
                // path. The other request methods make the same choice, except registerSentAck,
                // which also checks SEND_ACK_SSL.
                if (!certPath.isEmpty()) {
                    logStr = pManager.post(url, params, context, SslUtil.getPinnedCertSslDocFactory(context, certPath));
                } else {
                    logStr = pManager.post(url, params, context);
                }
                DebugLog.d(TAG, "#### 푸쉬서비스 등록 요청 응답값:" + maskAuthKey(logStr));
                // parseResult fills RESULT_CODE first, and the Gson parse below reads the same
                // text again. Any parse error or missing field lands in the catch and counts as a
                // failed attempt.
                parseResult(logStr, hashMap);
                JsonObject jObj = new JsonParser().parse(logStr).getAsJsonObject();
                JsonObject h = jObj.getAsJsonObject("HEADER");
                JsonArray b = jObj.getAsJsonArray("BODY");
                // A server-side error code ends the loop at once with that raw code and the
                // RESULT_BODY JSON text; only exceptions are retried.
                if (!h.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                    hashMap.put("RESULT_CODE", h.get("RESULT_CODE").getAsString());
                    hashMap.put("RESULT_MSG", h.get("RESULT_BODY").toString());
                    break;
                }
                JsonObject b_obj = b.get(0).getAsJsonObject();
                // BODY is read as an array whose first object holds AUTHKEY and PSID. An empty
                // array throws and is treated as a failed attempt.
                String newAuthKey = b_obj.get("AUTHKEY").getAsString();
                String psid_temp = b_obj.get("PSID").getAsString();
                DateUtils2 dateUtils = new DateUtils2();
                // For GCM the token that was sent is stored as GCM_PSID. For UPNS the PSID
                // returned by the server is stored instead, after the old one has been read for
                // the comparison below.
                if (((PushRequest) obj).getPnsid().equals("GCM")) {
                    PushUtils.setStringToStorage("GCM_PSID", ((PushRequest) obj).getPsid(), context);
                    PushUtils.setStringToStorage("0", dateUtils.getCurrentTime2().substring(0, 8), context);
                } else if (PushUtils.isUpns(((PushRequest) obj).getPnsid())) {
                    String oldPsid_pushServiceReg = PushUtils.getStringFromStorage("UPNS_PSID", context.getApplicationContext(), null);
                    PushUtils.setStringToStorage("UPNS_PSID", psid_temp, context.getApplicationContext());
                    PushUtils.setStringToStorage("0", dateUtils.getCurrentTime2().substring(0, 8), context);
                    String upnIP = b_obj.has("UPNSIP") ? b_obj.get("UPNSIP").getAsString() : null;
                    String upnPort = b_obj.has("PORT") ? b_obj.get("PORT").getAsString() : null;
                    String preUpnIP = b_obj.has("PRE_UPNSIP") ? b_obj.get("PRE_UPNSIP").getAsString() : null;
                    String preUpnPort = b_obj.has("PRE_PORT") ? b_obj.get("PRE_PORT").getAsString() : null;
                    DebugLog.i("UPNS IP", "upnServerUrl tcp://" + upnIP + ":" + upnPort);
                    DebugLog.i("UPNS IP", "preUpnServerUrl tcp://" + preUpnIP + ":" + preUpnPort);
                    if (upnIP != null && upnPort != null) {
                        String upIP = upnIP.replaceAll("tcp://", "").replaceAll("tcp//", "");
                        String serverUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
                        String newUpnServerUrl = "tcp://" + upIP + ":" + upnPort;
                        PushUtils.setStringToStorage("UPNS_SERVER_URL", newUpnServerUrl, context);
                        String newPreUpnServerUrl = "tcp://" + preUpnIP + ":" + preUpnPort;
                        // serverUrl holds the value read before the new URL was saved. No stored
                        // URL means the connection was never set up, so the service is started.
                        // Otherwise a changed PSID wins over a changed URL, and an unchanged pair
                        // still asks for a reconnect if needed. Each reconnect is passed the
                        // address built from PRE_UPNSIP and PRE_PORT.
                        if (TextUtils.isEmpty(serverUrl)) {
                            DebugLog.e("UPNS IP", "#### call startPushService");
                            PushManager.getInstance().startPushService(context);
                        } else if (!TextUtils.isEmpty(oldPsid_pushServiceReg) && !oldPsid_pushServiceReg.equals(psid_temp)) {
                            DebugLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
                            UpnsService.getInstance().actionReconnect(context, "CHANGED_PSID", newPreUpnServerUrl);
                        } else if (!serverUrl.equals(newUpnServerUrl)) {
                            DebugLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
                            UpnsService.getInstance().actionReconnect(context, "CHANGED_UPNS_URL", newPreUpnServerUrl);
                        } else {
                            DebugLog.e("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
                            UpnsService.getInstance().actionReconnect(context, "RECONNECT_IF_NECESSARY", newPreUpnServerUrl);
                        }
                    }
                }
                // With push type ALL, a GCM registration leaves CUID alone and only a non-GCM one
                // saves it. Any other push type saves CUID for every PNS.
                if (PushManager.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("ALL")) {
                    if (!((PushRequest) obj).getPnsid().equals("GCM")) {
                        PushUtils.setStringToStorage("CUID", ((PushRequest) obj).getCuid(), context.getApplicationContext());
                    }
                } else {
                    PushUtils.setStringToStorage("CUID", ((PushRequest) obj).getCuid(), context.getApplicationContext());
                }
                hashMap.put("RESULT_CODE", "200");
                hashMap.put("RESULT_MSG", "SUCCESS");
                hashMap.put("AUTHKEY", newAuthKey);
                break;
            } catch (Exception e) {
                lastError = e;
            }
            // After the last attempt a failure becomes 600 with the exception message; before it,
            // the loop sleeps and doubles the wait.
            if (attempt == this.retryLimit) {
                hashMap.put("RESULT_CODE", "600");
                // lastError is set here, because the only way to reach this point without breaking is the
                // catch above.
                hashMap.put("RESULT_MSG", "\"푸시 등록 오류가 발생: " + lastError.getMessage() + "\"");
                break;
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                hashMap.put("RESULT_CODE", "600");
                hashMap.put("RESULT_MSG", "\"푸시 등록 오류가 발생\"");
            }
            interval *= 2;
        }
        // Every path that reaches here, success or failure, empties the cached key for this PNS
        // type, so the next requestAuthKey asks the server again. The early returns above leave
        // the cache as it is.
        PushUtils.setVariable(context, ((PushRequest) obj).getPnsid().equals("GCM") ? "GCM_AUTHKEY" : "UPNS_AUTHKEY", "");
        return hashMap;
    }

    /**
     * Binds a CUID to the device's PSID through rcv_register_user.ctl. A PSID missing from the
     * request is taken from storage by PNS type. On a 0000 answer it saves CUID and, for UPNS, the
     * PSID and server address, then starts or reconnects the UPNS link.
     */
    private Map registerUser(Context context, Object obj) {
        String psid = ((PushRequest) obj).getPsid();
        // The storage fallback reads GCM_PSID for GCM and UPNS_PSID for every other PNSID.
        if (TextUtils.isEmpty(psid)) {
            psid = PushUtils.getStringFromStorage("UPNS_PSID", context.getApplicationContext());
            if (((PushRequest) obj).getPnsid().equals("GCM")) {
                psid = PushUtils.getStringFromStorage("GCM_PSID", context.getApplicationContext());
            }
        }
        String receiverUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, ((PushRequest) obj).getReceivertServerUrl());
        String url = receiverUrl + "rcv_register_user.ctl";
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        try {
            this.authKey = requestAuthKey(context, ((PushRequest) obj).getCuid(), psid, receiverUrl, ((PushRequest) obj).getPnsid());
        } catch (Exception e) {
            // A failed key request is only printed; the post goes on with the value the authKey
            // field already holds.
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("AUTHKEY", this.authKey);
        params.put("PSID", psid);
        params.put("APP_ID", ((PushRequest) obj).getAppId());
        params.put("DEVICE_ID", ((PushRequest) obj).getDeviceId());
        params.put("DEVICE_TYPE", ((PushRequest) obj).getDeviceType());
        params.put("PNSID", ((PushRequest) obj).getPnsid());
        params.put("KEY_DUMY", ((PushRequest) obj).getDummy());
        // CUID and CNAME are put as they are; PushNetworkManager URL-encodes every form value.
        params.put("CNAME", ((PushRequest) obj).getCname());
        params.put("CUID", ((PushRequest) obj).getCuid());
        try {
            PushNetworkManager pManager = new PushNetworkManager();
            pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String certPath = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            String logStr;
            if (!certPath.isEmpty()) {
                logStr = pManager.post(url, params, context, SslUtil.getPinnedCertSslDocFactory(context, certPath));
            } else {
                logStr = pManager.post(url, params, context);
            }
            parseResult(logStr, hashMap);
            DebugLog.d(TAG, "#### 사용자 등록:" + logStr);
            JsonObject jObj = new JsonParser().parse(logStr).getAsJsonObject();
            JsonObject h = jObj.getAsJsonObject("HEADER");
            JsonArray b = jObj.getAsJsonArray("BODY");
            // A non-0000 code is copied raw, not mapped to 200, along with the RESULT_BODY JSON
            // text.
            if (!h.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                hashMap.put("RESULT_CODE", h.get("RESULT_CODE").getAsString());
                hashMap.put("RESULT_MSG", h.get("RESULT_BODY").toString());
                PushUtils.setStringToStorage("0", "0", context);
                PushUtils.setStringToStorage("0", "0", context);
                return hashMap;
            }
            DateUtils2 dateUtils = new DateUtils2();
            String pushType = PushManager.getInstance().getPushConfigInfo(context).getPropertyPushType();
            // For ALL or MULTI, only non-GCM registrations save CUID and touch UPNS state. Other
            // push types save CUID and nothing else.
            if (pushType.equals("ALL") || pushType.equals("MULTI")) {
                if (!((PushRequest) obj).getPnsid().equals("GCM")) {
                    PushUtils.setStringToStorage("CUID", ((PushRequest) obj).getCuid(), context);
                    JsonObject b_obj = b.get(0).getAsJsonObject();
                    if (PushUtils.isUpns(((PushRequest) obj).getPnsid())) {
                        String upnsPsidInStore = PushUtils.getStringFromStorage("UPNS_PSID", context.getApplicationContext(), null);
                        // Here the PSID stored is the one that was sent, not one from the answer.
                        // The old stored PSID is read first so that a change can be detected.
                        PushUtils.setStringToStorage("UPNS_PSID", psid, context.getApplicationContext());
                        PushUtils.setStringToStorage("0", dateUtils.getCurrentTime2().substring(0, 8), context);
                        String upnsIp = b_obj.has("UPNSIP") ? b_obj.get("UPNSIP").getAsString() : null;
                        String upnsPort = b_obj.has("PORT") ? b_obj.get("PORT").getAsString() : null;
                        String preUpnsIp = b_obj.has("PRE_UPNSIP") ? b_obj.get("PRE_UPNSIP").getAsString() : null;
                        String preUpnsPort = b_obj.has("PRE_PORT") ? b_obj.get("PRE_PORT").getAsString() : null;
                        DebugLog.i("UPNS IP", "upnServerUrl tcp://" + upnsIp + ":" + upnsPort);
                        if (upnsIp != null && upnsPort != null) {
                            String oldUpnsServerUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
                            String newUpnsServerUrl = "tcp://" + upnsIp.replaceAll("tcp://", "").replaceAll("tcp//", "") + ":" + upnsPort;
                            PushUtils.setStringToStorage("UPNS_SERVER_URL", newUpnsServerUrl, context);
                            final String preUpnsIpAddress = "tcp://" + preUpnsIp + ":" + preUpnsPort;
                            if (TextUtils.isEmpty(oldUpnsServerUrl)) {
                                DebugLog.e("UPNS IP", "#### call startPushService");
                                PushManager.getInstance().startPushService(context);
                            } else if (!TextUtils.isEmpty(upnsPsidInStore) && !upnsPsidInStore.equals(psid)) {
                                DebugLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
                                UpnsService.getInstance().actionReconnect(context, "CHANGED_PSID", preUpnsIpAddress);
                            } else if (oldUpnsServerUrl.equals(newUpnsServerUrl)) {
                                DebugLog.e("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        UpnsService.getInstance().actionReconnect(context, "RECONNECT_IF_NECESSARY", preUpnsIpAddress);
                                    }
                                }, 100L);
                            } else {
                                DebugLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
                                UpnsService.getInstance().actionReconnect(context, "CHANGED_UPNS_URL", preUpnsIpAddress);
                            }
                        }
                    }
                }
            } else {
                PushUtils.setStringToStorage("CUID", ((PushRequest) obj).getCuid(), context);
            }
            PushUtils.setStringToStorage("0", dateUtils.getCurrentTime2().substring(0, 8), context);
            PushUtils.setStringToStorage("0", dateUtils.getCurrentTime2().substring(0, 8), context);
            return hashMap;
        } catch (IOException e) {
            hashMap.put("RESULT_CODE", "300");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
            return hashMap;
        } catch (Exception e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
            return hashMap;
        }
    }

    /**
     * Registers the device and its CUID in a single post to new_rcv_register_service_and_user.ctl,
     * in a retry loop whose length comes from PushConstants.MAX_ATTEMPTS. Each attempt gets the
     * key again through requestAuthKeyNew, which returns the cached key when one is stored. On
     * 0000 it updates PSID, UPNS address and CUID and returns any new AUTHKEY.
     */
    private Map registerServiceAndUser(Context context, Object obj) {
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        if (TextUtils.isEmpty(((PushRequest) obj).getPsid()) && ((PushRequest) obj).getPnsid().equals("GCM")) {
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"token is empty\"");
            return hashMap;
        }
        String receiverUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, ((PushRequest) obj).getReceivertServerUrl());
        String url = receiverUrl + "new_rcv_register_service_and_user.ctl";
        long interval = this.random.nextInt(1000) + this.baseRetryDelay;
        int maxCount = this.retryLimit;
        try {
            // MAX_ATTEMPTS "auto" retries without limit, a number sets the count ("5" allows five
            // attempts), and anything else keeps retryLimit. A count of 0 or below skips the loop
            // and returns the initial 200 SUCCESS without any request.
            if ("auto".equals(PushConstants.MAX_ATTEMPTS)) {
                maxCount = Integer.MAX_VALUE;
            } else {
                maxCount = Integer.parseInt(PushConstants.MAX_ATTEMPTS);
            }
        } catch (NumberFormatException e) {
            DebugLog.d(TAG, "retry-regist-count check!!");
        }
        int attempt = 1;
        while (attempt <= maxCount) {
            try {
                DebugLog.d(TAG, "Attempt registerServiceAndUser#" + attempt + " to register");
                // A key failure is rethrown as a plain Exception, so it is retried like a network
                // error instead of being returned as 400.
                this.authKey = requestAuthKeyNew(context, ((PushRequest) obj).getCuid(), ((PushRequest) obj).getPsid(), receiverUrl, ((PushRequest) obj).getPnsid());
                Map<String, String> params = new HashMap<>();
                params.put("AUTHKEY", this.authKey);
                params.put("APP_ID", ((PushRequest) obj).getAppId());
                params.put("DEVICE_ID", ((PushRequest) obj).getDeviceId());
                params.put("DEVICE_TYPE", ((PushRequest) obj).getDeviceType());
                params.put("PNSID", ((PushRequest) obj).getPnsid());
                params.put("PSID", ((PushRequest) obj).getPsid());
                params.put("KEY_DUMY", ((PushRequest) obj).getDummy());
                params.put("DEVICE_MD", Build.MODEL);
                params.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));
                params.put("APP_VER", PushUtils.getApplictionVersion(context));
                if (PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("MULTI")) {
                    params.put("PUB_TOKEN", ((PushRequest) obj).getFcmToken());
                }
                params.put("CNAME", ((PushRequest) obj).getCname());
                params.put("CUID", ((PushRequest) obj).getCuid());
                PushNetworkManager pManager = new PushNetworkManager();
                pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
                String certPath = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
                String logStr;
                if (!certPath.isEmpty()) {
                    logStr = pManager.post(url, params, context, SslUtil.getPinnedCertSslDocFactory(context, certPath));
                } else {
                    logStr = pManager.post(url, params, context);
                }
                parseResult(logStr, hashMap);
                DebugLog.d(TAG, "#### regServiceAndUser: 푸쉬서비스 등록 and 사용자 등록 요청 응답값:" + maskAuthKey(logStr));
                JsonObject jObj = new JsonParser().parse(logStr).getAsJsonObject();
                JsonObject h = jObj.getAsJsonObject("HEADER");
                JsonArray b = jObj.getAsJsonArray("BODY");
                // BODY is saved as the array's JSON text, even for an error code. parseResult does
                // not set it, because BODY here is an array.
                hashMap.put("BODY", b.toString());
                if (h.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                    JsonObject b_obj = b.get(0).getAsJsonObject();
                    String authKey = b_obj.get("AUTHKEY").getAsString();
                    String psid = b_obj.get("PSID").getAsString();
                    DateUtils2 dateUtils = new DateUtils2();
                    if (((PushRequest) obj).getPnsid().equals("GCM")) {
                        PushUtils.setStringToStorage("GCM_PSID", ((PushRequest) obj).getPsid(), context);
                        PushUtils.setStringToStorage("0", dateUtils.getCurrentTime2().substring(0, 8), context);
                    } else if (PushUtils.isUpns(((PushRequest) obj).getPnsid())) {
                        String oldPsid_pushServiceReg = PushUtils.getStringFromStorage("UPNS_PSID", context.getApplicationContext(), null);
                        PushUtils.setStringToStorage("UPNS_PSID", psid, context.getApplicationContext());
                        PushUtils.setStringToStorage("0", dateUtils.getCurrentTime2().substring(0, 8), context);
                        String upnIP = b_obj.has("UPNSIP") ? b_obj.get("UPNSIP").getAsString() : null;
                        String upnPort = b_obj.has("PORT") ? b_obj.get("PORT").getAsString() : null;
                        String preUpnIP = b_obj.has("PRE_UPNSIP") ? b_obj.get("PRE_UPNSIP").getAsString() : null;
                        String preUpnPort = b_obj.has("PRE_PORT") ? b_obj.get("PRE_PORT").getAsString() : null;
                        DebugLog.i("UPNS IP", "upnServerUrl tcp://" + upnIP + ":" + upnPort);
                        if (upnIP != null && upnPort != null) {
                            String serverUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
                            String newUpnServerUrl = "tcp://" + upnIP.replaceAll("tcp://", "").replaceAll("tcp//", "") + ":" + upnPort;
                            PushUtils.setStringToStorage("UPNS_SERVER_URL", newUpnServerUrl, context);
                            final String newPreUpnServerUrl = "tcp://" + preUpnIP + ":" + preUpnPort;
                            if (TextUtils.isEmpty(serverUrl)) {
                                DebugLog.e("UPNS IP", "#### call startPushService");
                                PushManager.getInstance().startPushService(context);
                            } else if (!TextUtils.isEmpty(oldPsid_pushServiceReg) && !oldPsid_pushServiceReg.equals(psid)) {
                                DebugLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
                                UpnsService.getInstance().actionReconnect(context, "CHANGED_PSID", newPreUpnServerUrl);
                            } else if (serverUrl.equals(newUpnServerUrl)) {
                                DebugLog.e("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        UpnsService.getInstance().actionReconnect(context, "RECONNECT_IF_NECESSARY", newPreUpnServerUrl);
                                    }
                                }, 100L);
                            } else {
                                DebugLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
                                UpnsService.getInstance().actionReconnect(context, "CHANGED_UPNS_URL", newPreUpnServerUrl);
                            }
                        }
                    }
                    if (PushManager.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("ALL")) {
                        if (!((PushRequest) obj).getPnsid().equals("GCM")) {
                            PushUtils.setStringToStorage("CUID", ((PushRequest) obj).getCuid(), context.getApplicationContext());
                        }
                    } else {
                        PushUtils.setStringToStorage("CUID", ((PushRequest) obj).getCuid(), context.getApplicationContext());
                    }
                    DebugLog.d(TAG, "#### regServiceAndUser: 정상등록 등록아이디:" + ((PushRequest) obj).getCuid());
                    hashMap.put("RESULT_CODE", "200");
                    hashMap.put("RESULT_MSG", "SUCCESS");
                    // AUTHKEY is only added when the answer carries a non-empty one.
                    if (!TextUtils.isEmpty(authKey)) {
                        hashMap.put("AUTHKEY", authKey);
                    }
                    return hashMap;
                }
                // A non-0000 answer is returned at once and is not retried.
                DebugLog.d(TAG, "#### regServiceAndUser: 등록 실패 등록아이디:" + ((PushRequest) obj).getCuid());
                hashMap.put("RESULT_CODE", h.get("RESULT_CODE").getAsString());
                hashMap.put("RESULT_MSG", h.get("RESULT_BODY").toString());
                return hashMap;
            } catch (IllegalArgumentException e) {
                // invalid input is not retried
                e.printStackTrace();
                hashMap.put("RESULT_CODE", "600");
                hashMap.put("RESULT_MSG", "\"사용자 등록 내부 오류 발생: " + e.getMessage() + "\"");
                break;
            } catch (Exception e) {
                e.printStackTrace();
                if (attempt == maxCount) {
                    hashMap.put("RESULT_CODE", "600");
                    hashMap.put("RESULT_MSG", "\"사용자 등록 내부 오류 발생: " + e.getMessage() + "\"");
                    break;
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException ie) {
                    // An interrupt ends the loop, and this 600 is returned.
                    Thread.currentThread().interrupt();
                    hashMap.put("RESULT_CODE", "600");
                    hashMap.put("RESULT_MSG", "\"사용자 등록 내부 오류 발생\"");
                    break;
                }
                // The wait doubles up to a cap. Starting from 2500 ms the waits are 2500, 5000,
                // 10000, 20000, 40000 and 80000, then 120000 for every later attempt.
                interval *= 2;
                if (interval >= this.maxRetryDelay) {
                    interval = this.maxRetryDelay;
                }
            }
            attempt++;
        }
        return hashMap;
    }

    /**
     * Tells the server the app is alive through rcv_appAlive.ctl, for the PNSID in the JSONObject
     * obj, using the stored PSID and CUID for that PNS. A missing or unreadable PNSID becomes "",
     * which selects UPNS_PSID. A key failure returns 600, so runTask does not re-run it.
     */
    private Map checkAppAlive(Context context, Object obj) {
        String deviceId = PushUtils.getDeviceId(context);
        String pnsid;
        try {
            if (((JSONObject) obj).has("PNSID")) {
                pnsid = ((JSONObject) obj).getString("PNSID");
            } else {
                pnsid = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            pnsid = "";
        }
        String receiverUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, "");
        String cuid = PushUtils.getCUID(context, "", pnsid);
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        String psid = PushUtils.getStringFromStorage(pnsid.equals("GCM") ? "GCM_PSID" : "UPNS_PSID", context);
        try {
            this.authKey = requestAuthKey(context, cuid, psid, receiverUrl, pnsid);
        } catch (Exception e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
            return hashMap;
        }
        try {
            String url = receiverUrl + "rcv_appAlive.ctl";
            Map<String, String> params = new HashMap<>();
            params.put("AUTHKEY", this.authKey);
            params.put("APP_ID", PushUtils.getAppId(context));
            params.put("PSID", psid);
            params.put("CUID", cuid);
            params.put("DEVICE_ID", deviceId);
            params.put("PNSID", pnsid);
            PushNetworkManager pManager = new PushNetworkManager();
            pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String certPath = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            String logStr;
            if (!certPath.isEmpty()) {
                logStr = pManager.post(url, params, context, SslUtil.getPinnedCertSslDocFactory(context, certPath));
            } else {
                logStr = pManager.post(url, params, context);
            }
            // Only RESULT_CODE, and BODY when it is an object, come from the answer. RESULT_MSG
            // stays SUCCESS even for an error code.
            parseResult(logStr, hashMap);
            DebugLog.d(TAG, "### appalive result : " + logStr);
            return hashMap;
        } catch (Exception e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
            return hashMap;
        }
    }

    /**
     * Sends a message through rcv_register_message.ctl for a MessageRequest. The endpoint comes
     * straight from the request's receiver URL, not from storage. The request's PSID falls back to
     * the stored one for its PNS type, and a key failure returns 600.
     */
    private Map registerMessage(Context context, Object obj) {
        String msgServiceUrl = ((MessageRequest) obj).getReceivertServerUrl() + "rcv_register_message.ctl";
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        String psid = ((MessageRequest) obj).getPsid();
        if (TextUtils.isEmpty(psid)) {
            psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
            if (((MessageRequest) obj).getPnsid().equals("GCM")) {
                psid = PushUtils.getStringFromStorage("GCM_PSID", context);
            }
        }
        try {
            this.authKey = requestAuthKey(context, ((MessageRequest) obj).getCuid(), psid, ((MessageRequest) obj).getReceivertServerUrl(), ((MessageRequest) obj).getPnsid());
        } catch (Exception e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
            return hashMap;
        }
        try {
            Map<String, String> params = new HashMap<>();
            params.put("AUTHKEY", this.authKey);
            params.put("CUID", ((MessageRequest) obj).getCuid());
            params.put("PSID", psid);
            params.put("APP_ID", ((MessageRequest) obj).getAppId());
            // The message text is put as it is; PushNetworkManager URL-encodes it as UTF-8.
            params.put("MESSAGE", ((MessageRequest) obj).getMessage());
            params.put("SOUNDFILE", ((MessageRequest) obj).getSound());
            params.put("BADGENO", ((MessageRequest) obj).getUseBadgeNo());
            params.put("PRIORITY", ((MessageRequest) obj).getPriority());
            params.put("RESERVEDATE", ((MessageRequest) obj).getSendDate());
            params.put("TYPE", ((MessageRequest) obj).getType());
            params.put("EXT", ((MessageRequest) obj).getExt());
            params.put("SENDERCODE", ((MessageRequest) obj).getSender());
            params.put("ISPUBLICPUSH", ((MessageRequest) obj).getIsPublicPush());
            params.put("SERVICECODE", ((MessageRequest) obj).getServiceCode());
            // DB_IN and TARGET are fixed, so every message sent from here is addressed by CUID.
            params.put("DB_IN", "Y");
            params.put("TARGET", "CUID");
            PushNetworkManager pManager = new PushNetworkManager();
            pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String certPath = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            String logStr;
            if (!certPath.isEmpty()) {
                logStr = pManager.post(msgServiceUrl, params, context, SslUtil.getPinnedCertSslDocFactory(context, certPath));
            } else {
                logStr = pManager.post(msgServiceUrl, params, context);
            }
            // BODY is copied as text first, and optString gives "" when it is missing. A reply
            // that is not JSON fails here and returns 600 before parseResult runs.
            JSONObject objJson = new JSONObject(logStr);
            hashMap.put("RESULT_BODY", objJson.optString("BODY"));
            parseResult(logStr, hashMap);
            return hashMap;
        } catch (IOException e) {
            hashMap.put("RESULT_CODE", "300");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
            return hashMap;
        } catch (Exception e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
            return hashMap;
        }
    }

    /**
     * Reports delivery of message SEQNO to rcv_register_sent_ack.ctl. No auth key is requested and
     * no timeout is set, so the post uses PushNetworkManager's own setting. RESULT_MSG stays
     * SUCCESS whatever code parseResult copies in.
     */
    private Map registerSentAck(Context context, Object obj) {
        String receiverUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, ((AckRequest) obj).getReceivertServerUrl()) + "rcv_register_sent_ack.ctl";
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        Map<String, String> params = new HashMap<>();
        params.put("SEQNO", ((AckRequest) obj).getSeqNo());
        params.put("CUID", ((AckRequest) obj).getCuid());
        params.put("APP_ID", ((AckRequest) obj).getAppId());
        params.put("PSID", ((AckRequest) obj).getPsid());
        params.put("PNSID", ((AckRequest) obj).getPnsid());
        params.put("SENDDATE", ((AckRequest) obj).getSendDate());
        params.put("SENDERCODE", ((AckRequest) obj).getSenderCode());
        params.put("STATUS_KIND", ((AckRequest) obj).getStatus());
        params.put("DB_IN", ((AckRequest) obj).getDbIn());
        params.put("DEVICE_ID", PushUtils.getDeviceId(context));
        try {
            PushNetworkManager pManager = new PushNetworkManager();
            int sslType = PushUtils.getUserIntFromStorage("SEND_ACK_SSL", context, 0);
            String pins = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            SSLSocketFactory socketFactory = null;
            // A non-zero SEND_ACK_SSL value selects PushNetworkManager's pinned factory for that
            // number and takes precedence over PUSH_CERT_PATH. With neither set, the plain post is
            // used.
            if (sslType != 0) {
                socketFactory = PushNetworkManager.getPinnedCertSslSocketFactory(context, sslType);
            } else if (!pins.isEmpty()) {
                socketFactory = SslUtil.getPinnedCertSslDocFactory(context, pins);
            }
            String logStr = socketFactory != null ? pManager.post(receiverUrl, params, context, socketFactory) : pManager.post(receiverUrl, params, context);
            parseResult(logStr, hashMap);
            DebugLog.d(TAG, "###수신확인 응답: " + logStr);
            return hashMap;
        } catch (IOException e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "300");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
            return hashMap;
        } catch (Exception e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"수신 확인 오류 발생\"");
            return hashMap;
        }
    }

    /**
     * Removes the current user from group obj, a group sequence string, through
     * rcv_delete_usergroup_user.ctl. PSID and CUID come from storage, chosen by the stored
     * API_TYPE. A key failure returns 400, and runTask answers it with one re-run after emptying
     * both key caches.
     */
    private Map unregGroupUser(Context context, Object obj) {
        String groupSeq = (String) obj;
        String receiverUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, "");
        String url = receiverUrl + "rcv_delete_usergroup_user.ctl";
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        String apiType = PushUtils.getStringFromStorage("API_TYPE", context);
        String groupPsid = apiType.equals("GCM") ? PushUtils.getStringFromStorage("GCM_PSID", context) : PushUtils.getStringFromStorage("UPNS_PSID", context);
        String userCuid = PushUtils.getCUID(context, "", apiType);
        try {
            this.authKey = requestAuthKey(context, userCuid, groupPsid, receiverUrl, apiType);
        } catch (Exception e) {
            hashMap.put("RESULT_CODE", "400");
            hashMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
            return hashMap;
        }
        try {
            Map<String, String> params = new HashMap<>();
            params.put("AUTHKEY", this.authKey);
            params.put("CUID", userCuid);
            params.put("PSID", groupPsid);
            params.put("GROUPSEQ", groupSeq);
            PushNetworkManager pManager = new PushNetworkManager();
            pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String certPath = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            String logStr = !certPath.isEmpty() ? pManager.post(url, params, context, SslUtil.getPinnedCertSslDocFactory(context, certPath)) : pManager.post(url, params, context);
            parseResult(logStr, hashMap);
            return hashMap;
        } catch (IOException e) {
            hashMap.put("RESULT_CODE", "300");
            hashMap.put("RESULT_MSG", e.getMessage());
            return hashMap;
        } catch (Exception e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"사용자 그룹 해제 오류 발생\"");
            return hashMap;
        }
    }

    /**
     * Deletes the device's service registration through rcv_delete_service.ctl. With no PSID in
     * the request or in storage there is nothing to delete, and 200 SUCCESS is returned without a
     * request.
     */
    private Map deleteService(Context context, Object obj) {
        String psid = ((PushRequest) obj).getPsid();
        if (TextUtils.isEmpty(psid)) {
            psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
            if (((PushRequest) obj).getPnsid().equals("GCM")) {
                psid = PushUtils.getStringFromStorage("GCM_PSID", context);
            }
        }
        String psidTemp = psid;
        String receiverUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, ((PushRequest) obj).getReceivertServerUrl());
        String url = receiverUrl + "rcv_delete_service.ctl";
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        if (TextUtils.isEmpty(psidTemp)) {
            return hashMap;
        }
        try {
            this.authKey = requestAuthKey(context, ((PushRequest) obj).getCuid(), psidTemp, receiverUrl, ((PushRequest) obj).getPnsid());
        } catch (Exception e) {
            hashMap.put("RESULT_CODE", "400");
            hashMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
            return hashMap;
        }
        try {
            Map<String, String> params = new HashMap<>();
            params.put("AUTHKEY", this.authKey);
            params.put("PSID", psidTemp);
            params.put("APP_ID", ((PushRequest) obj).getAppId());
            params.put("CUID", ((PushRequest) obj).getCuid());
            params.put("DEVICE_ID", ((PushRequest) obj).getDeviceId());
            params.put("DEVICE_TYPE", "A");
            params.put("PNSID", ((PushRequest) obj).getPnsid());
            params.put("KEY_DUMY", ((PushRequest) obj).getDummy());
            PushNetworkManager pManager = new PushNetworkManager();
            pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String certPath = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            String logStr;
            if (!certPath.isEmpty()) {
                logStr = pManager.post(url, params, context, SslUtil.getPinnedCertSslDocFactory(context, certPath));
            } else {
                logStr = pManager.post(url, params, context);
            }
            parseResult(logStr, hashMap);
            JsonObject h = new JsonParser().parse(logStr).getAsJsonObject().getAsJsonObject("HEADER");
            // On success the PSID for this PNS type is cleared, and CUID too when the other type
            // has no PSID left. For example, removing GCM while UPNS_PSID is still set keeps the
            // CUID.
            if (h.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                if (((PushRequest) obj).getPnsid().equals("GCM")) {
                    PushUtils.setStringToStorage("0", "0", context);
                    PushUtils.setStringToStorage("GCM_PSID", "", context);
                    if (PushUtils.getStringFromStorage("UPNS_PSID", context).equals("")) {
                        PushUtils.setStringToStorage("CUID", "", context);
                    }
                } else {
                    PushUtils.setStringToStorage("0", "0", context);
                    PushUtils.setStringToStorage("UPNS_PSID", "", context);
                    if (PushUtils.getStringFromStorage("GCM_PSID", context).equals("")) {
                        PushUtils.setStringToStorage("CUID", "", context);
                    }
                }
            } else {
                hashMap.put("RESULT_CODE", h.get("RESULT_CODE").getAsString());
                hashMap.put("RESULT_MSG", h.get("RESULT_BODY").toString());
            }
        } catch (IOException e) {
            hashMap.put("RESULT_CODE", "300");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
            return hashMap;
        } catch (Exception e) {
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
            return hashMap;
        }
        return hashMap;
    }

    /**
     * Detaches the user by registering the device again under CUID GUEST at rcv_register_user.ctl,
     * with KEY_DUMY and GROUPSEQ empty. The receiver URL comes from the request, not storage. On
     * 0000 the stored CUID becomes GUEST.
     */
    private Map unregistUser(Context context, Object obj) {
        String psid = ((PushRequest) obj).getPsid();
        if (TextUtils.isEmpty(psid)) {
            psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
            if (((PushRequest) obj).getPnsid().equals("GCM")) {
                psid = PushUtils.getStringFromStorage("GCM_PSID", context);
            }
        }
        String psidTemp = psid;
        String receiverUrl = ((PushRequest) obj).getReceivertServerUrl();
        String url = receiverUrl + "rcv_register_user.ctl";
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        try {
            this.authKey = requestAuthKey(context, ((PushRequest) obj).getCuid(), psidTemp, ((PushRequest) obj).getReceivertServerUrl(), ((PushRequest) obj).getPnsid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Map<String, String> params = new HashMap<>();
            params.put("AUTHKEY", this.authKey);
            params.put("PSID", psidTemp);
            params.put("APP_ID", ((PushRequest) obj).getAppId());
            params.put("CUID", "GUEST");
            params.put("DEVICE_ID", ((PushRequest) obj).getDeviceId());
            params.put("DEVICE_TYPE", ((PushRequest) obj).getDeviceType());
            params.put("PNSID", ((PushRequest) obj).getPnsid());
            params.put("KEY_DUMY", "");
            params.put("GROUPSEQ", "");
            PushNetworkManager pManager = new PushNetworkManager();
            pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String certPath = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            String logStr;
            if (!certPath.isEmpty()) {
                logStr = pManager.post(url, params, context, SslUtil.getPinnedCertSslDocFactory(context, certPath));
            } else {
                logStr = pManager.post(url, params, context);
            }
            parseResult(logStr, hashMap);
            JsonObject h = new JsonParser().parse(logStr).getAsJsonObject().getAsJsonObject("HEADER");
            if (h.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                DateUtils2 d = new DateUtils2();
                PushUtils.setStringToStorage("CUID", "GUEST", context);
                PushUtils.setStringToStorage("0", d.getCurrentTime2().substring(0, 8), context);
                PushUtils.setStringToStorage("0", d.getCurrentTime2().substring(0, 8), context);
            } else {
                // The error code is trimmed here before it is returned.
                hashMap.put("RESULT_CODE", h.get("RESULT_CODE").getAsString().trim());
                hashMap.put("RESULT_MSG", h.get("RESULT_BODY").toString());
            }
            DebugLog.d(TAG, "########## unreg user success.");
        } catch (IOException e) {
            hashMap.put("RESULT_CODE", "300");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
        } catch (Exception e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
        }
        return hashMap;
    }

    /**
     * Copies the HEADER RESULT_CODE into map, trimmed, with "0000" rewritten as "200": " 0000 "
     * becomes "200" and "9001" stays "9001". BODY is copied only when it is a JSON object, so an
     * array is skipped. Non-JSON text is caught here and leaves map unchanged. A reply without a
     * HEADER object makes headObj null, and the NullPointerException reaches the caller's catch.
     */
    private void parseResult(String logStr, Map map) {
        try {
            JSONObject resJObj = new JSONObject(logStr);
            JSONObject headObj = resJObj.optJSONObject("HEADER");
            String result_code = headObj.optString("RESULT_CODE").trim();
            map.put("RESULT_CODE", result_code);
            if (result_code.equals("0000")) {
                map.put("RESULT_CODE", "200");
            }
            JSONObject body = resJObj.optJSONObject("BODY");
            if (body != null) {
                map.put("BODY", body.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks rcv_get_service.ctl whether this PSID is registered and reports the answer in
     * ISREGISTER as Y (the default), C or N. Y and C save the PSID again for this PNS type,
     * falling back to the stored one when the request has none. Any other answer clears the stored
     * PSID. runTask's IS_REGISTERED_SERVICE case acts on N and C.
     */
    private Map getService(Context context, Object obj) {
        String receiverUrl = ((PushRequest) obj).getReceivertServerUrl();
        String url = receiverUrl + "rcv_get_service.ctl";
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        hashMap.put("ISREGISTER", "Y");
        try {
            this.authKey = requestAuthKey(context, ((PushRequest) obj).getCuid(), ((PushRequest) obj).getPsid(), ((PushRequest) obj).getReceivertServerUrl(), ((PushRequest) obj).getPnsid());
        } catch (Exception e) {
            hashMap.put("RESULT_CODE", "400");
            hashMap.put("RESULT_MSG", "인증키 오류: " + e.getMessage());
            return hashMap;
        }
        Map<String, String> params = new HashMap<>();
        params.put("AUTHKEY", this.authKey);
        params.put("PSID", ((PushRequest) obj).getPsid());
        params.put("APP_ID", ((PushRequest) obj).getAppId());
        String cuid = ((PushRequest) obj).getCuid();
        // An empty CUID is sent as GUEST.
        params.put("CUID", cuid.isEmpty() ? "GUEST" : cuid);
        params.put("DEVICE_ID", ((PushRequest) obj).getDeviceId());
        params.put("DEVICE_TYPE", ((PushRequest) obj).getDeviceType());
        params.put("PNSID", ((PushRequest) obj).getPnsid());
        params.put("KEY_DUMY", ((PushRequest) obj).getDummy());
        try {
            params.put("DEVICE_MD", Build.MODEL);
            params.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));
            params.put("APP_VER", PushUtils.getApplictionVersion(context));
            // APNS_MODE is sent only when none of the device lookups above threw.
            params.put("APNS_MODE", "UNKNOWN");
        } catch (Exception e) {
            params.put("DEVICE_MD", "UNKNOWN");
            params.put("OS_VER", "UNKNOWN");
            params.put("APP_VER", "UNKNOWN");
        }
        try {
            PushNetworkManager pManager = new PushNetworkManager();
            pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String certPath = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            String logStr;
            if (!certPath.isEmpty()) {
                logStr = pManager.post(url, params, context, SslUtil.getPinnedCertSslDocFactory(context, certPath));
            } else {
                logStr = pManager.post(url, params, context);
            }
            parseResult(logStr, hashMap);
            JsonObject jObj = new JsonParser().parse(logStr).getAsJsonObject();
            JsonObject h = jObj.getAsJsonObject("HEADER");
            JsonArray b = jObj.getAsJsonArray("BODY");
            DateUtils2 dateUtils = new DateUtils2();
            if (h.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                JsonObject b_obj = b.get(0).getAsJsonObject();
                // ISREGISTERED is read from the first object of the BODY array; a missing field
                // throws and returns 600.
                if (b_obj.get("ISREGISTERED").getAsString().equals("Y")) {
                    String psid = ((PushRequest) obj).getPsid();
                    if (TextUtils.isEmpty(psid)) {
                        psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
                        if (((PushRequest) obj).getPnsid().equals("GCM")) {
                            psid = PushUtils.getStringFromStorage("GCM_PSID", context);
                        }
                    }
                    if (((PushRequest) obj).getPnsid().equals("GCM")) {
                        PushUtils.setStringToStorage("0", dateUtils.getCurrentTime2().substring(0, 8), context);
                        PushUtils.setStringToStorage("GCM_PSID", psid, context);
                    } else {
                        PushUtils.setStringToStorage("0", dateUtils.getCurrentTime2().substring(0, 8), context);
                        PushUtils.setStringToStorage("UPNS_PSID", psid, context);
                    }
                } else if (b_obj.get("ISREGISTERED").getAsString().equals("C")) {
                    String psid2 = ((PushRequest) obj).getPsid();
                    if (TextUtils.isEmpty(psid2)) {
                        psid2 = PushUtils.getStringFromStorage("UPNS_PSID", context);
                        if (((PushRequest) obj).getPnsid().equals("GCM")) {
                            psid2 = PushUtils.getStringFromStorage("GCM_PSID", context);
                        }
                    }
                    if (((PushRequest) obj).getPnsid().equals("GCM")) {
                        PushUtils.setStringToStorage("0", dateUtils.getCurrentTime2().substring(0, 8), context);
                        PushUtils.setStringToStorage("GCM_PSID", psid2, context);
                    } else {
                        PushUtils.setStringToStorage("0", dateUtils.getCurrentTime2().substring(0, 8), context);
                        PushUtils.setStringToStorage("UPNS_PSID", psid2, context);
                    }
                    hashMap.put("ISREGISTER", "C");
                } else {
                    if (((PushRequest) obj).getPnsid().equals("GCM")) {
                        PushUtils.setStringToStorage("0", "0", context);
                        PushUtils.setStringToStorage("GCM_PSID", "", context);
                    } else {
                        PushUtils.setStringToStorage("0", "0", context);
                        PushUtils.setStringToStorage("UPNS_PSID", "", context);
                    }
                    hashMap.put("ISREGISTER", "N");
                }
                return hashMap;
            }
            hashMap.put("RESULT_CODE", h.get("RESULT_CODE").getAsString());
            hashMap.put("RESULT_MSG", h.get("RESULT_BODY").toString());
            return hashMap;
        } catch (IOException e) {
            hashMap.put("RESULT_CODE", "300");
            hashMap.put("RESULT_MSG", e.getMessage());
            return hashMap;
        } catch (Exception e) {
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", e.getMessage());
            return hashMap;
        }
    }

    /**
     * Returns the auth key for a PNS type. It uses the cached GCM_AUTHKEY or UPNS_AUTHKEY variable
     * when that is non-empty, and otherwise fetches a new key from asking_authorization.ctl. The
     * cache is keyed only by GCM versus every other PNSID, so a cached key is returned whatever
     * CUID or PSID is passed. Any failure empties the cache and throws a new Exception that
     * carries only the message.
     */
    private String requestAuthKey(final Context context, String userID, String psID, String url, String pnsID) throws Exception {
        String authUrl = url + "asking_authorization.ctl";
        // An empty PSID forces the identity TMP0GUEST, and an empty or blank CUID becomes GUEST.
        // For example, ("user1", "") gives "TMP0GUEST" and ("  ", "p1") gives "GUEST".
        if (TextUtils.isEmpty(psID)) {
            userID = "TMP0GUEST";
        } else if (userID == null || userID.trim().equals("")) {
            userID = "GUEST";
        }
        String cuid = !TextUtils.isEmpty(userID) ? userID : "GUEST";
        Map<String, String> params = new HashMap<>();
        params.put("CUID", cuid);
        params.put("PSID", psID);
        params.put("APP_ID", PushUtils.getAppId(context));
        String requestAuthKey = pnsID.equals("GCM") ? "GCM_AUTHKEY" : "UPNS_AUTHKEY";
        String authKey = PushUtils.getVariable(context, requestAuthKey, "");
        try {
            if (authKey != null && !authKey.equals("")) {
                // A cached value is returned as stored. A fresh one is stored untrimmed but
                // trimmed on return.
                return authKey;
            }
            PushNetworkManager pManager = new PushNetworkManager();
            pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String certPath = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            String logStr = !certPath.isEmpty() ? pManager.post(authUrl, params, context, SslUtil.getPinnedCertSslDocFactory(context, certPath)) : pManager.post(authUrl, params, context);
            JsonObject jObj = new JsonParser().parse(logStr).getAsJsonObject();
            JsonObject h = jObj.getAsJsonObject("HEADER");
            // BODY's first element is read before the code check, so an error reply without a BODY
            // array throws here and takes the same cache-clearing path.
            JsonObject b = jObj.getAsJsonArray("BODY").get(0).getAsJsonObject();
            if (!h.get("RESULT_CODE").getAsString().equals("0000")) {
                PushUtils.setVariable(context, requestAuthKey, "");
                throw new Exception(h.get("RESULT_BODY").toString());
            }
            PushUtils.setVariable(context, requestAuthKey, b.get("AUTHKEY").getAsString());
            return b.get("AUTHKEY").getAsString().trim();
        } catch (Exception e) {
            PushUtils.setVariable(context, requestAuthKey, "");
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Used by registerServiceAndUser and works like requestAuthKey, except that an empty PSID
     * prefixes the CUID with TMP0 instead of replacing it, so "user1" becomes "TMP0user1". A null
     * CUID with an empty PSID becomes "TMP0null" through string concatenation.
     */
    private String requestAuthKeyNew(final Context context, String userID, String psID, String url, String pnsID) throws Exception {
        String authUrl = url + "asking_authorization.ctl";
        if (TextUtils.isEmpty(psID)) {
            userID = "TMP0" + userID;
        } else if (userID == null || userID.trim().equals("")) {
            userID = "GUEST";
        }
        String cuid = !TextUtils.isEmpty(userID) ? userID : "GUEST";
        Map<String, String> params = new HashMap<>();
        params.put("CUID", cuid);
        params.put("PSID", psID);
        params.put("APP_ID", PushUtils.getAppId(context));
        String requestAuthKey = pnsID.equals("GCM") ? "GCM_AUTHKEY" : "UPNS_AUTHKEY";
        String authKey = PushUtils.getVariable(context, requestAuthKey, "");
        try {
            if (authKey != null && !authKey.equals("")) {
                return authKey;
            }
            PushNetworkManager pManager = new PushNetworkManager();
            pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String certPath = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            String logStr = !certPath.isEmpty() ? pManager.post(authUrl, params, context, SslUtil.getPinnedCertSslDocFactory(context, certPath)) : pManager.post(authUrl, params, context);
            JsonObject jObj = new JsonParser().parse(logStr).getAsJsonObject();
            JsonObject h = jObj.getAsJsonObject("HEADER");
            JsonObject b = jObj.getAsJsonArray("BODY").get(0).getAsJsonObject();
            if (!h.get("RESULT_CODE").getAsString().equals("0000")) {
                PushUtils.setVariable(context, requestAuthKey, "");
                throw new Exception(h.get("RESULT_BODY").toString());
            }
            PushUtils.setVariable(context, requestAuthKey, b.get("AUTHKEY").getAsString());
            return b.get("AUTHKEY").getAsString().trim();
        } catch (Exception e) {
            PushUtils.setVariable(context, requestAuthKey, "");
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Loads connection settings from rcv_comm_configuration.ctl and applies them to the UPNS
     * connection: server address, reconnect period, MQTT keep-alive and the stop flag. It returns
     * null before any request when PushUtils reports no finished registration for the stored
     * API_TYPE. runTask then delivers an empty map and treats the code as 200.
     */
    private Map fetchServerConfig(Context context) {
        String url = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context) + "rcv_comm_configuration.ctl";
        String apiType = PushUtils.getStringFromStorage("API_TYPE", context);
        if (!PushUtils.isDoneRegisterService(context, apiType)) {
            return null;
        }
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        String cuid = PushUtils.getStringFromStorage("CUID", context);
        if (TextUtils.isEmpty(cuid)) {
            cuid = "GUEST";
        }
        try {
            String psid = apiType.equals("GCM") ? PushUtils.getStringFromStorage("GCM_PSID", context) : PushUtils.getStringFromStorage("UPNS_PSID", context);
            String receiver = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context);
            this.authKey = requestAuthKey(context, cuid, psid, receiver, apiType);
        } catch (Exception e) {
            // A failed key request is only printed, and the post uses the field's earlier key.
            e.printStackTrace();
        }
        // An empty API_TYPE is sent as PNSID UPNS. PSID still follows the stored API_TYPE, which
        // picks UPNS_PSID for anything but GCM.
        String apiType2 = apiType;
        if (TextUtils.isEmpty(apiType2)) {
            apiType2 = "UPNS";
        }
        Map<String, String> params = new HashMap<>();
        params.put("AUTHKEY", this.authKey);
        params.put("PNSID", apiType2);
        params.put("PSID", "GCM".equals(apiType) ? PushUtils.getStringFromStorage("GCM_PSID", context) : PushUtils.getStringFromStorage("UPNS_PSID", context));
        params.put("DEVICE_ID", PushUtils.getDeviceId(context));
        params.put("APP_ID", PushUtils.getAppId(context));
        try {
            PushNetworkManager pManager = new PushNetworkManager();
            pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String sslPins = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            String logStr;
            if (!sslPins.isEmpty()) {
                logStr = pManager.post(url, params, context, SslUtil.getPinnedCertSslDocFactory(context, sslPins));
            } else {
                logStr = pManager.post(url, params, context);
            }
            parseResult(logStr, hashMap);
            JsonObject jObj = new JsonParser().parse(logStr).getAsJsonObject();
            JsonObject h = jObj.getAsJsonObject("HEADER");
            // Here BODY is a single object, not an array as in the registration answers.
            JsonObject b = jObj.getAsJsonObject("BODY");
            if (h.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                // The installed versionName is the fallback VERSION when the answer has none.
                String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                long cycle = b.get("RECONNECT_PERIOD").getAsLong();
                long keepAliveMinute = b.get("KEEPALIVE_PERIOD").getAsLong();
                // KEEPALIVE_PERIOD is in minutes and capped at 3: a value of 5 becomes 3, giving
                // keepAliveSeconds 180, and a value of 2 gives 120.
                if (keepAliveMinute >= 3) {
                    keepAliveMinute = 3;
                }
                String isStop = b.get("SERVICE_STOP").getAsString();
                if (b.has("VERSION")) {
                    appVersion = b.get("VERSION").getAsString();
                }
                String connectIP = b.has("CONNECT_IP") ? b.get("CONNECT_IP").getAsString() : null;
                String connectPort = b.has("CONNECT_PORT") ? b.get("CONNECT_PORT").getAsString() : null;
                DebugLog.i("UPNS IP", "tcp://" + connectIP + ":" + connectPort);
                if (connectIP != null && connectPort != null) {
                    // CONNECT_IP and CONNECT_PORT, when both are present, replace the stored UPNS
                    // address as given, without stripping a tcp prefix.
                    PushUtils.setStringToStorage("UPNS_SERVER_URL", "tcp://" + connectIP + ":" + connectPort, context);
                }
                boolean doReconnect = false;
                long keepAliveSeconds = keepAliveMinute * 60;
                long curKeepAliveMinute = PushUtils.getMqttKeepAliveTime(context);
                long newKeepAliveTime = 60000;
                // RECONNECT_PERIOD is in minutes and is stored in milliseconds, so 10 becomes
                // 600000.
                PushUtils.setLastConnInterval(cycle * 60000, context);
                // Because of the cap of 3 minutes, keepAliveSeconds is at most 180, so
                // newKeepAliveTime takes keepAliveSeconds.
                if (keepAliveSeconds <= 60000) {
                    newKeepAliveTime = keepAliveSeconds;
                }
                PushUtils.setMqttKeepAliveTime(newKeepAliveTime, context);
                // A changed keep-alive needs a new connection, but the reconnect is skipped while
                // a connect task is running. doReconnect is set either way, so the first-config
                // reconnect below is not repeated.
                if (newKeepAliveTime != curKeepAliveMinute) {
                    doReconnect = true;
                    if (UpnsService.getInstance().mConnectTask == null || UpnsService.getInstance().mConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
                        DebugLog.d(TAG, "########## 이곳이 실행됨 다시 Reconnect");
                        UpnsService.getInstance().actionReconnect(context);
                    }
                }
                PushUtils.setStringToStorage("VERSION", appVersion, context);
                // SERVICE_STOP Y saves the stop flag and closes the connection unless a connect
                // task is running; any other value clears the flag.
                if (TextUtils.equals(isStop, "Y")) {
                    PushLog.e("UPNS STOP : TRUE");
                    PushUtils.setBoolToStorage("UPNS_STOP", true, context);
                    if (UpnsService.getInstance().mConnectTask == null || UpnsService.getInstance().mConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
                        DebugLog.d(TAG, "########## 이곳이 실행됨 다시 STOP");
                        UpnsService.connectionStop();
                    }
                } else {
                    PushUtils.setBoolToStorage("UPNS_STOP", false, context);
                }
                // The first successful config, with UPNS_CONFIG still false, reconnects once even
                // when the keep-alive did not change. The flag is then set for later calls.
                if (!doReconnect && !PushUtils.getBoolFromStorage("UPNS_CONFIG", context) && (UpnsService.getInstance().mConnectTask == null || UpnsService.getInstance().mConnectTask.getStatus() != AsyncTask.Status.RUNNING)) {
                    DebugLog.d(TAG, "########## 이곳이 실행됨 다시 Reconnect");
                    UpnsService.getInstance().actionReconnect(context);
                }
                PushUtils.setBoolToStorage("UPNS_CONFIG", true, context);
            } else {
                hashMap.put("RESULT_CODE", h.get("RESULT_CODE").getAsString().trim());
                hashMap.put("RESULT_MSG", h.get("RESULT_BODY").toString());
            }
            DebugLog.d(TAG, "########## get server config!");
        } catch (IOException e) {
            hashMap.put("RESULT_CODE", "300");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
        } catch (Exception e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
        }
        return hashMap;
    }

    /**
     * Sets the server-side badge count through rcv_init_badgeNo.ctl from the JSONObject obj. PNSID
     * defaults to "" and BADGENO to "0". If a read throws JSONException, BADGENO becomes "" and
     * PNSID keeps whatever was read before the failure.
     */
    private Map sendInitBadgeNo(Context context, Object obj) {
        String deviceId = PushUtils.getDeviceId(context);
        String pnsid = "";
        String badgeNo;
        try {
            if (((JSONObject) obj).has("PNSID")) {
                pnsid = ((JSONObject) obj).getString("PNSID");
            } else {
                pnsid = "";
            }
            if (((JSONObject) obj).has("BADGENO")) {
                badgeNo = ((JSONObject) obj).getString("BADGENO");
            } else {
                badgeNo = "0";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            badgeNo = "";
        }
        String receiverUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, "");
        String psID = PushUtils.getStringFromStorage(pnsid.equals("GCM") ? "GCM_PSID" : "UPNS_PSID", context);
        String cuid = PushUtils.getCUID(context, "", pnsid);
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        try {
            this.authKey = requestAuthKey(context, cuid, psID, receiverUrl, pnsid);
        } catch (Exception e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
            return hashMap;
        }
        try {
            String url = receiverUrl + "rcv_init_badgeNo.ctl";
            Map<String, String> params = new HashMap<>();
            params.put("AUTHKEY", this.authKey);
            params.put("DEVICE_ID", deviceId);
            params.put("PNSID", pnsid);
            params.put("APP_ID", PushUtils.getAppId(context));
            params.put("BADGENO", badgeNo);
            params.put("PSID", psID);
            params.put("CUID", cuid);
            PushNetworkManager pManager = new PushNetworkManager();
            pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String certPath = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            String logStr;
            if (!certPath.isEmpty()) {
                logStr = pManager.post(url, params, context, SslUtil.getPinnedCertSslDocFactory(context, certPath));
            } else {
                logStr = pManager.post(url, params, context);
            }
            parseResult(logStr, hashMap);
            DebugLog.d(TAG, "###badge count 초기화 : " + logStr);
            return hashMap;
        } catch (Exception e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"" + e.getMessage() + "\"");
            return hashMap;
        }
    }

    /**
     * Asks reAllocateUpns.ctl for a new UPNS server, sending the address currently stored, and
     * stores the one returned. An empty CUID becomes GUEST and an empty API_TYPE becomes UPNS.
     */
    private Map reallocateUpns(Context context) {
        String url = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context) + "reAllocateUpns.ctl";
        String apiType = PushUtils.getStringFromStorage("API_TYPE", context);
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        String cuid = PushUtils.getStringFromStorage("CUID", context);
        if (TextUtils.isEmpty(cuid)) {
            cuid = "GUEST";
        }
        if (TextUtils.isEmpty(apiType)) {
            apiType = "UPNS";
        }
        try {
            String psid = apiType.equals("GCM") ? PushUtils.getStringFromStorage("GCM_PSID", context) : PushUtils.getStringFromStorage("UPNS_PSID", context);
            String receiver = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context);
            this.authKey = requestAuthKey(context, cuid, psid, receiver, apiType);
        } catch (Exception e) {
            // A key failure records 400 but does not return. The post goes ahead with the field's
            // earlier key, and its outcome then replaces that code.
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "400");
            hashMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
        }
        Map<String, String> params = new HashMap<>();
        params.put("AUTHKEY", this.authKey);
        params.put("APP_ID", PushUtils.getAppId(context));
        params.put("DEVICE_ID", PushUtils.getDeviceId(context));
        params.put("PNSID", apiType);
        params.put("UPNSIP", "");
        params.put("PORT", "");
        try {
            String upnServerUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context);
            if (!TextUtils.isEmpty(upnServerUrl)) {
                String[] upnRealUrl = upnServerUrl.replaceAll("tcp://", "").replaceAll("tcp//", "").split(":");
                params.put("UPNSIP", upnRealUrl[0]);
                if (upnRealUrl.length > 1) {
                    params.put("PORT", upnRealUrl[1]);
                }
            }
        } catch (Exception e) {
            DebugLog.e(TAG, e.getMessage());
            params.put("UPNSIP", "");
            params.put("PORT", "");
        }
        try {
            PushNetworkManager pManager = new PushNetworkManager();
            pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String certPath = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            String logStr;
            if (!certPath.isEmpty()) {
                logStr = pManager.post(url, params, context, SslUtil.getPinnedCertSslDocFactory(context, certPath));
            } else {
                logStr = pManager.post(url, params, context);
            }
            parseResult(logStr, hashMap);
            JsonObject jObj = new JsonParser().parse(logStr).getAsJsonObject();
            JsonObject h = jObj.getAsJsonObject("HEADER");
            JsonObject b = jObj.getAsJsonObject("BODY");
            if (h.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                String ip = b.has("UPNSIP") ? b.get("UPNSIP").getAsString() : null;
                String port = b.has("PORT") ? b.get("PORT").getAsString() : null;
                DebugLog.i("UPNS IP", "tcp://" + ip + ":" + port);
                // Only a non-empty host and port replace the stored address; otherwise the old
                // address stays.
                if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(port)) {
                    PushUtils.setStringToStorage("UPNS_SERVER_URL", "tcp://" + ip + ":" + port, context);
                }
            } else {
                hashMap.put("RESULT_CODE", h.get("RESULT_CODE").getAsString().trim());
                hashMap.put("RESULT_MSG", h.get("RESULT_BODY").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"서버 재할당 요청 오류\"");
        }
        return hashMap;
    }

    /**
     * Reports a read or send result for message SEQNO to rcv_register_send_result.ctl, with badge
     * number and push key. Like registerSentAck it requests no auth key, but it sets the stored
     * timeout and pins only through PUSH_CERT_PATH.
     */
    private Map registerSendResult(Context context, Object obj) {
        String url = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, ((AckRequest) obj).getReceivertServerUrl()) + "rcv_register_send_result.ctl";
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        Map<String, String> params = new HashMap<>();
        params.put("SEQNO", ((AckRequest) obj).getSeqNo());
        params.put("CUID", ((AckRequest) obj).getCuid());
        params.put("APP_ID", ((AckRequest) obj).getAppId());
        params.put("PSID", ((AckRequest) obj).getPsid());
        params.put("PNSID", ((AckRequest) obj).getPnsid());
        params.put("SENDDATE", ((AckRequest) obj).getSendDate());
        params.put("SENDERCODE", ((AckRequest) obj).getSenderCode());
        params.put("MESSAGEUNIQUEKEY", ((AckRequest) obj).getMsgUniqueKey());
        params.put("STATUS_KIND", ((AckRequest) obj).getStatus());
        params.put("DB_IN", ((AckRequest) obj).getDbIn());
        params.put("DEVICE_ID", PushUtils.getDeviceId(context));
        params.put("BADGENO", ((AckRequest) obj).getBadgeNo());
        params.put("KEY_PUSH_KEY", ((AckRequest) obj).getPushKey());
        try {
            PushNetworkManager pManager = new PushNetworkManager();
            pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String sslPins = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            String logStr = !sslPins.isEmpty() ? pManager.post(url, params, context, SslUtil.getPinnedCertSslDocFactory(context, sslPins)) : pManager.post(url, params, context);
            parseResult(logStr, hashMap);
            return hashMap;
        } catch (IOException e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "300");
            hashMap.put("RESULT_MSG", e.getMessage());
            return hashMap;
        } catch (Exception e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"읽음 확인 오류 발생\"");
            return hashMap;
        }
    }

    /**
     * Adds the current user to group obj, a group sequence string, through
     * rcv_register_usergroup_user.ctl. It mirrors unregGroupUser, including the 400 on key failure
     * and the PSID choice by stored API_TYPE.
     */
    private Map regGroupUser(Context context, Object obj) {
        String groupSeq = (String) obj;
        String receiverUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, "");
        String url = receiverUrl + "rcv_register_usergroup_user.ctl";
        HashMap hashMap = new HashMap();
        hashMap.put("RESULT_CODE", "200");
        hashMap.put("RESULT_MSG", "SUCCESS");
        String apiType = PushUtils.getStringFromStorage("API_TYPE", context);
        String groupPsid = apiType.equals("GCM") ? PushUtils.getStringFromStorage("GCM_PSID", context) : PushUtils.getStringFromStorage("UPNS_PSID", context);
        String userCuid = PushUtils.getCUID(context, "", apiType);
        try {
            this.authKey = requestAuthKey(context, userCuid, groupPsid, receiverUrl, apiType);
        } catch (Exception e) {
            hashMap.put("RESULT_CODE", "400");
            hashMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
            return hashMap;
        }
        try {
            Map<String, String> params = new HashMap<>();
            params.put("AUTHKEY", this.authKey);
            params.put("CUID", userCuid);
            params.put("PSID", groupPsid);
            params.put("GROUPSEQ", groupSeq);
            PushNetworkManager pManager = new PushNetworkManager();
            pManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000));
            String sslPins = PushUtils.getStringFromStorage("PUSH_CERT_PATH", context, "");
            String logStr = !sslPins.isEmpty() ? pManager.post(url, params, context, SslUtil.getPinnedCertSslDocFactory(context, sslPins)) : pManager.post(url, params, context);
            parseResult(logStr, hashMap);
            return hashMap;
        } catch (IOException e) {
            hashMap.put("RESULT_CODE", "300");
            hashMap.put("RESULT_MSG", e.getMessage());
            return hashMap;
        } catch (Exception e) {
            e.printStackTrace();
            hashMap.put("RESULT_CODE", "600");
            hashMap.put("RESULT_MSG", "\"그룹 등록 오류가 발생\"");
            return hashMap;
        }
    }

    /**
     * Returns whatever the last request method stored, whichever task ran it.
     */
    public String getAuthKey() {
        return this.authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    /**
     * Runs the request method picked by type on the shared executor and reports its result map.
     * doInBackground does the network work. onPostExecute runs where AsyncTask delivers results
     * and starts a new thread for taskCompleted. currentTask, and mPushRegTask for
     * REGISTER_SERVICE_AND_USER, point at the task until it reports. An unknown type is only
     * logged and yields an empty map.
     */
    protected void runTask(final Context context, final Object obj, final int type) {
        try {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                // resultCode starts at 200, so a method that returns null counts as success in the
                // retry check.
                String resultCode = "200";
                String resultMsg = "";
                Map result = null;
                // rerun marks a task that has handed its work to a fresh runTask call.
                boolean rerun = false;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        switch (type) {
                            case IS_REGISTERED_SERVICE:
                                this.result = PushApiBase.this.getService(context, obj);
                                // parseResult already maps 0000 to 200, so either form counts as
                                // success. Then N clears the CUID and registers the device again,
                                // which registerDevice sends as GUEST, and C becomes code 500 for
                                // the caller.
                                if (((String) this.result.get("RESULT_CODE")).equals("200") || ((String) this.result.get("RESULT_CODE")).equals("0000")) {
                                    if (((String) this.result.get("ISREGISTER")).equals("N")) {
                                        PushLog.e("is register : N ==> re register push service");
                                        ((PushRequest) obj).setCuid("");
                                        this.result = PushApiBase.this.registerDevice(context, obj);
                                        break;
                                    } else if (((String) this.result.get("ISREGISTER")).equals("C")) {
                                        PushLog.w("사용자 재등록 필요 ");
                                        this.result.put("RESULT_CODE", "500");
                                        break;
                                    }
                                }
                                break;
                            case REGISTER_PUSHSERVICE:
                                PushLog.i("REGISTER_PUSHSERVICE");
                                this.result = PushApiBase.this.registerDevice(context, obj);
                                break;
                            case UPDATE_PUSHSERVICE:
                                ((PushRequest) obj).setPsid(((PushRequest) obj).getPsid());
                                this.result = PushApiBase.this.registerDevice(context, obj);
                                break;
                            case UNREG_PUSHSERVICE:
                                this.result = PushApiBase.this.deleteService(context, obj);
                                break;
                            case REGISTER_USER:
                                this.result = PushApiBase.this.registerUser(context, obj);
                                break;
                            case UNREGISTER_USER:
                                this.result = PushApiBase.this.unregistUser(context, obj);
                                break;
                            case SENT_MSG_ACK:
                                this.result = PushApiBase.this.registerSentAck(context, obj);
                                break;
                            case READ_MSG_ACK:
                                this.result = PushApiBase.this.registerSendResult(context, obj);
                                break;
                            case SEND_MESSAGE:
                                this.result = PushApiBase.this.registerMessage(context, obj);
                                break;
                            case GET_SERVER_CONFIG:
                                // fetchServerConfig and reallocateUpns read everything from
                                // storage and do not use obj.
                                this.result = PushApiBase.this.fetchServerConfig(context);
                                break;
                            case REG_GROUP:
                                this.result = PushApiBase.this.regGroupUser(context, obj);
                                break;
                            case UNREG_GROUP:
                                this.result = PushApiBase.this.unregGroupUser(context, obj);
                                break;
                            case REGISTERED_PUSHSERVICE:
                                // REGISTERED_PUSHSERVICE makes no request and only reports 200
                                // SUCCESS.
                                if (this.result == null) {
                                    this.result = new HashMap();
                                }
                                this.result.put("RESULT_CODE", "200");
                                this.result.put("RESULT_MSG", "SUCCESS");
                                break;
                            case REGISTER_SERVICE_AND_USER:
                                this.result = PushApiBase.this.registerServiceAndUser(context, obj);
                                break;
                            case INITBADGENO:
                                this.result = PushApiBase.this.sendInitBadgeNo(context, obj);
                                break;
                            case REQ_APPALIVE:
                                this.result = PushApiBase.this.checkAppAlive(context, obj);
                                break;
                            case GET_RECONNECT_INFO:
                                this.result = PushApiBase.this.reallocateUpns(context);
                                break;
                            case GET_REGISTERED:
                                // GET_REGISTERED returns getService's map as it is, without acting
                                // on N or C.
                                this.result = PushApiBase.this.getService(context, obj);
                                break;
                            default:
                                PushLog.e(":::::::::::::" + type);
                                break;
                        }
                    } catch (Exception e) {
                        // A method that throws past its own catches, for example on a wrong obj
                        // type, is logged here. result keeps whatever was assigned before the
                        // throw, and null becomes an empty map for the caller.
                        PushLog.e("error : network fail");
                        if (PushUtils.mIsSendLog) {
                            PushHttpClient.getInstance(context).sendErrorLog(PushLog.getTraceLog(e));
                        }
                    }
                    if (this.result != null) {
                        this.resultCode = (String) this.result.get("RESULT_CODE");
                        this.resultMsg = (String) this.result.get("RESULT_MSG");
                    }
                    // retry once with a fresh auth key when the server rejected the current one
                    if (PushApiBase.retryCount < 1) {
                        // Any other code, or a null one from a map without RESULT_CODE, ends the
                        // task here and is reported as it is.
                        if (this.resultCode == null || (!this.resultCode.equals("400") && !this.resultCode.equals("40100"))) {
                            return null;
                        }
                        try {
                            // Only the cache of the request's PNS type is emptied, or both when
                            // PNSID is null. If obj is not a PushRequest, the cast throws and the
                            // catch below empties both caches and re-runs the same way.
                            PushRequest req = (PushRequest) obj;
                            if (req.getPnsid() != null) {
                                String authkeyId = req.getPnsid().equals("GCM") ? "GCM_AUTHKEY" : "UPNS_AUTHKEY";
                                PushUtils.setVariable(context, authkeyId, "");
                            } else {
                                PushUtils.setVariable(context, "GCM_AUTHKEY", "");
                                PushUtils.setVariable(context, "UPNS_AUTHKEY", "");
                            }
                            // The re-run is a new task on the executor. Because rerun is set, this
                            // task then skips taskCompleted.
                            PushApiBase.this.runTask(context, obj, type);
                            PushApiBase.retryCount++;
                            this.rerun = true;
                            return null;
                        } catch (Exception e) {
                            PushUtils.setVariable(context, "GCM_AUTHKEY", "");
                            PushUtils.setVariable(context, "UPNS_AUTHKEY", "");
                            PushApiBase.this.runTask(context, obj, type);
                            PushApiBase.retryCount = PushApiBase.retryCount + 1;
                            this.rerun = true;
                        }
                    } else {
                        // A task that finishes while retryCount is 1 or more sets it back to 0 and
                        // reports whatever code it has, 400 included.
                        PushApiBase.retryCount = 0;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    // taskCompleted is not called for a 400 or 40100 that started a re-run: the
                    // re-run reports instead, whatever it ends with.
                    if (this.rerun && (this.resultCode.equals("400") || this.resultCode.equals("40100"))) {
                        // The re-run's runTask call has already pointed these references at the
                        // new task. So they are cleared only if they still point at this one.
                        if (PushApiBase.this.currentTask == this) {
                            PushApiBase.this.currentTask = null;
                        }
                        if (type == REGISTER_SERVICE_AND_USER) {
                            if (PushApiBase.mPushRegTask == this) {
                                PushApiBase.mPushRegTask = null;
                            }
                            return;
                        }
                        return;
                    }
                    if (this.result == null) {
                        this.result = new HashMap();
                    }
                    // A copy is handed over, so changes taskCompleted makes do not touch this
                    // task's map.
                    final Map pResult = new HashMap();
                    pResult.putAll(this.result);
                    new Thread() {
                        @Override
                        public void run() {
                            PushApiBase.this.taskCompleted(pResult);
                            // After taskCompleted returns, both references are set to null without
                            // checking which task they point at.
                            PushApiBase.this.currentTask = null;
                            if (type == REGISTER_SERVICE_AND_USER) {
                                PushApiBase.mPushRegTask = null;
                            }
                        }
                    }.start();
                }
            };
            // The references are set before execution, so they are in place when this task's
            // callbacks compare against them.
            this.currentTask = task;
            if (type == REGISTER_SERVICE_AND_USER) {
                mPushRegTask = task;
            }
            // executeOnExecutor uses the shared pool instead of AsyncTask's serial default, so
            // several requests can run at once. They all share the authKey field and retryCount.
            task.executeOnExecutor(executor, new Void[0]);
        } catch (Exception e) {
            PushLog.getTraceLog(e);
        }
    }
}
