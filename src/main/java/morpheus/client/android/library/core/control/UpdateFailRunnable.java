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
                url = "javascript:CBLoginUpdateResourceFiles('" + status + "' , JSON.parse('" + callback.outer.returnAppInfo.toString() + "'), JSON.parse('" + callback.outer.returnLoginInfo.toString() + "'));";
            } else {
                url = script.toString();
            }

            callback.outer.webView.loadUrl(url);
        } else {
            callback.outer.extNativeCallBack.cbUpdateResourceFiles(status, callback.outer.returnAppInfo.toString());
        }
    }
}
