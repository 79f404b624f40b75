/*
 * Uploads local files and form parameters as one multipart POST on a background AsyncTask and
 * reports the outcome through an UploadCallback. The constructor stores its settings and starts
 * the task at once. onPreExecute can show a horizontal progress dialog, which progressHandler
 * updates. doInBackground parses headers, parameters and a file list from JSON strings, builds an
 * HttpRequest2 in the shared uploader field, and sends it. release() dismisses the dialog and
 * clears uploader on each return path of the task and when the dialog is cancelled; a 2xx status
 * counts as success, and anything else ends in onFail.
 */
package app.webview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConfigLoader;
import app.config.RequestParams;
import app.util2.AppUtils;
import app.util2.DeviceUtils;
import app.util2.FileUtil;
import app.util2.LogHelper;
import app.util2.Logger;
import app.util2.PathUtils;

/**
 * One instance serves one upload, because constructing it starts the transfer and there is no
 * separate start call.
 */
public class HttpFileUploader {

    private String url;
    private String paramsJson;
    private String filesJson;
    /**
     * Passed to onFail when an exception aborts the upload, so callers can tell it apart from the
     * empty string sent for a non-2xx reply.
     */
    private final String errorTag = "FILE_UPLOAD_ERROR";
    /**
     * May be null; every use below checks for null first, and then no callback or toast happens.
     */
    private UploadCallback callback = null;
    private final boolean showProgress;
    private final boolean cancelable;
    /**
     * Milliseconds, handed to sendMultipartPost; the default applies when the timeout argument is
     * null or empty.
     */
    private int timeoutMillis = 30000;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so toasts posted
     * through it run there; that thread needs a Looper, normally the main thread.
     */
    Handler uiHandler = new Handler();
    final Activity activity;

    public HttpFileUploader(final String url, final String headersJson, final String paramsJson, final String filesJson, final boolean showProgress, final boolean cancelable, UploadCallback callback, Activity paramMainActivity, String encoding, String timeout){
        this.url = url;
        this.paramsJson = paramsJson;
        this.filesJson = filesJson;
        this.callback = callback;
        this.showProgress = showProgress;
        this.cancelable = cancelable;
        this.activity = paramMainActivity;
        if(timeout !=null && !TextUtils.isEmpty(timeout)){
            // A non-numeric timeout throws NumberFormatException here, before the task is created,
            // so no upload starts and no callback fires.
            timeoutMillis = Integer.parseInt(timeout);
        }

        // THREAD_POOL_EXECUTOR lets several uploaders run at the same time instead of queuing on
        // the serial executor; the Void arguments are ignored.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... values) {

                // Stays null when headersJson is null or empty, which selects the HttpRequest2
                // constructor without headers further down.
                HashMap headerMap = null;
                if(headersJson!=null && !headersJson.equals("")){
                    headerMap = new HashMap<String, String>();
                    try {
                        // Each header value is URL-decoded with the caller's encoding, e.g.
                        // "a%20b" becomes "a b".
                        JSONObject headerJSONObject = new JSONObject(headersJson);
                        Iterator<String> iterator = headerJSONObject.keys();
                        while (iterator.hasNext()) {
                            String nameString = iterator.next();
                            String headerValue = URLDecoder.decode(headerJSONObject.getString(nameString), encoding);
                            headerMap.put(nameString, headerValue);
                        }
                    } catch (JSONException e) {
                        // If headersJson is not valid JSON, the same string is parsed again by
                        // RequestParams; any entries already added keep their place and may be
                        // overwritten.
                        RequestParams reqHeaders = new RequestParams(headersJson);
                        for (String key : (Set<String>) reqHeaders.getParamKeys()) {
                            try {
                                String value =  URLDecoder.decode((String) reqHeaders.getParam(key), encoding);
                                // header values may carry credentials, so only the name is logged
                                Logger.info("HttpHeaders", "HEADERS:["+key+"]");
                                headerMap.put(key, value);
                            } catch (UnsupportedEncodingException ee) {
                                ee.printStackTrace();
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        // An unknown encoding name ends the JSON header loop; headers decoded
                        // before it are kept and the upload still proceeds.
                        e.printStackTrace();
                    }
                }

                boolean isSuccess = false;
                String resultHeaders = "";
                String resultData = "";
                try {

                    URL urlObj = new URL(HttpFileUploader.this.url);

                    if (headerMap != null) {
                        uploader =  new HttpRequest2(urlObj, headerMap);
                    } else {
                        uploader =  new HttpRequest2(urlObj);
                    }
                    // uploader is a field, so release() can clear it from another thread,
                    // including the UI thread through the dialog's cancel listener.
                    uploader.setContext(activity.getApplicationContext());
                    // paramsJson must be a JSON object string; getString turns numbers into text,
                    // and null or malformed input throws JSONException, which the general catch
                    // turns into onFail(errorTag).
                    JSONObject jsonParamObj = new JSONObject(paramsJson);
                    Iterator<String> iter = jsonParamObj.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jsonParamObj.getString(key);
                        uploader.addParameter(key, value);
                    }

                    // Each array element needs "name", "localpath" and "mimetype"; a missing key
                    // throws and fails the whole upload rather than skipping that file.
                    JSONArray jsonFileArray = new JSONArray(filesJson);
                    // Running byte total handed to sendMultipartPost; a missing file adds 0
                    // because File.length returns 0 for it.
                    long fileSize = 0;
                    for (int i = 0; i < jsonFileArray.length(); i++) {
                        JSONObject jsonFileObj = jsonFileArray.getJSONObject(i);
                        String key = jsonFileObj.getString("name");
                        String localPath = jsonFileObj.getString("localpath");
                        String mimeType = jsonFileObj.getString("mimetype");


                        if(localPath.startsWith("local://")){
                            localPath = localPath.replace("local://","");
                        }else{
                            localPath = PathUtils.getRealPath(activity, localPath);
                        }
                        localPath = localPath.replace("file://","");
                        File file = new File(localPath);
                        LogHelper.info(localPath + " is exists ? : " + file.exists());
                        fileSize += file.length();

                        LogHelper.info(localPath + " is exists ? : " + file.exists());


                        if("DEFAULT".equals(mimeType) || TextUtils.isEmpty(mimeType)){

                            // Takes the text after the last dot, lowercased, e.g. "Report.XLSX"
                            // gives "xlsx"; with no dot, lastIndexOf is -1, so the whole name is
                            // used and the table below falls through to application/octet-stream.
                            String fileExt = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()).toLowerCase();
                            Uri u = FileUtil.getUri(activity, file.getAbsolutePath());

                            mimeType = DeviceUtils.getMimeType(activity.getApplicationContext(), u);

                            // The extension table applies only when the device lookup returns an
                            // empty type.
                            if(TextUtils.isEmpty(mimeType)){

                                if ("hwp".equals(fileExt)) {
                                    mimeType = "application/hwp";
                                }else if ("doc".equals(fileExt) || "docx".equals(fileExt)) {
                                    mimeType = "application/msword";
                                }else if ("xls".equals(fileExt) || "xlsx".equals(fileExt) || "xlsm".equals(fileExt)) {
                                    mimeType = "application/vnd.ms-excel";
                                }else if ("ppt".equals(fileExt) || "pptx".equals(fileExt)) {
                                    mimeType = "application/vnd.ms-powerpoint";
                                }else {
                                    mimeType = "application/octet-stream";
                                }
                            }
                        }

                        Logger.info("sFile", "mimeType:" + mimeType);

                        uploader.addFile(key, file);

                    }

                    // Blocks this worker thread until the request finishes; the reply is expected
                    // as JSON with a "HEADER" object holding an integer "code" and a "BODY"
                    // object.
                    JSONObject result = uploader.sendMultipartPost(activity, fileSize, HttpFileUploader.this.callback, cancelable, progressHandler, timeoutMillis);

                    if (result != null) {
                        LogHelper.warn(result.toString());
                    } else {
                        LogHelper.error(""+ " result : none");
                    }
                    JSONObject headerObject = result.getJSONObject("HEADER");
                    JSONObject bodyObject = result.getJSONObject("BODY");
                    int statusCode = headerObject.getInt("code");

                    // Statuses outside 200 to 299 leave isSuccess false, which leads to onFail("")
                    // below instead of onFail(errorTag).
                    if(statusCode >= 200 && statusCode < 300 ){
                        resultHeaders = headerObject.toString();
                        resultData = bodyObject.toString();
                        if(!TextUtils.isEmpty(resultData)){
                            isSuccess = true;
                        }else{
                            isSuccess = false;
                        }
                    }

                } catch (MalformedURLException mex) {
                    LogHelper.error(mex.getMessage());
                    mex.printStackTrace();
                    if(callback != null) {
                        callback.onFail(errorTag);
                    }
                    release();
                    return null;
                } catch (Exception ex) {
                    Logger.printTrace(ex);
                    LogHelper.error(ex.getMessage());
                    ex.printStackTrace();
                    if(callback != null) {
                        callback.onFail(errorTag);
                    }
                    release();
                    return null;
                }
                // Runs before the callbacks, so the progress dialog is already gone when onSuccess
                // or onFail is called.
                release();

                // These callbacks run on the AsyncTask worker thread, not the UI thread, so an
                // implementation that touches views must post to the main thread itself.
                if(callback != null) {
                    if (isSuccess) {
                        callback.onSuccess(resultHeaders, resultData);
                    }else{
                        callback.onFail("");
                    }

                    // A toast is shown only when no progress dialog gave feedback, and only when a
                    // callback exists, since this block sits inside the null check.
                    if(!showProgress) {
                        final boolean ok = isSuccess;
                        // Toast must be shown from a Looper thread, hence the post through
                        // uiHandler rather than a direct call from the worker.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Context ctx;
                                String text;
                                if (ok) {
                                    ctx = AppConfigLoader.getInstance().getApplicationContext();
                                    text = "mp_success_file_upload";
                                } else {
                                    ctx = AppConfigLoader.getInstance().getApplicationContext();
                                    text = "mp_fail_file_upload";
                                }
                                Toast.makeText(ctx, AppUtils.getResourceString(activity, text), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                return null;
            }

            // Runs on the UI thread after doInBackground returns, on both success and failure, and
            // only writes a log line.
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                LogHelper.error("전송 완료");
            }

            // Runs on the thread that called executeOnExecutor, i.e. the constructing thread,
            // before any background work starts.
            protected void onPreExecute() {
                if (showProgress) {
                        progressDialog = new ProgressDialog(HttpFileUploader.this.activity);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setTitle(AppUtils.getResourceString(HttpFileUploader.this.activity, "mp_file_send"));
                        progressDialog.setMessage(AppUtils.getResourceString(HttpFileUploader.this.activity, "mp_file_sending"));
                        progressDialog.show();
                        // The stored flag "FILE_UPLOAD_PROGRESS_CANCELABLE" can only turn
                        // cancelling off: Boolean.valueOf gives true only for "true" in any case,
                        // so a missing or different value disables it, while a failed lookup
                        // leaves it enabled.
                        progressDialog.setCancelable(cancelable);
                    if(cancelable) {
                        try {
                            boolean isUseProgressCancel = Boolean.valueOf(AppUtils.getVariableFromStorage("FILE_UPLOAD_PROGRESS_CANCELABLE", HttpFileUploader.this.activity.getApplicationContext()));

                            if(!isUseProgressCancel){
                                progressDialog.setCancelable(false);
                            }

                        } catch (Exception e) {
                            //ignore
                        }
                        // Added whenever cancelable is true, even if the stored flag made the
                        // dialog non-cancelable.
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface paramAnonymousDialogInterface) {
                                release();
                            }
                        });
                    }

                } else {
                    // With no dialog, the start of the upload is only logged.
                    Logger.info("HttpBinaryTransManager", AppUtils.getResourceString(activity, "mp_start_file_upload"));
                }

                super.onPreExecute();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{(Void)null, (Void)null, (Void)null});
    };

    /**
     * Written by doInBackground and set to null by release(); it holds the request only while an
     * upload is being built or sent.
     */
    HttpRequest2 uploader;

    public static String getMimeType(String url, Context context)
    {
        Uri uri = Uri.parse("file://" + url);
        ContentResolver cR = context.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = cR.getType(uri);
        if (type == null) {
            type = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase());
        }

        return type;
    }

    final String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";
    ProgressDialog progressDialog = null;

    /**
     * Dismisses the dialog only when one was requested, then drops the request reference; calling
     * it twice is harmless because both steps check for null.
     */
    private void release() {

        if(showProgress){
            progressClear();
        }

        if(uploader!=null) {
            uploader = null;
        }
    }

    /**
     * dismiss can throw once the activity window is gone; the exception is logged and
     * progressDialog then keeps its reference.
     */
    public void progressClear() {
        if(progressDialog!=null){
            try{
                progressDialog.dismiss();
                progressDialog = null;
            }catch(Exception e){
                Logger.printTrace(e);
            }
        }
    }

    /**
     * Created with the field initialisers on the constructing thread; msg.arg1 becomes the
     * dialog's progress, and messages that arrive while no dialog exists are ignored.
     */
    android.os.Handler progressHandler = new android.os.Handler() {
        public void handleMessage(android.os.Message msg) {
            if(progressDialog != null) {
                progressDialog.setProgress(msg.arg1);
            }
        }
    };


    /**
     * onFail receives errorTag when an exception aborted the upload and an empty string for a
     * non-2xx reply; onProgress is optional and does nothing unless overridden.
     */
    public abstract static class UploadCallback {
        public abstract void onSuccess(String headers, String result);

        public abstract void onFail(String result);

        public void onProgress(int readBytes, int total, int currentPercent, int lastPercent)
        {
        }
    }
}
