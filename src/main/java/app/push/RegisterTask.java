/*
 * Runs first-time push registration off the main thread. In order, it checks the network,
 * initialises the push config if it is absent, initialises Firebase, deletes a stored FCM token
 * when a refresh is requested, and then asks for a token. RegisterTokenCallback gets the token and
 * builds the broadcast, so the task's own result is always null. An exception thrown during these
 * steps is printed, sent to the server when mIsSendLog is set, and reported through
 * showFailAcquireToken.
 */
package app.push;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import app.push.common.DebugLog;
import app.push.common.PushLog;
import app.push2.PushHttpClient;
import app.push3.PushUtils;

/**
 * cuid,cname 로 정의한 단말정보를 등록하기 위한 클래스
 */
class RegisterTask extends AsyncTask<Void, Void, String> {

    /**
     * These fields are package-private so that RegisterTokenCallback can read the context, cuid
     * and cname.
     */
    final Context context;
    final String cuid;
    final String cname;
    final PushHandler pushHandler;


    /**
     * @param context Application Context
     * @param cuid    변경할 단말 정보중에 cuid값을 의미한다.
     * @param cname   변경할 단말 정보중에 cname값을 의미한다.
     */
    RegisterTask(final PushHandler pushHandler, final Context context, final String cuid, final String cname) {
        this.pushHandler = pushHandler;
        this.context = context;
        this.cuid = cuid;
        this.cname = cname;
    }

    /**
     * 단말 정보를 등록하기 위해서 정의된 cuid,cname 단말의 fcm토큰과 함께 푸시 서버로 전송된다.
     *
     * @param aVoid Void
     */
    @Override
    protected String doInBackground(Void... aVoid) {
        try {
            if (!PushUtils.checkNetwork(context)) {
                PushLog.e("Network is Not Support");
                // Returns without fetching a token or calling showFailAcquireToken, so no callback
                // and no failure notice follow when there is no network.
                return null;
            }

            // Must happen before the token fetch, because the callback reads
            // PushHandler.pushConfig without a null check.
            if (PushHandler.pushConfig == null) {
                pushHandler.initPushConfigInfo(context);
            }
            DebugLog.d("PushHandler", "Firebase App Init");
            // Firebase must be initialised before FirebaseMessaging.getInstance and the token
            // fetch below.
            FirebaseApp.initializeApp(context);
            if (PushUtils.isRefreshTokenRegist(context)) {
                PushLog.i("delete fcm token");
                // The default is "", so a device that never stored a token skips the deletion.
                String oldFcmToken = PushUtils.getStringFromStorage( "GCM_PSID", context, "");
                if(!TextUtils.isEmpty(oldFcmToken)){
                    PushLog.i("old token : " + oldFcmToken);
                    FirebaseMessaging.getInstance().deleteToken();
                }
            }
            DebugLog.d("PushHandler", "Firebase App Init end ");

            // The token arrives in RegisterTokenCallback, which stores it and sends the
            // registration broadcast.
            PushUtils.getFcmToken(context,new RegisterTokenCallback(this));

        } catch (Exception e) {
            e.printStackTrace();
            if (PushUtils.mIsSendLog) {
                PushHttpClient.getInstance(context).sendErrorLog(PushLog.getTraceLog(e));
            }
            // Reached only through an exception. A missing network takes the earlier return
            // instead.
            PushUtils.showFailAcquireToken(context);
        }
        return null;
    }
}
