/*
 * Receives the FCM token fetched for a change of device information and passes it on as an app
 * broadcast. For the "GCM" push type it stores cuid and cname, and it saves a non-empty token
 * under GCM_PSID. It then builds a PushRequest from the task's values and the static
 * PushHandler.pushConfig, and broadcasts it under the package's ".ACTION_GCM" action, tagged as a
 * change. pushConfig has to be initialised before the token fetch starts, which the owning task
 * does. Unlike the first-registration callback, this one replaces cuid with "GUEST" unless the
 * server policy is "user".
 */
package app.push;

import android.content.Intent;
import android.text.TextUtils;

import app.push.common.DebugLog;
import app.push.common.PushLog;
import app.push.common.PushRequest;
import app.push.common.TokenCallback;
import app.push2.PushHttpClient;
import app.push3.PushUtils;

/**
 * FCM의 토큰 얻기 callback class
 */
class ChangeTokenCallback implements TokenCallback {

    /**
     * Supplies the context, cuid and cname. It is only read here.
     */
    final RegisterChangeTask registerChangeTask;

    ChangeTokenCallback(final RegisterChangeTask registerChangeTask) {
        this.registerChangeTask = registerChangeTask;
    }

    /**
     * fcm토큰 얻기 함수를 종료될때 호출된다.
     *
     * @param regId fcm토큰
     */
    @Override
    public void onCompleted(String regId) {
        DebugLog.d("PushHandler", "[registerGcmServiceAndUserForChange] regId: " + regId);
        // An empty token is logged and not stored; it is still broadcast, and the registration
        // answers the page with "token is empty" without asking the server.
        if (TextUtils.isEmpty(regId)) {
            // The empty-token report goes to the server only when mIsSendLog is set. The local
            // error log is always written.
            if (PushUtils.mIsSendLog) {
                PushHttpClient.getInstance(registerChangeTask.context).sendErrorLog(PushLog.getLog("gcm token is null"));
            }
            PushLog.e("fcm token is null");
        }
        // Needs pushConfig and its push type to be non-null. Stored CUID and CNAME change only for
        // the "GCM" type; other types leave them as they were.
        if (PushHandler.pushConfig.getPushType().equals("GCM")) {
            PushUtils.setStringToStorage("CUID", registerChangeTask.cuid, registerChangeTask.context);
            PushUtils.setStringToStorage("CNAME", registerChangeTask.cname, registerChangeTask.context);
        }

        if (!TextUtils.isEmpty(regId)) {
            PushUtils.setStringToStorage("GCM_PSID", regId, registerChangeTask.context);
        }
        PushRequest registPushInfo = new PushRequest();
        registPushInfo.setAppId(PushUtils.getAppId(registerChangeTask.context));
        // Compares exactly with "user". Any other policy, including a different letter case, sends
        // "GUEST" in place of the real cuid.
        if (PushHandler.pushConfig.getServerPolicy().equals("user")) {
            registPushInfo.setCuid(registerChangeTask.cuid);
        } else {
            registPushInfo.setCuid("GUEST");
            PushLog.w("UnRegister GCM [ GUEST ]");
        }
        // cname is sent as given under every server policy.
        registPushInfo.setCname(registerChangeTask.cname);
        registPushInfo.setDeviceId(PushUtils.getDeviceId(registerChangeTask.context));
        // Carries regId even when it is empty or null.
        registPushInfo.setPsid(regId);
        // Always "GCM", whatever push type is configured.
        registPushInfo.setPnsid("GCM");
        registPushInfo.setReceivertServerUrl(PushHandler.pushConfig.getReceiverServerUrl());
        registPushInfo.setUpnsServerUrl(PushHandler.pushConfig.getUpnsServerUrl());
        registPushInfo.setUpnsRestartInterval(PushHandler.pushConfig.getUpnsRestartInterval());
        registPushInfo.setVersion(PushHandler.pushConfig.getVersion());

        // The package-name prefix follows the same pattern ReceiverResolver uses to find this
        // app's receivers.
        Intent actionIntent = new Intent(registerChangeTask.context.getPackageName() + ".ACTION_GCM");
        // This tag tells receivers that the request is a change. First registration sends
        // ".GCM_REG_SERVICE_AND_USER" instead.
        actionIntent.putExtra("BUNDLE", ".GCM_REG_SERVICE_AND_USER_FOR_CHANGE");
        actionIntent.putExtra("regist_push_info", registPushInfo);

        PushUtils.sendBroadcast(registerChangeTask.context, actionIntent);
    }

}
