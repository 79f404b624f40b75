/*
 * Reports a failed resource update on the UI thread: with a web view it loads the prebuilt script
 * or, for login, builds one that also passes the login info, and without one it hands the message
 * and app info text to the native callback.
 */
package morpheus.client.android.library.core.control;

class UpdateFailRunnable implements Runnable {
    final ResourceUpdateCallback callback;
    final String status;
    final StringBuffer script;

    UpdateFailRunnable(ResourceUpdateCallback resourceUpdateCallback, String message, StringBuffer script) {
        this.callback = resourceUpdateCallback;
        this.status = message;
        this.script = script;
    }

    @Override
    public void run() {
        if (callback.outer.webView != null) {
            String url = "";

            if (callback.isLogin) {
                // Escapes the message the same way as ResourceUpdateCallback.onFail, and a null
                // returnAppInfo or returnLoginInfo becomes JSON.parse('null').
                url = "javascript:CBLoginUpdateResourceFiles('" + String.valueOf(status).replace("\\", "\\\\").replace("'", "\\'") + "' , JSON.parse('" + String.valueOf(callback.outer.returnAppInfo) + "'), JSON.parse('" + String.valueOf(callback.outer.returnLoginInfo) + "'));";
            } else {
                url = script.toString();
            }

            callback.outer.webView.loadUrl(url);
        } else {
            callback.outer.extNativeCallBack.cbUpdateResourceFiles(status, String.valueOf(callback.outer.returnAppInfo));
        }
    }
}
