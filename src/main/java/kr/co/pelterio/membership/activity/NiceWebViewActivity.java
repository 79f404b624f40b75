package kr.co.pelterio.membership.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.config.AppConfigLoader;

import kr.co.pelterio.membership.R;

import app.util2.Logger;

import app.webview.NavigationStack;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NiceWebViewActivity extends Activity{

    private static final String LOG_TAG = NiceWebViewActivity.class.getSimpleName();

    public static final String EXTRA_KEY_RESULT_CODE = "code";
    public static final String EXTRA_KEY_RESULT_MSG = "msg";
    /**
     * Same key that onResult writes as a literal, so code reading the result Intent can use this
     * constant.
     */
    public static final String EXTRA_KEY_RESULT_DATA = "resultData";

    /**
     * These three keys are read in onCreate; exWNStartNiceWebViewActivity fills them using the
     * same literal strings.
     */
    public static final String EXTRA_KEY_URL = "url";
    public static final String EXTRA_KEY_PARAM = "param";
    public static final String EXTRA_KEY_CALLBACK = "callback";

    public static final String EXTRA_KEY_RESULT_NICE_DATA = "NICE_DATA";

    private WebView webView;
    /**
     * Stays empty until onCreate decodes the "url" extra, and stays empty if decoding throws.
     */
    private String url = "";
    /**
     * Name of the JavaScript function on the launching page, spliced into the javascript: URLs
     * built by the bridge.
     */
    private String callbackName;

    @Override
    public void onBackPressed() {
        Logger.e(LOG_TAG, "onBackPressed() mWebView.canGoBack() = " + webView.canGoBack());

        // The snapshot copy is only used for the logging below.
        WebBackForwardList webBackForwardList = webView.copyBackForwardList();

        Logger.d(LOG_TAG, "WebBackForwardList list.getSize() = " + webBackForwardList.getSize());
        for (int i = 0; i < webBackForwardList.getSize(); i++) {
            WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(i);
            Logger.e(LOG_TAG, "[" + i + "] webHistoryItem.getUrl() = " + webHistoryItem.getUrl());
            Logger.e(LOG_TAG, "[" + i + "] webHistoryItem.getOriginalUrl() = " + webHistoryItem.getOriginalUrl());
            Logger.e(LOG_TAG, "[" + i + "] webHistoryItem.getTitle() = " + webHistoryItem.getTitle());
        }

        Logger.e(LOG_TAG, "mWebView.getUrl() = " + webView.getUrl());
        Logger.e(LOG_TAG, "mWebView.getOriginalUrl() = " + webView.getOriginalUrl());

        // History is walked back unless there is none, or the current page URL contains
        // "auth_mobile_main"; for history A then an auth_mobile_main page, Back closes the screen
        // instead of returning to A.
        if(webView.canGoBack() && !webView.getUrl().contains("auth_mobile_main")) {
            webView.goBack();
        } else {
            finish();
        }
    }

    public class NiceWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d(LOG_TAG, "DemoWebViewClient url = " + url);

            // 인텐트 처리
            if (url.startsWith("intent://")) {
                // The intent URI is parsed with URI_INTENT_SCHEME; clearing component and selector
                // and adding BROWSABLE limits matching to activities that accept browsable intents
                // instead of a component chosen by the page.
                Intent intent = null;

                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    }
                } catch (URISyntaxException e) {

                } catch (ActivityNotFoundException e) {
                    // When no app can handle the intent, the store page for the package named in
                    // the URI is opened instead; an empty or absent package opens nothing.
                    String packageName = intent.getPackage();

                    if (packageName != null && !packageName.equals("")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    }
                }
                return true;        // 인텐트 처리 끝
            } else if (url.startsWith("https://play.google.com/store/apps/details?id=") || url.startsWith("market://details?id=")) {
                Uri uri = Uri.parse(url);
                String packageName = uri.getQueryParameter("id");

                if (packageName != null && !packageName.equals("")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                }
                // True even when the id is missing, so the WebView never loads these links itself.
                return true;
            }

            // False lets the WebView load every other URL normally.
            return false;           // Default Web Process
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Its methods are called from page JavaScript on a WebView background thread, so WebView work
     * is posted with runOnUiThread.
     */
    public final class NiceJsBridge {
        NiceJsBridge() {

        }

        @JavascriptInterface
        public void fail() {
            Logger.d(LOG_TAG, "JavaScriptExtention result = fail");

            // The target is the top activity on NavigationStack, not this activity, and it must be
            // a MainActivity for the cast to succeed.
            final MainActivity activity = (MainActivity) NavigationStack.getInstance().getTopActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With callbackName "onAuth" this yields javascript:onAuth('FAIL','').
                    String js = String.format("javascript:"+ callbackName +"('%s','%s')","FAIL","");
                    activity.getWebView().loadUrl(js);
                }
            });

            // finish runs at once, while the posted Runnable runs later on the other activity's UI
            // thread; overridePendingTransition(0,0) drops the closing animation.
            finish();
            overridePendingTransition(0,0);
        }

        @JavascriptInterface
        public void onResult(String finalResult){
            // 콜백 받아오는 곳
            Intent resultIntent = new Intent();
            // The result only reaches a caller that started this activity for a result, and
            // setResult must come before finish.
            resultIntent.putExtra("resultData", finalResult);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }

        @JavascriptInterface
        public void success(final String data) {
            Logger.d(LOG_TAG, "JavaScriptExtention result = success");
            Logger.d(LOG_TAG, "JavaScriptExtention data = "+ data);

            final MainActivity activity = (MainActivity) NavigationStack.getInstance().getTopActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String resultData = data;
                    JSONObject niceCerObj = null;

                    try {
                        niceCerObj = new JSONObject(resultData);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String js = String.format("javascript:"+ callbackName +"('%s',", "SUCCESS");
                    // The JSONObject text is appended unquoted as the second argument, so data
                    // {"name":"x"} yields javascript:onAuth('SUCCESS',{"name":"x"}) and the
                    // callback receives an object.
                    activity.getWebView().loadUrl(js + niceCerObj+")");
                }
            });
            // As in fail, the screen closes before the posted callback runs.
            finish();
            overridePendingTransition(0,0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 세로방향 고정
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        // 세로방향 고정
        setContentView(R.layout.activity_nice);

        /*상단바 영역 침범하게끔 세팅*/
		AppConfigLoader.getInstance().setActivityInset(this);
        final Intent intent = getIntent();

        // The callback, URL and request body come from the extras set by
        // exWNStartNiceWebViewActivity.
        callbackName = intent.getStringExtra(EXTRA_KEY_CALLBACK);
        String encodedUrl = intent.getStringExtra(EXTRA_KEY_URL);
        String param = intent.getStringExtra(EXTRA_KEY_PARAM);

        Logger.d(LOG_TAG, "parameters [" + encodedUrl + "]");

        if (encodedUrl != "") {
            try {
                url = URLDecoder.decode(encodedUrl, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Logger.d(LOG_TAG, e.getMessage());
            }
        }

        Logger.d(LOG_TAG, "URL_INFO = " + url);


        webView = (WebView) findViewById(R.id.wvWebView);

        // JavaScript and DOM storage are required for the page and the bridge; LOAD_NO_CACHE makes
        // each launch fetch fresh content.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // The page reaches the bridge as window.nice_check, e.g. nice_check.success(json).
        webView.addJavascriptInterface(new NiceJsBridge(), "nice_check");

        webView.setWebViewClient(new NiceWebViewClient());
        // param is sent as the POST body, encoded with the platform default charset.
        webView.postUrl(url, param.getBytes());

        // 뒤로가기 버튼
        TextView textView = (TextView)findViewById(R.id.wvBackBtn);

        // This button closes the screen directly, skipping the history walk in onBackPressed and
        // setting no result.
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
