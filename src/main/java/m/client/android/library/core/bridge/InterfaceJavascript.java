/*
 * Exposes native Android features to script in the app's WebView: each method marked
 * @JavascriptInterface can be called from page JavaScript, and most answer with a string, often
 * JSON with a status field. Page moves either hand RequestParams to the controller from
 * AppConfigLoader to open another activity, or rearrange MPWebView tabs inside MainActivity's sub
 * ViewFlipper while NavigationStack tracks pages. View work is posted with runOnUiThread because
 * bridge calls arrive on a background thread. Results that come later, such as download and asset
 * copy outcomes, go back to the page as javascript: callback URLs loaded into webView. The APK
 * download keeps its state in fields: wn2AppsInstall(url, fileName) sets downloadManager,
 * apkFileName and downloadId and registers downloadReceiver, which reads the same fields when the
 * download completes, so that call must come first.
 */
package m.client.android.library.core.bridge;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.config.AppConfigLoader;
import app.config.LibDefinitions;
import app.config.MiscUtils;
import app.config.RequestParams;

import app.util2.AesUtil;
import app.util2.AppManifest;
import app.util2.AppUtils;
import app.util2.DeviceUtil;
import app.util2.DeviceUtils;
import app.util2.FileUtil;
import app.util2.LogHelper;
import app.util2.Logger;
import app.util2.PathUtils;
import app.util2.WebPathUtils;

import app.webview.AssetCopier;
import app.webview.NavigationStack;

import android.app.DownloadManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import morpheus.client.android.library.core.control.CommonWebInterface;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.WNInterfaceManager;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterfaceJavascript extends CommonWebInterface {
    /**
     * Created only in the two-argument wn2AppsInstall; downloadReceiver and checkDownloadStatus
     * query through it, so they rely on that call having run first.
     */
    DownloadManager downloadManager;
    private boolean started = false;
    HttpURLConnection connection = null;
    /**
     * Id returned by DownloadManager.enqueue and used as the filter by both status queries. It
     * stays 0 until the first enqueue, and a second download started before the first finishes
     * replaces it, so only the newest download is followed.
     */
    long downloadId = 0L;
    /**
     * APK file name under the external files directory. It keeps its last accepted value across
     * calls and is read again by downloadReceiver to locate the finished file, so it must not
     * change between enqueue and completion.
     */
    String apkFileName = "installApp.apk";

    // 다운로드 완료 시 받은 APK 설치 화면을 연다.
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        // The filter registered in wn2AppsInstall matches DOWNLOAD_COMPLETE for any download, so
        // the query below is restricted to downloadId to react only to the APK this class
        // enqueued.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs first so the user sees the final state and, on success or failure, the receiver
            // is unregistered; it opens and closes its own cursor, separate from the one queried
            // next.
            checkDownloadStatus();
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            // status 8 : 다운로드 성공
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("status")) == 8) {
                // Only a successful download reaches the installer; for a failed one
                // checkDownloadStatus has already shown the error dialog and nothing further
                // happens here.
                progressClearDirect();
                try {
                    // Opening and immediately closing the file confirms DownloadManager can still
                    // supply it. A missing file raises FileNotFoundException, an IOException,
                    // which sends the page the CBAppDownload('FAIL') callback instead of opening
                    // an installer.
                    downloadManager.openDownloadedFile(downloadId).close();
                    final Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The path is rebuilt from the same directory and apkFileName that
                    // wn2AppsInstall used as the download destination, so it points at the file
                    // just written.
                    File apkFile = new File(AppConfigLoader.getInstance().getExternalFilesDir(), apkFileName);
                    LogHelper.error(apkFile.getAbsolutePath());
                    // FileUtil.getUri turns the absolute path into the Uri handed to the
                    // installer, and the read grant added next lets the receiving activity open
                    // that Uri.
                    installIntent.setDataAndType(FileUtil.getUri(callerObject.getApplicationContext(), apkFile.getAbsolutePath()), "application/vnd.android.package-archive");
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The installer is started from the activity's UI thread with request code 0.
                    callerObject.runOnUiThread(new Runnable() {
                        public void run() {
                            callerObject.startActivityForResult(installIntent, 0);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    webView.loadUrl("javascript:CBAppDownload('FAIL')");
                }
            }
            // The cursor is closed whether or not a row was found or the status matched.
            cursor.close();
        }
    };

    /**
     * 현재 다운로드 상태(대기, 진행, 일시정지, 완료, 실패)를 사용자에게 알린다.
     */
    private void checkDownloadStatus() {
        // Reads the status and reason columns for downloadId. The status values switched on are
        // DownloadManager's 1 pending, 2 running, 4 paused, 8 successful and 16 failed; each is
        // shown as a long toast, except success, which only clears progress and unregisters.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An empty cursor, for example for an unknown id or a removed download, shows nothing and
        // leaves the receiver registered.
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            int reason = cursor.getInt(cursor.getColumnIndex("reason"));
            switch (status) {
                case 1:
                    Toast.makeText(callerObject, "PENDING", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(callerObject, "RUNNING", Toast.LENGTH_LONG).show();
                    break;
                case 4: {
                    String pausedReason;
                    // Paused reasons 1 to 4 get names; any other reason produces an empty suffix,
                    // so the toast reads 'PAUSED: '.
                    switch (reason) {
                        case 1:
                            pausedReason = "PAUSED_WAITING_TO_RETRY";
                            break;
                        case 2:
                            pausedReason = "PAUSED_WAITING_FOR_NETWORK";
                            break;
                        case 3:
                            pausedReason = "PAUSED_QUEUED_FOR_WIFI";
                            break;
                        case 4:
                            pausedReason = "PAUSED_UNKNOWN";
                            break;
                        default:
                            pausedReason = "";
                            break;
                    }
                    Toast.makeText(callerObject, "PAUSED: " + pausedReason, Toast.LENGTH_LONG).show();
                    break;
                }
                case 8:
                    // Success and failure are the only states that unregister downloadReceiver.
                    // Because onReceive calls this method before its own query, the receiver is
                    // already unregistered when the installer is launched, and a later download
                    // needs wn2AppsInstall to register it again.
                    progressClearDirect();
                    callerObject.unregisterReceiver(downloadReceiver);
                    break;
                case 16: {
                    String errorReason;
                    // Failure reasons from 1000 to 1009 that appear below get names; any unlisted
                    // reason is shown as its number, so reason 1003 appears as 'ERROR [1003]' in
                    // the dialog.
                    switch (reason) {
                        case 1000:
                            errorReason = "ERROR_UNKNOWN";
                            break;
                        case 1001:
                            errorReason = "ERROR_FILE_ERROR";
                            break;
                        case 1002:
                            errorReason = "ERROR_UNHANDLED_HTTP_CODE";
                            break;
                        case 1004:
                            errorReason = "ERROR_HTTP_DATA_ERROR";
                            break;
                        case 1005:
                            errorReason = "ERROR_TOO_MANY_REDIRECTS";
                            break;
                        case 1006:
                            errorReason = "ERROR_INSUFFICIENT_SPACE";
                            break;
                        case 1007:
                            errorReason = "ERROR_DEVICE_NOT_FOUND";
                            break;
                        case 1008:
                            errorReason = "ERROR_CANNOT_RESUME";
                            break;
                        case 1009:
                            errorReason = "ERROR_FILE_ALREADY_EXISTS";
                            break;
                        default:
                            errorReason = String.valueOf(reason);
                            break;
                    }
                    // The failure path calls progressClear, where the success path uses
                    // progressClearDirect, then unregisters and shows a themed dialog whose
                    // message joins the library's network error text, a retry request and the
                    // reason.
                    progressClear();
                    callerObject.unregisterReceiver(downloadReceiver);
                    new AlertDialog.Builder(DeviceUtils.getTheme(callerObject))
                            .setTitle("다운로드 오류")
                            .setMessage(LibDefinitions.ErrorMessages.ERROR_MSG_TRANSFERING_NETWORK + "다시 시도 하시기 바랍니다.\nERROR [" + errorReason + "]")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The only button closes the dialog; no retry is started.
                                    dialog.dismiss();
                                }
                            }).show();
                    break;
                }
                default:
                    break;
            }
        }
        cursor.close();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){

    }

    /**
     * The fields callerObject, webView and commHandle used throughout come from
     * CommonWebInterface. Many methods below cast callerObject to MainActivity, so they throw
     * ClassCastException when the bridge is built with any other AbstractActivity.
     */
    public InterfaceJavascript (AbstractActivity callerObject, WebView webView) {
        super(callerObject, webView);
    }

   /**
    * Not exposed to script. On the UI thread, if the URL contains either of the two substrings
    * checked, the MainActivity's main web view is switched to a hardware layer; other URLs leave
    * the layer type unchanged, and this method never resets it.
    */
   @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void checkYouTube(final String url){
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (url.contains("youtube") || url.contains("video")) {
                    ((MainActivity)callerObject).getWebView().setLayerType(View.LAYER_TYPE_HARDWARE,null);
                }
            }
        });
    }

    /**
     * Used by the toast Runnable in wn2AppsDelete, where the inner class needs the activity as a
     * Context.
     */
    public AbstractActivity getCallerObject() {
        return callerObject;
    }

    /**
     * A null argument is ignored; otherwise the string goes to the info log under the tag HTML and
     * nothing is returned to script.
     */
    @JavascriptInterface
    public void showHTML(String html) {
        if (html == null) {
            return;
        }
        Logger.info("HTML", html);
    }

    /**
     * Chooses the intent by the default SMS app. When its package name contains 'talk', the
     * message goes as a plain-text ACTION_SEND to that package and the numbers are not passed at
     * all; otherwise an smsto: URI carries the numbers and the sms_body extra carries the text. A
     * null default package takes the smsto: branch, and both branches use request code 61462.
     */
    private void sendSmsIntent(String numbers, String msg)
    {
        String sms_package = Telephony.Sms.getDefaultSmsPackage(callerObject.getApplicationContext());
        if (null != sms_package && sms_package.contains("talk")) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            intent.setPackage(sms_package);
            callerObject.startActivityForResult(intent, 61462);
        } else {
            String baseUrl = "smsto:" + numbers;
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(baseUrl));
            intent.putExtra("sms_body", msg);
            callerObject.startActivityForResult(intent, 61462);
        }
    }

    // 백그라운드 task 사용
    private ActivityManager.RecentTaskInfo findRecentTask(Context context, String taskName){
        // Returns the first of at most ten recent tasks whose base intent's component belongs to
        // taskName, or null when none matches. A NullPointerException anywhere in the scan, such
        // as a base intent without a component, ends the search and also yields null.
        ActivityManager.RecentTaskInfo retVal = null;
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);
        try{
            List<ActivityManager.RecentTaskInfo> recentTasks = activityManager.getRecentTasks(10, 0);
            for (ActivityManager.RecentTaskInfo info :recentTasks){
                if(info.baseIntent.getComponent().getPackageName().equals(taskName)){
                    return info;
                }
            }
        } catch (NullPointerException e1) {
        }
        return retVal;
    }

    /**
     * Builds the result for one removal request. A numeric string is used as a stack index, with
     * the default result {status: NOT_FOUND, removedIndex: n}; any exception on that path,
     * including the NumberFormatException from a page name, switches to a lookup by name relative
     * to the current page's file path. A found page replaces the whole result with
     * AppUtils.makeJsonDataForRemoveStack output. Example: "2" with no page 2 gives {status:
     * NOT_FOUND, removedIndex: 2}, while "main.html" not found gives only {status: NOT_FOUND},
     * because the parse failed before removedIndex was put.
     */
    private JSONObject makeRemovePageJson(String removeIndex) {

        JSONObject result = new JSONObject();

        if (null != removeIndex) {
            try {
                result.put("status", "NOT_FOUND");
                int index = Integer.parseInt(removeIndex);
                result.put("removedIndex", index);
                Activity removedActivity = NavigationStack.getInstance().getPageInfo(index);
                if(removedActivity != null) {
                    result = AppUtils.makeJsonDataForRemoveStack(removedActivity, index, "");
                }
            } catch (Exception e) {
                // Reached for non-numeric input; the debug line casts the top activity to
                // AbstractActivity, the lookup gets the history count minus one as its third
                // argument, and a found page is reported with index -1 and the name.
                MainActivity mainActivity = ((MainActivity) this.callerObject);
                LogHelper.debug("topActivity : " + ((AbstractActivity)NavigationStack.getInstance().getTopActivity()).screenName);
                int nHistoryCount = NavigationStack.getInstance().getActivityHistoryCount();
                Activity removedActivity = NavigationStack.getInstance().getPageInfo(removeIndex, mainActivity.getCurrentMPWebView().getFilePath(), nHistoryCount-1);
                if(removedActivity != null){
                    LogHelper.debug(((AbstractActivity) removedActivity).screenName);
                    result = AppUtils.makeJsonDataForRemoveStack(removedActivity, -1, removeIndex);
                }
            }
        } else {
            try {
                result.put("status", "NOT_FOUND");
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * 'DecryptString' 함수의 구현입니다. <br />
     * 주어진 데이터를 AES암호화 되어 있을 경우 복호화하여 리턴한다. <br /> <br />
     *
     * @param w_strResult
     *            복호화할 스트링
     */
    @JavascriptInterface
    public String wnDecryptString (String w_strResult) {
        AesUtil aes = new AesUtil();
        String strDecData = "";

        try {
            strDecData = aes.decrypt(w_strResult);
        } catch (Exception E) {
            strDecData = "";
        }
        return strDecData;
    }

    /**
     * 'EncryptString' 함수의 구현입니다. <br />
     * 주어진 데이터를 AES암호화 처리한다. <br /> <br />
     *
     * @param w_strResult
     *            암호화할 스트링
     */
    @JavascriptInterface
    public String wnEncryptString (String w_strResult) {

        // Same failure rule as the decrypt form: any exception from AesUtil.encrypt becomes an
        // empty string.
        AesUtil aes = new AesUtil();
        String strDecData = "";

        try 				{
            strDecData = aes.encrypt(w_strResult);
        } catch (Exception E) {
            strDecData = "";
        }
        return strDecData;
    }

    /**
     * 주어진 데이터를 복호화하여 리턴한다. 키 관련 인자는 사용하지 않는다.
     */
    @JavascriptInterface
    public String wnDecryptString (String w_strResult, String strMD5Key, String key_type) {
        // For decryption with a given key, script must call wn2DecryptString, which hands both key
        // arguments to AesUtil; this form gives the same result as the one-argument
        // wnDecryptString.
        AesUtil aes = new AesUtil();
        try {
            return aes.decrypt(w_strResult);
        } catch (Exception E) {
            return "";
        }
    }

    /**
     * 주어진 데이터를 암호화하여 리턴한다. 키 관련 인자는 사용하지 않는다.
     */
    @JavascriptInterface
    public String wnEncryptString (String w_strResult, String strMD5Key, String key_type) {
        // wn2EncryptString is the form that passes the key and key type to AesUtil; this one gives
        // the same result as the one-argument wnEncryptString.
        AesUtil aes = new AesUtil();
        try {
            return aes.encrypt(w_strResult);
        } catch (Exception E) {
            return "";
        }
    }

    /**
     * Three-argument form for calls without an orientation; it forwards "DEFAULT" as the
     * orientation type.
     */
    @JavascriptInterface
    public void wnTabMoveToHtmlPage(String url, String params, String aniType)
    {
        wnTabMoveToHtmlPage(url, params, aniType, "DEFAULT");
    }

    /**
     * Opens a page as a tab inside MainActivity's sub ViewFlipper instead of a new activity. The
     * work is posted to the UI thread because JavascriptInterface calls arrive on a background
     * thread and views may only be changed on the UI thread. An existing child whose name equals
     * the resolved URL is reused; otherwise a new MPWebView is created, configured and loaded.
     */
    @JavascriptInterface
    public void wnTabMoveToHtmlPage(String url, String params, String aniType, String orientationType)
    {

        final String tsUrl = url;
        final String tsParams = params;
        final String tsAnimationType = aniType;
        final String tsOrientationType = orientationType;

        callerObject.runOnUiThread(new Runnable() {
            public void run() {

                MainActivity mainActivity = (MainActivity) callerObject;
                mainActivity.resetElapsedTime();

                String decodedParams = null;
                // URL-decodes the query-style parameter string, e.g. "a%3D1%26b%3D2" becomes
                // "a=1&b=2", before it is stored in web views or appended to a remote URL.
                decodedParams = URLDecoder.decode(tsParams);

                // Relative URLs are resolved against the file path of the page currently shown, so
                // the same url string can lead to different pages depending on which page calls.
                String destUrl = WebPathUtils.getFullPath( ((MainActivity) InterfaceJavascript.this.callerObject).getCurrentMPWebView().getFilePath(), tsUrl );
                LogHelper.print("ori : " + tsUrl);
                LogHelper.print("dest : " + destUrl);
                LogHelper.print("decodedParams : " + decodedParams);

                ViewFlipper viewFlipper = mainActivity.getSubViewFlipper();

                // Recorded before any child is added, moved or shown, so NavigationStack keeps the
                // page being left.
                NavigationStack.getInstance().setPrevPage(viewFlipper);
                int cnt = viewFlipper.getChildCount();
                // Every MPWebView child receives the new parameters, animation and orientation,
                // not only the one that matches; the loop stops at the first child whose name
                // equals destUrl.
                for (int i = 0; i < cnt; i++) {
                    View view = viewFlipper.getChildAt(i);
                    if (view instanceof MPWebView) {
                        MPWebView webView = (MPWebView) view;
                        webView.putParameters(decodedParams);
                        String name = webView.getName();

                        webView.setAnimationType(tsAnimationType);
                        webView.setOrientationType(tsOrientationType);

                        if (name != null && name.equals(destUrl)) {
                            // Removing and re-adding the matched view places it as the last child;
                            // it becomes the current web view and is animated in with mode 1
                            // before showNext, and the method returns without loading anything, so
                            // the reused page keeps its content.
                            viewFlipper.removeView(view);
                            viewFlipper.addView(webView);
                            ((MainActivity) InterfaceJavascript.this.callerObject).setCurrentMPWebView(webView);

                            AppUtils.setTabPageAnimation((MainActivity) InterfaceJavascript.this.callerObject, viewFlipper, AppUtils.getAnimationType(tsAnimationType), webView, 1);
                            viewFlipper.showNext();
                            return;
                        }
                    }
                }

                ((MainActivity)InterfaceJavascript.this.callerObject).getWebView();
                MPWebView currentMPWebView = new MPWebView(mainActivity);
                // The trimmed destUrl becomes the name that later tab moves and wnTabRemovePage
                // compare against.
                currentMPWebView.setName(destUrl.trim());
                currentMPWebView.setAnimationType(tsAnimationType);
                currentMPWebView.setOrientationType(tsOrientationType);

                // Parameters start from the activity's shared parameter map, then the decoded call
                // parameters are added after it.
                currentMPWebView.initParameters(callerObject.getParamsHashMap());
                LogHelper.print("callerObject.getParamsHashMap() : " + callerObject.getParamsHashMap());
                currentMPWebView.putParameters(decodedParams);

                currentMPWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.TOP));

                // Both branches end with the view added, made current and given a
                // WNInterfaceManager; they differ only in order, the manager being attached before
                // the view is added when accessibility is enabled and after it otherwise.
                if( ((AccessibilityManager)callerObject.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled()){

                    currentMPWebView.setWNInterfaceManager(new WNInterfaceManager("Native", mainActivity, currentMPWebView, false, false));
                    viewFlipper.addView(currentMPWebView);
                    ((MainActivity)InterfaceJavascript.this.callerObject).setCurrentMPWebView(currentMPWebView);

                }else{
                    viewFlipper.addView(currentMPWebView);
                    ((MainActivity)InterfaceJavascript.this.callerObject).setCurrentMPWebView(currentMPWebView);

                    currentMPWebView.setWNInterfaceManager(new WNInterfaceManager("Native", mainActivity, currentMPWebView, false, false));
                }

                // The shared commHandle records load status 2 for a tab page load; the in-place
                // moves wn2PageReplace and wnRequestMoveToWeb set 3 instead.
                InterfaceJavascript.this.commHandle.g_nPageLoadStatus = 2;
                // The new view's agent string is this bridge's web view agent with
                // g_strAddUserAgent appended directly, and the combined string is also stored on
                // the activity.
                currentMPWebView.getSettings().setUserAgentString(InterfaceJavascript.this.webView.getSettings().getUserAgentString() + AppConfigLoader.getInstance().g_strAddUserAgent);
                mainActivity.setUserAgentString(currentMPWebView.getSettings().getUserAgentString());

                if( ! AppUtils.isLocalSchema(destUrl)){
                    try {
                        Logger.info("NAVITE_INTERFACE", "-- MoveToTab Will Load Remote Page [" + destUrl + "?" + decodedParams + "]");
                        if (decodedParams != null && !decodedParams.equals("")) {
                            currentMPWebView.setFilePath(destUrl);
                            currentMPWebView.loadUrl(destUrl + "?" + decodedParams);
                        } else {
                            currentMPWebView.setFilePath(destUrl);
                            currentMPWebView.loadUrl(destUrl);
                        }
                    } catch (Exception et) {
                        Logger.printTrace(et);
                    }

                }else{
                    currentMPWebView.setFilePath(destUrl);
                    currentMPWebView.getWNInterfaceManager().loadWebpage(destUrl);
                }
            }});
    }

    /**
     * wn2Apps함수
     */
    @JavascriptInterface
    public void wn2AppsDelete(final String appId) {

        // Builds a package: URI from appId and opens the system uninstall screen with request code
        // 0; whether the package is installed is not checked here.
        Uri packageUri = Uri.fromParts("package", appId, null);

        if(packageUri != null) {
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            callerObject.startActivityForResult(uninstallIntent, 0);
        } else {
            callerObject.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getCallerObject(), "cann't find " + appId, Toast.LENGTH_SHORT).show();
                }});
            LogHelper.print("cann't find "+appId);
        }
    }

    /**
     * 'wn2AppsInfo' 함수의 구현입니다. <br />
     * 디바이스에 설치된 앱정보를 Json형식으로 리턴한다.<br /> <br />
     *
     * @return
     *         Json type 앱정보
     */
    @JavascriptInterface
    public String wn2AppsInfo(){
        // Lists installed packages fetched with no flags, skips any without applicationInfo, and
        // keeps only those that are neither system apps nor updated system apps. Each kept package
        // maps to the string returned by wn2AppsInfo(name), so every value in the result is JSON
        // text that script must parse again, not a nested object. A JSONException for one package
        // is printed and that package is left out.
        List<PackageInfo> packages = callerObject.getPackageManager().getInstalledPackages(0);
        JSONObject jsonObject = new JSONObject();
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.applicationInfo == null) {
                continue;
            }
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 &&
                    (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                try {
                    jsonObject.put(packageInfo.packageName, wn2AppsInfo(packageInfo.packageName));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject.toString();
    }

    /**
     * 'wn2AppsInfo' 함수의 구현입니다. <br />
     * 디바이스에 설치된 앱의 해당패키지명에 대한 앱정보를<br/>
     * Json형식으로 리턴한다. 패키지명이 비어 있으면 전체 앱정보를 리턴한다.<br /> <br />
     *
     * @param pkgId
     *            Android Package ID
     * @return
     *         Json type 앱정보 (version, version_code, installed, name, display_name)
     */
    @JavascriptInterface
    public String wn2AppsInfo(String pkgId){
        // Returns installed, version, version_code, name and display_name for one package. Empty
        // input, or the text "null" in any case, returns the full list from wn2AppsInfo() instead,
        // e.g. pkgId "NULL" yields the map of all user apps.
        PackageInfo package_info = null;
        PackageManager manager = callerObject.getPackageManager();
        JSONObject jsonResult = new JSONObject();



        if (!TextUtils.isEmpty(pkgId) && pkgId.toLowerCase().equals("null") ) {
            pkgId = "";
        }

        if (TextUtils.isEmpty(pkgId)) {
            return wn2AppsInfo();
        }

        if (TextUtils.isEmpty(pkgId)) {
            pkgId = callerObject.getPackageName();
        }

        try {
            // A successful lookup marks the package installed. On NameNotFoundException the list
            // that also holds uninstalled packages with kept data is searched, and a match reports
            // installed as its applicationInfo.enabled value while still supplying version
            // details.
            package_info = manager.getPackageInfo( pkgId, 0 );
            try{
                jsonResult.put("installed", true);
            }catch(JSONException je){
                je.printStackTrace();
            }
        } catch ( PackageManager.NameNotFoundException e ) {
            for (PackageInfo _tempInfo : manager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES)) {
                if(_tempInfo.packageName.equals(pkgId)){
                    try{
                        jsonResult.put("installed", _tempInfo.applicationInfo.enabled);
                    }catch(JSONException je){
                        e.printStackTrace();
                    }
                    package_info = _tempInfo;
                    break;
                }
            }
        }

        try {
            if(package_info != null){
                jsonResult.put("version", package_info.versionName);
                // API 28 and later read the long version code, older releases the int versionCode
                // field; the label from the package manager fills both name and display_name.
                jsonResult.put("version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? package_info.getLongVersionCode() : package_info.versionCode);
                String displayName = manager.getApplicationLabel(package_info.applicationInfo).toString();
                jsonResult.put("name", displayName);
                jsonResult.put("display_name", displayName);
            }else{
                // An unknown package gives empty strings for every field and installed: false.
                jsonResult.put("version", "");
                jsonResult.put("version_code", "");
                jsonResult.put("name", "");
                jsonResult.put("display_name", "");
                if(!jsonResult.has("installed")){
                    jsonResult.put("installed", false);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            // The result is logged pretty-printed with an indent of four before the compact form
            // is returned.
            LogHelper.print(jsonResult.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResult.toString();
    }

    /**
     * Not exposed to script. Reads the APK location from the "fullpath" key, where optString gives
     * an empty string when the key is missing, and opens the package installer for it on the UI
     * thread with request code 0. Malformed JSON is printed and no intent is started.
     */
    public void wn2AppsInstall(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String fullFile = jsonObject.optString("fullpath");

            LogHelper.error(fullFile);

            final Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(FileUtil.getUri(callerObject.getApplicationContext(), fullFile), "application/vnd.android.package-archive");

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            callerObject.runOnUiThread(new Runnable() {
                public void run() {
                    callerObject.startActivityForResult(intent, 0);
                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 주어진 URL에서 APK를 내려받는다. 완료되면 설치 화면을 연다.
     *
     * @param url
     *            다운로드할 APK 주소
     * @param fileName
     *            저장할 파일명
     */
    @JavascriptInterface
    public void wn2AppsInstall(String url, String fileName) {
        // A null URL reports CBAppDownload('FAIL') to the page and enqueues nothing.
        if (url == null) {
            notifyDownloadFail();
            return;
        }
        // A non-blank fileName has line separators removed and must resolve inside the external
        // files directory: "app.apk" is accepted, while "../app.apk" resolves outside it and
        // fails. A null or blank name keeps the previous apkFileName, initially installApp.apk.
        if (fileName != null && fileName.trim().length() > 0) {
            String name = fileName.replace(System.getProperty("line.separator"), "");
            File baseDir = new File(AppConfigLoader.getInstance().getExternalFilesDir());
            if (!isInsideDir(baseDir, new File(AppConfigLoader.getInstance().getExternalFilesDir(), name))) {
                notifyDownloadFail();
                return;
            }
            apkFileName = name;
        }
        downloadManager = (DownloadManager) callerObject.getSystemService(Context.DOWNLOAD_SERVICE);
        // The progress text uses the fileName argument as given, so a null name shows as
        // 'Downloading 'null''.
        showProgressDialog(null, "Downloading '" + fileName + "'", true, false);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The directory is created if absent and an earlier file with the same name is deleted, so
        // the download is written as a new file at exactly the path downloadReceiver later opens.
        new File(AppConfigLoader.getInstance().getExternalFilesDir()).mkdirs();
        File apkFile = new File(AppConfigLoader.getInstance().getExternalFilesDir(), apkFileName);
        if (apkFile.getAbsoluteFile().exists()) {
            apkFile.delete();
            LogHelper.info(apkFile.getName() + "  deleted");
        }
        request.setDestinationUri(Uri.fromFile(apkFile));
        // The id is stored before the receiver is registered; each DOWNLOAD_COMPLETE broadcast
        // then reaches downloadReceiver, which matches it against downloadId.
        downloadId = downloadManager.enqueue(request);
        IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        callerObject.registerReceiver(downloadReceiver, filter);
    }

    /**
     * Posted to the UI thread because it is called from the JavaScript bridge thread and WebView
     * methods must run on the UI thread; the callback name is the same one the receiver uses when
     * the downloaded file cannot be opened.
     */
    private void notifyDownloadFail() {
        callerObject.runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:CBAppDownload('FAIL')");
            }
        });
    }

    /**
     * Closes without throwing: null is ignored and an IOException is dropped.
     * wn2AppInstallFromAsset calls it in finally, so streams already closed in the try get closed
     * a second time.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    /**
     * Compares canonical paths, which resolve '..', '.' and symbolic links, and requires the
     * target to start with the base plus a separator. With base /x/files, /x/files/a.apk passes,
     * /x/files2/a.apk fails although it shares the prefix, and /x/files itself fails. An
     * IOException while resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * assets에 있는 APK를 임시 파일로 복사한 뒤 설치 화면을 연다.
     */
    public void wn2AppInstallFromAsset(String assetName) {
        // Not exposed to script. Copies the named asset, 1024 bytes at a time, into temp.apk in
        // the external files directory after removing any earlier copy, then opens the installer
        // with startActivity. Any exception, including a missing asset, is printed and shown as an
        // 'Error !' toast.
        AssetManager assetManager = callerObject.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(assetName);
            String tempPath = AppConfigLoader.getInstance().getExternalFilesDir(callerObject.getApplicationContext()) + "/temp.apk";
            FileUtil.removeFile(tempPath);
            out = new FileOutputStream(tempPath);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Flushing and closing before the installer starts means the whole APK is written when
            // the installer reads it.
            in.close();
            out.flush();
            out.close();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileUtil.getUri(callerObject.getApplicationContext(), tempPath), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            callerObject.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(callerObject.getApplicationContext(), "Error !", Toast.LENGTH_LONG).show();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * wn2Data함수
     **/
    /**
     * 'wn2DataRemoveGlobal' 함수의 구현입니다. <br />
     * 글로벌 변수명에 대한 값을 삭제한다.<br /> <br />
     *
     * @param var_name
     *            글로벌(전역) 변수명
     */
    @JavascriptInterface
    public void wn2DataRemoveGlobal(String var_name) {
        // Removes a name from the variables held by the AppConfigLoader singleton, the same set
        // wnGetVariable and wnSetVariable use; storage values are not touched.
        AppConfigLoader.getInstance().removeVariable(var_name);
    }

    /**
     * 'wn2DataRemoveStorage' 함수의 구현입니다. <br />
     * 저장소 변수명에 대한 값을 삭제한다.<br /> <br />
     *
     * @param var_name
     *            저장소 변수명
     */
    @JavascriptInterface
    public void wn2DataRemoveStorage(String var_name) {
        // Removes only the user-set storage entry; wnGetVariableFromStorage then falls back to
        // AppUtils.getConfigInfomation for the same name.
        AppUtils.removeUserConfigInfomation(var_name,callerObject);
    }

    /**
     * 'wn2DecryptString' 함수의 구현입니다. <br />
     * 주어진 데이터를 AES암호화 되어 있을 경우 복호화하여 리턴한다. <br /> <br />
     *
     * @param w_strResult
     *            복호화할 스트링
     * @param strMD5Key
     *        키 스트링이나 Base64로 인코딩된 스트림이 여야함
     * @param key_type
     *            key_type -> raw, base64
     * @return
     *        복화화된 문자열
     */
    @JavascriptInterface
    public String wn2DecryptString (String w_strResult, String strMD5Key, String key_type) {
        // Unlike wnDecryptString, the key and key type reach AesUtil; any exception, such as a
        // wrong key or malformed input, returns an empty string.
        AesUtil aes = new AesUtil();
        String strDecData = "";

        try {
            strDecData = aes.decrypt(w_strResult, strMD5Key, key_type);
        } catch (Exception E) {
            strDecData = "";
        }
        return strDecData;
    }

    /**
     * 'wn2EncryptString' 함수의 구현입니다. <br />
     * 주어진 데이터를 AES암호화 처리한다. <br /> <br />
     *
     * @param w_strResult
     *            암호화할 스트링
     * @param strMD5Key
     *        키 스트링이나 Base64로 인코딩된 스트림이 여야함
     * @param key_type
     *            key_type -> raw, base64
     * @return
     *           암호화된 문자열
     */
    @JavascriptInterface
    public String wn2EncryptString (String w_strResult,String strMD5Key,String key_type) {
        // The key and key type are passed to AesUtil.encrypt, and any exception yields an empty
        // string.
        AesUtil aes = new AesUtil();
        String strDecData = "";
        try {
            strDecData = aes.encrypt(w_strResult,strMD5Key,key_type);
        } catch (Exception E) {
            strDecData = "";
        }
        return strDecData;
    }

    /**
     * wn2Info함수
     */
    /**
     * 'wn2InfoApp' 함수의 구현입니다. <br />
     * manifest에 설정한 APP정보와 라이브러리, 리소스 정보를 Json형식으로 리턴한다. <br /> <br />
     *
     * @return
     *         Json type APP정보 (ui, manifest, library, resource, app)
     */
    @JavascriptInterface
    public String wn2InfoApp() {
        // Builds five sections: ui, manifest, library, resource and app. The manifest section is
        // the 'manifest' member parsed back from AppManifest's string form. One catch covers every
        // step, so a failure keeps the keys already put and drops the rest: if AppManifest's text
        // has no 'manifest' member, the result is only {ui: ...}.
        JSONObject jsonobj_result = new JSONObject();
        try {

            JSONObject json_tmp = new JSONObject(AppManifest.getInstance().toString());

            /* 디바이스에 대한 정보 */
            jsonobj_result.put("ui", DeviceUtil.getDeviceType(callerObject.getApplicationContext()));
            jsonobj_result.put("manifest", json_tmp.get("manifest"));

            JSONObject json_library = new JSONObject();
            json_library.put("license_id", AppConfigLoader.getInstance().g_strAppID);
            json_library.put("release_date", AppConfigLoader.getInstance().g_morpheus_release_date);
            json_library.put("release_version", AppConfigLoader.getInstance().g_morpheus_release_ver);
            jsonobj_result.put("library", json_library);

            JSONObject json_resource = new JSONObject();
            json_resource.put("default_version", AppConfigLoader.getInstance().g_strDefaultAppVersion);
            json_resource.put("current_version", AppUtils.getVariableFromStorage("CF_CURRENT_VERSION", callerObject.getApplicationContext()));
            json_resource.put("last_update_date", AppUtils.getVariableFromStorage("CF_LAST_UPDATE_DATE", callerObject.getApplicationContext()));
            jsonobj_result.put("resource", json_resource);

            JSONObject json_app = new JSONObject();
            // Version name and build number come from two separate getPackageInfo calls for the
            // app's own package.
            json_app.put("version", callerObject.getPackageManager().getPackageInfo(callerObject.getApplication().getPackageName(), 0).versionName);
            json_app.put("build", callerObject.getPackageManager().getPackageInfo(callerObject.getApplication().getPackageName(), 0).versionCode);
            json_app.put("name", AppConfigLoader.getInstance().g_strAppName);
            json_app.put("id", callerObject.getApplication().getPackageName());
            jsonobj_result.put("app", json_app);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonobj_result.toString();
    }

    /**
     * Static, so every instance shares it, and each wn2InfoDevice call replaces it. If a call
     * fails before the new object is created, the object left by an earlier call is returned.
     */
    static JSONObject deviceInfo;

    /**
     * 'wn2InfoDevice' 함수의 구현입니다. <br />
     * 디바이스 정보를 Json형식으로 리턴한다.  <br /> <br />
     *
     * @return
     *         Json type 디바이스 정보
     */
    @JavascriptInterface
    public String wn2InfoDevice() {

        // Reshapes DeviceUtils' flat DEVINFO_* JSON into nested id, uuid, model, name, type, os,
        // comm, display, network and support groups; missing string values fall back to defaults
        // such as UNKNOWN, and 'name' repeats the model.
        try {
            /* 디바이스에 대한 정보 */
            JSONObject json_tmp = new JSONObject(DeviceUtils.GetDeviceInfoByJson(callerObject.getApplicationContext()));

            deviceInfo = new JSONObject();

            deviceInfo.put("id", DeviceUtils.getJsonObjectToString(json_tmp, "DEVINFO_DEVICE_ID", "UNKNOWN"));
            deviceInfo.put("uuid", DeviceUtils.getJsonObjectToString(json_tmp, "DEVINFO_UUID", "UNKNOWN"));
            deviceInfo.put("model", DeviceUtils.getJsonObjectToString(json_tmp, "DEVINFO_MODEL", "UNKNOWN"));
            deviceInfo.put("name", DeviceUtils.getJsonObjectToString(json_tmp, "DEVINFO_MODEL", "UNKNOWN"));
            deviceInfo.put("type", DeviceUtil.getDeviceType(callerObject.getApplicationContext()));

            JSONObject json_os = new JSONObject();
            json_os.put("name", AppConfigLoader.getInstance().g_strAppSystemName);
            json_os.put("version", String.valueOf(DeviceUtil.getOSVersion()));
            deviceInfo.put("os", json_os);

            JSONObject json_comm = new JSONObject();
            json_comm.put("phone", DeviceUtils.getJsonObjectToString(json_tmp, "DEVINFO_PHONE_NUMBER", "01000000000")); // 사용자 단말번호
            json_comm.put("brand", DeviceUtils.getJsonObjectToString(json_tmp, "DEVINFO_COMM_BRAND", "UNKNOWN"));   // 통신사명
            json_comm.put("mmcmnc", DeviceUtils.getJsonObjectToString(json_tmp, "DEVINFO_COMM_MCCMNC", "UNKNOWN") );
            deviceInfo.put("comm", json_comm);

            JSONObject json_display = new JSONObject();
            // Width and height use get, which throws when a key is absent; that exception ends the
            // build and leaves network and support out of the returned object.
            json_display.put("width", json_tmp.get("DEVINFO_DISP_WIDTH")); // 단말 가로 해상도
            json_display.put("height", json_tmp.get("DEVINFO_DISP_HEIGHT")); // 단말 세로 해상도
            deviceInfo.put("display", json_display);

            JSONObject json_network = new JSONObject();
            json_network.put("connected", AppUtils.isAvailableNetwork());
            String nkind = "";
            // Network kind -1 maps to NONE, 1 to LOCAL and any other value to WIDE; the kind is
            // read separately for each comparison, so the two reads can differ if the network
            // changes between them.
            if (AppUtils.isAvailableNetworkKind() == -1) {
                nkind = "NONE";
            } else if (AppUtils.isAvailableNetworkKind() == 1) {
                nkind = "LOCAL";
            } else {
                nkind = "WIDE";
            }
            json_network.put("area", nkind);
            deviceInfo.put("network", json_network);

            JSONObject json_support = new JSONObject();
            // The support flags come from the nested DEVINFO_SUPPORT object; Boolean.parseBoolean
            // gives true only for 'true' in any case, so the FALSE default and any other text
            // become false.
            json_tmp = json_tmp.getJSONObject("DEVINFO_SUPPORT");

            json_support.put("telephone", Boolean.parseBoolean(DeviceUtils.getJsonObjectToString(json_tmp, "TELEPHONE", "FALSE")));
            json_support.put("camera_front", Boolean.parseBoolean(DeviceUtils.getJsonObjectToString(json_tmp, "CAMERA_FRONT", "FALSE")));
            json_support.put("camera_back", Boolean.parseBoolean(DeviceUtils.getJsonObjectToString(json_tmp, "CAMERA_BACK", "FALSE")));
            deviceInfo.put("support", json_support);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo.toString();
    }

    /**
     * 'wn2InfoEvent' 함수의 구현입니다. <br />
     * 이벤트 정보를 Json형식으로 리턴한다.  <br /> <br />
     *
     * @return
     *         Json type 이벤트 정보
     *         	"prevPage" 직전페이지
     *         	"startTime" 경과 시간
     *         	"uiType" App UI 타입
     *         	"deviceType" App 운영환경 타입
     *         	"os" App 운영체제
     *         	"osVer" App 운영체제 버전
     *         	"log" Log 레벨
     *         	"stack" stack정보
     */
    @JavascriptInterface
    public String wn2InfoEvent() {

        // Collects event context: previous page name, time since the activity's last
        // resetElapsedTime (the tab moves reset it), device type, OS name and version, the log
        // setting and the navigation stack. uiType and deviceType hold the same value. A failure
        // keeps only the keys put before it.
        JSONObject json_result = new JSONObject();
        MainActivity _thisActivity = (MainActivity) callerObject;

        try {
            json_result.put("prevPage", WebPathUtils.getRegularPageName(NavigationStack.getInstance().getPrevPage()));
            json_result.put("startTime", String.valueOf(_thisActivity.getElapsedTime()) );
            json_result.put("uiType", DeviceUtil.getDeviceType(this.callerObject.getApplicationContext()));
            json_result.put("deviceType", DeviceUtil.getDeviceType(this.callerObject.getApplicationContext()));
            json_result.put("os", AppConfigLoader.getInstance().g_strAppSystemName);
            json_result.put("osVer", String.valueOf(DeviceUtil.getOSVersion()));
            json_result.put("log", AppConfigLoader.getInstance().m_strUseLog);

            json_result.put("stack", NavigationStack.getInstance().getStack2JSONArray());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json_result.toString();
    }

    /**
     * 'wn2InfoPhone' 함수의 구현입니다. <br />
     * 폰정보를 Json형식으로 리턴한다.  <br /> <br />
     *
     * @return
     *         Json type 폰정보 (id, uuid, model, name, type, comm, support)
     */
    @JavascriptInterface
    public String wn2InfoPhone() {
        // A smaller form of wn2InfoDevice: id, uuid, model, name, type, comm and only the
        // telephone support flag, without os, display or network. It builds a local object each
        // time and does not touch the static deviceInfo.
        JSONObject json_result = new JSONObject();
        try {
            /* 디바이스에 대한 정보 */
            JSONObject json_tmp = new JSONObject(DeviceUtils.GetDeviceInfoByJson(callerObject.getApplicationContext()));
            json_result = new JSONObject();

            json_result.put("id", DeviceUtils.getJsonObjectToString(json_tmp, "DEVINFO_DEVICE_ID", "UNKNOWN"));
            json_result.put("uuid", DeviceUtils.getJsonObjectToString(json_tmp, "DEVINFO_UUID", "UNKNOWN"));
            json_result.put("model", DeviceUtils.getJsonObjectToString(json_tmp, "DEVINFO_MODEL", "UNKNOWN") );
            json_result.put("name", DeviceUtils.getJsonObjectToString(json_tmp, "DEVINFO_MODEL", "UNKNOWN") );
            json_result.put("type", DeviceUtil.getDeviceType(callerObject.getApplicationContext()));

            JSONObject json_comm = new JSONObject();
            json_comm.put("phone", DeviceUtils.getJsonObjectToString(json_tmp, "DEVINFO_PHONE_NUMBER", "01000000000") ); // 사용자 단말번호
            json_comm.put("brand", DeviceUtils.getJsonObjectToString(json_tmp, "DEVINFO_COMM_BRAND", "UNKNOWN"));   // 통신사명
            json_comm.put("mmcmnc", DeviceUtils.getJsonObjectToString(json_tmp, "DEVINFO_COMM_MCCMNC", "UNKNOWN") );
            json_result.put("comm", json_comm);

            JSONObject json_support = new JSONObject();
            json_tmp = json_tmp.getJSONObject("DEVINFO_SUPPORT");
            json_support.put("telephone", Boolean.parseBoolean(DeviceUtils.getJsonObjectToString(json_tmp, "TELEPHONE", "FALSE")));
            json_result.put("support", json_support);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json_result.toString();
    }

    /**
     * Called from JavaScript. Returns navigation stack.
     */
    @JavascriptInterface
    public String wn2InfoStack() {
        // Returns NavigationStack's page stack as a JSON array string, the same array wn2InfoEvent
        // puts under 'stack'.
        return NavigationStack.getInstance().getStack2JSONArray().toString();
    }

    /**
     * Returns DeviceUtils' locale for the activity, the same value as wnGetLocale.
     */
    @JavascriptInterface
    public String wn2LocaleGet() {
        return DeviceUtils.getLocale(callerObject);
    }

    /**
     * Returns the locale script file path DeviceUtils gives for the argument; nothing in this
     * method stores the locale, and wnSetLocale does the same.
     */
    @JavascriptInterface
    public String wn2LocaleSet(String locale) {
        return DeviceUtils.getJSLocaleFilePath(callerObject, locale);
    }

    /**
     * wn2Page함수
     */

    /**
     * 'wn2PageActivity' 함수의 구현입니다. <br />
     * 지정한 Native Activity로 이동한다. <br /> <br />
     *
     * 구조:
     * {
     * 	className: 호출 className이름
     * 	param: 파라메터 전달
     * 	actionType: 액션 타입
     * 	animation: 액션 애니메이션 타입
     * 	orientation: 화면 방향
     * }
     */
    @JavascriptInterface
    public String wn2PageActivity(String wn2PageActivity) {

        // SUCCESS is put first and replaced by FAIL with the exception message if anything below
        // throws, including malformed JSON, so the status only tells whether the request reached
        // the controller.
        JSONObject jsonobj_result = new JSONObject();

        try {
            jsonobj_result.put("status", "SUCCESS");

            JSONObject json_request = new JSONObject(wn2PageActivity);
            String className = (json_request.has("className"))?json_request.getString("className"):"";
            String param = (json_request.has("param"))?json_request.getString("param"):"";

            String actionType = (json_request.has("actionType"))?json_request.getString("actionType"):"";
            String animation = (json_request.has("animation"))?json_request.getString("animation"):"";
            String orientation = (json_request.has("orientation"))?json_request.getString("orientation"):"";

            // Set on the shared commHandle before the move is requested; wn2PageHtml,
            // wnRequestMoveToNativeActivity and wnRequestMoveToWebOnActivity set it the same way.
            commHandle.willMoveOtherActivity = true;

            RequestParams requestParams = new RequestParams();
            requestParams.putParam("PARAMETERS", param);
            requestParams.putParam("ORIENT_TYPE", orientation );

            // The param string is also parsed as RequestParams: a TARGET_URL inside it is copied
            // as is, otherwise an sUrl inside it is resolved against the current page's file path
            // and sent as realUrl. With neither, only PARAMETERS and ORIENT_TYPE are sent.
            RequestParams reqParam = new RequestParams(param);
            if( reqParam.getParam("TARGET_URL") != null ){
                requestParams.putParam("TARGET_URL", (String) reqParam.getParam("TARGET_URL"));
            }else if( reqParam.getParam("sUrl") != null ){
                StringBuffer sb = new StringBuffer();
                sb.append( WebPathUtils.getFullPath( ((MainActivity) InterfaceJavascript.this.callerObject).getCurrentMPWebView().getFilePath(), (String)reqParam.getParam("sUrl")));
                requestParams.putParam("realUrl", sb.toString());
                Logger.debug("NAVITE_INTERFACE", "sb.toString(): " + sb.toString());
            }

            // The controller receives request code 65535, the action type id from
            // AppUtils.getActionType, the animation name and the native class name.
            AppConfigLoader.getInstance().getController().actionMoveActivity(
                    65535,
                    AppUtils.getActionType(actionType),
                    callerObject,
                    animation ,
                    requestParams ,
                    className);

            // The stack is printed 300 ms after the request, from a Handler bound to the Looper of
            // the calling thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    NavigationStack.getInstance().printStack();
                }
            }, 300);

        } catch (Exception E) {
            E.printStackTrace();
            try {
                jsonobj_result.put("status", "FAIL");
                jsonobj_result.put("error", E.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonobj_result.toString();
    }

    /**
     * 'wn2PageBack' 함수의 구현입니다. <br />
     * 페이지를 이전 Activity로 이동한다. <br /> <br />
     *
     * 구조:
     * {
     * 	param: 전달될 파라메터
     * 	animation: 액션 애니메이션 타입
     * }
     *
     * @return
     * {
     * 	status : "SUCCESS",
     * 	error  : "error message"
     * }
     */
    @JavascriptInterface
    public String wn2PageBack(String wn2PageBack) {

        // Same status pattern as wn2PageActivity; a missing param or animation becomes an empty
        // string before actionHistoryBack is called.
        JSONObject jsonobj_result = new JSONObject();

        try {
            jsonobj_result.put("status", "SUCCESS");

            JSONObject json_request = new JSONObject(wn2PageBack);
            String param = (json_request.has("param"))?json_request.getString("param"):"";
            String aniType = (json_request.has("animation"))?json_request.getString("animation"):"";
            LogHelper.info("param ["+param+"] aniType ["+ aniType +"]");

            AppConfigLoader.getInstance().getController().actionHistoryBack(callerObject, param, aniType);

        } catch (Exception E) {
            E.printStackTrace();
            try {
                jsonobj_result.put("status", "FAIL");
                jsonobj_result.put("error", E.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonobj_result.toString();
    }



    /**
     * Synchronized on this instance together with wn2PageReplace, wnRequestMoveToWeb and
     * wnRequestMoveToWebOnActivity, so their bodies never run at the same time. Asks the
     * controller to open a new activity for the resolved url with request code 61442.
     */
    @JavascriptInterface
    public synchronized String wn2PageHtml(String wn2PageHtml) {

        JSONObject jsonobj_result = new JSONObject();

        try {
            jsonobj_result.put("status", "SUCCESS");

            JSONObject json_request = new JSONObject(wn2PageHtml);
            String url = (json_request.has("url"))?json_request.getString("url"):"";
            String param = (json_request.has("param"))?json_request.getString("param"):"";

            String actionType = (json_request.has("actionType"))?json_request.getString("actionType"):"";
            String animation = (json_request.has("animation"))?json_request.getString("animation"):"";

            String orientation = (json_request.has("orientation"))?json_request.getString("orientation"):"";

            String removeQuery = (json_request.has("removeQuery")) ? json_request.getString("removeQuery") : "";

            commHandle.willMoveOtherActivity = true;

            StringBuffer sb = new StringBuffer();
            sb.append( WebPathUtils.getFullPath( ((MainActivity) this.callerObject).getCurrentMPWebView().getFilePath(), url));
            int actionTypeId = AppUtils.getActionType(actionType);
            RequestParams requestParams = null;
            try {
            	Logger.info("NAVITE_INTERFACE","////////////////////////////////////////////////////////////////////////////////");
            	Logger.info("NAVITE_INTERFACE","// Moving activity just now to here["+ sb.toString() +"], Action type["+ actionType +"], Parameter["+ param +"]");
            	Logger.info("NAVITE_INTERFACE","////////////////////////////////////////////////////////////////////////////////");

            	String aSUrl = sb.toString();
            	// While g_bFirstExecuting is set, the HTML web directory in the target is replaced
            	// with the assets web directory; a failure in the replace keeps the unmodified
            	// URL.
            	if(AppConfigLoader.getInstance().g_bFirstExecuting){
					try {
						aSUrl = aSUrl.replace(AppConfigLoader.getInstance().g_strHTMLDirForWeb, AppConfigLoader.getInstance().g_strPixAssetsDirForWeb);
					} catch (Exception e) {
					}
				}

            	// If building the parameters throws, requestParams stays null and null is passed
            	// to actionMoveActivity.
            	requestParams = new RequestParams();
                requestParams.putParam("PARAMETERS", param);
                requestParams.putParam("TARGET_URL", aSUrl);
                requestParams.putParam("ORIENT_TYPE", orientation );
                // removeQuery is passed through unchanged as REMOVE_QUERY; no other move in this
                // class sends it.
                requestParams.putParam("REMOVE_QUERY", removeQuery);
			} catch (Exception e) {
				Logger.printTrace(e);
			}

            AppConfigLoader.getInstance().getController().actionMoveActivity(61442, actionTypeId, callerObject, animation, requestParams);

        } catch (Exception E) {
            E.printStackTrace();
            try {
                jsonobj_result.put("status", "FAIL");
                jsonobj_result.put("error", E.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonobj_result.toString();
    }

    /**
     * 'wn2PageReplace' 함수의 구현입니다. <br />
     * 이전 페이지를 새로운 페이지로 대체한다. <br /> <br />
     *
     * 구조:
     * {
     * 	url: 호출 url
     * 	isReplacing: "Y"면 document.location.href로 이동, 그 외에는 replace, 생략가능[default:N]
     * }
     *
     * @return
     * {
     * 	status : "SUCCESS",
     * 	error  : "error message"
     * }
     */
    @JavascriptInterface
    public synchronized String wn2PageReplace(String wn2PageReplace) {

        // Navigates the current web view in place. isReplacing defaults to N; only Y uses
        // location.href, which keeps a history entry, while any other value uses location.replace.
        // The returned status is decided before the posted UI work runs, so errors inside that
        // work never reach it.
        JSONObject jsonobj_result = new JSONObject();

        try {
            jsonobj_result.put("status", "SUCCESS");

            JSONObject json_request = new JSONObject(wn2PageReplace);
            final String url = (json_request.has("url"))?json_request.getString("url"):"";
            final String isReplacing = (json_request.has("isReplacing"))?json_request.getString("isReplacing"):"N";
            // Resolved against the current page and converted by
            // WebPathUtils.getLocalWebServerPath; this target feeds the replace branch, while the
            // href branch below uses the raw url argument.
            final String targetUrl = WebPathUtils.getLocalWebServerPath(WebPathUtils.getFullPath( ((MainActivity) this.callerObject).getCurrentMPWebView().getFilePath(), url));
            LogHelper.print("url : " + url + ", isReplacing : " + isReplacing + ", targetUrl : " + targetUrl);
            callerObject.runOnUiThread(new Runnable() {
                public void run(){
                    String aParams = targetUrl;
                    String tmpParams = targetUrl;
                    int nIndex = aParams.indexOf("?");
                    if(nIndex > -1){
                        aParams = targetUrl.substring(0, nIndex);
                        if(targetUrl.length() > nIndex+1)
                            tmpParams = targetUrl.substring(nIndex+1, targetUrl.length());
                        else
                            tmpParams = "";
                    }else{
                        tmpParams = "";
                    }

                    // Load status 3 marks an in-place move on the shared commHandle, where tab
                    // loads set 2.
                    InterfaceJavascript.this.commHandle.g_nPageLoadStatus = 3;

                    StringBuffer sb = new StringBuffer();
                    sb.append( "javascript:" );
                    sb.append( "if ('" + isReplacing + "' == 'Y'){" );
                    sb.append( "	document.location.href = '" + url + "';" );
                    sb.append( "}else{" );
                    sb.append( "	document.location.replace('" + aParams + "'); }" );

                    // The web view's parameter map is cleared and refilled from the query before
                    // the script runs, so the new page reads its parameters from the map while the
                    // replace branch loads the path without its query.
                    InterfaceJavascript.this.webView.removeAllParameter();
                    InterfaceJavascript.this.webView.putParameters(tmpParams);

                    InterfaceJavascript.this.webView.loadUrl(sb.toString());

                    // Only the replace branch updates bookkeeping: prevPage is set, the stack
                    // entry's screen name is renamed when the flipper holds exactly two children,
                    // and the web view takes the new path as its name so later name lookups find
                    // it.
                    if(isReplacing != null && !isReplacing.equals("Y") ) {
                        MainActivity mainActivity = ((MainActivity) InterfaceJavascript.this.callerObject);
                        ViewFlipper viewFlipper = mainActivity.getSubViewFlipper();

                        NavigationStack.getInstance().setPrevPage(viewFlipper);
                        if ((viewFlipper.getChildCount() - 1) == 1) {
                            NavigationStack.getInstance().renameScreenName(InterfaceJavascript.this.callerObject, aParams);
                            Logger.info("NAVITE_INTERFACE", "wn2PageReplace");
                            NavigationStack.getInstance().printStack();
                        }
                        InterfaceJavascript.this.webView.setName(aParams);
                    }
                }
            });

        } catch (Exception E) {
            E.printStackTrace();
            try {
                jsonobj_result.put("status", "FAIL");
                jsonobj_result.put("error", E.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonobj_result.toString();
    }

    /**
     * 'wn2PageTabBack' 함수의 구현입니다. <br />
     * 탭 페이지를 이전페이지로 이동한다. <br /> <br />
     *
     * 구조:
     * {
     * 	param: 전달될 파라메터
     * 	animation: 액션 애니메이션 타입
     * }
     *
     * @return
     * {
     * 	status : "SUCCESS",
     * 	error  : "error message"
     * }
     */
    @JavascriptInterface
    public String wn2PageTabBack(String wn2PageTabBack) {

        // Shows the tab before the last one in the sub ViewFlipper, or goes back in activity
        // history when only one child is left: with three children the child at index 1 becomes
        // current, while with one child wnActionHistoryBack runs. param is used without URL
        // decoding, unlike wnTabBackPage.
        JSONObject jsonobj_result = new JSONObject();

        try {

            jsonobj_result.put("status", "SUCCESS");

            JSONObject json_request = new JSONObject(wn2PageTabBack);
            final String param = (json_request.has("param"))?json_request.getString("param"):"";
            final String aniType = (json_request.has("animation"))?json_request.getString("animation"):"";

            callerObject.runOnUiThread(new Runnable() {
                public void run(){
                    MainActivity mainActivity = (MainActivity) InterfaceJavascript.this.callerObject;
                    String decodedParams = null;
                    decodedParams = param;

                    ViewFlipper viewFlipper = mainActivity.getSubViewFlipper();
                    NavigationStack.getInstance().setPrevPage(viewFlipper);
                    int nChildCount = viewFlipper.getChildCount();
                    int nPageIndex = nChildCount - 1;
                    if ( nPageIndex > 0 ) {
                        // The child before the last is cast to MPWebView, given the parameters and
                        // made current; animation mode 2 is used here, where tab opens use mode 1.
                        MPWebView newView = (MPWebView) viewFlipper.getChildAt(nPageIndex - 1);
                        newView.putParameters(decodedParams);
                        ((MainActivity) InterfaceJavascript.this.callerObject).setCurrentMPWebView(newView);

                        AppUtils.setTabPageAnimation((MainActivity)InterfaceJavascript.this.callerObject, viewFlipper, AppUtils.getAnimationType(aniType), newView, 2);
                    } else {
                        InterfaceJavascript.this.wnActionHistoryBack(param, aniType);
                    }
                }});
        } catch (Exception E) {
            E.printStackTrace();
            try {
                jsonobj_result.put("status", "FAIL");
                jsonobj_result.put("error", E.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonobj_result.toString();
    }

    /**
     * JSON form of the four-argument wnTabMoveToHtmlPage with the same reuse-or-create flow, but
     * it takes url, param, animation and orientation from a JSON object, does not URL-decode
     * param, puts a space before g_strAddUserAgent and returns a status object. That status is
     * SUCCESS once the JSON is read; failures in the posted UI work are not reported.
     */
    @JavascriptInterface
    public String wn2PageTabHtml(String wn2PageTabHtml) {

        JSONObject jsonobj_result = new JSONObject();

        try {
            jsonobj_result.put("status", "SUCCESS");

            JSONObject json_request = new JSONObject(wn2PageTabHtml);
            final String url = (json_request.has("url"))?json_request.getString("url"):"";
            final String param = (json_request.has("param"))?json_request.getString("param"):"";

            final String aniType = (json_request.has("animation"))?json_request.getString("animation"):"";
            final String orientation = (json_request.has("orientation"))?json_request.getString("orientation"):"";

            callerObject.runOnUiThread(new Runnable() {
                public void run(){

                    MainActivity mainActivity = (MainActivity) callerObject;
                    mainActivity.resetElapsedTime();

                    String decodedParams = null;
                    decodedParams = param;

                    String destUrl = WebPathUtils.getFullPath( ((MainActivity) InterfaceJavascript.this.callerObject).getCurrentMPWebView().getFilePath(), url );
                    LogHelper.print("ori : " + url);
                    LogHelper.print("dest : " + destUrl);
                    LogHelper.print("decodedParams : " + decodedParams);

                    ViewFlipper viewFlipper = mainActivity.getSubViewFlipper();

                    NavigationStack.getInstance().setPrevPage(viewFlipper);
                    int cnt = viewFlipper.getChildCount();
                    for (int i = 0; i < cnt; i++) {
                        View view = viewFlipper.getChildAt(i);
                        if (view instanceof MPWebView) {
                            MPWebView webView = (MPWebView) view;
                            webView.putParameters(decodedParams);
                            String name = webView.getName();

                            webView.setAnimationType(aniType);
                            webView.setOrientationType(orientation);

                            // A child is reused only when its stored name equals the resolved
                            // destUrl exactly.
                            if (name != null && name.equals(destUrl)) {
                                viewFlipper.removeView(view);
                                viewFlipper.addView(webView);
                                ((MainActivity) InterfaceJavascript.this.callerObject).setCurrentMPWebView(webView);

                                AppUtils.setTabPageAnimation((MainActivity) InterfaceJavascript.this.callerObject, viewFlipper, AppUtils.getAnimationType(aniType), webView, 1);
                                viewFlipper.showNext();
                                return;
                            }
                        }
                    }

                    ((MainActivity)InterfaceJavascript.this.callerObject).getWebView();
                    MPWebView currentMPWebView = new MPWebView(mainActivity);
                    currentMPWebView.setName(destUrl.trim());
                    currentMPWebView.setAnimationType(aniType);
                    currentMPWebView.setOrientationType(orientation);

                    currentMPWebView.initParameters(callerObject.getParamsHashMap());
                    LogHelper.print("callerObject.getParamsHashMap() : " + callerObject.getParamsHashMap());
                    currentMPWebView.putParameters(decodedParams);

                    currentMPWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.TOP));

                    if( ((AccessibilityManager)callerObject.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled()){

                        currentMPWebView.setWNInterfaceManager(new WNInterfaceManager("Native", mainActivity, currentMPWebView, false, false));
                        viewFlipper.addView(currentMPWebView);
                        ((MainActivity)InterfaceJavascript.this.callerObject).setCurrentMPWebView(currentMPWebView);

                    }else{
                        viewFlipper.addView(currentMPWebView);
                        ((MainActivity)InterfaceJavascript.this.callerObject).setCurrentMPWebView(currentMPWebView);

                        currentMPWebView.setWNInterfaceManager(new WNInterfaceManager("Native", mainActivity, currentMPWebView, false, false));
                    }

                    InterfaceJavascript.this.commHandle.g_nPageLoadStatus = 2;
                    currentMPWebView.getSettings().setUserAgentString(InterfaceJavascript.this.webView.getSettings().getUserAgentString()+ " " + AppConfigLoader.getInstance().g_strAddUserAgent);
                    mainActivity.setUserAgentString(currentMPWebView.getSettings().getUserAgentString());

                    // Remote pages are loaded with the parameters appended to the URL; local ones
                    // go through WNInterfaceManager.loadWebpage and get their parameters only from
                    // the web view's map.
                    if( ! AppUtils.isLocalSchema(destUrl)){
                        try {
                            Logger.info("NAVITE_INTERFACE", "-- MoveToTab Will Load Remote Page [" + destUrl + "?" + decodedParams + "]");
                            if (decodedParams != null && !decodedParams.equals("")) {
                                currentMPWebView.setFilePath(destUrl);
                                currentMPWebView.loadUrl(destUrl + "?" + decodedParams);
                            } else {
                                currentMPWebView.setFilePath(destUrl);
                                currentMPWebView.loadUrl(destUrl);
                            }
                        } catch (Exception et) {
                            Logger.printTrace(et);
                        }

                    }else{
                        currentMPWebView.setFilePath(destUrl);
                        currentMPWebView.getWNInterfaceManager().loadWebpage(destUrl);
                    }
                }});

        } catch (Exception E) {
            E.printStackTrace();
            try {
                jsonobj_result.put("status", "FAIL");
                jsonobj_result.put("error", E.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonobj_result.toString();
    }

    /**
     * wn함수
     */
    /**
     * 'wnActionHistoryBack' 함수의 구현입니다. <br />
     * 히스토리 back시 호출한다. <br /> <br />
     *
     * @param param
     *            전달될 파라메터
     * @param aniType
     *            애니메이션 타입
     */
    @JavascriptInterface
    public void wnActionHistoryBack(String param, String aniType) {
        // The controller performs the back navigation; wn2PageTabBack and wnTabBackPage fall back
        // to this when no earlier tab exists.
        LogHelper.info("param ["+param+"] aniType ["+ aniType +"]");
        AppConfigLoader.getInstance().getController().actionHistoryBack(callerObject, param, aniType);
    }

    /**
     * 'wnCallPhone' 함수의 구현입니다. <br />
     * 전화 연결시 호출한다. <br /> <br />
     *
     * @param telNumber
     *            전화번호
     */
    @JavascriptInterface
    public void wnCallPhone(String telNumber) {
        // MiscUtils.actionPhoneCall gets the number unchanged; unlike wnDirectTel, no tel: URI is
        // built here.
        MiscUtils.actionPhoneCall(telNumber);
    }


    /**
     * Opens any URI string with ACTION_VIEW and request code 61460; there is no resolveActivity
     * check, so a URI no app handles throws ActivityNotFoundException.
     */
    @JavascriptInterface
    public void wnConnetToMap(String path) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(path));
        callerObject.startActivityForResult(i, 61460);
    }

    /**
     * Returns YES when the package manager knows the package, disabled apps included, and NO on
     * NameNotFoundException.
     */
    @JavascriptInterface
    public String wnCheckAppInstalled(String path) {
        PackageManager pm = callerObject.getPackageManager();
        Logger.debug("wnCheckAppInstalled", "package:" + path);
        try {
            pm.getApplicationInfo(path, PackageManager.GET_META_DATA);
            return "YES";
        } catch (PackageManager.NameNotFoundException e) {
            return "NO";
        }
    }


    /**
     * 'wnConnetToAppStore' 함수의 구현입니다. <br />
     * AppStore 연결시 호출한다. id가 비어 있으면 검색 화면을 연다. <br /> <br />
     *
     * @param id
     *            App ID
     */
    @JavascriptInterface
    public void wnConnetToAppStore(String id) {

        // An empty id opens a search with an empty query; any other id opens its details page
        // through the market: scheme. Both use request code 61458.
        Intent i = new Intent(Intent.ACTION_VIEW);
        if(id.isEmpty()){
            i.setData(Uri.parse("market://search?q="+id));
        } else {
            i.setData(Uri.parse("market://details?id="+id));
        }
        callerObject.startActivityForResult(i, 61458);
    }

    /**
     * 'wnControlFlash' 함수의 구현입니다. <br />
     * 카메라 플래시를 켜거나 끈다. 첫번째 카메라만 제어한다. <br /> <br />
     *
     * @param stateMode
     *            플래시 모드. 'on' or 'off'
     *
     * @return SUCCESS, NS(플래시 모드 설정을 지원하지 않습니다.)
     */
    @JavascriptInterface
    public String wnControlFlash(String stateMode) {
        // 플래시를 지원하지 않을 경우
        if (!callerObject.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // Devices without the flash feature return NS before the camera service is asked.
            return "NS";
        }

        String _strReturnStatus = "NS";

        CameraManager manager = (CameraManager)callerObject.getSystemService(Context.CAMERA_SERVICE);
        try {
            // stateMode is compared with 'on' ignoring case, so 'ON' turns the torch on and 'off'
            // or any other text turns it off; a CameraAccessException keeps NS.
            manager.setTorchMode(manager.getCameraIdList()[0], stateMode.equalsIgnoreCase("on"));
            _strReturnStatus = "SUCCESS";
        } catch (CameraAccessException e) {
            e.printStackTrace();
            _strReturnStatus = "NS";
        }

        return _strReturnStatus;
    }

    /**
     * 'wnCopyResourceFiles' 함수의 구현입니다. <br />
     * OS로 배포/업데이트 폴더의 파일을 복사를 호출한다. <br /> <br />
     *
     * @param sFromDir
     *            복사할 소스 디렉토리
     * @param sToDir
     *            복사될 타켓 디렉토리
     * @param sMode
     *            복사 모드
     */
    @JavascriptInterface
    public void wnCopyResourceFiles(String sFromDir, String sToDir, String sMode) {
        // The listener reports to script on the UI thread: CBCopyResourceFiles('SUCCESS') when
        // done, CBCopyResourceFilesOnProgress with file name, sizes and percentage while copying,
        // and CBCopyResourceFiles with the failing file name on error, so script tells success
        // from failure by the argument.
        AssetCopier.CopyListener listener = new AssetCopier.CopyListener() {

            @Override
            public void onSuccess() {
                Logger.info("Net" ,"Success copying resources from assets !!");
                callerObject.runOnUiThread(new Runnable() {
                    public void run() {
                        StringBuffer sb = new StringBuffer();
                        sb.append( "javascript:CBCopyResourceFiles('SUCCESS');");
                        webView.loadUrl(sb.toString());
                    }});
            }

            @Override
            public void onProgress(final String fileName, final int totalSize, final int readSize, final int remainingSize, final int per) {
                Logger.info("Net" ,"onProgress fileName[" + fileName + "], totalSize[" + totalSize + "], readSize[" + readSize + "], remainingSize[" + remainingSize + "], per[" + per + "]");
                callerObject.runOnUiThread(new Runnable() {
                    public void run() {
                        StringBuffer sb = new StringBuffer();
                        sb.append( "javascript:CBCopyResourceFilesOnProgress('"+ fileName +"', "+ totalSize +", "+ readSize +", "+ remainingSize +", "+ per +");");
                        webView.loadUrl(sb.toString());
                    }});
            }

            @Override
            public void onFail(final String fileName, Exception e) {
                Logger.info("Net" ,"Fail copying resources !!");
                callerObject.runOnUiThread(new Runnable() {
                    public void run() {
                        StringBuffer sb = new StringBuffer();

                        sb.append( "javascript:CBCopyResourceFiles('"+ fileName +"');");
                        webView.loadUrl(sb.toString());
                    }});
            }
        };




        new AssetCopier(
                callerObject,
                sFromDir,
                sToDir,
                0, // sMode is a copy mode, not a size: 0 lets AssetCopier add up the assets' size
                listener
        ).start();
    }

    /**
     * 'wnDirectTel' 함수의 구현입니다. <br />
     * 전화번호가 입력된 다이얼 화면을 연다. <br /> <br />
     *
     * @param path
     *            전화번호
     */
    @JavascriptInterface
    public void wnDirectTel(String path) {
        // ACTION_DIAL only fills the dialer with the number; the user must place the call. Request
        // code 61457.
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + path));
        callerObject.startActivityForResult(i, 61457);
    }

    /**
     * Hands the whole exit to AppUtils.exitProgram with the calling activity.
     */
    @JavascriptInterface
    public void wnExitProgram() {
        AppUtils.exitProgram(callerObject);
    }

    /**
     * 'wnExcuteOtherApp' 함수의 구현입니다. <br />
     * 다른 앱(URI 또는 패키지명) 실행시 호출한다. <br /> <br />
     *
     * @param packagePath, param
     */
    @JavascriptInterface
    @SuppressLint("NewApi")
    public boolean wnExcuteOtherApp(String packagePath, String param) {
        // Returns true when an activity was started and false when nothing could handle the
        // request or an error occurred. Input containing '://' is treated as a URI, with param
        // appended raw after '?'. Other input is a package name: a recent task of that package is
        // relaunched from its base intent, else its launch intent is used, and with neither the
        // NameNotFoundException falls back to parsing packagePath as a URI with param URL-encoded.
        Logger.info("wnExcuteOtherApp", "wnExcuteOtherApp");
        if (packagePath.contains("://")) {
            try {
                Uri uri;
                if(TextUtils.isEmpty(param)) {
                    uri = Uri.parse(packagePath);
                }else {
                    uri = Uri.parse(packagePath + "?" + param);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (intent.resolveActivity(callerObject.getPackageManager()) != null) {
                    callerObject.startActivityForResult(intent, 61459);
                } else {
                    Logger.warn("wnExcuteOtherApp", "No app can handle the URI: " + packagePath);
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            ActivityManager.RecentTaskInfo recentTaskInfo = findRecentTask(callerObject, packagePath);
            try {
                if (recentTaskInfo != null) {
                    Logger.info("wnExcuteOtherApp", "wnExcuteOtherApp getRecentTaskInfo:: " + recentTaskInfo.baseIntent.getAction() + " param:: " + param);
                    // Only the empty string skips the 'param' extra; a null param is added as a
                    // null extra.
                    if (!"".equals(param)) {
                        recentTaskInfo.baseIntent.putExtra("param", param);
                    }
                    // The recent task's intent is started with startActivity, without a request
                    // code and without a resolve check.
                    callerObject.startActivity(recentTaskInfo.baseIntent);
                } else {
                    Intent intent = callerObject.getPackageManager().getLaunchIntentForPackage(packagePath);
                    if (intent != null) {
                        Logger.info("wnExcuteOtherApp", "wnExcuteOtherApp getLaunchIntentForPackage:: " + intent.getAction() + " param:: " + param);
                        if (!"".equals(param)) {
                            intent.putExtra("param", param);
                        }
                        callerObject.startActivityForResult(intent, 61459);
                    } else {
                        // Throwing here routes a package with no launch intent to the URI fallback
                        // below.
                        throw new PackageManager.NameNotFoundException(packagePath);
                    }
                }
            } catch (PackageManager.NameNotFoundException e1) {
                try {
                    Uri uri;
                    if (TextUtils.isEmpty(param)) {
                        uri = Uri.parse(packagePath);
                    } else {
                        // Here param is URL-encoded, e.g. 'a b' becomes 'a%20b', while the '://'
                        // branch appends it unencoded.
                        uri = Uri.parse(packagePath + "?" + Uri.encode(param));
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (intent.resolveActivity(callerObject.getPackageManager()) != null) {
                        callerObject.startActivityForResult(intent, 61459);
                    } else {
                        Logger.warn("wnExcuteOtherApp", "No app can handle the URI fallback for package: " + packagePath);
                        return false;
                    }
                } catch (Exception e) {
                    Logger.error("wnExcuteOtherApp", "Error in URI fallback for package: " + packagePath, e);
                    e.printStackTrace();
                    return false;
                }
            } catch (Exception e) {
                Logger.error("wnExcuteOtherApp", "Unexpected error launching app: " + packagePath, e);
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * 'wnExtendWNInterface' 함수의 구현입니다. <br />
     * 확장 인터페이스 클래스의 메서드를 리플렉션으로 실행한다. <br /> <br />
     *
     * @param methodName
     *            실행할 메서드 명
     * @param jsonParam
     *            전달할 JSON 문자열
     */
    @JavascriptInterface
    public String wnExtendWNInterface(String methodName, String jsonParam){

        // Calls a method by name on the extension class named in
        // commHandle.g_strExtWNIClassPackageName. The class must offer a static getInstance(), a
        // setNecessaryObjects(MainActivity, WebView) that is called on every invocation, and a
        // public method taking as many String arguments as the 'parameters' array has entries.
        // Example: {"parameters":["a",1]} calls methodName(String, String) with "a" and "1". Any
        // failure, such as a missing class, method or 'parameters' key, returns an empty string; a
        // void method gives null.
        String strResult = "";

        try {
            JSONObject inputObj = new JSONObject(jsonParam);
            JSONArray values = inputObj.getJSONArray("parameters");
            int methodLen = values.length();

            Class target_class = Class.forName(commHandle.g_strExtWNIClassPackageName);
            Method target_getInstance = target_class.getMethod("getInstance");
            Object target_obj = target_getInstance.invoke(null, null);

            Method target_setNecessaryObjects = target_class.getMethod("setNecessaryObjects", MainActivity.class, WebView.class);
            target_setNecessaryObjects.invoke(target_obj, (MainActivity) callerObject, webView);

            Class[] parameterTypes = new Class[methodLen];
            for (int i = 0; i < methodLen; ++i) {
                parameterTypes[i] = String.class;
            }

            Method target_method = target_class.getMethod(methodName, parameterTypes);
            Object[] args = new Object[methodLen];
            for (int j = 0; j < methodLen; j++) {
                args[j] = new String( values.getString(j) );
            }

            strResult = (String)target_method.invoke(target_obj, args);

        } catch (Exception e) {
            Logger.printTrace(e);
            strResult = "";
        }

        return strResult;
    }

    /**
     * 'wnGetDeviceInfoByJson' 함수의 구현입니다. <br />
     * 디바이스 정보를 Json형식으로 리턴한다<br /> <br />
     */
    @JavascriptInterface
    public String wnGetDeviceInfoByJson() {
        // Returns DeviceUtils' raw DEVINFO_* JSON text, the input that wn2InfoDevice and
        // wn2InfoPhone reshape.
        return DeviceUtils.GetDeviceInfoByJson(callerObject);
    }

    /**
     * 'wnGetDisplayHeight' 함수의 구현입니다. <br />
     * Device 해상도의 height값을 리턴한다.  <br /> <br />
     */
    @JavascriptInterface
    public String wnGetDisplayHeight() {
        // nLCD_H is read from the activity and returned as decimal text.
        return String.valueOf(callerObject.nLCD_H);
    }

    /**
     * 'wnGetDisplayWidth' 함수의 구현입니다. <br />
     * Device 해상도의 width값을 리턴한다. <br /> <br />
     */
    @JavascriptInterface
    public String wnGetDisplayWidth() {
        // Same as the height, from nLCD_W.
        return String.valueOf(callerObject.nLCD_W);
    }

    @JavascriptInterface
    public String wnImportEncryptedJS(String sPath){
        Logger.info("PATH_LOG", "wnImportEncryptedJS => " + sPath);
        byte [] bytesJS = null;
        String strResult = "";
        String sFullPath = "";

        if(!sPath.contains(".js")){
            return "";
        }

        if(sPath.startsWith("/"))
            sFullPath = sPath.replaceFirst("/", "");
        else{
            sFullPath = ((MainActivity)callerObject).getCurrentMPWebView().getFilePath() + sPath;
        }

        if(AppConfigLoader.getInstance().g_bDevelopMode && !AppConfigLoader.getInstance().g_bUsingExtStorage){
            String sFullPath_tmp = (DeviceUtils.makePath(sFullPath.replace("file:///android_asset/", "")));
            Logger.info("PATH_LOG_Y", sFullPath_tmp);
            bytesJS = PathUtils.getBytesFromAsset(callerObject.getApplicationContext(), sFullPath_tmp);
        }else{
            bytesJS = PathUtils.getBytesFromFile(sFullPath.replace("file://", ""));
        }
        if(bytesJS==null){
            return strResult;
        }
        strResult = new String(bytesJS);
        return strResult;
    }

    /**
     * Same reading rules as wnImportEncryptedJS with three differences: any extension is accepted,
     * a leading '/' is resolved against commHandle.g_strHTMLDirForWeb, and the asset branch
     * depends on develop mode alone, regardless of external storage.
     */
    @JavascriptInterface
    public String wnGetEncryptedFileString(String sPath){
        Logger.info("PATH_LOG", "wnGetEncryptedFileString => " + sPath);
        byte [] bytesHtml = null;
        String strResult = "";
        String sFullPath = "";

        if(sPath.startsWith("/"))
            sFullPath = commHandle.g_strHTMLDirForWeb + sPath.replaceFirst("/", "");
        else{
            sFullPath = ((MainActivity)callerObject).getCurrentMPWebView().getFilePath() + sPath;
        }

        if(AppConfigLoader.getInstance().g_bDevelopMode){
            String sFullPath_tmp = (DeviceUtils.makePath(sFullPath.replace("file:///android_asset/", "")));
            bytesHtml = PathUtils.getBytesFromAsset(callerObject.getApplicationContext(), sFullPath_tmp);
        }else{
            bytesHtml = PathUtils.getBytesFromFile(sFullPath.replace("file://", ""));
        }
        if(bytesHtml==null){
            return strResult;
        }
        strResult = new String(bytesHtml);
        return strResult;
    }

    /**
     * Returns NS whatever the device supports.
     */
    @JavascriptInterface
    public String wnGetFlashState()
    {
        callerObject.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        return "NS";
    }

    @JavascriptInterface
    public String wnGetLocale() {
        return DeviceUtils.getLocale(callerObject);
    }

    /**
     * Resolves the script file path for the locale that wnGetLocale reports.
     */
    @JavascriptInterface
    public String wnGetLocaleFilePath() {
        return DeviceUtils.getJSLocaleFilePath(callerObject, wnGetLocale());
    }

    /**
     * Returns LAND or PORT; any other configuration orientation, such as undefined, gives an empty
     * string.
     */
    @JavascriptInterface
    public String wnGetOrientation() {
        Configuration conf = callerObject.getResources().getConfiguration();
        String orientation = "";
        int iOrientation = conf.orientation;
        if (iOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "LAND";
        } else if (iOrientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "PORT";
        }
        return orientation;
    }

    /**
     * 'wnGetPageInPStack' 함수의 구현입니다. <br />
     * Stack의 페이지 정보를 Json으로 리턴한다. <br />
     * index가 비어 있으면 전체, 숫자면 해당 위치, 그 외에는 페이지명으로 찾는다. <br /> <br />
     */
    @JavascriptInterface
    public String wnGetPageInPStack(String index)
    {
        // A null index returns {}; an empty one returns the whole stack from
        // AppUtils.makeJsonDataForStack(); a number selects that stack position; any other text,
        // or any exception on the numeric path, is looked up as a page name relative to the
        // current page's file path. Unlike removal, no history count is passed to the name lookup.
        JSONObject result = new JSONObject();

        if (null != index) {
            int nIndex = -1;
            if (0 == index.length()) {
                result = AppUtils.makeJsonDataForStack();
            }else {
                try {
                    nIndex = Integer.parseInt(index);
                    Activity pageInfo = NavigationStack.getInstance().getPageInfo(nIndex);
                    result = AppUtils.makeJsonDataForStack(pageInfo);
                } catch (Exception e) {
                    MainActivity mainActivity = ((MainActivity) this.callerObject);
                    Activity pageInfo = NavigationStack.getInstance().getPageInfo(index, mainActivity.getCurrentMPWebView().getFilePath());
                    result = AppUtils.makeJsonDataForStack(pageInfo);
                }
            }
        }

        return result.toString();
    }

    @JavascriptInterface
    public String wnGetParameter(String name) {
        // Reads from the parameter map of this bridge's web view, which wnPutParameter,
        // wnSetParameter and the page moves fill.
        return webView.getParameter(name);
    }

    /**
     * 'wnGetResourcePath' 함수의 구현입니다. <br />
     * 앱의 doc와 assets 경로 정보를 리턴한다. <br /> <br />
     *
     * @param mode
     *            'DOC', 'APP'
     *
     * @return
     *      성공시 status:"SUCCESS", mode, path
     *      그 외 status:"FAIL" 또는 "ERROR"
     */
    @JavascriptInterface
    public String wnGetResourcePath(String mode){
        // FAIL is the starting status and stays for a null mode; modes are case-sensitive, so
        // 'doc' returns ERROR. DOC gives g_strRootDir and APP the asset root URL.
        JSONObject json_result = new JSONObject();
        try {
            json_result.put("status", "FAIL");
            if(mode!=null){
                if(mode.equals("DOC")){
                    json_result.put("status", "SUCCESS");
                    json_result.put("mode", "DOC");
                    json_result.put("path", AppConfigLoader.getInstance().g_strRootDir);
                }else if(mode.equals("APP")){
                    json_result.put("status", "SUCCESS");
                    json_result.put("mode", "APP");
                    json_result.put("path", "file:///android_asset");
                }else{
                    json_result.put("status", "ERROR");
                }
            }
        } catch (Exception e) {
        }
        return json_result.toString();
    }

    @JavascriptInterface
    public String wnGetTabPageCount() {
        // Returns the child count minus one: with three children in the sub ViewFlipper it returns
        // "2". The tab-back methods use the same minus-one rule to decide whether an earlier tab
        // exists.
        ViewFlipper viewFlipper = ((MainActivity)callerObject).getSubViewFlipper();
        int cnt = viewFlipper.getChildCount();
        return String.valueOf(cnt - 1);
    }

    @JavascriptInterface
    public String wnGetVariable(String var_name) {
        // Reads from AppConfigLoader's variables, not from storage; wnGetVariableFromStorage reads
        // storage values.
        return AppConfigLoader.getInstance().getVariable(var_name);
    }

    @JavascriptInterface
    public String wnGetVariableFromStorage(String var_name) {
        // User-set storage is checked first; a null or empty user value falls back to
        // AppUtils.getConfigInfomation, and a missing value there becomes an empty string. An
        // empty user value therefore cannot hide a configured one.
        String strResult = AppUtils.getUserConfigInfomation(var_name,callerObject);
        if (strResult == null || strResult.length() == 0) {
            strResult = AppUtils.getConfigInfomation(var_name,callerObject);
            if (strResult == null) {
                strResult = "";
            }
        }
        return strResult;
    }

    @JavascriptInterface
    public String wnListAllParameters() {
        // Lists the parameters of this bridge's web view only, not the activity's shared map.
        return webView.listAllParameters();
    }

    @JavascriptInterface
    public String wnListAllStorageVariables() {
        // Returns the user storage listing exactly as AppUtils formats it.
        return AppUtils.getAllUserConfigInformation(callerObject);
    }

    @JavascriptInterface
    public String wnListAllVariables() {
        // Returns AppUtils' listing of the AppConfigLoader variables.
        return AppUtils.listAllVariables();
    }

    @JavascriptInterface
    public void wnLog(String tag, String msg, String option) {

        // The option is upper-cased first, so 'e', 'Error' and 'ERROR' all log as errors; each
        // level accepts its single letter or its full name.
        option= option.toUpperCase();
        if (option.equals("E") || option.equals("ERROR")) {
            Logger.error(tag, msg);
        } else if (option.equals("W") || option.equals("WARN")) {
            Logger.warn(tag, msg);
        } else if (option.equals("I") || option.equals("INFO")) {
            Logger.info(tag, msg);
        } else if (option.equals("D") || option.equals("DEBUG")) {
            Logger.debug(tag, msg);
        } else {
            // 그 외의 값은 모두 verbose로 남긴다.
            Logger.verbose(tag, msg);
        }
    }

    /**
     * 'wnMailTo' 함수의 구현입니다. <br />
     * Email 클라이언트를 호출한다. <br />
     * <br />
     *
     * @param mailtoJson
     *            { to, cc, bcc } 수신자 배열, 각각 생략가능
     * @param subject
     *            제목
     * @param text
     *            본문
     */
    @JavascriptInterface
    public void wnMailTo(final String mailtoJson, String subject, final String text) {
        // Each recipient list is added only when DeviceUtils.getData reports that key; the
        // message/rfc822 type with a chooser offers mail clients, and the chooser starts with
        // request code 61461. Malformed JSON is logged and no chooser opens.
        try {
            final JSONObject params = new JSONObject(mailtoJson);
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            if (DeviceUtils.getData(params, "to")) {
                sendIntent.putExtra(Intent.EXTRA_EMAIL, AppUtils.JSONArraytoString(params.getJSONArray("to")));
            }
            if (DeviceUtils.getData(params, "cc")) {
                sendIntent.putExtra(Intent.EXTRA_CC, AppUtils.JSONArraytoString(params.getJSONArray("cc")));
            }
            if (DeviceUtils.getData(params, "bcc")) {
                sendIntent.putExtra(Intent.EXTRA_BCC, AppUtils.JSONArraytoString(params.getJSONArray("bcc")));
            }

            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            sendIntent.setType("message/rfc822");

            callerObject.startActivityForResult(Intent.createChooser(sendIntent, "Choose Email Client"), 61461);
        } catch (JSONException e) {
            Logger.printTrace(e);
        }
    }

    /**
     * 'wnMemoryInfo' 함수의 구현입니다. <br />
     * Memory 용량 정보를 리턴한다. <br /> <br />
     */
    @JavascriptInterface
    public String wnMemoryInfo()  {
        // Returns DeviceUtils.MemoryInfo's text for the activity unchanged.
        return DeviceUtils.MemoryInfo(callerObject);
    }

    /**
     * 'wnMorpheusInfo' 함수의 구현입니다. <br />
     * 라이브러리 릴리즈 정보와 manifest 정보를 가져온다. <br />
     *
     * @return
     * { current_version_list, release_version, release_date, manifest }
     */
    @JavascriptInterface
    public String wnMorpheusInfo() {

        // current_version is written into the shared g_morpheus_appmanifest object itself, not a
        // copy, so the loader's manifest keeps it after this call. A JSONException leaves only the
        // keys put before it.
        JSONObject json_result = new JSONObject();
        try {
            JSONObject appManifest = AppConfigLoader.getInstance().g_morpheus_appmanifest;
            appManifest.put("current_version", AppUtils.getVariableFromStorage("CF_CURRENT_VERSION",callerObject));
            json_result.put("current_version_list", AppUtils.getVariableFromStorage("CF_CURRENT_VERSION_LIST",callerObject));
            json_result.put("release_version", AppConfigLoader.getInstance().g_morpheus_release_ver);
            json_result.put("release_date", AppConfigLoader.getInstance().g_morpheus_release_date);
            json_result.put("manifest", appManifest );
        } catch (JSONException e) {
            Logger.printTrace(e);
        }

        Logger.info("MorpheusInfo", "Morpheus_android_release_ver [ " + AppConfigLoader.getInstance().g_morpheus_release_ver + " ]");
        Logger.info("MorpheusInfo", "Morpheus_android_release_date [ " + AppConfigLoader.getInstance().g_morpheus_release_date + " ]");
        Logger.info("MorpheusInfo", "Morpheus_android_manifest [ " + AppConfigLoader.getInstance().g_morpheus_appmanifest.toString() + " ]");

        return json_result.toString();
    }

    /**
     * 'wnPutParameter' 함수의 구현입니다. <br />
     * 파라메터를 HashMap타입으로 저장한다. <br /> <br />
     *
     * @param name
     *            파라메터 명
     * @param value
     *            파라메터 값
     */
    @JavascriptInterface
    public void wnPutParameter(String name, String value) {
        // Stores one name and value in this web view's parameter map; wnGetParameter reads it
        // back.
        webView.putParameter(name, value);
    }

    @JavascriptInterface
    public void wnRemoveAllParameter() {
        // Clears only this web view's map; wnRemoveParameter also removes a name from the
        // activity's shared map.
        webView.removeAllParameter();
    }

    /**
     * 'wnRemovePageInPStack' 함수의 구현입니다. <br />
     * 지정한 Stack정보를 삭제한다. <br /> <br />
     *
     * @param index
     * 			삭제할 stack의 index 또는 페이지명
     *
     * @return
     * 찾지 못하면 { status : NOT_FOUND, removedIndex } 형태
     */
    @JavascriptInterface
    public String wnRemovePageInPStack(String index) {

        // A null index returns {} rather than a NOT_FOUND object; any other value goes through
        // makeRemovePageJson, as a number or as a page name.
        JSONObject json_return = null;

        if (null != index) {
            json_return = makeRemovePageJson(index);
        }else {
            json_return = new JSONObject();
        }

        return json_return.toString();
    }

    /**
     * 'wnRemovePageInPStackArray' 함수의 구현입니다. <br />
     * 복수개의 페이지를 한번에 Stack 에서 삭제하기 위한 함수이다. <br />
     * wnRemovePageInPStack 함수와 동일한 구조로 배열로 리턴한다. <br /> <br />
     *
     * @param jsonArray
     * 			삭제할 stack의 index 배열 (예: [0, 2, 1])
     */
    @JavascriptInterface
    public String wnRemovePageInPStackArray(String jsonArray) {

        // Each entry is read as a string and parsed as an integer, so both [0, 2] and ["0", "2"]
        // work. The indexes are sorted and removed from the highest down so a removal does not
        // shift those still pending: [0, 2, 1] removes 2, then 1, then 0, and the result array
        // lists the three results in that order. A JSONException returns an empty array.
        JSONArray jsonResult = null;

        if (jsonArray != null) {
            try {
                // JSON 객체로 IndexArray 만들기
                JSONArray jsonArrayIndex = new JSONArray(jsonArray);
                int len = jsonArrayIndex.length();
                Integer[] indexArray = new Integer[len];
                for (int i = 0; i < len; i ++) {
                    String removeIndex = jsonArrayIndex.getString(i);
                    indexArray[i] = Integer.parseInt(removeIndex);
                }
                // 넘어온 Array 를 정렬한다. (sort)
                Arrays.sort(indexArray);

                // 큰 index부터 제거한다.
                jsonResult = new JSONArray();
                for (int i = (len-1); i >= 0; i --) {
                    String index = indexArray[i] + "";
                    JSONObject removeJson = makeRemovePageJson(index);
                    jsonResult.put(removeJson);
                }
            } catch (JSONException e) {
                jsonResult = new JSONArray();
            }
        }else {
            jsonResult = new JSONArray();
        }

        return jsonResult.toString();
    }

    /**
     * 'wnRemoveParameter' 함수의 구현입니다. <br />
     * 파라메터를 HashMap타입에서 삭제한다. <br /> <br />
     *
     * @param name
     * 			파라메터 명
     */
    @JavascriptInterface
    public void wnRemoveParameter(String name) {
        // Removes the name from both this web view's map and the activity's shared map; tab pages
        // created later start from the activity's map, so removing it there as well keeps it from
        // reappearing in them.
        webView.removeParameter(name);
        callerObject.removeParamsHashMap(name);
    }

    /**
     * Argument form of wn2PageActivity: self is the parameter string, parsed for TARGET_URL or
     * sUrl the same way, and the controller is called with request code 65535. There is no status
     * result, and exceptions go to the caller.
     */
    @JavascriptInterface
    public void wnRequestMoveToNativeActivity(String className, String self, String actionType, final String animation,final String orientation) {

        commHandle.willMoveOtherActivity = true;
        RequestParams requestParams = new RequestParams();
        requestParams.putParam("PARAMETERS", self);
        requestParams.putParam("ORIENT_TYPE", orientation);

        RequestParams reqParam = new RequestParams(self);
        if( reqParam.getParam("TARGET_URL") != null ){
            requestParams.putParam("TARGET_URL", (String) reqParam.getParam("TARGET_URL"));
        }else if( reqParam.getParam("sUrl") != null ){
            StringBuffer sb = new StringBuffer();
            sb.append( WebPathUtils.getFullPath( ((MainActivity) InterfaceJavascript.this.callerObject).getCurrentMPWebView().getFilePath(), (String)reqParam.getParam("sUrl")));
            requestParams.putParam("realUrl", sb.toString());
            Logger.debug("NAVITE_INTERFACE", "sb.toString(): " + sb.toString());
        }

        AppConfigLoader.getInstance().getController().actionMoveActivity(
                65535,
                AppUtils.getActionType(actionType),
                callerObject,
                animation ,
                requestParams ,
                className);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                NavigationStack.getInstance().printStack();
            }
        }, 300);
    }

    /**
     * 'wnRequestMoveToWeb' 함수의 구현입니다. <br />
     * 이동할 주소를 받아 현재 웹뷰에서 이동한다. <br /> <br />
     *
     * @param file
     * 			이동할 페이지 주소
     * @param isReplacing
     * 			"true"면 document.location.href로 이동, 그 외에는 replace
     */
    @JavascriptInterface
    public synchronized void wnRequestMoveToWeb(String file, final String isReplacing) {
        // Differs from wn2PageReplace in the flag, where only 'true' uses location.href, and in
        // that both branches load the resolved path without its query; the split, parameter map
        // refill and bookkeeping are the same.
        final String targetUrl = WebPathUtils.getLocalWebServerPath(WebPathUtils.getFullPath( ((MainActivity) this.callerObject).getCurrentMPWebView().getFilePath(), file));

        LogHelper.print("file : " + file + ", isReplacing : " + isReplacing + ", targetUrl : " + targetUrl);

        callerObject.runOnUiThread(new Runnable() {
            public void run(){
                String aParams = targetUrl;
                String tmpParams = targetUrl;
                int nIndex = aParams.indexOf("?");
                if(nIndex > -1){
                    aParams = targetUrl.substring(0, nIndex);
                    if(targetUrl.length() > nIndex+1)
                        tmpParams = targetUrl.substring(nIndex+1, targetUrl.length());
                    else
                        tmpParams = "";
                }else{
                    tmpParams = "";
                }

                InterfaceJavascript.this.commHandle.g_nPageLoadStatus = 3;

                StringBuffer sb = new StringBuffer();
                sb.append( "javascript:" );
                sb.append( "if ('" + isReplacing + "' == 'true'){" );
                sb.append( "	document.location.href = '" + aParams + "';" );
                sb.append( "}else{" );
                sb.append( "	document.location.replace('" + aParams + "'); }" );

                InterfaceJavascript.this.webView.removeAllParameter();
                InterfaceJavascript.this.webView.putParameters(tmpParams);

                InterfaceJavascript.this.webView.loadUrl(sb.toString());

                if(isReplacing != null && !isReplacing.equals("true") ) {
                    MainActivity mainActivity = ((MainActivity) InterfaceJavascript.this.callerObject);
                    ViewFlipper viewFlipper = mainActivity.getSubViewFlipper();

                    NavigationStack.getInstance().setPrevPage(viewFlipper);
                    if ((viewFlipper.getChildCount() - 1) == 1) {
                        NavigationStack.getInstance().renameScreenName(InterfaceJavascript.this.callerObject, aParams);
                        Logger.info("NaviStack Info", "wnRequestMoveToWeb");
                        NavigationStack.getInstance().printStack();

                    }
                    InterfaceJavascript.this.webView.setName(aParams);
                }
            }
        });
    }

    /**
     * Argument form of wn2PageHtml with request code 61442; here param is URL-decoded before being
     * stored as PARAMETERS, and neither REMOVE_QUERY nor the first-run directory swap is applied.
     */
    @JavascriptInterface
    public synchronized void wnRequestMoveToWebOnActivity(String file, final String param, final String actionType, final String animation,final String orientation) {

        commHandle.willMoveOtherActivity = true;

        StringBuffer sb = new StringBuffer();
        sb.append( WebPathUtils.getFullPath( ((MainActivity) this.callerObject).getCurrentMPWebView().getFilePath(), file));
        int actionTypeId = AppUtils.getActionType(actionType);

        RequestParams requestParams = null;
        try {
            Logger.info("NAVITE_INTERFACE","////////////////////////////////////////////////////////////////////////////////");
            Logger.info("NAVITE_INTERFACE","// Moving activity just now to here["+ sb.toString() +"], Action type["+ actionType +"], Parameter["+ param +"]");
            Logger.info("NAVITE_INTERFACE","////////////////////////////////////////////////////////////////////////////////");

            requestParams = new RequestParams();
            requestParams.putParam("PARAMETERS", URLDecoder.decode(param));
            requestParams.putParam("TARGET_URL", sb.toString());
            requestParams.putParam("ORIENT_TYPE", orientation );
        } catch (Exception e) {
            Logger.printTrace(e);
        }

        AppConfigLoader.getInstance().getController().actionMoveActivity(61442, actionTypeId, callerObject, animation, requestParams);

    }

    /**
     * 'wnResetAllStorageVariables' 함수의 구현입니다. <br />
     * 저장소의 모든 사용자 변수 값을 초기화 한다.<br /> <br />
     */
    @JavascriptInterface
    public String wnResetAllStorageVariables() {
        // Returns whatever text AppUtils.clearUserConfigInformation gives after clearing the user
        // storage.
        return AppUtils.clearUserConfigInformation(callerObject);
    }

    /**
     * Returns whatever text AppUtils.resetAllVariables gives after resetting the AppConfigLoader
     * variables.
     */
    @JavascriptInterface
    public String wnResetAllVariables() {
        return AppUtils.resetAllVariables();
    }

    /**
     * 'wnRootingCheck' 함수의 구현입니다. <br />
     * rooting 여부를 체크 한다. <br /> <br />
     *
     * @param flag
     *            Y, N
     *
     * @return false, true
     */
    @JavascriptInterface
    public boolean wnRootingCheck(String flag)
    {
        // Only the exact flag 'Y' passes true to AppUtils.Check_RT; 'y', 'N' and any other text
        // pass false.
        boolean bReturnValue = false;

        bReturnValue = AppUtils.Check_RT(callerObject, flag.equals("Y"));

        return bReturnValue;
    }

    /**
     * 'wnSendSms' 함수의 구현입니다. <br />
     * SMS 기본앱을 호출한다. <br /> <br />
     *
     * @param smsInfo
     * 			수신자 목록 { phoneNumbers : [...] }
     * @param msg
     * 			메세지
     */
    @JavascriptInterface
    public void wnSendSms(String smsInfo, final String msg)
    {
        // Each number is followed by ';', so ["111", "222"] becomes "111;222;" and the smsto: URI
        // ends with a separator. A missing or non-array phoneNumbers key is logged and no intent
        // starts.
        final StringBuffer strNumbers = new StringBuffer();

        try {
            JSONObject json = new JSONObject(smsInfo);
            JSONArray jArray = json.getJSONArray("phoneNumbers");

            for(int i = 0; i < jArray.length(); i++)
            {
                strNumbers.append(jArray.getString(i));
                strNumbers.append(";");
            }

            sendSmsIntent(strNumbers.toString(), msg);
        }catch(JSONException e){
            Logger.printTrace(e);
        }
    }

    /**
     * Same as wn2LocaleSet: returns the path only.
     */
    @JavascriptInterface
    public String wnSetLocale(String locale) {
        return DeviceUtils.getJSLocaleFilePath(callerObject, locale);
    }

    /**
     * 'wnSetParameter' 함수의 구현입니다. <br />
     * 파라메터 값을 설정한다. <br /> <br />
     *
     * @param name
     *            파라메터 명
     * @param value
     *            파라메터 값
     */
    @JavascriptInterface
    public void wnSetParameter(String name, String value) {
        // Forwards to the web view's setParameter; wnPutParameter uses putParameter instead.
        webView.setParameter(name, value);
    }

    /**
     * Writes to AppConfigLoader's variables, which wnGetVariable reads and wn2DataRemoveGlobal
     * removes.
     */
    @JavascriptInterface
    public void wnSetVariable(String var_name, String value) {
        AppConfigLoader.getInstance().setVariable(var_name, value);
    }

    /**
     * Writes the user storage entry that wnGetVariableFromStorage checks first.
     */
    @JavascriptInterface
    public void wnSetVariableToStorage(String var_name, String value) {
        AppUtils.setUserConfigInfomation(var_name, value, callerObject);
    }

    /**
     * 'wnShowKeyboard' 함수의 구현입니다. <br />
     * 가상키패드를 토글한다. <br /> <br />
     *
     * @return
     *         Y
     */
    @JavascriptInterface
    public String wnShowKeyboard(){

        // toggleSoftInput toggles, so a call while the keyboard is visible hides it; the result is
        // Y whatever the keyboard state.
        Logger.info("wnShowKeyboard","wnShowKeyboard..");
        InputMethodManager imm = (InputMethodManager) callerObject.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_NOT_ALWAYS);
        webView.setFocusable(true);
        return "Y";
    }

    /**
     * Same back-to-previous-tab logic as wn2PageTabBack, but the parameters are URL-decoded before
     * being put into the previous tab, while the history-back fallback receives the original
     * undecoded param.
     */
    @JavascriptInterface
    public void wnTabBackPage(String param, String aniType) {

        final String tsParams = param;
        final String tsAnimationType = aniType;

        callerObject.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity mainActivity = (MainActivity) callerObject;

                String decodedParams = URLDecoder.decode(tsParams);

                ViewFlipper viewFlipper = mainActivity.getSubViewFlipper();
                NavigationStack.getInstance().setPrevPage(viewFlipper);
                int cnt = viewFlipper.getChildCount();
                int childNumber = cnt - 1;

                if (childNumber > 0) {
                    MPWebView newView = (MPWebView) viewFlipper.getChildAt(childNumber - 1);
                    newView.putParameters(decodedParams);
                    ((MainActivity) InterfaceJavascript.this.callerObject).setCurrentMPWebView(newView);

                    AppUtils.setTabPageAnimation((MainActivity) InterfaceJavascript.this.callerObject, viewFlipper, AppUtils.getAnimationType(tsAnimationType), newView, 2);

                } else {
                    InterfaceJavascript.this.wnActionHistoryBack(param, aniType);
                }
            }
        });
    }

    @JavascriptInterface
    public void wnTabRemovePage(String strUrl) {

        // Searches the flipper for the first child whose name contains .html and equals the
        // resolved strUrl, and removes it unless it is the current page. A leading '/' resolves
        // strUrl against g_strHTMLDirForWeb, other values against the current page's path through
        // DeviceUtils.makePath. Only the first match is removed, and nothing happens when no child
        // matches.
        final ViewFlipper viewFlipper = ((MainActivity)callerObject).getSubViewFlipper();
        for (int i = 0; i < viewFlipper.getChildCount(); i++) {
            View view = viewFlipper.getChildAt(i);
            if (view instanceof MPWebView) {
                final View childView = view;
                final MPWebView webView = (MPWebView) view;
                String name = webView.getName();
                if( name != null && name.contains(".html") ){
                    String destUrl = strUrl.startsWith("/")? AppConfigLoader.getInstance().g_strHTMLDirForWeb + strUrl.replaceFirst("/", "") : DeviceUtils.makePath( ((MainActivity)callerObject).getCurrentMPWebView().getFilePath() + strUrl);
                    // 현재 보이는 페이지는 제거하지 않는다.
                    if( destUrl.equals(name) && !((MainActivity)callerObject).getCurrentMPWebView().getName().equals( name )){
                        callerObject.runOnUiThread(new Runnable() {
                            public void run() {
                                // The page runs onDestroyPage() first, then both flipper
                                // animations are set to the core_hold animation, looked up by
                                // resource name, before the child is removed.
                                webView.loadUrl("javascript:onDestroyPage();");
                                final int resHId = callerObject.getResources().getIdentifier("core_hold", "anim", callerObject.getPackageName());
                                Animation animationHold = AnimationUtils.loadAnimation(callerObject, resHId);
                                viewFlipper.setInAnimation(animationHold);
                                viewFlipper.setOutAnimation(animationHold);

                                viewFlipper.removeView(childView);
                            }
                        });
                        return;
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public void wnUsingHttpCookie(boolean _bUsing) {

        // Sets the app-wide g_bUsingHttpCookie flag; nothing in this method applies it to existing
        // web views.
        AppConfigLoader.getInstance().g_bUsingHttpCookie = _bUsing;

    }

    @JavascriptInterface
    public void wnVibration(String ms) {
        // Null or empty input does nothing; other text is parsed with Long.valueOf as
        // milliseconds, so "200" vibrates for 200 ms and non-numeric text throws
        // NumberFormatException.
        if(ms == null || ms.equals("")){
            return;
        }
        Vibrator vibrator = (Vibrator)callerObject.getSystemService(Activity.VIBRATOR_SERVICE);
        vibrator.vibrate(Long.valueOf(ms));
    }

    /** Hooks that WebCallBackClient and MainActivity call on the extension (ExtendWNInterface). */
    public void onExtendPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onExtendPageFinished(WebView view, String url) {
    }

    /**
     * Returns -1 for every URL.
     */
    public int extendShouldOverrideUrlLoading(WebView view, String url) {
        return -1;
    }

    /**
     * Returns false for every key event.
     */
    public boolean extendShouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return false;
    }

    public void onExtendActivityResult(Integer requestCode, Integer resultCode, Intent intent) {
    }
}
