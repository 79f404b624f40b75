/*
 * Sends HTTP requests through one shared Volley RequestQueue, reports each outcome to a
 * ResultListener, and posts JSON error logs to a log server with limited resends. Call getInstance
 * before any request: it creates the singleton and the queue and sets the static context that
 * sendLogWithRetry reads. requestGET and requestPOST only add requests to the queue, and Volley
 * calls the listeners later. sendErrorLog builds a device and config snapshot and posts it with
 * requestPOST. Its listener resends on failure using the static retryCount, which every log send
 * shares.
 */
package app.push2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.common.PushConfigInfo;
import app.push.common.PushLog;
import app.push3.PushUtils;
import app.push.PushHandler;

public class PushHttpClient {

	/**
	 * Replaced on every getInstance call, so log sends use the latest caller's context, while the
	 * queue keeps the first one.
	 */
	static Context context;

	static PushHttpClient instance;
	static RequestQueue requestQueue ;

	final int errorCode = 2;

	/**
	 * Shared by every in-flight log send, and set back to 0 on success or when resends run out.
	 */
	static int retryCount;

	static void logVolleyError(VolleyError error){
		String errorType = null;

		// Order matters because Volley's NoConnectionError extends NetworkError, so it is tested
		// first to keep its own name; unmatched types return without logging.
		if(error instanceof TimeoutError){
			errorType = "TimeOutError";
		}else if(error instanceof NoConnectionError){
			errorType = "NoConnectionError";
		}else if(error instanceof AuthFailureError){
			errorType = "AuthFailureError";
		}else if(error instanceof ServerError){
			errorType = "ServerError";
		}else if(error instanceof NetworkError){
			errorType = "NetworkError";
		}else if(error instanceof ParseError){
			errorType = "ParseError";
		}else{
			return;
		}
		PushLog.e(errorType);
	}

	/**
	 * Same classification as logVolleyError but returned as text, with "unknown" for other types,
	 * so requestPOST can pass it to onResultObject.
	 */
	static String errorTypeName(VolleyError error) {
		if(error instanceof TimeoutError){
			return "TimeOutError";
		}else if(error instanceof NoConnectionError){
			return "NoConnectionError";
		}else if(error instanceof AuthFailureError){
			return "AuthFailureError";
		}else if(error instanceof ServerError){
			return "ServerError";
		}else if(error instanceof NetworkError){
			return "NetworkError";
		}else if(error instanceof ParseError){
			return "ParseError";
		}else {
			return "unknown";
		}
	}

	public static PushHttpClient getInstance(Context con){
		// The queue is created only with the first instance, from the first Context given; later
		// calls reuse it.
		if(instance == null){
			instance = new PushHttpClient();
			requestQueue = Volley.newRequestQueue(con);
		}
		context = con;
		return instance;
	}

	//GET 방식의 HTTP 요청 처리 함수
	public void requestGET(String url, String param, final ResultListener listener)
	{
		PushLog.i(url+param);
		// param is appended after "?" as-is, so it must already be an encoded query string; the
		// listener gets only the success flag, not the body.
		StringRequest request = new StringRequest( Request.Method.GET, url+"?"+param,

				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						PushLog.i(response);
						listener.onResult(true);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						logVolleyError(error);
						listener.onResult(false);
					}
				}
		);

		requestQueue.add(request);
	}
	//POST 방식의 HTTP 요청 처리 함수
	public void requestPOST(String url, final HashMap<String, String> params, final ResultListener listener){

		PushLog.i(url+params.toString());
		Request<String> request = new StringRequest(Request.Method.POST, url,
				//init listener for sending data
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						PushLog.d(response);
						listener.onResult(true);
						// onResult always runs before onResultObject; on error onResultObject
						// receives the errorTypeName text instead of a body, so a listener tells
						// the two apart by the flag.
						listener.onResultObject(response);
					}
				},
				//init error response listener
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						logVolleyError(error);
						listener.onResult(false);
						listener.onResultObject(errorTypeName(error));
					}
				} ) {
			// 요청 파라미터를 넘겨준다.
			@Override
			protected Map<String, String> getParams() {
				// Volley form-encodes this map into the POST body.
				return params;
			}
		};
		//time out 을 설정 시켜준다.
		request.setRetryPolicy(new DefaultRetryPolicy(
				60000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// The policy set above gives each request a 60000 ms timeout and 0 Volley retries, so any
		// failure goes straight to the error listener and resending is left to callers such as
		// sendLogWithRetry.
		requestQueue.add(request);
	}

	public void sendErrorLog(final String error) {
		// Starts at failCount 0; the count is only written into the log JSON under "retry count
		// :".
		sendLogWithRetry(error, 0);
	}

	private void sendLogWithRetry(final String error, int failCount){
		HashMap<String, String> params = new HashMap<>();
		JSONObject json = new JSONObject();

		try {
			// If a put throws JSONException, the remaining keys are skipped, but the finally block
			// still posts whatever was collected.
			PushConfigInfo pushConfigInfo = PushHandler.getInstance().getPushConfigInfo(context);
			Date date = new Date(System.currentTimeMillis());
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");
			String timeStr=formatter.format(date) ;

			json.put("lib-version","5.2.0.25, (2025.04.11)");
			json.put("deviceid",PushUtils.getDeviceId(context));
			json.put("cuid",PushHandler.getInstance().getPushCuid(context));
			json.put("psid",PushHandler.getInstance().getPushPsid(context));
			json.put("pushtype",pushConfigInfo.getPushType());
			json.put("policy",pushConfigInfo.getServerPolicy());
			json.put("model", Build.MODEL);
			json.put("OS-version",Build.VERSION.SDK_INT);
			json.put("time",timeStr.toString());
			json.put("retry count :",failCount+"");
			json.put("error",error+"");
		} catch (JSONException e) {
			e.printStackTrace();
		} finally{
			try {
				// toString(1) indents the JSON by one space; if it throws, "log" is left out and
				// the post still goes out with empty params.
				params.put("log", json.toString(1));
			} catch (Exception e){
			}

			String url = PushUtils.getStringFromStorage("LOG_SERVER_URL", context, "");
			// Without a stored LOG_SERVER_URL nothing is sent and no resend is scheduled.
			if (!TextUtils.isEmpty(url)) {
				// 전송 실패 시 최대 2회까지 재전송한다.
				ResultListener listener = new ResultListener(){
					@Override
					public void onResult(boolean success){
						// Traced: a first failure sets retryCount to 1 and resends, a second sets
						// 2 and resends, and a third finds 2 not below 2 and resets it to 0, so at
						// most three posts go out; the 200 ms sleep blocks whatever thread
						// delivers the callback.
						if(!success&&retryCount<2){
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							retryCount++;
							sendLogWithRetry(error, retryCount);
						}else{
							retryCount = 0;
						}
					}
					@Override
					public void onResultObject(String result) {

					}
				};

				// putAppLog.ctl is appended directly, so the stored URL must already end with its
				// own separator.
				requestPOST(url+"putAppLog.ctl", params, listener);
			}
		}
	}

}
