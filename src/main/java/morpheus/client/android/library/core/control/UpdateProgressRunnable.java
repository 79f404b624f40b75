/*
 * Delivers one progress report on the UI thread, loading the prepared script into the web view or,
 * when there is no web view or the script is empty, passing the four counts to the native
 * callback.
 */
package morpheus.client.android.library.core.control;

import android.text.TextUtils;

class UpdateProgressRunnable implements Runnable {

    final ResourceUpdateCallback callback;
    final StringBuffer script;
    final int count;
    final int total;
    final int partCount;
    final int partTotal;

    UpdateProgressRunnable(ResourceUpdateCallback resourceUpdateCallback, StringBuffer script, int count, int total, int partCount, int partTotal) {
        this.callback = resourceUpdateCallback;
        this.script = script;
        this.count = count;
        this.total = total;
        this.partCount = partCount;
        this.partTotal = partTotal;
    }

    @Override
    public void run() {
        String url = script.toString();

        // The script built by onProgress is never empty, so only a missing web view sends this
        // report down the native path.
        if (callback.outer.webView != null && !TextUtils.isEmpty(url)) {
            callback.outer.webView.loadUrl(url);
        } else {
            callback.outer.extNativeCallBack.cbUpdateResourceFilesOnProgress(count, total, partCount, partTotal);
        }
    }
}
