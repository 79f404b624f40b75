/*
 * Delivers the outcome of an HTTP request as decoded text. Worker-thread code posts numbered
 * messages that handleMessage, on the main looper, turns into onStart, onFinish, error mapping or
 * response routing. For statuses below 300 and the redirects 301, 302 and 307, getResponseString
 * decodes the body on the AsyncTask pool, stripping a byte-order mark and taking the charset from
 * Content-Type or the charset field. onSuccess is then called from that pool thread. Other
 * statuses get onFailure on the main thread, then a background task that reports again with the
 * body and calls handleResponseBody.
 */
package client.android.library.core.networks.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

import app.util2.LogHelper;
import app.util2.Logger;
import app.config.LibDefinitions.ErrorMessages;
import stream.BomInputStream;

public abstract class TextResponseHandler extends Handler {
	// the servers' default ENCODING (AppConfigLoader), for a handler built without one
	private String charset = "UTF-8";
	
	public TextResponseHandler(final String charset) {
		// Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends
		// the messages.
		super(Looper.getMainLooper());
		this.charset = charset;
	}
	
	public TextResponseHandler() {
		super(Looper.getMainLooper());
	}
	
	public void onStart() {}

	public void onFinish() {}
	
	public void onSuccess(Header[] headers, String responseBody) {}

	public void onFailure(int error, Throwable exception) {}
	public void onFailure(int error, Throwable exception, String responseBody) {}
	
	/**
	 * Package-private hook that FailureTask calls on a background thread after both onFailure
	 * reports.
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
		// Logs only the cause, which is null for an exception created without one.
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
	 * Returns an empty string for a null response, or when a runtime exception such as a null
	 * entity interrupts decoding. An I/O error, or an unknown charset name raising
	 * UnsupportedEncodingException, propagates to the caller.
	 */
	protected String getResponseString(HttpResponse response) throws IOException {
		StringBuffer responseData	= null;
		String		 strResult		= "";
		if(response == null)
			return "";

		responseData = new StringBuffer();
		HttpEntity entity		= response.getEntity();
		
		try {
			BomInputStream bomInputStream = new BomInputStream(entity.getContent());	
			LogHelper.v("detected BOM: " + bomInputStream.getBOM().toString());
			// one char per byte, so the bytes come back unchanged when decoded once with the charset below
			InputStreamReader is = new InputStreamReader(bomInputStream, "ISO-8859-1");            
            BufferedReader   br	= new BufferedReader(is);
            char[]		     chunk	= new char[8192];
            int		         count;
            // Skipped after the readers are built but before the first read, so the mark bytes
            // never reach the text.
            bomInputStream.skipBOM();
            // read in chunks, not lines, so the line breaks stay in the text
            while ((count = br.read(chunk)) != -1) {
                responseData.append(chunk, 0, count);
            }
            
            br.close();
            is.close();
            bomInputStream.close();
            
            // take the charset from the Content-Type header if present
            try {
            	// A missing header makes getContentType() return null; the exception is swallowed
            	// and the current charset is kept.
            	String contentType = entity.getContentType().getValue();
            	String[] properties = contentType.split(";");
            	for(String property : properties) {
            		property = property.trim();
            		
            		// Matched case-insensitively, with the value kept as written; the last charset
            		// parameter wins. For example, text/html; Charset=EUC-KR sets the charset to
            		// EUC-KR.
            		if(property.toLowerCase().startsWith("charset=")) {
            			charset = property.substring("charset=".length());
            		}
            	}
            } catch(Exception e) {
            	
            }
            
            // Example: body bytes C3 A9 with charset UTF-8 are read as U+00C3 U+00A9, turned back
            // into C3 A9 here and decoded to the single character é.
            strResult = new String(responseData.toString().getBytes("ISO-8859-1"),charset);
		} catch(RuntimeException e) {
			// an I/O error (the body broken off or timed out) is not caught here: the caller reports it as a failure
			e.printStackTrace();
		}
		responseData	= null;
		return strResult;
	}
	
	/**
	 * The original exception is only printed; onFailure gets a code and fixed message by type,
	 * e.g. a ConnectTimeoutException gives 9996 with ERROR_MSG_CANT_FIND_NETWORK.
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
		// The status is copied into a status_code header so onSuccess, which sees only headers and
		// body, can read it.
		response.addHeader("status_code", "" + status.getStatusCode());

		// redirects are handed to onSuccess
		if(status.getStatusCode() == 302 || status.getStatusCode() == 307 || status.getStatusCode() == 301) {
			new SuccessTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpResponse[] { response, null, null });
		} else {
			if(status.getStatusCode() >= 300) {

				HttpResponseException e = null;
				int status_code = status.getStatusCode();
				// Statuses of 600 and above get a fixed message instead of the server's reason
				// phrase; a 404, for example, keeps its reason phrase.
				if(status.getStatusCode() >= 600) {
					status_code = status.getStatusCode();
					e = new HttpResponseException(status.getStatusCode(), "지원되는 HTTP 통신 상태가 아닙니다.");
				} else {
					status_code = status.getStatusCode();
					e = new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
				}
				// This first report runs on the main thread without a body; FailureTask reports
				// again from a background thread with the body text.
				onFailure(status_code, e);
                
                FailureTask failure_task = new FailureTask();
                failure_task.execute(new HttpResponse[] { response, null, null });
			} else {
				new SuccessTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpResponse[] { response, null, null });
			}
		}
	}

	/**
	 * This task has no onPostExecute, so onSuccess and the IOException path's onFailure(9997, ...)
	 * are called on the pool thread; subclasses must not touch views directly from them.
	 */
	private class SuccessTask extends AsyncTask<HttpResponse, Void, Void> {
		@Override
		protected Void doInBackground(HttpResponse... params) {
			try {
				Header[] headers = params[0].getAllHeaders();
				String response = getResponseString(params[0]);
				onSuccess(headers, response);
			} catch(IOException e) {
				onFailure(9997, e);
			}

			return null;
		}
	}

	private class FailureTask extends AsyncTask<HttpResponse, Void, Void> {

		@Override
		protected Void doInBackground(HttpResponse... params) {
            if(params == null) return null;
			try {
				StatusLine status = params[0].getStatusLine();
				// The exception here always carries the reason phrase, even for statuses of 600
				// and above.
				onFailure(status.getStatusCode(), new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), getResponseString(params[0]));
				// getResponseString has already read the entity by the time handleResponseBody
				// receives the response.
				handleResponseBody(params[0]);
			} catch (IOException e) {
				onFailure(9997, e);
				// handleResponseBody is reached on both paths, so it runs once per error response.
				handleResponseBody(params[0]);
			}

			return null;
		}
	}
}
