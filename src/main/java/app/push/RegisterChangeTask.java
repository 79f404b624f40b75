package app.push;

import android.content.Context;
import android.os.AsyncTask;

import app.push.common.PushLog;
import app.push2.PushHttpClient;
import app.push3.PushUtils;

/**
 * Re-registers with a new cuid and cname. Unlike RegisterTask, it never deletes the old token.
 */
class RegisterChangeTask extends AsyncTask<Void, Void, String> {

    final Context context;
    final PushHandler pushHandler;
    final String cuid;
    final String cname;

    /**
     * @param context Application Context
     * @param cuid    변경할 단말 정보중에 cuid값을 의미한다.
     * @param cname   변경할 단말 정보중에 cname값을 의미한다.
     */
    RegisterChangeTask(final PushHandler pushHandler, final Context context, final String cuid, final String cname) {
        this.pushHandler = pushHandler;
        this.context = context;
        this.cuid = cuid;
        this.cname = cname;
    }


    /**
     * 단말 정보를 변경하기 위해서 정의된 cuid,cname 단말의 fcm토큰과 함께 푸시 서버로 전송된다.
     *
     * @param aVoid Void
     */
    @Override
    protected String doInBackground(Void... aVoid) {
        try {
            // The config loads before the network check, so it is initialised even when offline.
            if (PushHandler.pushConfig == null) {
                pushHandler.initPushConfigInfo(context);
            }
            if (!PushUtils.checkNetwork(context)) {
                PushLog.e("Network is Not Support");
                return null;
            }
            // The outcome is handled in ChangeTokenCallback; this task returns null on every path.
            PushUtils.getFcmToken(context, new ChangeTokenCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
            if (PushUtils.mIsSendLog) {
                PushHttpClient.getInstance(context).sendErrorLog(PushLog.getTraceLog(e));
            }
            PushUtils.showFailAcquireToken(context);
        }
        return null;
    }
}
