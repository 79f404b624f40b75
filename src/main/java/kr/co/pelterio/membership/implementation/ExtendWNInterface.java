/*
 * Page-callable methods whose names start with exWN act through callerObject, the activity held by
 * the base bridge, to start, stop and check GeofencingService, check and request runtime
 * permissions, override window brightness, open the app's settings page, and launch
 * NiceWebViewActivity. Results that arrive later return to the page through callJsFunction, which
 * evaluates a named JavaScript function on the activity's WebView on the UI thread. The page
 * lifecycle hooks only log, and the URL and key hooks return fixed values. getInstance builds a
 * shared instance with a null activity and WebView, and setNecessaryObjects supplies them.
 */
package kr.co.pelterio.membership.implementation;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.permission.PermissionManager;
import app.permission.PermissionResult;

import app.util2.AppUtils;

import app.util2.Logger;

import kr.co.pelterio.membership.activity.NiceWebViewActivity;
import kr.co.zenmedor.lib.geofencing.GeofencingService;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendWNInterface extends InterfaceJavascript {

	private static final String LOG_TAG = ExtendWNInterface.class.getSimpleName();


	/**
	 * Shared instance, created lazily by getInstance.
	 */
	private static ExtendWNInterface instance;

	public ExtendWNInterface(AbstractActivity activity, WebView webView) {
		super(activity, webView);
	}

	/** The instance Native.wnExtendWNInterface calls into; setNecessaryObjects points it at the calling page. */
	public static synchronized ExtendWNInterface getInstance() {
		// Because the method is synchronized, concurrent first calls still create only one
		// instance.
		if (instance == null) {
			instance = new ExtendWNInterface(null, null);
		}
		return instance;
	}

	/**
	 * Sets the activity and WebView through the base setters; the methods below reach the activity
	 * as callerObject.
	 */
	public void setNecessaryObjects(MainActivity activity, WebView webView) {
		setActivity(activity);
		setWebview(webView);
	}

	@Override
    public void onExtendPageStarted( WebView view, String url, Bitmap favicon) {
        Logger.i("", ">>> 여기는 ExtendWNInterface onPageStarted입니다!!!");
    }

	@Override
    public void onExtendPageFinished( WebView view, String url ) {
        Logger.i("", ">>> 여기는 ExtendWNInterface onPageFinished!!!");
    }
    
    @Override
    public int extendShouldOverrideUrlLoading( WebView view, String url ) {
        return -1;
    }
    
    @Override
    public boolean extendShouldOverrideKeyEvent( WebView view, KeyEvent event ) {
        return false;
    }

    @Override
    public void onExtendActivityResult( Integer requestCode, Integer resultCode, Intent intent ) {
        Logger.i( "", ">>> 여기는 ExtendWNInterface onExtendActivityResult!!!  requestCode => [ " + requestCode + " ], resultCode => [ " + resultCode + " ]" );
    }

    public void wnCBSecurityKeyboard(Intent intent){
    	
    }
    
    /**
     * 위치기반 정보공유 서비스를 시작합니다. 위치기반 정보공유 서비스는 Foreground Service로 동작합니다.
     * ---
     * @param params    - serverUrl         : 위치정보 업데이트 URL
     *                  - cuid              : 사용자 ID
     *                  - radius            : 검색 대상 반경
     *                  - locationPeriod    : 위치 검색 주기
     *                  - pushPeriod        : 위치정보 업데이트 주기
     *                  - notiIconName      : 알림 아이콘 이름
     *                  - debugToast        : 디버그 토스트 설정 (선택)
     */
    public void exWNStartGeofencingService( String params ){
        Logger.i( LOG_TAG, "exWNStartGeofencingService(final String params)" );
        Logger.d( LOG_TAG, "params = " + params );

        try{
            // Each required key read with getString or getInt throws JSONException when missing,
            // which the outer catch absorbs, so no service starts.
            JSONObject jsonObject = GeofencingService.getParamJson(params);
            String serverUrl        = jsonObject.getString( "serverUrl" );
            String cuid             = jsonObject.getString( "cuid" );
            int radius              = jsonObject.getInt( "radius" );
            int locationPeriod      = jsonObject.getInt( "locationPeriod" );
            int pushPeriod          = jsonObject.getInt( "pushPeriod" );
            String notiIconName     = jsonObject.getString( "notiIconName" );
            String debugToast       = null;

            try{
                // debugToast is optional: when it is absent the value stays null and the service
                // still starts.
                debugToast = jsonObject.getString( "debugToast" );
            }catch( Exception e ){
                e.printStackTrace();
            }

            // The extra keys repeat the JSON key names one for one.
            Intent intent = new Intent(callerObject, GeofencingService.class);
            intent.putExtra("serverUrl", serverUrl);
            intent.putExtra("cuid", cuid);
            intent.putExtra("radius", radius);
            intent.putExtra("locationPeriod", locationPeriod);
            intent.putExtra("pushPeriod", pushPeriod);
            intent.putExtra("notiIconName", notiIconName);
            intent.putExtra("debugToast", debugToast);

            // From Android O onward a service started from here must go through
            // startForegroundService, and that service must then call startForeground promptly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                callerObject.startForegroundService(intent);
            }else{
                callerObject.startService(intent);
            }
        }catch( Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * 실행중인 위치기반 정보공유 서비스를 종료합니다.
     */
    public void exWNStopGeofencingService(){
        Logger.i( LOG_TAG, "exWNStopGeofencingService()" );

        Intent intent = new Intent(callerObject, GeofencingService.class);

        // The service is matched by component alone, so it stops no matter which extras started
        // it.
        callerObject.stopService(intent);
    }

    /**
     * 위치기반 정보공유 서비스의 실행 상태를 리턴합니다.
     */
    public boolean exWNIsGeofencingServiceRunning(){
        Logger.i( LOG_TAG, "exWNIsGeofencingServiceRunning()" );

        ActivityManager manager = (ActivityManager) callerObject.getSystemService(Context.ACTIVITY_SERVICE);
        // The service is matched by class name; Integer.MAX_VALUE asks for every entry the system
        // will return.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GeofencingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * test
     */
    public String exWNTestReturnString( String msg ){
        return "I received [" + msg + "]";
    }

    /**
     * 설정에서 주어진 권한이 허용되었는지 검사합니다. [PermissionManager]
     *
     * @param permission
     */
    public boolean exWNHasPermission( String permission ){
        Logger.i( LOG_TAG, "exWNHasPermission(String permission) = " + permission );
        // The check is delegated to PermissionManager for the current activity.
        return PermissionManager.getInstance().hasPermission( callerObject, permission );
    }

    /**
     * Dangerous 등급의 권한을 얻기 위해 런타임 요청을 수행합니다. [PermissionManager]
     *
     * @param params            - 요청할 권한 정보
     * @param resultCallback    - 처리 결과 리턴 함수
     */
    public void exWNRequestPermissions( final String params, final String resultCallback ){
        Logger.i( LOG_TAG, "exWNRequestPermissions(final String params, final String resultCallback)" );
        Logger.d( LOG_TAG, "params = " + params );
        Logger.d( LOG_TAG, "resultCallback = " + resultCallback );
        // The request finishes asynchronously; the listener later passes the result JSON to the
        // page function named by resultCallback.
        PermissionManager.getInstance().requestPermissions( callerObject, params, new PermissionResult.Listener(){

            @Override
            public void onResult(JSONObject result) {
                // js 콜백 api를 호출합니다.
                Logger.i( LOG_TAG, "onResult(JSONObject result) = " + result );
                callJsFunction(resultCallback, result.toString());
            }
        });
    }

    /**
     * The argument is wrapped in single quotes, e.g. functionName "onPerm" with arg {"a":1} runs
     * onPerm('{"a":1}'), so the page receives a string to parse; evaluateJavascript must run on
     * the UI thread, and its return value is only logged.
     */
    private void callJsFunction(final String functionName, final String arg) {
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)callerObject).getWebView().evaluateJavascript("javascript:" + functionName + "('"+ arg + "');", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Logger.i(LOG_TAG, "onReceiveValue(String value) = " + value);
                    }
                });
            }
        });
    }

    public void exWNResetScreenBrightness() {
        Logger.d(LOG_TAG, "exWNResetScreenBrightness");
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = callerObject.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // BRIGHTNESS_OVERRIDE_NONE returns this window to the system brightness; the
                // system setting itself is never changed.
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                window.setAttributes(layoutParams);
                Logger.d(LOG_TAG, "Screen brightness reset to system default");
            }
        });

    }

    public void exWNSetScreenBrightness(final int brightness) {
        int setProgress = 0;

        Logger.d(LOG_TAG, "exWNSetScreenBrightness");

        try {
            // 준비 사항, 시스템 밝기를 가져옴 (0 ~ 255 사이 값)
            int currentBrightness = android.provider.Settings.System.getInt(callerObject.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);

            // 현재 screen_brightness 의 값을 10점 만점으로 환산
            setProgress = Math.round((currentBrightness / 255.f) * 10);
            // For example, a system value of 128 gives round(128/255*10) = round(5.02) = 5, which
            // is logged and stored as "originBrightness".
            Logger.d(LOG_TAG, "originBrightness : " + setProgress);

            // 원래 값을 저장해 놓는다.
            AppUtils.setUserConfigInfomation("originBrightness", String.valueOf(setProgress), callerObject);

            // 0 ~ 10 값을 0.0 ~ 1.0 으로 변경해서 적용
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Window window = callerObject.getWindow();
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    // brightness is read on a 0 to 10 scale, so 7 sets 0.7; only this window is
                    // affected.
                    layoutParams.screenBrightness = brightness / 10.f;
                    window.setAttributes(layoutParams);
                }
            });
        } catch (RuntimeException | Settings.SettingNotFoundException e) {
            // If the system brightness can't be read, nothing is stored and the window brightness
            // stays as it was.
            e.printStackTrace();
        }
    }

    public void exWNGoAppSettings() {
        // Opens the system settings details screen for this app's own package.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + callerObject.getPackageName()));
        callerObject.startActivity(intent);
    }

    public void exWNStartNiceWebViewActivity(final String params){
        Log.i("DEV", "exWNStartNiceWebViewActivity(final String params, final String resultCallback)"+params);

        // Keys are read in the order callback, url, param, so one missing key leaves it and the
        // later fields empty; a missing "url" leaves both url and param as "".
        String resultCallback = "";
        String url = "";
        String param = "";

        try {
            JSONObject object = new JSONObject(params);
            resultCallback = object.getString("callback");
            url = object.getString("url");
            param = object.getString("param");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Started without requesting a result, so the outcome reaches the page through the
        // JavaScript function named in "callback".
        Intent goNiceIntent = new Intent(callerObject, NiceWebViewActivity.class);
        goNiceIntent.putExtra("callback", resultCallback);
        goNiceIntent.putExtra("url", url);
        goNiceIntent.putExtra("param", param);
        callerObject.startActivity(goNiceIntent);
    }

}
