/*
 * Main WebView screen that, after each finished page load and on each resume, passes a pending
 * deep-link page name to the loaded page's deepLink JavaScript function. The name comes from
 * storage under deepLinkPage, or else from the launching intent's page query parameter. Once found
 * it is cleared from storage, and the intent data is cleared when read, so later loads and resumes
 * don't replay it. Load errors stop loading and show a bundled error page. Permission results with
 * request code 1000 also go to PermissionManager.
 */
package kr.co.pelterio.membership;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import kr.co.pelterio.membership.push.PushMessageManager;

import m.client.android.library.core.view.MainActivity;

import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.Logger;

import app.permission.PermissionManager;

public class BaseActivity extends MainActivity {
    private static final String TAG = "BaseActivity";


    private void handleDeepLink() {
        // A stored value wins; the intent's URI is read only when storage yields null or an empty
        // string.
        String page = AppUtils.getVariableFromStorage("deepLinkPage", this);

        Logger.i(TAG, "XYZ deepLinkPage = "+page);

        if (page == null || page.isEmpty()) {
            Intent i = getIntent();
            Uri bring_data = i.getData();
            if (bring_data != null) {
                page = bring_data.getQueryParameter("page");
                // With the data cleared, a later call finds no page in the intent, e.g. the next
                // onResume after a deep link opened this screen.
                i.setData(null);
            }
        }

        if (page != null && !page.isEmpty()) {
            Logger.i(TAG, "handleDeepLink: page = " + page);
            // An empty string counts as no page on the next call, so this consumes the stored
            // link.
            AppUtils.setVariableToStorage("deepLinkPage", "", this);

            final String finalPage = page;
            // Queued on the WebView's UI thread for 500 ms later. If the page defines no deepLink
            // function, the script does nothing.
            getWebView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The page value is quoted as a JS string literal so it cannot inject script.
                    String js = "javascript:if(typeof deepLink === 'function') { deepLink(" + JSONObject.quote(finalPage) + "); }";
                    getWebView().evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Logger.i(TAG, "deepLink JavaScript executed, return value = " + value);
                        }
                    });
                }
            }, 500);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Text zoom is fixed at 100% so the system font-size setting does not scale the web
        // content.
        getWebView().getSettings().setTextZoom(100);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Pending push handling runs before the deep link, both once for each finished page load.
        PushMessageManager.checkStartFromPushNotiClick();

        handleDeepLink();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }


    @Override
    public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
        Logger.e(TAG, "onReceivedError(WebView view, int errorCode, String description, String failingUrl)");
        Logger.d(TAG, "errorCode = " + errorCode);
        Logger.d(TAG, "description = " + description);
        Logger.d(TAG, "failingUrl = " + failingUrl);
        try {
            getWebView().stopLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Posting defers the error page until after this callback and the stopLoading above have
        // returned.
        getWebView().post(new Runnable() {
            @Override
            public void run() {
                getWebView().loadUrl("file:///android_asset/res/www/html/error2.html");
            }
        });

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 권한 요청 결과를 PermissionManager로 전달
        if (requestCode == 1000) {
            PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Every result reaches the superclass, including the ones also routed to
        // PermissionManager.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A link stored while the screen was in the background is delivered here even if no new
        // page load follows.
        handleDeepLink();
    }
}
