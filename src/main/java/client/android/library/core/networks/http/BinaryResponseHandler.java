/*
 * Delivers the outcome of a binary HTTP request to callbacks on the main thread. Worker-thread
 * code posts numbered messages through the send methods, and handleMessage maps them to onStart,
 * onFinish, error mapping or response routing. For statuses below 300 and the redirects 301, 302
 * and 307, a task on the AsyncTask pool reads the body into a byte array and passes it to
 * onSuccess. Other statuses go to onFailure and then to the subclass's handleResponseBody on a
 * background task. Transport exceptions become onFailure calls with a code chosen by exception
 * type.
 */
package client.android.library.core.networks.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

import app.util2.Logger;
import app.config.LibDefinitions.ErrorMessages;

public abstract class BinaryResponseHandler extends Handler {
    private String logTag;
	
	public BinaryResponseHandler(final String logTag) {
		// Binding to the main looper makes every callback dispatched from handleMessage run on the
		// UI thread, whichever thread calls the send methods.
		super(Looper.getMainLooper());
		this.logTag = logTag;
	}
	
	public BinaryResponseHandler() {
		super(Looper.getMainLooper());
	}
	
	public void onStart() {}

	public void onFinish() {}
	
	public void onSuccess(Header[] headers, byte[] responseBytes) {}

	public void onFailure(int error, Throwable exception) {}
	public void onFailure(int error, Throwable exception, String responseBody) {}
	
	/**
	 * Package-private hook that FailureTask calls off the main thread with the error response,
	 * after onFailure has already been called.
	 */
	abstract void handleResponseBody(HttpResponse response);
	
	public void sendResponseMessage(HttpResponse response) {
		sendMessage(obtainMessage(0, response));
	}
	
	public void sendStartMessage() {
		sendMessage(obtainMessage(2));
	}
	
	public void sendFinishMessage() {
		sendMessage(obtainMessage(3));
	}
	
	public void sendErrorMessage(Throwable error) {
		// Logs only the cause of the throwable, which is null for an exception created without
		// one.
		Logger.i("", "ErrorMessage:" + error.getCause());
		sendMessage(obtainMessage(1, error));
	}

	// 0: response, 1: error, 2: start, 3: finish
	@Override
	public void handleMessage(Message message){
	    switch(message.what){
	        case 0:
	            handleResponse((HttpResponse)message.obj);
	            break;
	        case 1:
	            handleThrowable((Throwable)message.obj);
	            break;
	        case 2:
	            onStart();
	            break;
	        case 3:
	            onFinish();
	            break;
	        default:
	            break;
	    }
	}
	
	/**
	 * Reads the whole entity into memory; a null response yields null, which would reach onSuccess
	 * as the byte array.
	 */
	protected byte[] getResponseBytes(HttpResponse response) throws IOException {
    	if(response == null)
            return null;
    	
    	return EntityUtils.toByteArray(response.getEntity());
	}
	
	/**
	 * Each failure is reduced to a code and a fixed message, and the original exception is only
	 * printed. For example, a SocketTimeoutException gives onFailure(9998,
	 * HttpResponseException(9998, ERROR_MSG_WAITING_TIMEOUT)).
	 */
	protected void handleThrowable(final Throwable e) {
		e.printStackTrace();
		
		HttpResponseException responseException = null;
		int status_code = 9999;
		if(e instanceof ConnectTimeoutException) {
			status_code = 9996;
			responseException = new HttpResponseException(9996, ErrorMessages.ERROR_MSG_CANT_FIND_NETWORK);
		} else if(e instanceof SocketTimeoutException) {
			status_code = 9998;
			responseException = new HttpResponseException(9998, ErrorMessages.ERROR_MSG_WAITING_TIMEOUT);
		} else {
			status_code = 9997;
			responseException = new HttpResponseException(9997, ErrorMessages.ERROR_MSG_TRANSFERING_NETWORK);
		}
		
		onFailure(status_code, responseException);
	}

	protected void handleResponse(final HttpResponse response) {
		final StatusLine status = response.getStatusLine();
		response.setStatusCode(status.getStatusCode());
		// The numeric status is copied into a status_code header so that onSuccess, which only
		// receives headers and body, can still see it.
		response.addHeader("status_code", "" + status.getStatusCode());

		// redirects are handed to onSuccess
		if(status.getStatusCode() == 302 || status.getStatusCode() == 307 || status.getStatusCode() == 301) {
			// The task reads only params[0]; the two null slots are ignored.
			new SuccessTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpResponse[] { response, null, null });
		} else {
			// Example: a 404 calls onFailure(404, exception with the reason phrase) at once on the
			// main thread, then FailureTask hands the response to handleResponseBody; a 304 takes
			// the same path.
			if(status.getStatusCode() >= 300) {
				HttpResponseException e = new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
				onFailure(status.getStatusCode(), e);
                
                FailureTask failure_task = new FailureTask();
                failure_task.execute(new HttpResponse[] { response, null, null });
			} else {
				new SuccessTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpResponse[] { response, null, null });
			}
		}
	}

	/**
	 * Reads the body off the main thread, then reports the result from onPostExecute, which runs
	 * on the main thread.
	 */
	private class SuccessTask extends AsyncTask<HttpResponse, Void, Object> {
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible there.
		 */
		private Header[] headers;

		@Override
		protected Object doInBackground(HttpResponse... params) {
			try {
				headers = params[0].getAllHeaders();
				return getResponseBytes(params[0]);
			} catch(IOException e) {
				// The exception is returned rather than thrown so that onPostExecute, on the main
				// thread, can report it as onFailure(9997, ...).
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if(result instanceof IOException) {
				onFailure(9997, (IOException) result);
			} else {
				onSuccess(headers, (byte[]) result);
			}
		}
	}

	/**
	 * Only doInBackground is overridden, so handleResponseBody runs on a background thread and
	 * nothing is posted back afterwards.
	 */
	private class FailureTask extends AsyncTask<HttpResponse, Void, Void> {

		@Override
		protected Void doInBackground(HttpResponse... params) {
            if(params == null) return null;

			StatusLine status = params[0].getStatusLine();
			handleResponseBody(params[0]);

			return null;
		}
	}
}
