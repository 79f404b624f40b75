/*
 * Abstract base for page plugins, built on CommonWebInterface with the host activity and WebView.
 * Subclasses implement the creation and activity-result hooks. Results go back to the page by
 * running a JavaScript callback on the UI thread, and the shared constants name the status fields
 * and values used in replies.
 */
package morpheus.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.HashMap;

import m.client.android.library.core.view.AbstractActivity;

public abstract class PluginInterface extends CommonWebInterface {
    protected HashMap<String, String> mCallBackHashMap = new HashMap<>();
    protected final String KEY_PROCESSING_STATUS = "status";
    protected final String KEY_PROCESSING_MESSAGE = "message";
    /**
     * KEY_CALLBACK_STATUS and KEY_CALLBACK_RESULT share the value "result", and both MESSAGE keys
     * share "message", so a map given both keeps only the last put.
     */
    protected final String KEY_CALLBACK_STATUS = "result";
    protected final String KEY_CALLBACK_MESSAGE = "message";
    protected final String KEY_CALLBACK_RESULT = "result";
    protected final String CALLBACK_SUCCESS = "SUCCESS";
    protected final String CALLBACK_ERROR = "FAIL";

    protected final String PROCESSING_PROSSING = "PROCESSING";
    protected final String PROCESSING_FAIL = "FAIL";
    protected final String PROCESSING_SUCCESS = "SUCCESS";

    public PluginInterface(AbstractActivity callerObject, WebView webView) {
        super(callerObject, webView);
    }

    public abstract void onPluginCreate(Activity callerActivity);

    /**
     * Default no-op, while the overload that takes a callback name must be implemented by every
     * subclass.
     */
    public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {}

    public abstract void onPluginActivityResult(int requestCode, int resultCode, String callbackFunction);

    /**
     * message is inserted as raw script text, so it must already be a JavaScript expression;
     * callback onDone with message {"result":"SUCCESS"} yields
     * javascript:onDone({"result":"SUCCESS"}).
     */
    protected void onResultToWeb(String callbackFunction, String message) {
        final StringBuffer script = new StringBuffer()
                .append("javascript:").append(callbackFunction).append("(").append(message).append(")");
        // WebView calls must run on the UI thread, so the load is posted there and may run after
        // this method returns.
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(script.toString());
            }
        });
    }
}
