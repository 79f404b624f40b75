/*
 * Routes an MPWebView's page lifecycle and resource requests for a MainActivity. Requests pass
 * through shouldInterceptRequest: when a stored flag is set, remote http URLs are fetched here and
 * answered with CORS headers; in power save mode, local file URLs are served from internal
 * storage, assets or the HTML directory, and other URLs are mapped to a local web server path and
 * served as decrypted bytes. onPageStarted and onPageFinished forward either to the extension
 * object by reflection, when the config marks the old version, or to the activity. onPageFinished
 * also drives the view flipper, orientation and JavaScript init from the shared config's page load
 * status. currentUrl is cleared by notifyPageStarted and set at the end of onPageFinished, so a
 * repeated finish for the same URL returns early.
 */
package app.webview;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.AppConfigLoader;
import app.util2.AppUtils;
import app.util2.DeviceUtils;
import app.util2.FileCopier;
import app.util2.LogHelper;
import app.util2.Logger;
import app.util2.WebPathUtils;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.view.MainActivity;

public class WebCallBackClient extends WebViewClient {
    private final String logTag = "WNCallBackClient";
    private MainActivity activity = null;
    private MPWebView webView = null;
    /**
     * When the config's m_bIsOldVersion is set, methods on this object are looked up by name
     * through reflection, and any failure is logged.
     */
    private Object extension = null;
    /**
     * onPageFinished runs its page-load-status switch only while this is false, and sets it back
     * to false afterward.
     */
    private boolean loadInProgress = false;
    private boolean ignoreSslErrors = false;
    private final AppConfigLoader config = AppConfigLoader.getInstance();
    /**
     * Raw list whose elements are cast to AlertDialog by notfound_cancel, which cancels and
     * empties it.
     */
    private final LinkedList dialogs = new LinkedList();
    Handler handler = new Handler();
    /**
     * URL of the last finished page. notifyPageStarted resets it to null, so the first finish
     * after a start is never treated as a repeat.
     */
    protected String currentUrl = null;
    /**
     * Delay in milliseconds used when the RESOURCE_REMOVE_DELAY_TIME storage variable is empty.
     */
    final int defaultRemoveDelay = 500;
    /**
     * Tag for removal messages; removeHandler ignores messages with any other code.
     */
    final int removeMessageWhat = 5600;
    // In power save mode, deletes the files of loaded pages once loading has finished
    Handler removeHandler = new Handler() {
        public void handleMessage(Message msg) {
            LogHelper.error("================ REMOVE RECEIVE ================");
            // Power save mode is checked again at delivery time, so if it was turned off during
            // the delay, no files are removed.
            if (msg.what == removeMessageWhat && AppConfigLoader.getInstance().checkPowerSaveMode()) {
                CopyOnWriteArrayList<String> tempUrls = AppConfigLoader.getInstance().getLoadUrls();
                // Iterating a CopyOnWriteArrayList walks a snapshot, so no
                // ConcurrentModificationException is possible. Holding the list's monitor keeps
                // other code that locks it from adding entries between the loop and the clear.
                synchronized (tempUrls) {
                    for (String url : tempUrls) {
                        if (!TextUtils.isEmpty(url)) {
                            // Empty entries are skipped. Each URL has its local scheme stripped to
                            // give the file path to delete.
                            FileCopier.removeFile(WebPathUtils.removeLocalScheme(url));
                        }
                    }
                    tempUrls.clear();
                }
            }
        }
    };


    private WebResourceResponse loadLocalResource(WebView view, String url, WebResourceRequest request) {
        WebResourceResponse response = null;
        String path = url.replace("file:///", "");
        // The JavaScript header override in each branch below applies only when this value equals
        // ".js" or ".mjs".
        String s = DeviceUtils.getMimeType(path);
        if (FileCopier.isInternalStorage(path)) {
            try {
                response = new WebResourceResponse(s, "UTF8", new FileInputStream(path));
                Map<String, String> temp = response.getResponseHeaders();
                Map<String, String> newMap = new HashMap<>();
                // Existing headers are copied first so that they survive, and Content-Type is then
                // forced, so the WebView treats the body as script.
                if (s.equals(".js") || s.equals(".mjs")) {
                    if (temp != null) {
                        newMap.putAll(temp);
                    }
                    newMap.put("Content-Type", "application/javascript");
                    response.setResponseHeaders(newMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (AppConfigLoader.getInstance().g_strHTMLDirForWeb.contains("android_asset")) {
            try {
                // The path is resolved relative to the assets root, for example
                // "res/www/index.html".
                response = new WebResourceResponse(s, "UTF8", view.getContext().getAssets().open(path));
                Map<String, String> temp = response.getResponseHeaders();
                Map<String, String> newMap = new HashMap<>();
                if (s.equals(".js") || s.equals(".mjs")) {
                    if (temp != null) {
                        newMap.putAll(temp);
                    }
                    newMap.put("Content-Type", "application/javascript");
                    response.setResponseHeaders(newMap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Logs the composed path before opening it, so a missing file can be matched to the
            // exact path tried.
            LogHelper.info(AppConfigLoader.getInstance().g_strHTMLDirForWeb.replace("file:///","") + url.replace("file:///res/", ""));
            try {
                response = new WebResourceResponse(s, "UTF8", new FileInputStream(AppConfigLoader.getInstance().g_strHTMLDirForWeb.replace("file:///","")
                        + url.replace("file:///res/", "")));
                Map<String, String> temp = response.getResponseHeaders();
                Map<String, String> newMap = new HashMap<>();
                if (s.equals(".js") || s.equals(".mjs")) {
                    if (temp != null) {
                        newMap.putAll(temp);
                    }
                    newMap.put("Content-Type", "application/javascript");
                    response.setResponseHeaders(newMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    // Fetches the page itself and answers with CORS headers allowing the local web server origin;
    // null (the WebView loads it itself) when the fetch fails
    private WebResourceResponse loadRemoteWithCors(String url) {
        BufferedReader br = null;
        StringBuffer resultBf = new StringBuffer();
        try {
            URL requestUrl = new URL(url);
            URLConnection urlConnection = requestUrl.openConnection();
            // ISO-8859-1 maps every byte to exactly one char. Encoding back with the same charset
            // therefore restores the original bytes, plus the inserted meta tag.
            br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.ISO_8859_1));

            // Reads in 8192-char chunks until read returns -1, buffering the whole body in memory.
            char[] chunk = new char[8192];
            int count;
            while ((count = br.read(chunk)) != -1) {
                resultBf.append(chunk, 0, count);
            }
            // only after a line that is just <head>
            Matcher head = Pattern.compile("(?:^|(?<=[\r\n]))<head>(?=[\r\n]|\\z)").matcher(resultBf);
            if (head.find()) {
                // Inserted right after the tag. The upgrade-insecure-requests directive makes the
                // page request its http subresources over https.
                resultBf.insert(head.end(), "<meta http-equiv=\"Content-Security-Policy\" content=\"upgrade-insecure-requests\">");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            // a network or server error: the WebView loads it itself, so the page sees the failure
            e.printStackTrace();
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Derived from the URL's extension. It may be null, for example when the URL has no
        // recognised extension.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(url));

        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "http://127.0.0.1:" + AppConfigLoader.getInstance().g_nPort);
        headers.put("Access-Control-Allow-Headers", "X-Requested-With");
        headers.put("Access-Control-Allow-Methods", "POST, GET, OPTIONS, DELETE");
        headers.put("Access-Control-Allow-Credentials", "true");
        WebResourceResponse response = new WebResourceResponse(mimeType, "utf-8", 200, "OK", headers,
                new ByteArrayInputStream(resultBf.toString().getBytes(StandardCharsets.ISO_8859_1)));
        Map<String, String> temp = response.getResponseHeaders();
        Map<String, String> newMap = new HashMap<>();
        // The null check is needed here because MimeTypeMap can return null.
        if (mimeType != null && (mimeType.equals(".js") || mimeType.equals(".mjs"))) {
            if (temp != null) {
                newMap.putAll(temp);
            }
            newMap.put("Content-Type", "application/javascript");
            response.setResponseHeaders(newMap);
        }
        return response;
    }

    /**
     * Builds the page's init call from the m_parseIntentUri variable, with empty treated as "{}".
     * Backslashes are doubled before quotes are escaped; the reverse order would double the
     * backslashes added for quotes. For example, {"a":"it's"} becomes {"a":"it\'s"} inside the
     * single-quoted JSON.parse argument.
     */
    private void injectIntentData() {
        String intentData = AppUtils.getVariable("m_parseIntentUri");

        if (intentData.isEmpty()) {
            intentData = "{}";
        }
        String escapedIntent = intentData.replace("\\", "\\\\").replace("'", "\\'");
        // The script is built and loaded on the UI thread, because WebView methods must be called
        // there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuffer javaScriptTxt = new StringBuffer().append("javascript: onInitPage();");
                // While the onOpen flag is set, the intent data goes to onOpen first and then
                // onInitPage, each run only if defined. Errors are logged to the page console
                // instead of breaking the page.
                if (AppConfigLoader.getInstance().getonOpenFlag()) {

                    javaScriptTxt = new StringBuffer()
                            .append("javascript:(function(){")
                            .append("  try {")
                            .append("    var data = JSON.parse('").append(escapedIntent).append("');")
                            .append("    if (typeof onOpen === 'function') {")
                            .append("      onOpen(data);")
                            .append("    }")
                            .append("    if (typeof onInitPage === 'function') {")
                            .append("      onInitPage();")
                            .append("    }")
                            .append("  } catch(e) {")
                            .append("    console.error('[JS_INJECTION] ', e);")
                            .append("  }")
                            .append("})();");
                    // Here the activity finishes without running the script and without clearing
                    // the onOpen flag.
                    if (activity.from_Base_IntentData) {
                        activity.finish();
                        return;
                    }
                    // The flag is cleared before loading, so later page finishes take the plain
                    // onInitPage branch and onOpen is delivered once.
                    AppConfigLoader.getInstance().setonOpenFlag(false);
                    webView.loadUrl(javaScriptTxt.toString());

                } else {
                    webView.loadUrl("javascript:" + "if (typeof onInitPage === 'function'){ onInitPage();}");
                }
            }
        });
    }

    private void recoverPage(String url) {
        activity.recoverWebView(url);
    }

    /**
     * Clears currentUrl so the next onPageFinished is not taken as a repeat. It then forwards to
     * the extension's onExtendPageStarted or to the activity. Reflection failures are logged, not
     * rethrown.
     */
    private void notifyPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Logger.info(logTag, "// onPageStarted: Page Name[" + view.getTitle() + "], URL[" + url + "]");
        currentUrl = null;
        if (activity instanceof MainActivity) {
            int status = config.g_nPageLoadStatus;
        }
        // getMethod finds only a public method whose parameter types match these exactly.
        Class[] parameterTypes = {WebView.class, String.class, Bitmap.class};
        if (AppConfigLoader.getInstance().m_bIsOldVersion) {
            try {
                Method method = extension.getClass().getMethod("onExtendPageStarted", parameterTypes);
                method.invoke(extension, view, url, favicon);
            } catch (Exception e) {
                Logger.printTrace(e);
            }
        } else {
            activity.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Maps the ORIENT_TYPE parameter through AppUtils.getOrientation: codes 1 to 5 select fixed or
     * sensor orientations, and anything else becomes unspecified. Every caller therefore also
     * triggers injectIntentData, which runs the page's init JavaScript.
     */
    private void applyOrientation() {
        String orientationType = (String) activity.getParameters().getParam("ORIENT_TYPE");
        switch (AppUtils.getOrientation(orientationType)) {
            case 1:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 3:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 4:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 5:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
        injectIntentData();
    }

    /**
     * Cancels each non-null dialog, then empties the list, so a second call does nothing.
     */
    public void notfound_cancel() {

        ListIterator iterator = this.dialogs.listIterator();
        while (iterator.hasNext()) {

            AlertDialog dialog = (AlertDialog) iterator.next();
            if (dialog != null) {
                dialog.cancel();
            }
        }
        this.dialogs.clear();
    }

    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // Only logs; neither the resend nor the dontResend message is sent from here.
        Logger.info(logTag, "// WebViewClient onFormResubmission dontResend[" + dontResend + "], resend[" + resend + "]");
    }

    public void onPageFinished(WebView view, String url) {
        // Makes the root view visible again if it was hidden while the page loaded.
        if ((activity instanceof MainActivity) && (view.getRootView().getVisibility() == View.GONE)) {
            view.getRootView().setVisibility(View.VISIBLE);
        }

        // These run before the repeat guard below, so the loading UI is removed even on a
        // duplicate finish.
        NavigationStack.getInstance().removeLoadingDialog();
        AppUtils.hideLoadingProgress(activity);

        super.onPageFinished(view, url);

        // Each finish in power save mode queues its own removal message. The first one delivered
        // deletes the files and clears the list, so later ones find it empty.
        if (AppConfigLoader.getInstance().checkPowerSaveMode()) {
            Message msg = new Message();
            msg.what = removeMessageWhat;
            String resourceRemoveDelayTime = AppUtils.getVariableFromStorage("RESOURCE_REMOVE_DELAY_TIME", activity);
            if (TextUtils.isEmpty(resourceRemoveDelayTime)) {
                removeHandler.sendMessageDelayed(msg, defaultRemoveDelay);
            } else {
                // The stored value is read as milliseconds, so "1500" waits 1.5 seconds. A
                // non-numeric value makes Long.parseLong throw out of this method.
                long delay = Long.parseLong(resourceRemoveDelayTime);
                removeHandler.sendMessageDelayed(msg, delay);
            }
        }

        // A repeated finish for the URL already recorded stops here, skipping the status switch
        // and the forwarding below.
        if (this.currentUrl != null && this.currentUrl.equals(url)) {
            Logger.info(logTag, "// onPageFinished multiple call : URL[" + url + "]");
            return;
        }

        if (AppConfigLoader.getInstance().getIsUseYouTube()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passes the document's html element markup, wrapped in html tags, to
                    // Native.checkYouTube through a javascript: URL.
                    view.loadUrl("javascript:Native.checkYouTube('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            });
        }

        if ((this.currentUrl != null) && (url.contains("#"))) {
            try {
                String[] urlParts = url.split("#");
                if (urlParts[0].equals(this.currentUrl)) {
                    this.config.g_nPageLoadStatus = 1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Logger.info(logTag, "// onPageFinished : Page Name[" + view.getTitle() + "], URL[" + url + "]");
        // Pushes the in-memory cookies to persistent storage once per page finish.
        CookieSyncManager.getInstance().sync();
        if (this.config.g_bShowProgressDialog) {
            NavigationStack.getInstance().removeLoadingDialog();
        }
        if (!this.loadInProgress) {
            // Status 1 attaches and shows the view if needed. Status 2 shows the next flipper
            // child and moves the status to 1. Status 3 runs the init script without touching
            // orientation. Status 0 applies orientation and prints the stack. Any other value does
            // nothing.
            switch (this.config.g_nPageLoadStatus) {
                case 1:
                    applyOrientation();
                    // A null parent means the view is not yet in the flipper. Adding a view that
                    // already has a parent throws IllegalStateException.
                    if (this.webView.getParent() == null) {
                        activity.getSubViewFlipper().addView(this.webView);
                        AppUtils.setTabPageAnimation(activity, activity.getSubViewFlipper(), activity.getAnimationType(), webView, 0);
                        activity.getSubViewFlipper().showNext();
                    }
                    break;
                case 2:
                    applyOrientation();
                    // Setting status 1 here means a later fragment or re-finish of this page takes
                    // case 1.
                    this.config.g_nPageLoadStatus = 1;
                    // Uses the web view's own animation type, whereas case 1 uses the activity's.
                    AppUtils.setTabPageAnimation(activity, activity.getSubViewFlipper(), webView.getAnimationType(), webView, 0);
                    activity.getSubViewFlipper().showNext();
                    break;
                case 3:
                    // Builds the same script as injectIntentData, including the onOpen handling
                    // and the finish when from_Base_IntentData is set, but without the orientation
                    // change.
                    String intentData = AppUtils.getVariable("m_parseIntentUri");
                    if (intentData.isEmpty()) {
                        intentData = "{}";
                    }
                    String escapedIntent = intentData.replace("\\", "\\\\").replace("'", "\\'");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StringBuffer javaScriptTxt = new StringBuffer().append("javascript: onInitPage();");
                            if (AppConfigLoader.getInstance().getonOpenFlag()) {

                                javaScriptTxt = new StringBuffer()
                                        .append("javascript:(function(){")
                                        .append("  try {")
                                        .append("    var data = JSON.parse('").append(escapedIntent).append("');")

                                        .append("    if (typeof onOpen === 'function') {")
                                        .append("      onOpen(data);")
                                        .append("    }")
                                        .append("    if (typeof onInitPage === 'function') {")
                                        .append("      onInitPage();")
                                        .append("    }")
                                        .append("  } catch(e) {")
                                        .append("    console.error('[JS_INJECTION] ', e);")
                                        .append("  }")

                                        .append("})();");
                                if (activity.from_Base_IntentData) {
                                    activity.finish();
                                    return;
                                }
                                AppConfigLoader.getInstance().setonOpenFlag(false);
                                webView.loadUrl(javaScriptTxt.toString());
                            } else {
                                webView.loadUrl("javascript:" + "if (typeof onInitPage === 'function'){ onInitPage();}");
                            }
                        }
                    });

                    NavigationStack.getInstance().printStack();
                    break;
                case 0:
                    applyOrientation();
                    NavigationStack.getInstance().printStack();
            }
        }
        this.loadInProgress = false;
        // Marks the load as finished in the shared config, so code reading this flag sees the page
        // as done.
        AppConfigLoader.getInstance().isNotPageLoadFinished = false;
        Class[] parameterTypes = {WebView.class, String.class};
        // The WebView-related cache is cleared after every page that passes the repeat guard.
        DeviceUtils.clearCache(activity.getApplicationContext());
        if (AppConfigLoader.getInstance().m_bIsOldVersion) {
            try {
                Method method = this.extension.getClass().getMethod("onExtendPageFinished", parameterTypes);
                method.invoke(this.extension, view, url);
            } catch (Exception e) {
                Logger.printTrace(e);
            }
        } else {
            activity.onPageFinished(view, url);
        }
        // Recorded last, so the repeat guard at the top matches the next finish for this same URL.
        this.currentUrl = url;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (!TextUtils.isEmpty(url) && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = AppConfigLoader.getInstance().g_strHTMLDirForWeb.replace("file:///", "") + url.replace("file:///res/", "");
        }
        notifyPageStarted(view, url, favicon);
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This deprecated overload is handed straight to the activity, which decides how errors
        // are shown.
        activity.onReceivedError(view, errorCode, description, failingUrl);
    }

    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Only logs; the handler is neither given credentials nor cancelled here.
        Logger.info(logTag, "// WebViewClient onReceivedHttpAuthRequest");
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Boolean.parseBoolean is true only for "true", ignoring case. A missing, empty or other
        // value keeps the default handling in super, which cancels the load.
        String isSSLError = AppUtils.getVariableFromStorage("KEY_IS_SSL_EXCEPTION", activity);
        boolean flag = false;
        if (!TextUtils.isEmpty(isSSLError)) {
            try {
                flag = Boolean.parseBoolean(isSSLError);
            } catch (Exception e) {
                flag = false;
            }
        }

        if (flag) {
            // The activity receives the handler and decides whether to proceed or cancel.
            activity.onReceivedSslError(view, handler, error);
            return;
        } else {
            Logger.error(logTag, "onReceivedSslError");
            super.onReceivedSslError(view, handler, error);
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The URL is captured before destroy, so the recovery can reload the same page.
        String url = view.getUrl();
        Log.e("WebView", detail.didCrash() ? "Render process crashed!" : "Render process was killed by the system.");
        // Used memory is total minus free heap, divided twice by 1024. For example, 157,286,400
        // bytes logs as 150MB.
        Log.e("WebView", "Memory Usage: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024 + "MB / " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + "MB");
        // The view cannot be used once its renderer is gone, so it is destroyed before any
        // recovery.
        view.destroy();
        // activity is typed MainActivity, so this fails only when it is null. Returning true tells
        // the system the crash was handled, so the app process survives; returning false lets it
        // be killed.
        if (activity instanceof MainActivity) {
            // Posted to the main looper, so the rebuild runs after this callback has returned.
            new Handler(Looper.getMainLooper()).post(() -> recoverPage(url));
            return true;
        }
        return false;
    }

    @RequiresApi(api = 21)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = null;
        int sdkVersion = Build.VERSION.SDK_INT;
        String url = request.getUrl().toString();

        LogHelper.info(url);


        if (Boolean.valueOf(AppUtils.getVariableFromStorage("KEY_IGNORE_CROS", view.getContext()))) {
            LogHelper.info("IGNORE_CROS ENABLE");
            if (!TextUtils.isEmpty(url) && (!url.trim().contains("127.0.0.1") && url.trim().startsWith("http"))) {
                return loadRemoteWithCors(url);
            }
        }

        if (AppConfigLoader.getInstance().checkPowerSaveMode()) {
            String newUrl;
            if (url.contains("html#")) {
                String partUrl = url.substring(url.lastIndexOf("#"));
                newUrl = url.replace(partUrl, "");
                newUrl = WebPathUtils.getLocalWebServerPath(newUrl);
            } else {
                newUrl = WebPathUtils.getLocalWebServerPath(url);
            }

            // Resource-directory URLs bypass decryption and are read as plain files.
            if (url.startsWith("file:///res")) {
                response = loadLocalResource(view, url, request);
                return response;
            }

            String isException200 = AppUtils.getVariableFromStorage("KEY_EXCEPTION_STATUS_200", view.getContext());
            if (!TextUtils.isEmpty(isException200) && Boolean.parseBoolean(isException200.toLowerCase(Locale.ROOT))) {
                if (url.startsWith("file:///")) {
                    if (sdkVersion >= 29) {
                        if (FileCopier.isExternalStorage(url.replace("file:///", ""))) {
                            if (!url.endsWith(".enc")) {
                                try {
                                    String decodePath = FileCopier.copyToInnerFile(view.getContext(), url.replace("file:///", ""), true);
                                    // If the copy throws, url keeps its original external path and
                                    // loadLocalResource tries that instead.
                                    url = "file:///" + decodePath;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    response = loadLocalResource(view, url, request);
                    return response;
                }
            } else {
                if (url.startsWith("file:///")) {
                    if (sdkVersion >= 29) {
                        if (FileCopier.isExternalStorage(url.replace("file:///", ""))) {
                            try {
                                String decodePath = FileCopier.copyToInnerFile(view.getContext(), url.replace("file:///", ""), true);
                                url = "file:///" + decodePath;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            response = loadLocalResource(view, url, request);
                            return response;
                        }
                    }
                }
            }

            try {
                Map<String, String> temp;
                Map<String, String> newMap;
                String s = DeviceUtils.getMimeType(newUrl);

                // A null buffer, or any exception in this block, sends the request back to the
                // default handling.
                byte[] buffer = AppConfigLoader.getInstance().decryptHtmlFromFilePathBytes(newUrl);

                if ((buffer == null)) {
                    return super.shouldInterceptRequest(view, request);
                } else {
                    response = new WebResourceResponse(s, "UTF8", new ByteArrayInputStream(buffer));
                    temp = response.getResponseHeaders();
                    newMap = new HashMap<>();
                    if (s.equals(".js") || s.equals(".mjs")) {
                        if (temp != null) {
                            newMap.putAll(temp);
                        }
                        newMap.put("Content-Type", "application/javascript");
                        response.setResponseHeaders(newMap);
                    }
                    return response;
                }
            } catch (Exception e) {
                return super.shouldInterceptRequest(view, request);
            }

        } else {
            return super.shouldInterceptRequest(view, request);
        }

    }

    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // In old-version mode, the key is consumed only when the extension returns Boolean true; a
        // reflection failure returns false. Otherwise the activity decides.
        Logger.info(logTag, "// WebViewClient shouldOverrideKeyEvent");
        Object resultObj = null;
        if (AppConfigLoader.getInstance().m_bIsOldVersion) {
            try {
                Class[] parameterTypes = {WebView.class, KeyEvent.class};
                Method method = this.extension.getClass().getMethod("extendShouldOverrideKeyEvent", parameterTypes);
                resultObj = method.invoke(this.extension, view, event);

                Logger.info(logTag, "shouldOverrideKeyEvent " + (resultObj == null ? null : resultObj.getClass().getName()) + " : " + resultObj);
            } catch (Exception e) {
                Logger.printTrace(e);
                return false;
            }
        } else {
            return activity.shouldOverrideKeyEvent(view, event);
        }
        return resultObj instanceof Boolean && ((Boolean) resultObj).booleanValue();
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // In old-version mode, the extension returns an Integer: 0 lets the WebView load the URL,
        // and 1 marks it handled. Any other value, a null or non-Integer result, or a reflection
        // failure falls through to the activity.
        LogHelper.info(url);
        if (AppConfigLoader.getInstance().m_bIsOldVersion) {
            try {
                Class[] parameterTypes = {WebView.class, String.class};
                Method method = this.extension.getClass().getMethod("extendShouldOverrideUrlLoading", parameterTypes);
                Object resultObj = method.invoke(this.extension, view, url);
                Logger.info(logTag, "shouldOverrideUrlLoading " + (resultObj != null ? resultObj.getClass().getName() : null) + " : " + resultObj);
                int result = ((Integer) resultObj).intValue();
                if (result == 0) {
                    return false;
                }
                if (result == 1) {
                    return true;
                }
            } catch (Exception e) {
                Logger.printTrace(e);
            }
        }
        return activity.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Leaves activity, webView and extension null, so onRenderProcessGone returns false.
     */
    public WebCallBackClient() {
    }

    /**
     * ignoreSslErrors is stored here, but onReceivedSslError decides from the KEY_IS_SSL_EXCEPTION
     * storage variable.
     */
    public WebCallBackClient(MPWebView webView, MainActivity activity, Object extension, boolean ignoreSslErrors) {
        this.webView = webView;
        this.activity = activity;
        this.extension = extension;
        this.ignoreSslErrors = ignoreSslErrors;
    }

    /**
     * The deprecated String overload always returns null, so the WebView loads every such request
     * itself.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return null;
    }
}
