/*
 * Reports a successful resource update on the UI thread. If the shared startPageUpdateFlag is set
 * it sends SUCCESS_AND_REFRESH and clears the flag, so only the first success after the flag is
 * raised carries that status; later successes send SUCCESS. Each status goes to the login or
 * ordinary JavaScript callback in the web view, or to the native callback when no web view is set.
 */
package morpheus.client.android.library.core.control;

class UpdateSuccessRunnable implements Runnable {
    final ResourceUpdateCallback callback;

    UpdateSuccessRunnable(ResourceUpdateCallback resourceUpdateCallback) {
        this.callback = resourceUpdateCallback;
    }

    @Override
    public void run() {
        if (callback.outer.commHandle.startPageUpdateFlag) {
            if (callback.outer.webView != null) {
                String url = "";
                if (callback.isLogin) {
                    // toString is called directly here, unlike on the fail path, so returnAppInfo,
                    // and for login also returnLoginInfo, must be non-null.
                    url = "javascript:CBLoginUpdateResourceFiles('SUCCESS_AND_REFRESH' , JSON.parse('" + callback.outer.returnAppInfo.toString() + "'), JSON.parse('" + callback.outer.returnLoginInfo.toString() + "'));";
                } else {
                    url = "javascript:CBUpdateResourceFiles('SUCCESS_AND_REFRESH' , JSON.parse('" + callback.outer.returnAppInfo.toString() + "'));";
                }

                callback.outer.webView.loadUrl(url);
            } else {
                callback.outer.extNativeCallBack.cbUpdateResourceFiles("SUCCESS_AND_REFRESH", callback.outer.returnAppInfo.toString());
            }

            // Cleared after reporting, on both the web view and the native branches.
            callback.outer.commHandle.startPageUpdateFlag = false;
        } else {
            if (callback.outer.webView != null) {
                String url = "";
                if (callback.isLogin) {
                    url = "javascript:CBLoginUpdateResourceFiles('SUCCESS' , JSON.parse('" + callback.outer.returnAppInfo.toString() + "'), JSON.parse('" + callback.outer.returnLoginInfo.toString() + "'));";
                } else {
                    url = "javascript:CBUpdateResourceFiles('SUCCESS' , JSON.parse('" + callback.outer.returnAppInfo.toString() + "'));";
                }

                callback.outer.webView.loadUrl(url);
            } else {
                callback.outer.extNativeCallBack.cbUpdateResourceFiles("SUCCESS", callback.outer.returnAppInfo.toString());
            }
        }
    }


}
