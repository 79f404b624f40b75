/*
 * Exposes zip and unzip operations to JavaScript running in a WebView. Each public method parses
 * JSON options, may show a progress dialog, calls ZipUtil to compress or extract, and reports the
 * outcome by calling a named JavaScript function. wn2Zip and wn2Unzip take one JSON parameter and
 * also return a JSON status string, while wnZip and wnUnZip take separate arguments and report
 * only through the callback. Results pass through notifyResult, which dismisses the dialog and
 * then calls sendResultToJs to load a javascript: URL on the UI thread. The progressDialog field
 * is state shared by all calls: showProgressDialog2 sets it and dismissProgressDialog clears it,
 * and both run as UI-thread runnables.
 */
package m.client.library.addon.zip;

import android.app.ProgressDialog;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import app.config.AppConfigLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.Deflater;

import morpheus.client.android.library.core.control.CommonWebInterface;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.FileCopier;
import app.util2.LogHelper;
import app.util2.Logger;
import app.util2.PathUtils;
import app.util2.ZipUtil;

public class WNInterfaceZip extends CommonWebInterface {	
	
	/**
	 * Static, so it is shared by every instance and the version info is logged only by the first
	 * instance constructed while the class stays loaded.
	 */
	private static boolean versionLogged = false;
	String version = "2.1.4.3";	
//	string version format => (yyyy).(mm).(dd)
	String versionDate = "2020.07.24";
	String addonName = "addon Zip";	

	/**
	 * Assigned and cleared only inside runnables posted to the UI thread; null means no dialog is
	 * currently tracked.
	 */
	private ProgressDialog progressDialog = null;

	public WNInterfaceZip(AbstractActivity activityP, WebView webViewP) {
		super(activityP, webViewP);
		if (versionLogged == false) {
			LogHelper.versionInfo(addonName, version, versionDate);
			versionLogged = true;
		}
	}

	/**
     * 압축 해제
     * 
     * {"callback":"zipCallback","path":"/unziptest4/unz","password":"","isOverwrite":"Y","useIndicator":"Y"
     * "indicatorMsg":"UNZIP \uc791\uc5c5\uc911 \uc785\ub2c8\ub2e4.","destination":"mp://webapproot"}
     * 
     * @param param
     * @return	{"status":"PROCESSING"}
     * 			{"status":"FAIL", "error":""}
     */
    public String wn2Unzip(String param) {

        Logger.d("NAVITE_INTERFACE", "unzipOption options:: " + param);
        JSONObject rObj2 = new JSONObject();
        try {
            // PROCESSING is what the caller gets back on the normal path, because the real outcome
            // goes to the callback; FAIL replaces it only on early errors or exceptions.
            rObj2.put("status", "PROCESSING");
            String path = "";
            String isOverwrite = "Y";	//true
            String password = "";
            String useIndicator = "Y";	//true
            String indicatorMsg = "";
            String callback = "";
            String destination = "";
            // An empty parameter or a literal two-quote string skips parsing, so path, destination
            // and callback keep their empty defaults.
            if (TextUtils.isEmpty(param) || param.equals("\"\"")) {
                //logical for empty parameter
            }
            else {
                JSONObject obj = new JSONObject(param);
                // Only the exact string "Y" stays "Y"; any other value, such as "y" or "true",
                // becomes "N".
                if (obj.has("isOverwrite") == true) {
                    isOverwrite = obj.getString("isOverwrite");
                    if (isOverwrite.equals("Y") == true) {	//true
                        isOverwrite = "Y";
                    }
                    else {	//false
                        isOverwrite = "N";
                    }
                }
                if (obj.has("password") == true) {
                    password = obj.getString("password");
                }
                if (obj.has("useIndicator") == true) {
                    useIndicator = obj.getString("useIndicator");
                    if (useIndicator.equals("Y") == true) {	//true
                        useIndicator = "Y";
                    }
                    else {	//false
                        useIndicator = "N";
                    }
                }
                if (obj.has("indicatorMsg") == true) {
                    indicatorMsg = obj.getString("indicatorMsg");
                }
                // callback, path and destination are required, because getString throws
                // JSONException when a key is absent and that lands in the outer catch with "Unzip
                // failed.".
                callback = obj.getString("callback");

                path = obj.getString("path");
                path = PathUtils.getRealPath(this.callerObject, path);

                destination = obj.getString("destination");
                destination = PathUtils.getRealPath(this.callerObject, destination);
            }

            String msg = "";
            String status = "";
            if (useIndicator.equals("Y") == true) {

                // An empty custom message falls back to the localized resource string.
                if (TextUtils.isEmpty(indicatorMsg)) {
                    indicatorMsg = AppUtils.getResourceString(this.callerObject, "mp_addon_zip_unzipping");
                }

                showProgressDialog2(null, indicatorMsg, true, false);
            }

            // mkdirs creates a missing destination; if the path is still neither file nor
            // directory afterwards, the call fails synchronously and no callback is sent.
            File destinationFile = new File(destination);
            if (destinationFile.exists() == false) {
                destinationFile.mkdirs();
            }

            if (!destinationFile.isFile() && !destinationFile.isDirectory()) {
                //Error상황
                try {
                    dismissProgressDialog();

                    rObj2.put("status", "FAIL");
                    rObj2.put("error", destination + " is not file(directory).");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                Logger.i("NAVITE_INTERFACE", "sourcePath: " + path);
                Logger.i("NAVITE_INTERFACE", "destinationPath: " + destination);
                String list = "";
                // Asset paths are unzipped from a stream with no password argument; any other path
                // uses the path-based overload that receives the password.
                if (PathUtils.isAssetResource(path) == true) {
                    InputStream istream = PathUtils.getStreamFromAsset(this.callerObject, path);
                    if (ZipUtil.unZip(istream, destinationFile) == true) {
                        status = "SUCCESS";
                        // The file list is built only on success, by walking the extracted
                        // destination recursively.
                        list = buildFileListJson(destination);
                    } else {
                        status = "FAIL";
                        msg = "Unzip failed.";
                    }
                } else {
                    if (ZipUtil.unZip(path, destination, password) == true) {
                        status = "SUCCESS";
                        list = buildFileListJson(destination);
                    } else {
                        status = "FAIL";
                        msg = "Unzip failed.";
                    }
                }

                // The alias sent back is the scheme derived from the destination's full path.
                notifyResult(callback, useIndicator.equals("Y") == true, status, msg, list, PathUtils.getSchemeFromFullpath(destination), destinationFile.getAbsolutePath(), destinationFile.length());
            }
        } catch (Exception e) {
            // Any exception, including a missing required key, dismisses the dialog and makes the
            // return value FAIL; no callback fires on this path.
            dismissProgressDialog();

            try {
				rObj2.put("status", "FAIL");
				rObj2.put("error", "Unzip failed.");
			} catch (Exception e1) {
				e1.printStackTrace();
			}            
        }
        return rObj2.toString();
    }

    /**
     * 압축
     *
     * {"callback":"zipCallback","path":"/ziptest6/zip.zip","list":"[\"/ziptest6\",\"/ziptest5\"]",
     *  "password":"","compression":"DEFAULT","indicatorMsg":"Zip (압축) 작업이 진행중입니다",
     *  "useIndicator":"Y","isOverwrite":"Y"}
     *
     * @param param
     * @return	{"status":"PROCESSING"}
     * 			{"status":"FAIL", "error":""}
     */
    public String wn2Zip(String param) {

        Logger.d("NAVITE_INTERFACE", "wn2Zip options :: " + param);
        JSONObject rObj = new JSONObject();
        try {
            String path = "";
            String list = "";
            String callback = "";
            String compression = "DEFAULT";
            String isOverwrite = "Y";
            String password = "";
            String useIndicator = "Y";
            String indicatorMsg = "";
            // The output path and the list entries are resolved against this root, which is also
            // passed to ZipUtil.zip as its base.
            String unZipLocation = FileCopier.getRootPath();
            rObj.put("status", "PROCESSING");



            if (TextUtils.isEmpty(param) == true || param.equals("\"\"")) {
                //logical for empty parameter
            }
            else {
                JSONObject obj = new JSONObject(param);
                // path, list and callback are required; a missing key throws JSONException into
                // the outer catch, which returns FAIL with "Zip failed.".
                path = obj.getString("path");
                // list holds a JSON array as text; it is parsed into a JSONArray only after the
                // checks below.
                list = obj.getString("list");
                callback = obj.getString("callback");
                if (obj.has("compression")) {
                    compression = obj.getString("compression");
                }
                if (obj.has("password")) {
                    password = obj.getString("password");
                }
                if (obj.has("useIndicator")) {
                    useIndicator = obj.getString("useIndicator");
                    if (useIndicator.equals("Y")) {
                        useIndicator = "Y";
                    }
                    else {
                        useIndicator = "N";
                    }
                }
                if (obj.has("indicatorMsg")) {
                    indicatorMsg = obj.getString("indicatorMsg");
                }
                if (obj.has("isOverwrite")) {
                    isOverwrite = obj.getString("isOverwrite");
                    if (isOverwrite.equals("Y")) {
                        isOverwrite = "Y";
                    }
                    else {
                        isOverwrite = "N";
                    }
                }
            }

            if (useIndicator.equals("Y")) {
                String msg = AppUtils.getResourceString(this.callerObject, "mp_addon_zip_unzipping");
                if (TextUtils.isEmpty(indicatorMsg)) {
                    indicatorMsg = msg;
                }
                showProgressDialog2(null, indicatorMsg, true, false);
            }

            // Matching ignores case after toUpperCase: "best" gives BEST_COMPRESSION (9),
            // "fastest" gives BEST_SPEED (1), and any other value keeps DEFAULT_COMPRESSION (-1).
            int compLevel = Deflater.DEFAULT_COMPRESSION;
            if (compression != null) {
                compression = compression.toUpperCase();
                if (compression.equals("BEST")) {
                    compLevel = Deflater.BEST_COMPRESSION;
                }
                else if (compression.equals("FASTEST")) {
                    compLevel = Deflater.BEST_SPEED;
                }
            }

            // An empty parameter leaves path and list empty, so the call falls through to the else
            // branch and returns FAIL with "path/files is null.".
            if (TextUtils.isEmpty(path) == false && TextUtils.isEmpty(list) == false) {
                // Rejects an output path that leaves the root after canonicalisation: with root
                // /data/r and path "/../x.zip" the target becomes /data/x.zip, which does not
                // start with "/data/r/", so nothing is written.
                if (!isWithin(unZipLocation, unZipLocation + path)) {
                    dismissProgressDialog();

                    rObj.put("status", "FAIL");
                    rObj.put("error", "Zip failed.");
                    return rObj.toString();
                }
                JSONArray jsonArray = new JSONArray(list);
                // Only an exception thrown here leads to the FAIL branch; otherwise SUCCESS is
                // reported right after this call.
                ZipUtil.zip(jsonArray, path, unZipLocation, compLevel, password, callerObject);

                String destination = unZipLocation + path;
                File destinationFile = new File(destination);
                String resultPath = destinationFile.getAbsolutePath();
                // Here the list field carries the archive's relative path rather than a file
                // listing.
                notifyResult(callback, useIndicator.equals("Y") == true, "SUCCESS", "", PathUtils.getRelativePathFromFullpath(resultPath), PathUtils.getSchemeFromFullpath(resultPath), resultPath, destinationFile.length());
            } else {
                //Error상황
                try {
                    dismissProgressDialog();

                    rObj.put("status", "FAIL");
                    rObj.put("error", "path/files is null.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return rObj.toString();
            }

            // Second dismissal after notifyResult; by the time this runnable runs the field is
            // already null, so it does nothing more.
            dismissProgressDialog();
		} catch (Exception e) {
			e.printStackTrace();
            dismissProgressDialog();

			try {
				rObj.put("status", "FAIL");
				rObj.put("error", "Zip failed.");
			} catch (Exception e1) {
				e1.printStackTrace();
			}            
		}
        return rObj.toString();
    }

	/**
     * 압축 해제
     * 
     * @param srcPath	quoted path of the zip file	e.g. "/test3/test3.zip"		
     * @param dstPath	extracted path, relative to the external files directory	e.g. /test3/unz
     * @param callback	javascript callback name
     * @param options	{"overwrite":false,"password":"password","indicator":true,"indicatorMsg":"message"}
     */

    public void wnUnZip(String srcPath, String dstPath, String callback, String options) {
    	try {
			String unZipLocation = FileCopier.getRootPath();
			// Extraction targets are placed under the external files directory, while srcPath
			// names the zip file itself.
			String filesDir = String.valueOf(AppConfigLoader.getInstance().getExternalFilesDir());
			// For example, a files dir of /ext/files and a dstPath of /test3/unz give
			// /ext/files//test3/unz, which File normalises to a single separator.
			String path = filesDir + File.separator + dstPath;
			String password = "";
			boolean overwrite = false; 
			boolean useDialog = true;
			
			String msg = "";
			String indicatorMsg = "";

			// 옵션
			if (TextUtils.isEmpty(options) == true || options.equals("\"\"")) {
				
			} else {
				JSONObject jsonObj = new JSONObject(options);
					
				// overwrite
				if(jsonObj.has("overwrite")){
					// org.json getBoolean accepts booleans and the strings "true"/"false"; any
					// other value throws JSONException and is reported as FAIL through the
					// callback.
					overwrite = jsonObj.getBoolean("overwrite");
					Logger.i("NAVITE_INTERFACE", "overwrite:: " + overwrite);
				}
				
				// password
				if(jsonObj.has("password")){
					password = jsonObj.getString("password");
				}

				// indicator
				if(jsonObj.has("indicator")){
					useDialog = jsonObj.getBoolean("indicator");
					Logger.i("NAVITE_INTERFACE", "indicator:: " + useDialog);
				}
				
				if(jsonObj.has("indicatorMsg")){
					indicatorMsg = jsonObj.getString("indicatorMsg");
				}
			}

			// indicator message define and showing
			if (useDialog == true) {
				msg = AppUtils.getResourceString(this.callerObject, "mp_addon_zip_unzipping");

				if (TextUtils.isEmpty(indicatorMsg)) {
					indicatorMsg = msg;
				}

				showProgressDialog2(null, indicatorMsg, true, false);
			}

			// decode url
			unZipLocation = srcPath.substring(srcPath.indexOf("\"") + 1, srcPath.lastIndexOf("\""));
			unZipLocation = unZipLocation.replace("\\", "");	//  실제 zip파일이 위치한 경로

			File zipFile = new File(unZipLocation);				//  실제 zip파일
			File targetFile = new File(path);					//  풀리는 (압출을 푸는 대상)대상위치

			// source path is not exist. process error case...
			if (!zipFile.isFile() && !zipFile.isDirectory()) {
				notifyResult(callback, useDialog, "FAIL", unZipLocation + " is not file(directory).", "", "", "", 0l);
				} else {
				String resultMsg = "";
				String status = "";
				boolean result = true;
				String list = "";

				// The containment check comes before mkdirs, so a target that leaves the files
				// directory is never created.
				if (!isWithin(filesDir, path)) {
					notifyResult(callback, useDialog, "FAIL", path + " is not file(directory).", "", "", "", 0l);
					return;
				}

				if (targetFile.exists() == false) {
					targetFile.mkdirs();
				}

				// With overwrite the existing target is deleted first; without it the target must
				// exist, which after mkdirs fails only if creation did not succeed.
				if (overwrite) {
					if (targetFile.isFile() || targetFile.isDirectory()) {
						targetFile.delete();
				}
				} else {
					// 대상 경로가 만들어지지 않은 경우
					if (!targetFile.isFile() && !targetFile.isDirectory()) {
						notifyResult(callback, useDialog, "FAIL", path + " is not file(directory).", "", "", "", 0l);
						return;
					}
				}

				// password stays "" when the options omit it.
				result = ZipUtil.unZip(unZipLocation, path, password);

				if (result == true) {
					status = "SUCCESS";
					resultMsg = "ok";
					list = buildFileListJson(path);
				} else {
					status = "FAIL";
					resultMsg = "fail";
				}

				notifyResult(callback, useDialog, status, resultMsg, list, Uri.fromFile(targetFile).toString(), targetFile.getAbsolutePath(), targetFile.length());
			}
		} catch (JSONException e) {
            Logger.i("NAVITE_INTERFACE", "UNZIP 동작중 Error가 발생하였습니다." + e.getLocalizedMessage());
			notifyResult(callback, true, "FAIL", "fail", "", "", "", 0l);
		} catch (Exception e) {
            Logger.i("NAVITE_INTERFACE", "UNZIP 동작중 Error가 발생하였습니다." + e.getLocalizedMessage());
			notifyResult(callback, true, "FAIL", "fail", "", "", "", 0l);
		}
    }
    
	/**
     * 압축
     * 
     * @param dstPath	compressed path, relative to the root path	e.g. /test3/unz.zip
     * @param srcPath	JSON array of paths to be compressed	e.g. ["/test3"]
     * @param callback	javascript callback name
     * @param options	{"password":"password","compLevel":"default","useIndicator":"Y","indicatorMsg":"message"}
     * compLevel				값설명
                         	BEST					최적
                         	DEFAULT				보통
                         	FASTEST				빠른
     */
    public void wnZip(String dstPath, String srcPath, String callback, String options) {
		Logger.d("NAVITE_INTERFACE", "zipOption :: " + options);
    	try {
			String zipLocation = FileCopier.getRootPath();
			// compLevel is lowercased before matching, so "BEST" and "best" map the same way; any
			// unrecognized value keeps the default level.
			String compLevel = "default";
			String password = "";
			boolean useDialog = true;
			
			String msg = "";
			String indicatorMsg = "";
			
			if (TextUtils.isEmpty(options) == true || options.equals("\"\"")) {
				
			} else {
				JSONObject jsonObj = new JSONObject(options);
					
				// compLevel : 빠른(fastest), 보통(default), 최적(best)
				if(jsonObj.has("compLevel")){
					compLevel = jsonObj.getString("compLevel");
				}
				
				// password
				if(jsonObj.has("password")){
					password = jsonObj.getString("password");
				}

				// indicator
				if(jsonObj.has("useIndicator")){
					// The indicator is on only when useIndicator is exactly "Y", unlike wnUnZip,
					// which reads a boolean.
					useDialog = jsonObj.getString("useIndicator").equals("Y");
				}
				
				if(jsonObj.has("indicatorMsg")){
					indicatorMsg = jsonObj.getString("indicatorMsg");
				}
			}
			
			if (useDialog == true) {
				msg = AppUtils.getResourceString(this.callerObject, "mp_addon_zip_unzipping");
				
				if(TextUtils.isEmpty(indicatorMsg)) {
					indicatorMsg = msg;
				}
				
				showProgressDialog2(null, indicatorMsg, true, false);
			}
				
			int level = Deflater.DEFAULT_COMPRESSION;
			if (compLevel != null) {
				compLevel = compLevel.toLowerCase(); 
				if(compLevel.equals("best")){
					level = Deflater.BEST_COMPRESSION;
				}
				else if(compLevel.equals("fastest")){
					level = Deflater.BEST_SPEED;
				}
			}

			// Same containment rule as wn2Zip: the zip must land at or below the root path.
			if (!isWithin(zipLocation, zipLocation + dstPath)) {
				notifyResult(callback, useDialog, "FAIL", "fail", "", "", "", 0l);
				return;
			}

			// srcPath must parse as a JSON array; otherwise JSONException leads to the FAIL
			// callback.
			JSONArray jsonArray = new JSONArray(srcPath);		//대상이 되는 Zip파일을 도는 어레이
			ZipUtil.zip(jsonArray, dstPath, zipLocation, level, password, callerObject);

			File targetFile = new File(zipLocation+dstPath);			//타겟파일
			// dstPath is passed as the list field, and the absolute path and URI come from root
			// plus dstPath.
			notifyResult(callback, useDialog, "SUCCESS", "success", dstPath,
					Uri.fromFile(targetFile).toString(), targetFile.getAbsolutePath(), targetFile.length());

		} catch (JSONException e) {
            Logger.i("NAVITE_INTERFACE", "ZIP 동작중 Error가 발생하였습니다." + e.getLocalizedMessage());
			notifyResult(callback, true, "FAIL", "fail", "", "", "", 0l);
		} catch (Exception e) {
            Logger.i("NAVITE_INTERFACE", "ZIP 동작중 Error가 발생하였습니다." + e.getLocalizedMessage());
			notifyResult(callback, true, "FAIL", "fail", "", "", "", 0l);
		}

		// Reached after success and after either catch; the early return at the containment check
		// relies on notifyResult for dismissal instead.
		dismissProgressDialog();
    }
    
    /**
     * Canonicalises both paths and accepts equality or a prefix ending in the separator, so base
     * /data/root does not match /data/root2; IOException from canonicalisation goes to the
     * caller's catch.
     */
    private static boolean isWithin(String basePath, String targetPath) throws IOException {
    	String base = new File(basePath).getCanonicalPath();
    	String target = new File(targetPath).getCanonicalPath();
    	String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    	return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Walks depth-first and adds one FileEntry per regular file; directories add nothing
     * themselves, only their contents.
     */
    private ArrayList collectFiles(String directoryPath)
    {
    	ArrayList list = new ArrayList();

    	try {
			// listFiles returns null for a path that is not a readable directory; the resulting
			// exception is caught below and the entries gathered at this level so far are
			// returned.
			File[] files = new File(directoryPath).listFiles();

			for(int i=0; i < files.length; i++) {
				if(files[i].isDirectory()) {
					list.addAll(collectFiles(files[i].getAbsolutePath()));
				} else {
					FileEntry file = new FileEntry();
					file.source = files[i].getAbsolutePath();
					file.alias = PathUtils.getSchemeFromFullpath(file.source);
					file.path = PathUtils.getRelativePathFromFullpath(file.source);
					// Size is stored as text, so the JSON list carries it as a string.
					file.size = String.valueOf(files[i].length());
					file.type = "FILE";
					list.add(file);
					
					Logger.i("NAVITE_INTERFACE", "files[i].getName()" + files[i].getName());
				}
			}
		} catch (Exception e) {
			Logger.d("NAVITE_INTERFACE", "error: " + e.getMessage());
			return list;
		}
    	
    	return list;
    }

	/**
	 * Returns the array as a string, so sendResultToJs stores the list as a JSON-encoded string
	 * value rather than a nested array.
	 */
	private String buildFileListJson(String root) throws JSONException {
		ArrayList list = collectFiles(root);

		JSONArray result = new JSONArray();
		for(FileEntry e : (ArrayList<FileEntry>)list) {
			JSONObject o = new JSONObject();
			o.put("alias", e.alias);
			o.put("source", e.source);
			o.put("path", e.path);
			o.put("size", e.size);
			o.put("type", e.type);
			result.put(o);
		}

		return result.toString();
	}

    /**
     * ProgressDialog.show must run on the UI thread; since it is posted, progressDialog is set
     * later, and a dismissal posted after it runs after it in queue order.
     */
    private void showProgressDialog2(final String title, final String message, final boolean indeterminate, final boolean cancelable) {
		this.callerObject.runOnUiThread(new Runnable() {

			public void run() {

				progressDialog = ProgressDialog.show(callerObject, title, message, indeterminate, cancelable);
			}
		});
	}

	/**
	 * On SUCCESS the payload carries alias, source and a relative path, plus list only when
	 * non-empty and size only when above zero; any other status carries just error, e.g.
	 * zipCallback({"status":"FAIL","error":"fail"}).
	 */
	private void sendResultToJs(final String jsCallback, String status, String errorMsg, String list,
			String alias, String source, long size) {
		JSONObject result = new JSONObject();
		try {
			result.put("status", status);

			if(status.equals("SUCCESS") == true) {
				result.put("alias", alias);
				result.put("source", source);
				result.put("path", PathUtils.getRelativePathFromFullpath(source));

				if(TextUtils.isEmpty(list) == false) {
					result.put("list", list);
				}

				if(size > 0) {
					result.put("size", String.valueOf(size));
				}
			} else {
				result.put("error", errorMsg);
			}

			final String json = result.toString();
			// loadUrl must run on the UI thread; the payload is finalized into json beforehand so
			// the runnable only concatenates it.
			this.callerObject.runOnUiThread(new Runnable() {
				public void run() {
					StringBuilder sb = new StringBuilder();
					sb.append("javascript:");
					sb.append(jsCallback).append("(").append(json).append(");");

					webView.loadUrl(sb.toString());
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Dismisses first, then sends; an empty callback name skips the JavaScript call, but the
	 * dialog is still dismissed.
	 */
	private void notifyResult(String callback, boolean useIndicator, String status, String msg, String list,
			String alias, String source, long size) {
		if(useIndicator == true) {
			dismissProgressDialog();
		}
		
		if(TextUtils.isEmpty(callback) == false) {
			sendResultToJs(callback, status, msg, list, alias, source, size);
		}
	}

	/**
	 * Clears the field after dismissing, so later calls find null and do nothing; exceptions from
	 * dismiss are logged rather than thrown.
	 */
	private void dismissProgressDialog() {
		this.callerObject.runOnUiThread(new Runnable() {

			public void run() {
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch (Exception e) {
						Logger.printTrace(e);
					}
				}
			}
		});
	}
	
	/**
	 * One extracted file as reported to JavaScript, with every field kept as a string.
	 */
	class FileEntry {
		String alias = "";
		String source = "";
		String path = "";
		String type = "";
		String size = "";
	}
}
