/*
 * Bridges JavaScript in a WebView to native FTP and HTTP file transfers. Each JavaScript-exposed
 * method parses a JSON parameter string and starts a transfer with a callback object. It then at
 * once returns a JSON status of "PROCESSING", or "FAIL" when parsing fails. The callbacks later
 * report results by loading "javascript:" URLs that call the page function named by the "finish"
 * or "progress" parameter, mostly posted through runOnUiThread. The HTTP download also shares two
 * fields: a progress dialog reference that is shown and dismissed on the UI thread, and a static
 * downloader that the cancel method reaches.
 */
package app.client.library.addon.netext;

import android.app.ProgressDialog;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.webview.HttpFileUploader;
import app.util2.LogHelper;
import app.util2.Logger;

import morpheus.client.android.library.core.control.CommonWebInterface;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web Native Interface 클래스 for Net Ext
 */
public class WNInterfaceNetExt extends CommonWebInterface {

	/**
	 * Static, so it is shared by all instances: the first constructor logs the version lines and
	 * sets it, and later instances skip the logging.
	 */
	private static boolean initialized = false;
	/**
	 * Static and replaced on every wn2NetHttpFileDownload call from any instance, so cancel acts
	 * on the most recently created downloader; before any download it is null.
	 */
	private static HttpDownloader downloader;
	String versionInfo = "version  \t\t[ 2.1.4.24 ]";
	String releaseDateInfo = "release_date \t[ 2022.10.24 ]";
	String addonNameInfo = "name\t\t\t[ addon NetExt ]";
	/**
	 * Only one dialog is tracked: a second show replaces the reference, and dismissProgressDialog
	 * acts on whichever dialog was stored last.
	 */
	ProgressDialog progressDialog = null;


	/**
	 * Constructor
	 * 
	 * @param callerObject 상위 Activity 객체
	 * @param webView 상위 Activity의 WebView 객체
	 */
	public WNInterfaceNetExt(AbstractActivity callerObject, WebView webView) {
		super(callerObject, webView);

		if(initialized == false)
		{
			LogHelper.w(versionInfo);
			LogHelper.w(releaseDateInfo);
			LogHelper.w(addonNameInfo);
			initialized = true;
		}
	}

	/**
	 * Show progress dialog
	 */
	public void showDownloadProgressDialog(final String title, final String message, final boolean indeterminate, final boolean cancelable)
	{
		// Dialog creation is posted to the UI thread because JavaScript interface methods are
		// invoked off the main thread; the reference is therefore assigned asynchronously, after
		// this method has already returned.
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
					progressDialog = ProgressDialog.show(callerObject, title, message, indeterminate, cancelable);
			}
		});
	}
	
	/**
	 * Destroy progress dialog
	 */
	private void dismissProgressDialog()
	{
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			// The null check turns dismissal into a no-op when no dialog was shown, which matters
			// because the HTTP download listener dismisses on every outcome, even when
			// useIndicator was not "Y".
			if(progressDialog != null) {
				try{
					progressDialog.dismiss();
					// Clearing the reference makes repeated dismiss calls harmless.
					progressDialog = null;
				}catch(Exception e)
				{
					Logger.printTrace(e);
				}
			}
			}
		});
	}
	

	/**
	 * FTP GET - Download
	 */
	@JavascriptInterface
	public String wn2NetFtpFileDownload(String paramInfo) {
		JSONObject resultJson = new JSONObject();
		String connectionInfo = null;
		String files = null;
		String progressCallbackUrl = null;
		String finishCallbackUrl = null;
		String willWaitResult = null;
		try {
			// getString throws JSONException for any missing key, so all five keys are required;
			// any missing one returns FAIL at once and starts no transfer.
			JSONObject param = new JSONObject(paramInfo);
			connectionInfo = param.getString("connectionInfo");
			files = param.getString("files");
			progressCallbackUrl = param.getString("progress");
			finishCallbackUrl = param.getString("finish");
			willWaitResult = param.getString("willWaitResult");
			resultJson.put("status", "PROCESSING");
		} catch (JSONException e) {
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("error", "Download is failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return resultJson.toString();
		}

		// Copied into final locals because the anonymous callback classes can only capture
		// effectively final variables.
		final String finishCallback = finishCallbackUrl;
		final String progressCallback = progressCallbackUrl;
		// download callback
		FtpTransferTask.FtpCallback callback = new FtpTransferTask.FtpCallback() {

			@Override
			public void onSuccess(String result) {
				Logger.i("Net", "ftp binary download success!! resultString[" + result + "]");
				JSONObject resultObject = new JSONObject();
				try {
					resultObject.put("status", "SUCCESS");
					final String resultString = resultObject.toString();
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// With finish "onDone" this runs
							// javascript:onDone({"status":"SUCCESS"}); the task's result string is
							// only logged, not passed to the page.
							webView.loadUrl("javascript:" + finishCallback + "(" + resultString + ");");
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String type) {
				Logger.i("Net", "ftp binary download fail!!!!!!!!!");
				JSONObject resultJson = new JSONObject();
				try {
					// The failure type supplied by the task becomes the status value, so the page
					// may see a status other than "FAIL".
					resultJson.put("status", type);
					resultJson.put("error", "Download is failed.");
					final StringBuffer sb = new StringBuffer();
					sb.append("javascript:");
					sb.append(finishCallback);
					sb.append("(");
					sb.append(resultJson.toString());
					sb.append(");");
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(sb.toString());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onProgress(int contentLength, int downloadedLengeth, int total, int percent) {
				final StringBuffer sb = new StringBuffer();
				sb.append("javascript:");
				sb.append(progressCallback);
				sb.append("(");
				sb.append(contentLength);
				sb.append(", ");
				sb.append(downloadedLengeth);
				sb.append(", ");
				sb.append(total);
				sb.append(", ");
				sb.append(percent);
				sb.append(");");
				// Passes the four numbers as arguments in order; with progress "onProg" and values
				// 1000, 500, 1000, 50 this loads javascript:onProg(1000, 500, 1000, 50);.
				webView.loadUrl(sb.toString());
			}

};

// Case-sensitive exact match: only "TRUE" enables waiting, while "true" or "Y" give false.
boolean isWillWaitResult = willWaitResult.equals("TRUE");

// The trailing mode number differs per caller: 1 here, 0 in wn2NetFtpFileUpload and 2 in
// wn2NetFtpListDownload. The task is not stored, so the cancel method cannot reach it.
new FtpTransferTask(connectionInfo, files, isWillWaitResult, callback, callerObject, 1);

return resultJson.toString();
}

/**
* FTP PUT - Upload
*/
@JavascriptInterface
public String wn2NetFtpFileUpload(String paramInfo) {
JSONObject resultJson = new JSONObject();
String connectionInfo = null;
String files = null;
String finishCallbackUrl = null;
String willWaitResult = null;
try {
JSONObject param = new JSONObject(paramInfo);
connectionInfo = param.getString("connectionInfo");
files = param.getString("files");
// Read only so that a missing "progress" key still fails the call; the value is discarded, and
// upload reports only through the finish callback.
param.getString("progress");
finishCallbackUrl = param.getString("finish");
willWaitResult = param.getString("willWaitResult");
resultJson.put("status", "PROCESSING");
} catch (JSONException e) {
try {
resultJson.put("status", "FAIL");
resultJson.put("error", "Upload is failed.");
} catch (JSONException e1) {
e1.printStackTrace();
}
return resultJson.toString();
}

final String finishCallback = finishCallbackUrl;
// upload callback
FtpTransferTask.FtpCallback callback = new FtpTransferTask.FtpCallback() {

@Override
public void onSuccess(String result) {
Logger.i("Net", "ftp binary trans success!! resultString[" + result + "]");
JSONObject resultObject = new JSONObject();
try {
resultObject.put("status", "SUCCESS");
final String resultString = resultObject.toString();
callerObject.runOnUiThread(new Runnable() {
@Override
public void run() {
webView.loadUrl("javascript:" + finishCallback + "(" + resultString + ");");
}
});
} catch (JSONException e) {
e.printStackTrace();
}
}

@Override
public void onFail(String type) {
Logger.i("Net", "ftp binary trans fail!!!!!!!!!");
JSONObject resultJson = new JSONObject();
try {
resultJson.put("status", type);
resultJson.put("error", "Upload is failed.");
final StringBuffer sb = new StringBuffer();
sb.append("javascript:");
sb.append(finishCallback);
sb.append("(");
sb.append(resultJson.toString());
sb.append(");");
callerObject.runOnUiThread(new Runnable() {
@Override
public void run() {
webView.loadUrl(sb.toString());
}
});
} catch (JSONException e) {
e.printStackTrace();
}
}

};

boolean isWillWaitResult = willWaitResult.equals("TRUE");

// Mode 0 distinguishes the upload from the FTP download (1) and list (2) calls, which share the
// same task class.
new FtpTransferTask(connectionInfo, files, isWillWaitResult, callback, callerObject, 0);

return resultJson.toString();
}

/**
* FTP GET - Download List
*/
@JavascriptInterface
public String wn2NetFtpListDownload(String paramInfo) {
JSONObject resultJson = new JSONObject();
String connectionInfo = null;
String path = null;
String finishCallbackUrl = null;
String willWaitResult = null;
try {
JSONObject param = new JSONObject(paramInfo);
connectionInfo = param.getString("connectionInfo");
path = param.getString("path");
// As in upload, "progress" must be present but is otherwise unused.
param.getString("progress");
finishCallbackUrl = param.getString("finish");
willWaitResult = param.getString("willWaitResult");
resultJson.put("status", "PROCESSING");
} catch (JSONException e) {
try {
resultJson.put("status", "FAIL");
resultJson.put("error", "Download is failed.");
} catch (JSONException e1) {
e1.printStackTrace();
}
return resultJson.toString();
}

final String finishCallback = finishCallbackUrl;
// download callback
FtpTransferTask.FtpCallback callback = new FtpTransferTask.FtpCallback() {

@Override
public void onSuccess(String result) {
Logger.i("Net", "ftp download list trans success!! resultString[" + result + "]");
JSONObject resultObject = new JSONObject();
try {
resultObject.put("status", "SUCCESS");
// The task result must parse as a JSON array; otherwise the JSONException is caught below, only a
// stack trace is printed, and the finish callback is not called.
resultObject.put("list", new JSONArray(result));
final String resultString = resultObject.toString();
callerObject.runOnUiThread(new Runnable() {
@Override
public void run() {
webView.loadUrl("javascript:" + finishCallback + "(" + resultString + ");");
}
});
} catch (JSONException e) {
e.printStackTrace();
}
}

@Override
public void onFail(String type) {
Logger.i("Net", "ftp download list trans fail!!!!!!!!!");
JSONObject resultJson = new JSONObject();
try {
resultJson.put("status", type);
resultJson.put("error", "Download is failed.");
final StringBuffer sb = new StringBuffer();
sb.append("javascript:");
sb.append(finishCallback);
sb.append("(");
sb.append(resultJson.toString());
sb.append(");");
callerObject.runOnUiThread(new Runnable() {
@Override
public void run() {
webView.loadUrl(sb.toString());
}
});
} catch (JSONException e) {
e.printStackTrace();
}
}

};

boolean isWillWaitResult = willWaitResult.equals("TRUE");

// The remote path is passed in the position the other FTP calls use for files, with mode 2.
new FtpTransferTask(connectionInfo, path, isWillWaitResult, callback, callerObject, 2);

return resultJson.toString();
}

@JavascriptInterface
public String wn2NetHttpFileDownload(String paramInfo) {
Log.e("NAVITE_INTERFACE", paramInfo);
JSONObject resultJson = new JSONObject();
String url = null;
String directory = null;
String method = null;
String headers = null;
String parameters = null;
// Defaults apply only where a key is absent and the code does not overwrite them: encoding stays
// UTF-8 because it is read behind a has() check, but isOverwrite becomes "" when missing.
String encoding = "UTF-8";
String timeout = null;
String isOverwrite = "N";
String progressCallbackUrl = null;
String finishCallbackUrl = null;
String useIndicator = null;
String  fileName =null;

try {
JSONObject paramJson = new JSONObject(paramInfo);
// optString returns "" for missing keys, so none of these keys is required; the catch below is
// reached only for malformed JSON.
url = paramJson.optString("url");
directory = paramJson.optString("directory");
method = paramJson.optString("method");
headers = paramJson.optString("headers");
parameters = paramJson.optString("parameters");
timeout = paramJson.optString("timeout");

if(paramJson.has("encoding")) {
encoding = paramJson.optString("encoding");
}

isOverwrite = paramJson.optString("isOverwrite");
finishCallbackUrl = paramJson.optString("finish");
progressCallbackUrl = paramJson.optString("progress");
useIndicator = paramJson.optString("useIndicator");
fileName = paramJson.optString("fileName");
resultJson.put("status", "PROCESSING");
// A missing useIndicator yields "", so the dialog appears only for exactly "Y"; it is
// indeterminate and not cancelable.
if(useIndicator.equals("Y")) {
showDownloadProgressDialog(null, "Downloading...", true, false);
}
} catch (JSONException e) {
// Usually a no-op, since the dialog is shown only after every key has been read.
dismissProgressDialog();
try {
resultJson.put("status", "FAIL");
resultJson.put("error", "Download is failed.");
} catch (JSONException e1) {
e1.printStackTrace();
}
return resultJson.toString();
}

final String finishCallback = finishCallbackUrl;
final String progressCallback = progressCallbackUrl;
// download callback
HttpDownloader.DownloadListener2 listener = new HttpDownloader.DownloadListener2() {

@Override
public void onSuccess(int statusCode, JSONObject headers, JSONObject result) {
// Success and failure both dismiss, so the indicator goes away however the download ends.
dismissProgressDialog();
JSONObject resultObject = new JSONObject();
try {
resultObject.put("status", "SUCCESS");
resultObject.put("statusCode", statusCode);
// Headers are stringified with String.valueOf, so the page receives "header" as a JSON string
// ("null" when headers is null), while "fileInfo" stays a nested object.
resultObject.put("header", String.valueOf(headers));
resultObject.put("fileInfo", result);
Log.e("NAVITE_INTERFACE", "onSuccess:: "+result.toString());
final StringBuffer sb = new StringBuffer();
sb.append("javascript:");
sb.append(finishCallback);
sb.append("(");
sb.append(resultObject.toString());
sb.append(");");
callerObject.runOnUiThread(new Runnable() {
@Override
public void run() {
webView.loadUrl(sb.toString());
}
});
} catch (JSONException e) {
e.printStackTrace();
}
}


@Override
public void onFail(int statusCode, JSONObject headers, String errorMsg) {
dismissProgressDialog();
JSONObject resultJson = new JSONObject();
try {
resultJson.put("status", "FAIL");
resultJson.put("statusCode", statusCode);
resultJson.put("error", errorMsg);
resultJson.put("header", String.valueOf(headers));
final StringBuffer sb = new StringBuffer();
sb.append("javascript:");
sb.append(finishCallback);
sb.append("(");
sb.append(resultJson.toString());
sb.append(");");
callerObject.runOnUiThread(new Runnable() {
@Override
public void run() {
webView.loadUrl(sb.toString());
}
});
} catch (JSONException e) {
e.printStackTrace();
}
}

@Override
public void onProgress(long total, long loaded) {
final StringBuffer sb = new StringBuffer();
sb.append("javascript:");
sb.append(progressCallback);
sb.append("(");
sb.append(total);
sb.append(", ");
sb.append(loaded);
sb.append(");");
callerObject.runOnUiThread(new Runnable() {
@Override
public void run() {
webView.loadUrl(sb.toString());
}
});
}

};

// Overwrites the shared downloader, so a download started earlier can no longer be cancelled
// through wn2NetHttpFileTransCancel.
downloader = new HttpDownloader(callerObject, listener, url, directory, method, headers, parameters,
encoding, timeout, isOverwrite,fileName);

return resultJson.toString();
}

@JavascriptInterface
public String wn2NetHttpFileTransCancel(String paramInfo) {
JSONObject resultJson = new JSONObject();
try {
JSONObject paramJson = new JSONObject(paramInfo);
// "url" is required; it is passed to stopDownload on the shared downloader, whatever instance
// created it.
String url = paramJson.getString("url");
downloader.stopDownload(url);
resultJson.put("status", "SUCCESS");

Logger.d("NAVITE_INTERFACE", "wn2NetHttpFileTransCancel:: "+resultJson.toString());
} catch (Exception e) {
// Catching Exception covers both a missing "url" key and a null downloader when no HTTP download
// has been started; both return FAIL with the same message.
try {
resultJson.put("status", "FAIL");
resultJson.put("error", "Cancel action failed.");
} catch (JSONException e1) {
e1.printStackTrace();
}
}
return resultJson.toString();
}

@JavascriptInterface
public String wn2NetHttpFileUpload(String paramInfo) {
JSONObject resultJson = new JSONObject();
String url = null;
String headers = null;
String parameters = null;
String files = null;
String timeout = null;
String encoding = null;
String progressCallbackUrl = null;
String finishCallbackUrl = null;
String isAsync = null;
String useIndicator = null;
try {
JSONObject paramJson = new JSONObject(paramInfo);
// Unlike the HTTP download, every one of these ten keys is read with getString and so is required.
url = paramJson.getString("url");
headers = paramJson.getString("headers");
parameters = paramJson.getString("parameters");
files = paramJson.getString("files");
timeout = paramJson.getString("timeout");
encoding = paramJson.getString("encoding");
progressCallbackUrl = paramJson.getString("progress");
finishCallbackUrl = paramJson.getString("finish");
isAsync = paramJson.getString("isAsync");
useIndicator = paramJson.getString("useIndicator");
resultJson.put("status", "PROCESSING");
} catch (JSONException e) {
try {
resultJson.put("status", "FAIL");
resultJson.put("error", "Upload is failed.");
} catch (JSONException e1) {
e1.printStackTrace();
}
return resultJson.toString();
}

final String finishCallback = finishCallbackUrl;
final String progressCallback = progressCallbackUrl;

HttpFileUploader.UploadCallback upCallback = new HttpFileUploader.UploadCallback() {

@Override
public void onSuccess(String header, String body) {
JSONObject result = new JSONObject();
try {
result.put("status", "SUCCESS");
// Always reports the string "200" instead of a code from the response, and as a string, whereas
// the download reports an integer statusCode.
result.put("statusCode", "200");
result.put("header", header);
result.put("body", body);
final String resultStr = result.toString();
callerObject.runOnUiThread(new Runnable() {
@Override
public void run() {
webView.loadUrl("javascript:" + finishCallback + "(" + resultStr + ");");
}
});
} catch (Exception e) {
Logger.printTrace(e);
}
}

@Override
public void onProgress(int contentLength, int downloadedLengeth, int total, int percent) {
final StringBuffer sb = new StringBuffer();
sb.append("javascript:");
sb.append(progressCallback);
sb.append("(");
sb.append(contentLength);
sb.append(", ");
sb.append(downloadedLengeth);
sb.append(", ");
sb.append(total);
sb.append(", ");
sb.append(percent);
sb.append(");");
callerObject.runOnUiThread(new Runnable() {
@Override
public void run() {
webView.loadUrl(sb.toString());
}
});
}

@Override
public void onFail(String errorType) {
JSONObject result = new JSONObject();
try {
result.put("status", "FAIL");
// The type is embedded in text, e.g. errorType "X" becomes "Error Type: X", while the status stays
// "FAIL".
result.put("error", "Error Type: "+errorType);
final StringBuffer sb = new StringBuffer();
sb.append("javascript:");
sb.append(finishCallback);
sb.append("(");
sb.append(result.toString());
sb.append(");");
callerObject.runOnUiThread(new Runnable() {
@Override
public void run() {
webView.loadUrl(sb.toString());
}
});
} catch (JSONException e) {
e.printStackTrace();
}
}
};

// Both flags need exactly "Y"; any other value, including "y", disables them.
boolean isUploadAsync = isAsync.equals("Y");
boolean isUseIndicator = useIndicator.equals("Y");
// Timeout and encoding go through as the raw strings read above. The uploader is not stored, so no
// cancel path reaches it.
new HttpFileUploader(url, headers, parameters, files, isUseIndicator, isUploadAsync, upCallback, callerObject, encoding, timeout);
return resultJson.toString();
}

}
