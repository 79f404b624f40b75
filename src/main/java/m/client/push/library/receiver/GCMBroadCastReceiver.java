/*
 * Handles incoming push broadcasts. Every extra is logged, and when one carries a registration id,
 * a background task registers that id with the push server. The task registers either the service
 * only or the service and the user, depending on PushHandler.sGcmRegType. A completion result is
 * rebroadcast as "<package>.ACTION_COMPLETED" with API_TYPE, BUNDLE and RESULT extras. Whatever
 * the extras hold, the intent is then handed to GCMIntentService under a wake lock.
 */
package m.client.push.library.receiver;

import app.push.PushHandler;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import app.push.common.PushLog;
import app.push.common.PushRequest;

import app.push2.GcmPushService;
import app.push2.PushHttpClient;

import app.push3.PushUtils;

import java.util.Map;

import m.client.push.library.service.GCMIntentService;

public class GCMBroadCastReceiver extends WakefulBroadcastReceiver {

	String TAG = GCMBroadCastReceiver.class.getName();
	@Override
	public void onReceive(Context context, Intent intent) {
		
		BaseBundle bundle;
		bundle = intent.getExtras();
        Log.i(TAG, "|=================|");
        // The key match ignores case, so "REGISTRATION_ID" also starts registration; each matching
        // key starts its own task.
        if (bundle != null) for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            Log.i(TAG, "|" + String.format("%s : %s (%s)", key, value.toString(), value.getClass().getName())+"|");
            
            if( key.equalsIgnoreCase("registration_id") ){
            	// The id is captured as a final local so the anonymous task can use it after
            	// onReceive has returned.
            	final String regId = bundle.getString(key);
            	new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						try {
							PushRequest request = new PushRequest();
							// "GUEST" is passed as the fallback for both CUID and CNAME when
							// storage has no value.
							request.setCuid(PushUtils.getStringFromStorage("CUID",context,"GUEST"));
							request.setCname(PushUtils.getStringFromStorage("CNAME",context,"GUEST"));
							request.setAppId(PushUtils.getAppId(context));
							request.setDeviceId( PushUtils.getDeviceId(context));
							request.setPnsid("GCM");
							request.setPsid(regId);
							// Only REG_SERVICE_ONLY takes the service-only path; any other value
							// registers the service and the user, and the BUNDLE extra tells
							// listeners which path ran.
							if(PushHandler.sGcmRegType==PushHandler.REG_SERVICE_ONLY){
								new GcmPushService(){
									@Override
									public void taskCompleted(Map<String, String> result) {
										Log.i(GCMBroadCastReceiver.this.TAG, "[GCMInstanceIDListenerService] task Completed! taskNo : " + result.toString());
										Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
										intent.putExtra("API_TYPE", "GCM");
										intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
										intent.putExtra("RESULT", result.toString());
										PushUtils.sendBroadcast(context, intent);
									}
								}.registService(context, request);
							}else{
								new GcmPushService(){
									@Override
									public void taskCompleted(Map<String, String> result) {
										Log.i(GCMBroadCastReceiver.this.TAG, "[GCMInstanceIDListenerService] task Completed! taskNo : " + result.toString());
										Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
										intent.putExtra("API_TYPE", "GCM");
										intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
										intent.putExtra("RESULT", result.toString());
										PushUtils.sendBroadcast(context, intent);
									}
								}.registServiceAndUser(context, request);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// On failure no completion broadcast is sent; the trace is printed,
							// and it is posted to the server only when mIsSendLog is set.
							if(PushUtils.mIsSendLog){
								PushHttpClient.getInstance(context).sendErrorLog(PushLog.getTraceLog(e));
							}
						}
						return null;
					}
				}.execute(null,null,null);
            }
        }
        Log.i(TAG, "|=================|");
        // Explicitly specify that GCMIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GCMIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // The receiver reports success without waiting for the registration task to finish.
        setResultCode(Activity.RESULT_OK);
	}


}
