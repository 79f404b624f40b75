/*
 * Bridges a WebView page to the activity's network layer: page calls arrive as argument lists or
 * JSON strings, become a PacketBuffer plus NetworkOptions, and go out through
 * callerObject.requestData. Replies come back through wnResponseDataToWeb and
 * wnResponseSocketDataToWeb, which write JavaScript calls into the page. The resource update flow
 * has its own path: wnRequestAppUpdating checks the license hash and posts the stored version, and
 * wnResponseDataToWeb recognises the reply by its URI. It then forces an app update, reports a
 * check result, starts a ResourceUpdater, or finishes first-run bookkeeping. ucallBack,
 * extNativeCallBack, returnAppInfo and returnLoginInfo carry state from the request to the later
 * UI-thread callbacks.
 */
package m.client.library.addon.net;

import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import config.AppConfig;

import app.config.AppConfigLoader;
import app.config.PacketBuffer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import morpheus.client.android.library.core.control.BaseInterface;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import network.NetworkOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.webview.ResourceUpdater;

import app.util2.AppUtils;
import app.util2.AesUtil;
import app.util2.DeviceUtils;
import app.util2.FileUtil;
import app.util2.Md5Utils;
import app.util2.LogHelper;
import app.util2.Logger;

/**
 * Every method works through callerObject, which sends requests and runs UI work, webView, and
 * commHandle. commHandle holds the update server name, deploy mode, license data and the
 * per-server settings.
 */
public class WNInterfaceNet extends BaseInterface {
	
	 /**
	  * Static, so the banner below is logged once per process rather than once per bridge
	  * instance.
	  */
	 private static boolean bannerShown;
	 
	    /**
	     * Starts from an empty string, so a null object or a missing or JSON-null key yields "".
	     * The value is cast to String, so the key must hold a JSON string.
	     */
	    private String getStringValue(JSONObject json, String key, String defaultValue) {
	        String value = "";
	        if (json != null && !json.isNull(key)) {
	            try {
	                value = (String) json.get(key);
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }
	        return value == null ? defaultValue : value;
	    }

    String version = "version  \t\t[ 2.1.4.22 ]";
    /**
     * Banner texts written to the warning log by the first constructed instance.
     */
    String releaseDate = "release_date \t[ 2024.03.29 ]";
    String addonName = "name\t\t\t[ addon Net ]";

    
	/**
	 * Uses the configured update server and deploy mode, with no user info, no native listener,
	 * the server's default update URI and an empty tagId.
	 */
	public void wn2NetResUpdate() {
		wnRequestAppUpdating(commHandle.m_strUpdateServerName, commHandle.g_bDeployMode, "", null ,"", "", "", "");
	}
	
	/**
	 * Explicit server and deploy mode; every other option is left at its default.
	 */
	public void wnRequestAppUpdating(String targetServerName, String deployMode) {
		wnRequestAppUpdating(targetServerName, deployMode, "", null, "", "", "", "");
	}
	
	/**
	 * Reads the page keys server, mode, info and check. For example, {"mode":"DEV"} keeps the
	 * configured server and forces DEV. Malformed JSON falls back to the no-argument update.
	 */
	public void wn2NetResUpdate(String jsonData) {
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			
			String server = jsonObj.optString("server");
			String mode = jsonObj.optString("mode");			
			String header = jsonObj.optString("info");
			String isCheckLicense = jsonObj.optString("check");
			
			String targetServer = "";
			String deployMode = "";
			// When both keys are empty the configured values are used silently. Otherwise each
			// missing one is filled separately and the result is logged.
			if(TextUtils.isEmpty(server)&&TextUtils.isEmpty(mode)) {
				targetServer = commHandle.m_strUpdateServerName;
				deployMode = commHandle.g_bDeployMode;				
			}else {
				targetServer = (TextUtils.isEmpty(server)?commHandle.m_strUpdateServerName:server);
			    deployMode   = (TextUtils.isEmpty(mode)?commHandle.g_bDeployMode:mode);	
			    LogHelper.i("CUSTOM TARGET SERVER NAME [" + targetServer + "]");
			    LogHelper.i("CUSTOM DEPLOYMODE [" + deployMode + "]");
			}
			
			// The page's "check" value travels in the tagId slot. A value of "Y" makes
			// wnResponseDataToWeb report a check result instead of downloading files.
			wnRequestAppUpdating(targetServer, deployMode, header, null ,"", "", "", isCheckLicense);  	
			
		}catch(JSONException e){
			wn2NetResUpdate();
		}
		
	}
	/**
	 * A non-empty loginInfo switches the request to login mode: it sends loginInfo and the stored
	 * version list instead of a single version, and replies use the CBLogin* page functions. An
	 * empty deploy mode keeps the configured one.
	 */
	public void wnLoginUpdateResources(String targetServerName, String loginInfo) {
		wnRequestAppUpdating(targetServerName, "", "", null, "", "", loginInfo, "");      
	}
	
	/**
	 * Overload for native callers: when webView is null, the response path reports through this
	 * listener instead of page JavaScript.
	 */
	public void wnRequestAppUpdating(String targetServerName,String deployMode, AppUtils.ResourceUpdateListener caller) {
		wnRequestAppUpdating(targetServerName, deployMode, "", caller ,"", "", "", "");  
	}
	
	public void wnRequestAppUpdating(String targetServerName, String deployMode, String userInfo,
			AppUtils.ResourceUpdateListener extNativeCallBack, String customUri, String callbackFunction, String loginInfo,
			String tagId) {
		// Login mode is decided only by loginInfo being non-empty; a null or "" value means a
		// plain version check.
		boolean isRequireLogin = loginInfo != null && loginInfo.length() > 0;
		
		Log.i("UpdateResource", "Start updating resource files..");
		// Stored on the instance because the response arrives later in wnResponseDataToWeb, which
		// falls back to this listener when no WebView exists.
		this.extNativeCallBack = extNativeCallBack;
		// ucallBack is created once and then reused, so later calls keep the login mode chosen by
		// the first call that created it.
		if (ucallBack == null) {
			ucallBack = createResUpdateCallback(isRequireLogin);
		}
		
		try {
			// the license file in the assets must match the registered MD5 hash
			byte[] licenseBytes = FileUtil.readFileFromAsset(callerObject, commHandle.g_strLicenseFilePath);
			// The comparison ignores case by uppercasing both hashes. On a mismatch nothing is
			// sent. A failure while reading or hashing the license falls to the outer catch and is
			// reported as LICENSE_IS_NOT_EXISTENCE.
			if (!commHandle.g_strLMD5.toUpperCase().equals(Md5Utils.getMD5Hash(licenseBytes).toUpperCase())) {
				ucallBack.onFail("BROKEN_INTEGRITY_OF_LICENSE", null);
				return;
			}
			
			// Any failure from here on, such as a non-numeric partition count or invalid loginInfo
			// JSON, is reported as NORMAL_ERROR.
			try {
				String currentVersion = AppUtils.getVariableFromStorage("CF_CURRENT_VERSION",
						callerObject.getApplicationContext());
				String partitionCount = AppUtils.getVariableFromStorage("CF_CURRENT_PARTITION_COUNT",
						callerObject.getApplicationContext());
				// On a first run nothing is stored, so "0" is saved and used. A non-numeric stored
				// value would make parseInt throw.
				if (partitionCount.equals("")) {
					AppUtils.setVariableToStorage("CF_CURRENT_PARTITION_COUNT", "0", callerObject);
					partitionCount = "0";
				}
				gUpdatedpartitionCount = Integer.parseInt(partitionCount);
				
				Logger.i("UpdateResource", "CF_CURRENT_VERSION [" + currentVersion + "]");
				Logger.i("UpdateResource", "CF_CURRENT_VERSION [" + currentVersion + "]");
				Logger.i("UpdateResource_partition_count", "CF_CURRENT_PARTITION_COUNT [" + partitionCount + "]");
				
				// Defaults to "1". Only DEV maps to "0"; REAL and any other configured value give
				// "1".
				String manifestDeploy = "1";
				if (commHandle.g_bDeployMode.trim().toUpperCase().equals("DEV")) {
					manifestDeploy = "0";
				} else if (commHandle.g_bDeployMode.trim().toUpperCase().equals("REAL")) {
					manifestDeploy = "1";
				}
				Logger.i("UpdateResource", "Manifest deploy [" + commHandle.g_bDeployMode + "] [" + manifestDeploy + "]");
				
				// A per-call deploy mode overrides the configured one only when it is DEV or REAL.
				// For example, "test" leaves the configured value in place.
				String deploy = manifestDeploy;
				if (!TextUtils.isEmpty(deployMode)) {
					if (deployMode.trim().toUpperCase().equals("DEV")) {
						Logger.i("UpdateResource", "Web API deploy [" + deployMode + "] [0]");
						deploy = "0";
					} else if (deployMode.trim().toUpperCase().equals("REAL")) {
						Logger.i("UpdateResource", "Web API deploy [" + deployMode + "] [1]");
						deploy = "1";
					}
				}
				
				String userInfoValue = !TextUtils.isEmpty(userInfo) ? userInfo : "";
				commHandle.g_arrDummy.replace("[", "").replace("]", "").split(",");
				// Sixteen random characters followed by commHandle.g_strSN, encrypted with
				// AesUtil, so the rsp token differs on each request.
				String plainRsp = DeviceUtils.getRandomString(16) + commHandle.g_strSN;
				String encryptedRsp = new AesUtil().encrypt(plainRsp);
				
				JSONObject requestInfo = new JSONObject();
				// Login mode sends loginInfo as a JSON object plus update_check_files. When no
				// version list is stored, "[]" is both sent and saved.
				if (isRequireLogin) {
					requestInfo.put("loginInfo", new JSONObject(loginInfo));
					String versionList = AppUtils.getVariableFromStorage("CF_CURRENT_VERSION_LIST",
							callerObject.getApplicationContext());
					if (versionList == null || versionList.length() < 1) {
						versionList = "[]";
						AppUtils.setConfigInfomation("CF_CURRENT_VERSION_LIST", "[]", callerObject);
					}
					requestInfo.put("update_check_files", new JSONArray(versionList));
				} else {
					requestInfo.put("version", currentVersion);
				}
				requestInfo.put("deploy", deploy);
				requestInfo.put("userInfo", userInfoValue);
				requestInfo.put("rsp", encryptedRsp);
				Logger.i("IF", "Request infos[" + requestInfo.toString() + "]");
				
				// The update URI is chosen in this order: customUri, then the server's
				// RESOURCEUPDATEURI, then "rsc.auto_update". wnResponseDataToWeb repeats the
				// server lookup to recognise the reply, so a custom URI that differs from it is
				// not treated as an update reply.
				HashMap<String, Object> selectedNetInfo = commHandle.getSelectedNetInfo(targetServerName);
				String requestUri = "rsc.auto_update";
				try {
					String uri;
					if (customUri != null && customUri.length() > 0) {
						uri = customUri;
					} else {
						uri = (String) selectedNetInfo.get("RESOURCEUPDATEURI");
					}
					if (uri != null && uri.length() > 0) {
						requestUri = uri;
					}
				} catch (Exception ex) {
					Logger.i("NAVITE_INTERFACE", ex.toString());
				}
				
				PacketBuffer buffer = new PacketBuffer(requestInfo.toString());
				// By the argument order used elsewhere in this class, the options are: no
				// encryption, no indicator, the checking message, no dummy, no retarget or
				// template, cancelable, the given tagId, timeout -1, POST, userData "{}" and no
				// href.
				NetworkOptions options = new NetworkOptions(false, false,
						AppUtils.getResourceString(callerObject, "mp_addon_net_ext_resource_update_checking"), false,
						callerObject.getClassId(), targetServerName, "", "", true, tagId, -1, "POST", "{}", "");
				
				// Only when both a custom URI and a callback name are given does the reply go to
				// that page callback. Otherwise the fixed callback name "C" is sent.
				if (customUri != null && customUri.length() > 0 && callbackFunction != null && callbackFunction.length() > 0) {
					callerObject.requestData(requestUri, callbackFunction, buffer, options);
					return;
				}
				callerObject.requestData(requestUri, "C", buffer, options);
			} catch (Exception e) {
				e.printStackTrace();
				ucallBack.onFail("NORMAL_ERROR", e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ucallBack.onFail("LICENSE_IS_NOT_EXISTENCE", e);
		}
	}
	
    /**
     * The static flag keeps the banner to the first construction, however many pages create a
     * bridge.
     */
    public WNInterfaceNet(AbstractActivity caller, WebView webView) {
        super(caller, webView);
    	if (!bannerShown) {
            LogHelper.w("version  \t\t[ 2.1.4.22 ]");
            LogHelper.w(releaseDate);
            LogHelper.w(addonName);
            
            bannerShown = true;
        }
       
    }

	/**
	 * Each "Y" flag becomes true and any other value false. An empty sendData sends no body,
	 * because the buffer stays null. A non-numeric timeOut, or a null argument, throws inside the
	 * try, so the error is only logged and no request is made.
	 */
	public synchronized void wnRequestSocketDataToServer(String targetServerName, String url, String callbackFn, String sendData,
			String templeteData, String isSendDataEncrypt, String isIndicator, String indicatorMessage, String isDummy, String retargetURL,
			String isRequestCancelable, String tagId, String userData, String timeOut) {

		try {

			PacketBuffer buffer = null;
			if (sendData.length() > 0)
				buffer = new PacketBuffer(sendData);

			NetworkOptions options = new NetworkOptions(isSendDataEncrypt.equals("Y"), isIndicator.equals("Y"),
					indicatorMessage, isDummy.equals("Y"), callerObject.getClassId(), targetServerName, retargetURL,
					templeteData, isRequestCancelable.equals("Y"), tagId, Integer.valueOf(timeOut), "POST", userData, "");

			callerObject.requestData(url, callbackFn, buffer, options);
		} catch (Exception e) {
			Logger.printTrace(e);
		}
	}
    
	/**
	 * Returns the stored resource state to the default version. It clears the version list and
	 * version code and marks the app as first executing, so the next update check starts from the
	 * default version.
	 */
	public void wnResetResourceVersion(){
		Logger.i("ResetResourceVersion", "CF_CURRENT_VERSION ["+AppUtils.getConfigInfomation("CF_CURRENT_VERSION", callerObject)+"] to [" + commHandle.g_strDefaultAppVersion + "]");
		
		AppUtils.setConfigInfomation("CF_CURRENT_VERSION", commHandle.g_strDefaultAppVersion, callerObject);
		AppUtils.setConfigInfomation("CF_CURRENT_VERSION_LIST", "", callerObject);
		AppUtils.setConfigInfomation("CF_CURRENT_VERSIONCODE", "", callerObject);
		AppUtils.setConfigInfomation("CF_IS_FIRST_EXECUTING", "Y", callerObject);
		AppConfigLoader.getInstance().g_bFirstExecuting = true;
	}
	
	/**
	 * Capitalised variant with fixed values: no dummy data, no retarget URL and timeout "-1". It
	 * then prints the server name and userData to standard output.
	 */
	public synchronized void WNRequestSocketDataToServer(String targetServerName, String url, String callbackFn, String sendData,
			String templeteData, String isSendDataEncrypt, String isIndicator, String indicatorMessage,
			String isRequestCancelable, String tagId, String userData) {
		wnRequestSocketDataToServer(targetServerName, url, callbackFn, sendData, templeteData, isSendDataEncrypt, isIndicator,
				indicatorMessage, "N", "", isRequestCancelable, tagId, userData, "-1");

		System.out.println("targetServerName: " + targetServerName);
		System.out.println("userData: " + userData);

	}
	
	/**
	 * Returns the fixed string SUCCESS once the reset has run; an exception from the reset would
	 * propagate to the caller.
	 */
	public String wn2NetResetResourceVersion() {
		
		wnResetResourceVersion();
		
		LogHelper.i("SUCCESS RESOURCE RESET");
		
		return "SUCCESS";
	}
	
	/**
	 * Every key read with getString is required; if any is missing, the JSONException is printed
	 * and nothing is sent. Only retargetUrl (default "") and timeout (default "-1") are optional.
	 * getString turns a number into text, so timeout 3000 becomes "3000".
	 */
	public synchronized void wn2NetSocketSend(String jsonData){

		try
		{
			JSONObject jsonObj = new JSONObject(jsonData);
			
			String server 			= jsonObj.getString("server");
			String trcode 			= jsonObj.getString("trcode");
			String successCallback 	= jsonObj.getString("success");
			String data 			= jsonObj.getString("data");
			String templeteData = jsonObj.getString("templeteData");
			String isEncrypt 		= jsonObj.getString("isEncrypt");
			String isIndicator 		= jsonObj.getString("isIndicator");
			String indicatorMessage = jsonObj.getString("indicatorMessage");
			String isDummy 			= jsonObj.getString("isDummy");
			String retargetURL 		= jsonObj.has("retargetUrl")? jsonObj.getString("retargetUrl") : "";
			String isCancelable 	= jsonObj.getString("isCancelable");
			String tagId 			= jsonObj.getString("tagId");
			String timeOut	= jsonObj.has("timeout") ? jsonObj.getString("timeout")+"" : "-1";
			String userData 			= jsonObj.getString("userData");
			
			wnRequestSocketDataToServer(server, trcode, successCallback, data, templeteData	, isEncrypt, isIndicator, indicatorMessage, isDummy, retargetURL, isCancelable, tagId, userData, timeOut);
			
		}catch(JSONException e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns a JSON status string: SUCCESS after cookies are removed and flushed and the session
	 * value is emptied, or FAIL with an error message if any step throws.
	 */
	public synchronized String wn2NetCookieClear(){
        
        JSONObject returnData = new JSONObject();

		try{
			// The WebView clean-up is posted to the UI thread and is not awaited, so it may run
			// after this method has returned. Exceptions there are swallowed.
			callerObject.runOnUiThread(new Runnable() {
	            @Override public void run() {
	        		try{
	            	// Passing true also deletes the WebView's disk cache files, not only memory.
	            	webView.clearCache(true);
	            	webView.clearHistory();
	            	webView.clearFormData();
	        		}catch(Exception e){
	        			 
	        		}
	            }
			});
			// Cookie removal is asynchronous, and its callback ignores the result. flush then asks
			// the cookie store to persist the current state.
			CookieManager.getInstance().removeAllCookies(new ValueCallback() {
				@Override
				public void onReceiveValue(Object value) {
				}
				public void onReceiveValue(Boolean value) {
					value.toString();
				}
			});
			
        CookieManager.getInstance().flush();
        
        // The value under the session key is set to an empty string, with the flag argument true.
        AppUtils.setVariable(AppUtils.getSessionKey(callerObject), "", true);
        
        returnData.put("status", "SUCCESS");
		}catch(Exception e){
			try
			{
				returnData.put("status", "FAIL");
				returnData.put("error", "wn2NetCookieClear failed.");
			}catch(JSONException ex){
				ex.printStackTrace();
			}
		}
	
		return returnData.toString();
		
	}
	
	/**
	 * Returns PROCESSING as soon as the request is handed off; the reply reaches the page later
	 * through wnResponseDataToWeb. Missing keys or a non-numeric timeout give FAIL.
	 */
	public synchronized String wn2NetHttpSend(String jsonData){

			JSONObject returnData = new JSONObject();
			String retargetUrl = "";
		
			try
			{
				JSONObject jsonObj = new JSONObject(jsonData);
				
				String server 			= jsonObj.getString("server");
				String path 			= jsonObj.getString("path");
				String method 			= jsonObj.getString("method");
				String success 			= jsonObj.getString("success");
				String error 			= jsonObj.getString("error");
				String data 			= jsonObj.getString("data");
				String isEncrypt 		= jsonObj.getString("isEncrypt");
				String isIndicator 		= jsonObj.getString("isIndicator");
				String indicatorMessage = jsonObj.getString("indicatorMessage");
				String isDummy 			= jsonObj.getString("isDummy");
				
				// Both spellings are accepted; if both are present, the lowercase retargetUrl
				// wins.
				if(jsonObj.has("retargetUrl")){
					retargetUrl = jsonObj.getString("retargetUrl");					
				}else if(jsonObj.has("retargetURL")){
					retargetUrl = jsonObj.getString("retargetURL");					
				}
				
				String isCancelable 		= jsonObj.getString("isCancelable");
				String tagId 			= jsonObj.getString("tagId");
				String timeOut 		= jsonObj.getString("timeout");
				// For example, error "onErr" with userData "{}" becomes {"errorHandler":"onErr"}.
				// userData that does not start with "{", or that already names an errorHandler, is
				// left unchanged.
				String userData 			= jsonObj.getString("userData");
				// MainActivity.handlingError calls the page's error callback named in userData's "errorHandler"
				if (error.length() > 0 && userData.trim().startsWith("{") && !new JSONObject(userData).has("errorHandler"))
					userData = new JSONObject(userData).put("errorHandler", error).toString();
				String href = jsonObj.getString("href");
				
				// Set before the call because wnRequestJsonDataToServer catches and logs its own
				// failures; a failure there still leaves the status PROCESSING.
				returnData.put("status", "PROCESSING");
				
				wnRequestJsonDataToServer(server, path, success, data, isEncrypt, isIndicator, indicatorMessage, isDummy, retargetUrl, isCancelable, tagId, Integer.parseInt(timeOut), userData, method, href);
				
				
			}catch(Exception e){
				e.printStackTrace();
				try
				{
					returnData.put("status", "FAIL");
					returnData.put("error", "wn2NetHttpSend failed.");
				}catch(JSONException ex){
					ex.printStackTrace();
				}
			}
		
			return returnData.toString();
		
	}
	
	/**
	 * Same conversion as the socket request, but the caller supplies the HTTP method and href, the
	 * timeout is already an int, and no template is sent.
	 */
	public synchronized void wnRequestJsonDataToServer(String targetServerName, String url, String callbackFn, String sendData,
			 String isSendDataEncrypt, String isIndicator, String indicatorMessage, String isDummy, String retargetURL,
			String isRequestCancelable, String tagId, int timeOut, String userData, String method, String href) {

		try {

			PacketBuffer buffer = null;
			if (sendData.length() > 0)
				buffer = new PacketBuffer(sendData);

			NetworkOptions options = new NetworkOptions(isSendDataEncrypt.equals("Y"), isIndicator.equals("Y"),
					indicatorMessage, isDummy.equals("Y"), callerObject.getClassId(), targetServerName, retargetURL, "",
					isRequestCancelable.equals("Y"), tagId, timeOut, method, userData, href);
			callerObject.requestData(url, callbackFn, buffer, options);
		} catch (Exception e) {
			Logger.printTrace(e);
		}
	}

	/**
	 * Overload without a timeout; it passes "-1".
	 */
	public synchronized void wnRequestSocketDataToServer(String targetServerName, String url, String callbackFn, String sendData,
			String templeteData, String isSendDataEncrypt, String isIndicator, String indicatorMessage, String isDummy,
			String retargetURL, String isRequestCancelable, String tagId, String userData) {
		wnRequestSocketDataToServer(targetServerName, url, callbackFn, sendData, templeteData, isSendDataEncrypt, isIndicator,
				indicatorMessage, isDummy, retargetURL, isRequestCancelable, tagId, userData, "-1");

	}
	
	/**
	 * Handles every reply. A reply to the server's resource-update URI drives the update flow. Any
	 * other reply is passed to the page's WNResponseJsonDataFromServer.
	 */
	public void wnResponseDataToWeb(final String url, final String callbackFn, final String result, final NetworkOptions netOptions) {

		// The URI is recomputed the same way as in wnRequestAppUpdating, without customUri, so the
		// two sides agree on which URL marks an update reply.
		final HashMap<String, Object> hash = commHandle.getSelectedNetInfo(netOptions.targetServerName);
		
		LogHelper.i("" + AppConfig.useTimeout);
        String setDownloadUri = "rsc.auto_update";
	
        try {
            setDownloadUri = (String) hash.get("RESOURCEUPDATEURI");

            if (setDownloadUri == null || setDownloadUri.length() < 1) {
                setDownloadUri = "rsc.auto_update";
            }
        } catch (Exception ex) {
        	Logger.i("NAVITE_INTERFACE", ex.toString());
        }
 
		if (url.equals(setDownloadUri)) {
			try {
				JSONObject appVersionJson;
				
                // Kept in a field because the UI-thread runnables below read it when they run, not
                // when they are created. If the reply is not valid JSON, the catch skips to the
                // resource step.
                returnAppInfo = new JSONObject(result);
				appVersionJson = new JSONObject();

				boolean isRequireLogin = false;
                // A loginInfo object in the reply selects the CBLogin* page functions and is kept
                // in returnLoginInfo for them.
                if (returnAppInfo.has("loginInfo")) {
                	returnLoginInfo = returnAppInfo.getJSONObject("loginInfo");
                    isRequireLogin = true;
                }
                
                if(ucallBack == null){
                	ucallBack = createResUpdateCallback(isRequireLogin);
                }
                
                Object appVersionInfoObj = null;
                if (returnAppInfo.has("app_version_info")) {
                    appVersionInfoObj = returnAppInfo.get("app_version_info");
                }else{
                	LogHelper.e("*************** app_version_info is null ***************");
                }

                JSONObject appVersionInfo = null;
                // The server may send app_version_info as an object or as an array; for an array,
                // only the first element is used.
                if (appVersionInfoObj != null) {
                    if (appVersionInfoObj instanceof JSONObject)
                        appVersionInfo = (JSONObject) returnAppInfo.get("app_version_info");
                    else
                        appVersionInfo = (JSONObject) ((JSONArray) returnAppInfo.get("app_version_info")).get(0);
                }

                JSONObject notice_json = null;
                if (!returnAppInfo.isNull("notice")) {
                    notice_json = (JSONObject) returnAppInfo.get("notice");
                }

                // The four version values are written both into a normalised app_version_info
                // object and at the top level of the reply, so the page can read either.
                String clientAppVersion = DeviceUtils.getAppVersion(callerObject);
                String currentAppVersion = getStringValue(appVersionInfo, "current_app_version", "");
                String requireAppVersion = getStringValue(appVersionInfo, "required_app_version", ""); 
                String downMarketUrl = getStringValue(appVersionInfo, "download_market_url", "");

                appVersionJson.put("client_app_version", clientAppVersion);
                appVersionJson.put("current_app_version", currentAppVersion);
                appVersionJson.put("required_app_version", requireAppVersion);
                appVersionJson.put("download_market_url", downMarketUrl);
                returnAppInfo.put("app_version_info", appVersionJson);
                
                if(notice_json!=null) {
                	returnAppInfo.put("notice", notice_json);
                }
                if(returnAppInfo.has("notice_list")) {
                	returnAppInfo.put("notice_list", returnAppInfo.get("notice_list"));
                }
                
                returnAppInfo.put("client_app_version", clientAppVersion);
                returnAppInfo.put("current_app_version", currentAppVersion);
                returnAppInfo.put("required_app_version", requireAppVersion);
                returnAppInfo.put("download_market_url", downMarketUrl);
                
                int clientVer = 0;
               
      		 	// A positive result other than 99 takes the forced-update branch and returns
      		 	// before any resource files are handled.
      		 	clientVer = DeviceUtils.compareToVersion(clientAppVersion, requireAppVersion);
      		 	
      		 	// 99 is the comparison error code
      		 	if (clientVer > 0 && clientVer != 99) {
	                 try{
	                     LogHelper.i(returnAppInfo.toString(2));
	                 }catch(Exception e2){
	                     
	                 }
	                 final boolean requireLogin = isRequireLogin;
                     // tagId "Y" means check only: app_version_info and update_files are removed
                     // before CB*Check is called. Otherwise CB*Files gets FORCED_APP_UPDATING with
                     // the full object.
                     if(!TextUtils.isEmpty(netOptions.tagId) && netOptions.tagId.equals("Y")){
                        if(!returnAppInfo.isNull("app_version_info"))
                        	returnAppInfo.remove("app_version_info");
                        
                        if(!returnAppInfo.isNull("update_files"))
                        	returnAppInfo.remove("update_files");

                         // Page calls must run on the UI thread. Without a WebView, the native
                         // listener receives the same status and JSON.
                         callerObject.runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 if(webView != null) {
                                     if (requireLogin) {
                                         webView.loadUrl("javascript:" + "CBLoginUpdateResourceCheck('" + "FORCED_APP_UPDATING" + "', JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "), JSON.parse(" + JSONObject.quote(returnLoginInfo.toString()) + "));");
                                     } else
                                         webView.loadUrl("javascript:" + "CBUpdateResourceCheck('" + "FORCED_APP_UPDATING" + "' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "));");
                                 }else{
                                     extNativeCallBack.cbUpdateResourceFiles("FORCED_APP_UPDATING", returnAppInfo.toString());
                                 }
                             }
                         });                            
                     }else{
                    	 callerObject.runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 if(webView != null) {
                                     if (requireLogin) {
                                         webView.loadUrl("javascript:" + "CBLoginUpdateResourceFiles('" + "FORCED_APP_UPDATING" + "', JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "), JSON.parse(" + JSONObject.quote(returnLoginInfo.toString()) + "));");
                                     } else
                                         webView.loadUrl("javascript:" + "CBUpdateResourceFiles('" + "FORCED_APP_UPDATING" + "' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "));");
                                 }else{
                                     extNativeCallBack.cbUpdateResourceFiles("FORCED_APP_UPDATING", returnAppInfo.toString());
                                 }
                             }
                         });
                    }
                     
                 	return;
            	}
                
			}catch(Exception e){
                e.printStackTrace();
                Logger.i("NAVITE_INTERFACE",  "APP VERSION CHECK AUTO_UPDATE 를 지원하지 않습니다.");
			}

            try {
            	commHandle.g_bIsCheckedLicense = true;
				// Reparsed from the raw reply, so the file list is read independently of the edits
				// made to returnAppInfo above.
				JSONObject returnAppInfo_Update = new JSONObject(result);
				
				JSONArray files = null;
				if (returnAppInfo_Update.has("update_files"))
					files = (JSONArray) returnAppInfo_Update.get("update_files");	
				boolean isRequireLogin = false;
                if (returnAppInfo_Update.has("loginInfo")) {
                	returnLoginInfo = returnAppInfo_Update.getJSONObject("loginInfo");
                	isRequireLogin = true;
                }

				// Copies the files into an array for sorting and adds up total_file_size.
				// Non-numeric sizes are skipped: sizes "100", "abc" and "50" total 150.
				JSONObject temp = null;
				int arrLength = files != null ? files.length() : 0;
				JSONObject[] jsonObjectsArr = new JSONObject[arrLength];
				long totalFileSize = 0;
				if (files != null) {
					for (int i = 0; i < files.length(); i++) {
						temp = files.getJSONObject(i);
						jsonObjectsArr[i] = temp;
						try{
							totalFileSize += Long.parseLong(temp.optString("total_file_size"));	
						}catch(Exception e){}
						
						
					}

					// 파일정보를 버전에 따라서 정렬(오름차순)
					Arrays.sort(jsonObjectsArr, new Comparator<JSONObject>() {
						@Override
						public int compare(JSONObject o1, JSONObject o2) {
							// Versions compare as strings, so equal-width values sort numerically:
							// 000009 comes before 000010.
							String temp1 = null;
							String temp2 = null;
							try {
								temp1 = o1.getString("version");
								temp2 = o2.getString("version");
							} catch (Exception e1) {
							}

							return temp1.compareTo(temp2);
						}
					});
				}

				// Check-only mode reports sizes and versions without downloading, then returns.
				if(!TextUtils.isEmpty(netOptions.tagId) && netOptions.tagId.equals("Y")){
					returnAppInfo.put("total_file_size", String.valueOf(totalFileSize));
					if(!returnAppInfo.isNull("app_version_info"))
						returnAppInfo.remove("app_version_info");

					if(!returnAppInfo.isNull("update_files"))
						returnAppInfo.remove("update_files");

					// The stored version is zero-padded to six digits: "42" becomes "000042", and
					// an empty value becomes "000000". A non-numeric value throws, and the
					// exception is logged by the outer catch.
					String current_res_version = "";
					String current_version = AppUtils.getConfigInfomation("CF_CURRENT_VERSION", callerObject);
					if(TextUtils.isEmpty(current_version)){
						current_res_version = String.format("%06d", Long.parseLong("0"));
					}else{
						current_res_version = String.format("%06d", Long.parseLong(AppUtils.getConfigInfomation("CF_CURRENT_VERSION", callerObject)));
					}

					// After the ascending sort, the last element holds the highest version, which
					// is reported as the download target.
					if (files != null && files.length() > 0) {
						returnAppInfo.put("download_res_version", jsonObjectsArr[jsonObjectsArr.length-1].getString("version"));
						returnAppInfo.put("current_res_version", current_res_version);
						returnAppInfo.put("update", true);
					}else{
						returnAppInfo.put("download_res_version", current_res_version);
						returnAppInfo.put("current_res_version", current_res_version);
						returnAppInfo.put("update", false);

						int versionCode = 0;
						try {
							PackageInfo pInfo = callerObject.getPackageManager().getPackageInfo(callerObject.getPackageName(), 0);
							versionCode = pInfo.versionCode;
						} catch (Exception e) {
							Logger.e("NAVITE_INTERFACE",  "versionCode error.");
						}

						AppUtils.setConfigInfomation("CF_CURRENT_VERSIONCODE", String.valueOf(versionCode), callerObject);
						AppUtils.setConfigInfomation("CF_IS_FIRST_EXECUTING", "N", callerObject);
						commHandle.g_bFirstExecuting = false;
						// The root directory is cleared before setApplicationContext is called
						// again.
						commHandle.g_strRootDir = null;
						commHandle.setApplicationContext(callerObject);
					}
					
					try{
                        LogHelper.i(returnAppInfo.toString(2));
                    }catch(Exception e2){

                    }
                    final boolean requireLogin = isRequireLogin;
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(webView != null) {
								if (requireLogin) {
									webView.loadUrl("javascript:" + "CBLoginUpdateResourceCheck('" + "IS_RESOURCE_UPDATE" + "', JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "), JSON.parse(" + JSONObject.quote(returnLoginInfo.toString()) + "));");
								} else
									webView.loadUrl("javascript:" + "CBUpdateResourceCheck('" + "IS_RESOURCE_UPDATE" + "' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "));");
							}else{
								extNativeCallBack.cbUpdateResourceFiles("IS_RESOURCE_UPDATE", returnAppInfo.toString());
							}
						}
					});
					return;
				}

				// The sorted files are handed to a new ResourceUpdater together with the root
				// directory, server name, ucallBack and activity; the object is not kept here.
				if (files != null && files.length() > 0) {	
					new ResourceUpdater(jsonObjectsArr, commHandle.g_strRootDir, netOptions.targetServerName, ucallBack, callerObject);
				}else{
					// res 가 0 일때 실행되야 할 함수
					int versionCode = 0;
					try {
						PackageInfo pInfo = callerObject.getPackageManager().getPackageInfo(callerObject.getPackageName(), 0);
						versionCode = pInfo.versionCode;
					} catch (Exception e) {
						Logger.e("NAVITE_INTERFACE",  "versionCode error.");
					}
					
					AppUtils.setConfigInfomation("CF_CURRENT_VERSIONCODE", String.valueOf(versionCode), callerObject);
					AppUtils.setConfigInfomation("CF_IS_FIRST_EXECUTING", "N", callerObject);
					commHandle.g_bFirstExecuting = false;
					commHandle.g_strRootDir = null;
					commHandle.setApplicationContext(callerObject);
					
					//종료 후 처리
					final boolean requireLogin = isRequireLogin;
					callerObject.runOnUiThread(new Runnable() {
						public void run() {	
							// startPageUpdateFlag turns one reply into SUCCESS_AND_REFRESH and is
							// then cleared, so later replies report plain SUCCESS.
							if (commHandle.startPageUpdateFlag) {
								if (webView != null) {
									if (requireLogin) {
										webView.loadUrl("javascript:" + "CBLoginUpdateResourceFiles('" + "SUCCESS_AND_REFRESH" + "' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "), JSON.parse(" + JSONObject.quote(returnLoginInfo.toString()) + "));");
									} else
										webView.loadUrl("javascript:" + "CBUpdateResourceFiles('" + "SUCCESS_AND_REFRESH" + "' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "));");
								} else {
									extNativeCallBack.cbUpdateResourceFiles("SUCCESS_AND_REFRESH", returnAppInfo.toString());
								}
								commHandle.startPageUpdateFlag = false;
							} else {
								if (webView != null) {
									if (requireLogin) {
										webView.loadUrl("javascript:" + "CBLoginUpdateResourceFiles('" + "SUCCESS" + "' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "), JSON.parse(" + JSONObject.quote(returnLoginInfo.toString()) + "));");
									} else
										webView.loadUrl("javascript:" + "CBUpdateResourceFiles('" + "SUCCESS" + "' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "));");
								} else {
									extNativeCallBack.cbUpdateResourceFiles("SUCCESS", returnAppInfo.toString());
								}
							}

						}
					});
				}   
			}catch(Exception e){
            	
                // Covers parse failures, a non-numeric stored version and errors from
                // ResourceUpdater construction; it only logs, so the page gets no callback.
                Logger.printTrace(e);
                Logger.i("NAVITE_INTERFACE",  "Resource Update 중 오류가 발생하였습니다.");
               
			}
            
		}else {
		
			// callbackFn is inserted unquoted as a JavaScript expression, while result and
			// userData are quoted. For example, url a.b, callbackFn onDone and tagId t1 give
			// WNResponseJsonDataFromServer('a.b', onDone, "<result>", 't1', "{}");.
			callerObject.runOnUiThread(new Runnable() {
	        	public void run() {	
	        		final StringBuffer script = new StringBuffer();
					final String tagId = netOptions != null ? netOptions.tagId : "";
			        final String userData = netOptions != null ? netOptions.userData : "{}";
					
			        // With useTimeout, the call is wrapped in setTimeout and runs 500 ms later.
			        if (AppConfig.useTimeout) {
			            script.append("javascript:setTimeout( function() {");
			        }
			        script.append("WNResponseJsonDataFromServer('").append(url).append("', ").append(callbackFn).append(", ").append(JSONObject.quote(result)).append(", '")
			                .append(tagId).append("', ").append(JSONObject.quote(userData));
			        
			        script.append(");");
			        
			        if (AppConfig.useTimeout) {
			            script.append("}, 500);");
			        }
			        
			        // When no WebView is attached, the script goes to the MainActivity's WebView,
			        // if there is one; otherwise the reply is dropped.
			        if (webView != null) {
                        webView.evaluateJavascript(script.toString(), new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                if (value != null) {
                                    LogHelper.v(value);
                                }
                            }
                        });
				} else if (callerObject instanceof MainActivity) {
			        	if (((MainActivity) callerObject).getWebView() != null) {
                            ((MainActivity) callerObject).getWebView().evaluateJavascript(script.toString(), new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    if (value != null) {
                                        LogHelper.v(value);
                                    }
                                }
                            });
						}
					}
	        	}    
	        });	
		}
	}
	
	/**
	 * Socket replies go to WNResponseSocketDataFromServer with the same argument layout. They are
	 * sent through loadUrl with a javascript: prefix and never delayed.
	 */
	public void wnResponseSocketDataToWeb(final String url, final String callbackFn, final String result, final NetworkOptions options) {	
		callerObject.runOnUiThread(new Runnable() {
        	public void run() {
        		final StringBuffer script = new StringBuffer();
        		
        		String tagId = options != null ? options.tagId : "";
        		String userData = options != null ? options.userData : "{}";
        		script.append("javascript:").append("WNResponseSocketDataFromServer('").append(url).append("', ").append(callbackFn).append(", ").append(JSONObject.quote(result)).append(", '")
        		.append(tagId).append("', ").append(JSONObject.quote(userData)).append(");");
        		
        		if (webView != null) 
        			webView.loadUrl(script.toString());
        		else if(callerObject instanceof MainActivity) {
        			if (((MainActivity)callerObject).getWebView() != null) ((MainActivity)callerObject).getWebView().loadUrl(script.toString());
        		}
        	}
		});
		
	}
	
	/**
	 * Requires targetServerName, mode, info and callbackFunction; a missing key is logged and
	 * nothing is sent. The fixed custom URI and callback send the reply straight to that page
	 * callback, in non-login mode with an empty tagId.
	 */
	public void wnRequestAppVersion(String jsonData) {
		try {
			JSONObject options = new JSONObject(jsonData);
			
			wnRequestAppUpdating(options.getString("targetServerName"), options.getString("mode"), options.getString("info"), null, "/rest/api/res/version", options.getString("callbackFunction"), "", "");
			
		}catch(Exception e) {
			Logger.printTrace(e);
		}			
	}

}
