/*
 * Gives the hosting MainActivity's WebView native dialogs for page alerts, confirms and
 * geolocation requests. It also answers two fixed prompt messages with file paths, suppresses
 * console logging unless the config flag is "Y", and shows custom views fullscreen over the
 * window's decor view. onShowCustomView and onHideCustomView share customView,
 * customViewContainer, customViewCallback and savedOrientation; hiding does nothing while no view
 * is shown. When building a dialog throws, the JsResult or geolocation callback is still answered,
 * with a confirm, cancel or deny.
 */
package app.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.LinkedList;
import java.util.List;

import app.config.AppConfigLoader;
import app.util2.AppUtils;
import app.util2.DeviceUtils;
import app.util2.Logger;
import app.util2.WebPathUtils;
import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.view.MainActivity;

public class WebChromeHandler extends WebChromeClient {

    /**
     * Hosts every dialog and custom view, and is the activity whose requested orientation is saved
     * and restored.
     */
    public final MainActivity callerObject;
    private View customView;
    private CustomViewCallback customViewCallback;
    private FullscreenFrame customViewContainer;
    /**
     * Read when a custom view is shown and reapplied when it is hidden.
     */
    private int savedOrientation;

    public WebChromeHandler(MainActivity paramInterfaceAsync, InterfaceJavascript paramJavascriptInterface) {
        this.callerObject = paramInterfaceAsync;
        jsInterface = paramJavascriptInterface;
    }

    private WebChromeHandler parentHandler = null;
    private WebCallBackClient helper = null;
    private InterfaceJavascript jsInterface = null;

    public InterfaceJavascript getInterfaceJS() {
        return jsInterface;
    }

    /**
     * Each alert and confirm dialog that is shown is appended to its own list.
     */
    private LinkedList alertDialogs = new LinkedList();
    private LinkedList confirmDialogs = new LinkedList();


    @Override
    public boolean onConsoleMessage(ConsoleMessage paramConsoleMessage) {
        // Returning true marks the message as handled, which suppresses the WebView's default
        // console output when logging is off; any case of "y" turns it on.
        if (!AppConfigLoader.getInstance().m_strUseLog.equalsIgnoreCase("Y")) {
            return true;
        } else {
            return super.onConsoleMessage(paramConsoleMessage);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String paramString, final GeolocationPermissions.Callback paramCallback) {
        // The origin string is shown as the message; each button answers with allow true or false
        // and retain false, so the choice is not remembered for later requests.
        super.onGeolocationPermissionsShowPrompt(paramString, paramCallback);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceUtils.getTheme(this.callerObject));
            builder.setTitle(AppUtils.getResourceString(this.callerObject, "mp_notice"))
                    .setMessage(paramString)
                    .setPositiveButton(AppUtils.getResourceString(this.callerObject, "mp_yes"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            paramCallback.invoke(paramString, true, false);
                        }
                    }).setNegativeButton(AppUtils.getResourceString(this.callerObject, "mp_no"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            paramCallback.invoke(paramString, false, false);
                        }
                    }).setCancelable(false).show();
        } catch (Exception e) {
            Logger.printTrace(e);
            // A dialog that cannot be built counts as a denial.
            paramCallback.invoke(paramString, false, false);
        }
    }

    /**
     * State is cleared before onCustomViewHidden is called, so a show request made from inside
     * that callback is not refused as a duplicate.
     */
    public void onHideCustomView() {
        if (this.customView == null) {
            return;
        }
        ((FrameLayout) this.callerObject.getWindow().getDecorView()).removeView(this.customViewContainer);
        this.customViewContainer = null;
        this.customView = null;
        this.customViewCallback.onCustomViewHidden();
        this.callerObject.setRequestedOrientation(this.savedOrientation);
    }

    /**
     * Returning true tells the WebView that the app handles the alert; the dialog cannot be
     * cancelled, so OK, which confirms the JsResult, is the only way to close it.
     */
    @Override
    public boolean onJsAlert(WebView paramWebView, String pageUrl, final String message, final JsResult paramJsResult) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceUtils.getTheme(this.callerObject));
            AlertDialog alertDialog = builder
                    .setTitle(AppUtils.getResourceString(this.callerObject, "mp_notice"))
                    .setMessage(message)
                    .setPositiveButton(AppUtils.getResourceString(this.callerObject, "mp_ok"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            paramJsResult.confirm();
                        }
                    }).setCancelable(false).show();
            this.alertDialogs.add(alertDialog);
            return true;
        } catch (Exception e) {
            Logger.printTrace(e);
            paramJsResult.confirm();
        }
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView paramWebView, String pageUrl, final String message, final JsResult paramJsResult) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceUtils.getTheme(this.callerObject));
            // Yes confirms, so the page's confirm() returns true, while No or a cancel returns
            // false.
            AlertDialog alertDialog = builder.setTitle(AppUtils.getResourceString(this.callerObject, "mp_ok"))
                    .setMessage(message)
                    .setPositiveButton(AppUtils.getResourceString(this.callerObject, "mp_yes"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            paramJsResult.confirm();
                        }
                    }).setNegativeButton(AppUtils.getResourceString(this.callerObject, "mp_no"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            paramJsResult.cancel();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface paramAnonymousDialogInterface) {
                            paramJsResult.cancel();
                        }
                    }).setCancelable(false).show();
            this.confirmDialogs.add(alertDialog);
            return true;
        } catch (Exception e) {
            Logger.printTrace(e);
            // Failing to show the dialog answers the page's confirm() with false.
            paramJsResult.cancel();
        }
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView paramWebView, String pageUrl, String message, String defaultValue, JsPromptResult paramJsPromptResult) {
        // Two fixed marker strings are compared after trimming: the first is answered with the
        // local web server path of wnInterface.js under the root directory, the second with the
        // locale file path from the JavaScript interface, and any other prompt gets default
        // handling.
        if (message.trim().equals("66QO7ZS87JA07IQK")) {

            Logger.info("", "--> mp[file://" + AppConfigLoader.getInstance().g_strRootDir + "wni/wnInterface.js");

            paramJsPromptResult.confirm(WebPathUtils.getLocalWebServerPath(AppConfigLoader.getInstance().g_strRootDir + "wni/wnInterface.js"));
            return true;
        } else if (message.trim().equals("3SE8F8WO3J49RJS9")) {

            String url = this.jsInterface.wnGetLocaleFilePath();

            // In power-save mode a path is decrypted only while it is absent from the shared list,
            // since contains runs first, and it is recorded only when decryption reports success;
            // locking the list makes that check and add a single step.
            if (AppConfigLoader.getInstance().isPowerSaveMode()) {
                List loadUrls = AppConfigLoader.getInstance().getLoadUrls();
                synchronized (loadUrls) {
                    if (!loadUrls.contains(url) && AppConfigLoader.getInstance().decryptHtmlFromFilePath(url)) {
                        loadUrls.add(url);
                    }
                }
            }

            paramJsPromptResult.confirm(url);
            return true;
        }
        return super.onJsPrompt(paramWebView, pageUrl, message, defaultValue, paramJsPromptResult);
    }

    @Override
    public void onProgressChanged(WebView paramWebView, int paramInt) {
        super.onProgressChanged(paramWebView, paramInt);
    }

    /**
     * A second request while a view is already shown is refused by calling its own
     * onCustomViewHidden straight away.
     */
    @Override
    public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {

        if (this.customView != null) {
            paramCustomViewCallback.onCustomViewHidden();
            return;

        }
        this.savedOrientation = this.callerObject.getRequestedOrientation();
        ViewGroup localViewGroup = (FrameLayout) this.callerObject.getWindow().getDecorView();
        this.customViewContainer = new FullscreenFrame(this.callerObject);
        // Index -1 appends, so the container sits above the decor view's existing children.
        this.customViewContainer.addView(paramView, -1);
        localViewGroup.addView(this.customViewContainer, -1);
        this.customView = paramView;
        this.customViewCallback = paramCustomViewCallback;
        // Reapplies the orientation that was just read, so the screen keeps its orientation while
        // the view is shown.
        this.callerObject.setRequestedOrientation(this.savedOrientation);
        return;
    }

    /**
     * Black backdrop for the custom view; onTouchEvent returns true so touches the child does not
     * take are consumed here instead of reaching the views underneath.
     */
    class FullscreenFrame extends FrameLayout {
        public FullscreenFrame(Context paramContext) {
            super(paramContext);
            setBackgroundColor(paramContext.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent paramMotionEvent) {

            return true;
        }
    }
}
