package kr.co.pelterio.membership;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import config.AppConfig;

import app.config.AppConfigLoader;

import app.util2.AppUtils;
import app.util2.Logger;

public class Startup extends Activity {
    private String tag = "Startup";
    private AppConfigLoader initializer = AppConfigLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializer.processAppInit(this);

        // 딥링크 처리: 앱 진입 시 page 파라미터 확인
        Uri data = getIntent().getData();
        // Saves a non-empty page parameter for BaseActivity to pick up once the WebView is ready.
        if (data != null) {
            String page = data.getQueryParameter("page");
            if (page != null && !page.isEmpty()) {
                // 딥링크 페이지 저장
                AppUtils.setVariableToStorage("deepLinkPage", page, this);
                Logger.i(tag, "Deep link page saved: " + page);
            }
        }

        // Opened by tapping a push notification: keeps its payload for BaseActivity to hand to the
        // page once the page has loaded (PushMessageManager).
        String pushPayload = getIntent().getStringExtra("JSON");
        if (pushPayload != null) {
            AppUtils.setVariable("payload", pushPayload);
        }

        // 디버깅 모드 WebView 설정
        if(AppConfig.DEBUG){
            // Remote WebView debugging is turned on only when AppConfig.DEBUG is true.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // 기기 권한 체크 무시 설정
        AppUtils.setVariableToStorage("KEY_IGNORE_PERMISSION_DEVICE", "true", this);
    }
}
