/*
 * Runs one HTTP request on whatever thread executes it and reports the outcome to a
 * BinaryResponseHandler as queued messages. The handler first gets a start message. After a normal
 * return, or one of the three caught exception types, it gets a finish message and then either the
 * response or the exception. Callbacks therefore see onFinish before the result is handled.
 */
package client.android.library.core.networks.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public class BinaryRequestRunnable implements Runnable {
	private HttpUriRequest 		httpRequest;
	private HttpClient 			httpClient;
	private HttpContext		httpContext;
	private BinaryResponseHandler responseHandler;
	
	public BinaryRequestRunnable(HttpClient httpClient, HttpContext httpContext, HttpUriRequest httpRequest, BinaryResponseHandler responseHandler) {
		this.httpClient = httpClient;
		this.httpContext = httpContext;
		this.httpRequest = httpRequest;
		
		this.responseHandler = responseHandler;
	}

	@Override
	public void run() {
		try {
            // A null handler is allowed: the request still runs, and its outcome is simply not
            // reported.
            if(this.responseHandler != null){
                this.responseHandler.sendStartMessage();
            }
			// Blocks this thread until the response arrives; the entity is left for the handler's
			// tasks to read.
			HttpResponse response = this.httpClient.execute(this.httpRequest, this.httpContext);
			if(this.responseHandler != null) {
				this.responseHandler.sendFinishMessage();
				this.responseHandler.sendResponseMessage(response);
			}
            return;
        } catch (IOException e) {
            if(this.responseHandler != null){
                this.responseHandler.sendFinishMessage();
                this.responseHandler.sendErrorMessage(e);
            }
        } catch (IllegalStateException e) {
            if(this.responseHandler != null){
                this.responseHandler.sendFinishMessage();
                this.responseHandler.sendErrorMessage(e);
            }
        } catch (IllegalArgumentException e) {
            if(this.responseHandler != null){
                this.responseHandler.sendFinishMessage();
                this.responseHandler.sendErrorMessage(e);
            }
        }
	}
}
