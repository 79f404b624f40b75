/*
 * Receives the FCM token fetched for a first registration and passes it on as an app broadcast.
 * For the "GCM" push type it stores cuid and cname, and it saves a non-empty token under GCM_PSID.
 * It then fills a PushRequest from the task's values, PushUtils lookups and the static
 * PushHandler.pushConfig, and broadcasts it under the package's ".ACTION_GCM" action tagged
 * ".GCM_REG_SERVICE_AND_USER". pushConfig is expected to be non-null, because RegisterTask
 * initialises it before the fetch. Unlike the change callback, the cuid is sent exactly as given,
 * whatever the server policy.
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
class RegisterTokenCallback implements TokenCallback {

    /**
     * Supplies the context, cuid and cname. It is only read here.
     */
    final RegisterTask registerTask;

    RegisterTokenCallback(final RegisterTask registerTask) {
        this.registerTask = registerTask;
    }

    /**
     * fcm토큰 얻기 함수를 종료될때 호출된다.
     *
     * @param regId fcm토큰
     */
    @Override
    public void onCompleted(String regId) {
        DebugLog.d("PushHandler", "[registerGcmServiceAndUser] regId: " + regId);
        // TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(regId)) {
            // The report goes to the server only when mIsSendLog is set. The local error log is
            // always written.
            if (PushUtils.mIsSendLog) {
                PushHttpClient.getInstance(registerTask.context).sendErrorLog(PushLog.getLog("gcm token is null"));
            }
            PushLog.e("fcm token is null");
        }
        // Needs pushConfig and its push type to be non-null. Stored CUID and CNAME change only for
        // the "GCM" type.
        if (PushHandler.pushConfig.getPushType().equals("GCM")) {
            PushUtils.setStringToStorage("CUID", registerTask.cuid, registerTask.context);
            PushUtils.setStringToStorage("CNAME", registerTask.cname, registerTask.context);
        }
        // A non-empty token is stored before broadcasting. An empty one is still broadcast, and the
        // registration answers the page with "token is empty" without asking the server.
        if (!TextUtils.isEmpty(regId)) {
            PushUtils.setStringToStorage("GCM_PSID", regId, registerTask.context);
        }
        PushRequest registPushInfo = new PushRequest();
        // The app id and device id come from PushUtils on each call. They are not cached here.
        registPushInfo.setAppId(PushUtils.getAppId(registerTask.context));
        // No "GUEST" substitution happens here, so the cuid goes out as the caller supplied it.
        registPushInfo.setCuid(registerTask.cuid);
        registPushInfo.setCname(registerTask.cname);
        registPushInfo.setDeviceId(PushUtils.getDeviceId(registerTask.context));
        // May be null or empty. Receivers get the value exactly as FCM returned it.
        registPushInfo.setPsid(regId);
        // Always "GCM", whatever push type is configured.
        registPushInfo.setPnsid("GCM");
        registPushInfo.setReceivertServerUrl(PushHandler.pushConfig.getReceiverServerUrl());
        registPushInfo.setUpnsServerUrl(PushHandler.pushConfig.getUpnsServerUrl());
        registPushInfo.setUpnsRestartInterval(PushHandler.pushConfig.getUpnsRestartInterval());
        registPushInfo.setVersion(PushHandler.pushConfig.getVersion());

        Intent actionIntent = new Intent(registerTask.context.getPackageName() + ".ACTION_GCM");
        // This tag marks a first registration. A change sends
        // ".GCM_REG_SERVICE_AND_USER_FOR_CHANGE" instead.
        actionIntent.putExtra("BUNDLE", ".GCM_REG_SERVICE_AND_USER");
        actionIntent.putExtra("regist_push_info", registPushInfo);

        // The action uses the package-name prefix that ReceiverResolver queries, so this app's
        // matching receivers pick up the request.
        PushUtils.sendBroadcast(registerTask.context, actionIntent);
    }

}
