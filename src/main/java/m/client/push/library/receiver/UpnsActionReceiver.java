/*
 * Turns the app's package-scoped ".ACTION_UPNS" broadcasts into UpnsPushService requests and
 * reports each outcome as a package-scoped ".ACTION_COMPLETED" broadcast. The "BUNDLE" string
 * extra selects the operation. The payload arrives as a serializable PushRequest, MessageRequest
 * or AckRequest, or as a JSON or plain string extra. Each replying branch creates a one-off
 * UpnsPushService subclass; its taskCompleted wraps the result map's toString() in a reply with
 * API_TYPE "UPNS" and a BUNDLE equal to the request name minus its "UPNS_" prefix. A few branches
 * act on UpnsService directly instead. Exceptions thrown while dispatching are caught and only
 * logged.
 */
package m.client.push.library.receiver;

import app.push.PushHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.push.common.AckRequest;
import app.push.common.DebugLog;
import app.push.common.MessageRequest;
import app.push.common.PushLog;
import app.push.common.PushRequest;

import app.push2.UpnsService;
import app.push2.UpnsPushService;

import app.push3.PushUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpnsActionReceiver extends BroadcastReceiver {

    private static final String TAG = "UpnsActionReceiver";

    /**
     * Set at the start of every onReceive. The anonymous callbacks read this field, not a captured
     * value, when taskCompleted runs, so they use whichever context the latest onReceive on this
     * instance stored.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        try {
            // The config is initialised and the connection time reset for every broadcast,
            // including ones later rejected for their action.
            PushHandler.getInstance().initPushConfigInfo(context);

            UpnsService.getInstance().resetConnectionTime();

            String bundle = intent.getStringExtra("BUNDLE");
            // A missing BUNDLE extra is treated as a subscribe request. This check comes before
            // the action check, so such a broadcast subscribes whatever its action.
            if (bundle == null) {
                PushLog.i("[UpnsActionReceiver] Empty Bundle !!");
                UpnsService.getInstance().actionSubscribe(context);
                return;
            }

            String temp = intent.getStringExtra("LOCAL_BROADCAST");
            PushLog.v(temp);
            PushLog.i(intent.getAction().toString());
            // getExtras() is non-null here because the BUNDLE extra was found.
            PushLog.i(intent.getExtras().toString());

            // Only the package-scoped ".ACTION_UPNS" action is dispatched; anything else is logged
            // and dropped.
            if (!intent.getAction().equals(context.getPackageName() + ".ACTION_UPNS")) {
                PushLog.i("[UpnsActionReceiver] Not Support Action : " + context.getPackageName() + ".ACTION_UPNS");
                return;
            }
            if (bundle.equals(".UPNS_GET_REGISTERED")) {

                // If the extra is absent, pl is null and is passed on as is; this key is shared
                // with the registration branches below.
                PushRequest pl = (PushRequest) intent.getSerializableExtra("regist_push_info");

                // The reply is built inside taskCompleted, so it is broadcast only when
                // UpnsPushService invokes that callback.
                UpnsPushService api = new UpnsPushService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {

                        // Prefixing the action with the package name keeps replies addressed to
                        // this app's own listeners.
                        Intent get_regist = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");

                        get_regist.putExtra("API_TYPE", "UPNS");
                        get_regist.putExtra("RESULT", result.toString());
                        get_regist.putExtra("BUNDLE", ".GET_REGISTERED");
                        PushUtils.sendBroadcast(UpnsActionReceiver.this.context, get_regist);
                    }
                };

                api.getregistered(context, pl);

            } else if (bundle.equals(".UPNS_IS_REGISTERED_SERVICE")) {
                // Only this branch reads its PushRequest from "upns_checkon_info" rather than
                // "regist_push_info".
                PushRequest pl = (PushRequest) intent.getSerializableExtra("upns_checkon_info");

                UpnsPushService api = new UpnsPushService() {
                    @Override
                    public void taskCompleted(Map<String, String> result) {

                        PushLog.w(result.toString());
                        Intent is_regist = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");

                        is_regist.putExtra("API_TYPE", "UPNS");
                        is_regist.putExtra("BUNDLE", ".IS_REGISTERED_SERVICE");
                        is_regist.putExtra("RESULT", result.toString());

                        PushUtils.sendBroadcast(UpnsActionReceiver.this.context, is_regist);
                    }
                };

                api.checkOnService(context, pl);
            } else if (bundle.equals(".UPNS_REG_PUSHSERVICE")) {

                PushRequest pl = (PushRequest) intent.getSerializableExtra("regist_push_info");
                UpnsPushService api = new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent complete = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");

                        complete.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(TAG, "[UpnsActionReceiver] ACTION_REG_PUSHSERVICE task Completed! taskNo: " + result.toString());
                        complete.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                        complete.putExtra("RESULT", result.toString());
                        PushUtils.sendBroadcast(UpnsActionReceiver.this.context, complete);
                    }
                };

                api.registService(context, pl);

            } else if (bundle.equals(".UPNS_UNREG_PUSHSERVICE")) {

                // Unregistering the service takes no payload beyond the context.
                UpnsPushService api = new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent complete = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");

                        complete.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(TAG, "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! taskNo: " + result.toString());
                        complete.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
                        complete.putExtra("RESULT", result.toString());
                        PushUtils.sendBroadcast(UpnsActionReceiver.this.context, complete);
                    }
                };

                api.unRegistService(context);

            } else if (bundle.equals(".UPNS_UNREG_PUSHSERVICE_FOR_CHANGE")) {

                // The FOR_CHANGE variant makes the same unregister call but only logs the result
                // and sends no reply broadcast.
                UpnsPushService api = new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        DebugLog.d(TAG, "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! taskNo: " + result.toString());
                    }
                };

                api.unRegistService(context);
            } else if (bundle.equals(".UPNS_REG_SERVICE_AND_USER")) {
                // Registers service and user in one call, using the same "regist_push_info"
                // payload as plain registration.
                PushRequest pl = (PushRequest) intent.getSerializableExtra("regist_push_info");

                UpnsPushService api = new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {

                        Intent complete = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");

                        complete.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(TAG, "[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! taskNo: " + result.toString());
                        complete.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                        complete.putExtra("RESULT", result.toString());
                        PushUtils.sendBroadcast(UpnsActionReceiver.this.context, complete);
                    }
                };

                api.registServiceAndUser(context, pl);

            } else if (bundle.equals(".UPNS_REG_SERVICE_AND_USER_FOR_CHANGE")) {

                PushRequest pl = (PushRequest) intent.getSerializableExtra("regist_push_info");

                // Same call as the plain service-and-user branch; only the reply's BUNDLE
                // ".REG_SERVICE_AND_USER_FOR_CHANGE" lets listeners tell the two apart.
                UpnsPushService api2 = new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent complete = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");

                        complete.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(TAG, "[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! taskNo: " + result.toString());
                        complete.putExtra("BUNDLE", ".REG_SERVICE_AND_USER_FOR_CHANGE");
                        complete.putExtra("RESULT", result.toString());
                        PushUtils.sendBroadcast(UpnsActionReceiver.this.context, complete);
                    }
                };

                api2.registServiceAndUser(context, pl);
            } else if (bundle.equals(".UPNS_REG_USER")) {

                PushRequest pl = (PushRequest) intent.getSerializableExtra("regist_push_info");

                UpnsPushService api = new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent complete = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");

                        complete.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(TAG, "[UpnsActionReceiver] ACTION_REG_USER task Completed! package Name: ");
                        complete.putExtra("BUNDLE", ".REG_USER");
                        complete.putExtra("RESULT", result.toString());
                        PushUtils.sendBroadcast(UpnsActionReceiver.this.context, complete);
                    }
                };

                // User registration and unregistration both take the PushRequest stored under
                // "regist_push_info".
                api.registPushUser(context, pl);

            } else if (bundle.equals(".UPNS_UNREG_USER")) {

                PushRequest pl = (PushRequest) intent.getSerializableExtra("regist_push_info");

                UpnsPushService api = new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent complete = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");

                        complete.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(TAG, "[UpnsActionReceiver] ACTION_UNREG_USER task Completed! taskNo: " + result.toString());
                        complete.putExtra("BUNDLE", ".UNREG_USER");
                        complete.putExtra("RESULT", result.toString());
                        PushUtils.sendBroadcast(UpnsActionReceiver.this.context, complete);
                    }
                };

                api.unregistPushUser(context, pl);

            } else if (bundle.equals(".UPNS_SEND_MESSAGE")) {

                // Message sends carry a MessageRequest under "send_msg_info"; read and receive
                // acks carry an AckRequest under their own keys.
                MessageRequest ml = (MessageRequest) intent.getSerializableExtra("send_msg_info");

                UpnsPushService api = new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent complete = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");

                        complete.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(TAG, "[UpnsActionReceiver] ACTION_SEND_MESSAGE task Completed! taskNo: " + result.toString());
                        complete.putExtra("BUNDLE", ".SEND_MESSAGE");
                        complete.putExtra("RESULT", result.toString());
                        PushUtils.sendBroadcast(UpnsActionReceiver.this.context, complete);
                    }
                };

                api.sendMessage(context, ml);

            } else if (bundle.equals(".UPNS_READ_CONFIRM")) {

                AckRequest al = (AckRequest) intent.getSerializableExtra("read_msg_info");

                UpnsPushService api = new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent complete = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");

                        complete.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());
                        complete.putExtra("BUNDLE", ".READ_CONFIRM");
                        complete.putExtra("RESULT", result.toString());
                        PushUtils.sendBroadcast(UpnsActionReceiver.this.context, complete);
                    }
                };

                api.sendReadAck(context, al);

            } else if (bundle.equals(".UPNS_RECEIVE_CONFIRM")) {

                AckRequest ak = (AckRequest) intent.getSerializableExtra("receive_msg_info");

                // Status "1" acknowledges through the UpnsService connection, using only the
                // message's unique key, and sends no reply broadcast. Any other status, including
                // null, goes through sendSentAck and does reply.
                if ("1".equals(ak.getStatus())) {
                    UpnsService.getInstance().actionPubAck(this.context, ak.getMsgUniqueKey());
                } else {
                    UpnsPushService api = new UpnsPushService() {

                        @Override
                        public void taskCompleted(Map<String, String> result) {
                            Intent complete = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");

                            complete.putExtra("API_TYPE", "UPNS");
                            DebugLog.d(TAG, "[UpnsActionReceiver] ACTION_UPNS_RECEIVE_CONFIRM task Completed! taskNo: " + result.toString());
                            complete.putExtra("BUNDLE", ".RECEIVE_CONFIRM");
                            complete.putExtra("RESULT", result.toString());
                            PushUtils.sendBroadcast(UpnsActionReceiver.this.context, complete);
                        }
                    };

                    api.sendSentAck(context, ak);
                }
            } else if (bundle.equals(".UPNS_REG_GROUP")) {
                // Group branches pass the raw "group_info" string on without parsing it.
                final String group_info = intent.getStringExtra("group_info");

                UpnsPushService api = new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent complete = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");

                        complete.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());
                        complete.putExtra("BUNDLE", ".REG_GROUP");
                        complete.putExtra("RESULT", result.toString());
                        PushUtils.sendBroadcast(UpnsActionReceiver.this.context, complete);
                    }
                };

                api.regGroup(context, group_info);

            } else if (bundle.equals(".UPNS_UNREG_GROUP")) {
                final String group_info = intent.getStringExtra("group_info");

                UpnsPushService api = new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent complete = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");

                        complete.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());
                        complete.putExtra("BUNDLE", ".UNREG_GROUP");
                        complete.putExtra("RESULT", result.toString());
                        PushUtils.sendBroadcast(UpnsActionReceiver.this.context, complete);
                    }
                };

                api.unregGroup(context, group_info);

            } else if (bundle.equals(".UPNS_SUBSCRIBE")) {

                // The persisted stop flag is cleared before subscribing, so ServiceHandleReceiver
                // no longer treats push as stopped on its next broadcast.
                PushUtils.setBoolToStorage("UPNS_STOP", false, context);
                UpnsService.getInstance().actionSubscribe(UpnsActionReceiver.this.context);
            } else if (bundle.equals(".UPNS_INITBADGENO")) {

                JSONObject jo = null;
                try {
                    // On a JSONException, jo stays null and that null is still handed to
                    // initBadgeNo.
                    jo = new JSONObject(intent.getStringExtra("badge_info"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UpnsPushService api = new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        Intent complete = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");

                        complete.putExtra("API_TYPE", "UPNS");
                        DebugLog.d(TAG, "[GcmActionReceiver] ACTION_INITBADGE_COMPLETED task Completed! result.toString(): " + result.toString());
                        complete.putExtra("BUNDLE", ".INITBADGENO");
                        complete.putExtra("RESULT", result.toString());
                        PushUtils.sendBroadcast(UpnsActionReceiver.this.context, complete);
                    }
                };

                api.initBadgeNo(context, jo);

            } else if (bundle.equals(".UPNS_APPALIVE")) {

                JSONObject app_alive = null;

                try {
                    // As in the badge branch, a parse failure leaves app_alive null and passes it
                    // on.
                    app_alive = new JSONObject(intent.getStringExtra("app_alive_info"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                UpnsPushService api = new UpnsPushService() {

                    @Override
                    public void taskCompleted(Map<String, String> result) {
                        PushLog.d("[UpnsActionReceiver] ACTION_UPNS_APPALIVE task Completed! taskNo: " + result.toString());

                        // Instead of broadcasting a reply, completion records an app-alive update
                        // under "UPNS_APPALIVE_UPDATE".
                        PushUtils.setAppAliveUpdate(context, "UPNS_APPALIVE_UPDATE");
                    }
                };

                api.reqAppAvlie(context, app_alive);
            } else if (bundle.equals(".ALARM_ON")) {
                // The screen lock is taken only when UpnsService does not already report the
                // screen on.
                if (!UpnsService.getInstance().getIsScreenOn()) {
                    UpnsService.getInstance().setScreenLock(true, context);
                    PushLog.i("SCREEN ON");
                }

                Handler handler = new Handler(Looper.getMainLooper());
                // After 1000 ms on the main looper the lock is released whenever the flag still
                // reads on, whether or not this call set it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (UpnsService.getInstance().getIsScreenOn()) {
                            UpnsService.getInstance().setScreenLock(false, context);
                            PushLog.i("SCREEN OFF");
                        }
                    }
                }, 1000);
            } else {
                // Unrecognised BUNDLE values are logged and ignored.
                DebugLog.d(TAG, "[UpnsActionReceiver] Not supported UPNS action!");
            }
        } catch (Exception e) {
            // Exceptions end here and are only logged, including a ClassCastException from a
            // serializable extra of the wrong type or a NullPointerException from a missing
            // AckRequest.
            PushLog.getTraceLog(e);
        }
    }


}
