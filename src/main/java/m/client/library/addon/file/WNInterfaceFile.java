/*
 * Exposes file operations to the page inside a WebView. Each public wn2* or wnFileIo* method takes
 * a JSON options string from JavaScript, resolves the path, does the work and returns a JSON
 * status string. wn2* methods resolve paths with PathUtils.getRealPath and can read asset paths
 * but refuse to write, create, remove or move into the asset area. wnFileIo* methods join names
 * onto FileCopier.getRootPath() and pass them through pathUnderRoot. Copy, move, read, write and
 * the picker return PROCESSING at once and send the real result later by running a JavaScript
 * callback in webView; the picker's callback name waits in mCallBackHashMap until
 * onPluginActivityResult matches requestCode.
 */
package m.client.library.addon.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import morpheus.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.DeviceUtils;
import app.util2.FileCopier;
import app.util2.LogHelper;
import app.util2.Logger;
import app.util2.PathUtils;
import app.util2.UriPathUtils;
import fileutil.FileHelper;

/**
 * File 입출력 관련 Plugin
 * FileReader, FileWriter, File Decrypt, File Encrypt 등 
 */
public class WNInterfaceFile extends PluginInterface {
	/**
	 * The three info strings are only written to the warning log, once, by the first instance the
	 * constructor builds in the process.
	 */
	String versionInfo = "version  \t\t[ 2.1.4.16 ]";
	String releaseDateInfo = "release_date \t[ 2024.05.14 ]";
	String addonNameInfo = "name\t\t\t[ addon File ]";
	
	/**
	 * Hash of the class object, so every instance of this plugin uses the same request code;
	 * onPluginActivityResult compares against it to recognise the picker's result.
	 */
	final int requestCode = getClass().hashCode();
	/**
	 * Key under which wn2FilePicker stores the JavaScript callback name in mCallBackHashMap; a
	 * second picker call replaces the first one's name.
	 */
	final String filePickerCallbackKey = "wn2FilePicker";
	
	/**
	 * Static, so it is shared by all instances and the info lines are logged only once per
	 * process.
	 */
	private static boolean filePickerHintShown = false;
	
	/**
	 * The String-data overload does nothing; picker results arrive through the Intent overload
	 * below.
	 */
	@Override
	public void onPluginActivityResult(int requestCode, int resultCode, String data) {
	}

	/**
	 * Adds only the direct children of rootPath, not deeper levels, and skips entries whose
	 * isHidden() is true. Order is whatever listFiles returns, which the file system decides.
	 */
	private void collectVisibleFiles(String rootPath, ArrayList files) {
		File dir = new File(rootPath);
		// 지정 경로에 있는 파일(리스트)를 조회한다.
		File[] fList = dir.listFiles();
		for (File file : fList) {
			if (file.isHidden()) {
				continue;
			}
			files.add(file);
		}
	}

	/**
	 * rootPath 와 name 을 결합한 경로를 반환한다. 결합된 경로가 rootPath 바깥을 가리키면 null 을 반환한다.
	 */
	private static String pathUnderRoot(String rootPath, String name) {
		// Plain string concatenation, so a separator must end rootPath or start name; for example
		// "/root/" + "a.txt" gives "/root/a.txt".
		String joined = rootPath + name;
		// With an empty root there is nothing to compare against, so the joined path is returned
		// without a containment check.
		if (TextUtils.isEmpty(rootPath)) {
			return joined;
		}
		try {
			// getCanonicalPath resolves "." and ".." segments and links, so the comparison below
			// works on real locations rather than on the text.
			String base = new File(rootPath).getCanonicalPath();
			String target = new File(joined).getCanonicalPath();
			// Adding the separator keeps a sibling such as "/root2" from passing as inside
			// "/root". Example: root "/root", name "/../etc" joins to "/root/../etc", which
			// resolves to "/etc"; it does not start with "/root/", so null is returned.
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			// The root itself counts as inside, so an empty name or "/" still yields a path.
			if (target.equals(base) || target.startsWith(basePrefix)) {
				return joined;
			}
		} catch (IOException e) {
			Logger.printTrace(e);
		}
		return null;
	}

	/**
	 * Wraps collectVisibleFiles in a fresh list and logs each absolute path. The list is raw, and
	 * wn2FileList reads it as ArrayList<File>.
	 */
	private ArrayList listVisibleFiles(String rootPath) {
		ArrayList files = new ArrayList();
		collectVisibleFiles(rootPath, files);
		for(Object obj : files) {
			LogHelper.i(((File)obj).getAbsolutePath());
		}
		return files;
	}

	/**
	 * Handles the return from the system picker started by wn2FilePicker. Whatever the outcome for
	 * this request code, the stored callback gets exactly one JSON result with status, and result
	 * or error.
	 */
	@Override
	public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {
		// Intent 결과가 있는 경우 
		if (resultCode == Activity.RESULT_OK && data != null) {
			// wn2FilePicker의 결과
			if (requestCode == this.requestCode) {
				// Name saved by the most recent wn2FilePicker call; if none was saved, the lookup
				// returns null and that null is passed on to onResultToWeb.
				String webCallbackFuncName = mCallBackHashMap.get(filePickerCallbackKey);
				JSONArray results = new JSONArray();
				// 결과(JSON String)을 javascript callback의 param 값으로 전달
				JSONObject returnJson = new JSONObject();
				try {
					returnJson.put("status", "SUCCESS");
					
					try {
						// Multiple selection arrives as ClipData. For a single pick, getClipData()
						// can be null; the loop then throws and control drops to the getData()
						// fallback below.
						for (int i = 0; i < data.getClipData().getItemCount(); i++) {
							JSONObject imageItem = new JSONObject();
							
							// Each chosen Uri is turned into a file system path by UriPathUtils,
							// and the same path is then split into a relative part and a scheme
							// alias.
							Uri uri = data.getClipData().getItemAt(i).getUri();
							String fullpath = UriPathUtils.getPath(callerObject, uri);
							imageItem.put("path", PathUtils.getRelativePathFromFullpath(fullpath));
							imageItem.put("alias", PathUtils.getSchemeFromFullpath(fullpath));
							// source and fullpath carry the same full path; both keys are sent.
							imageItem.put("source", fullpath);
							imageItem.put("fullpath", fullpath);
							results.put(imageItem);
						}
						
						returnJson.put("result", results);
					} catch (Exception e) {
						// ClipData가 없거나 처리에 실패하면 단일 선택 결과(getData)를 사용한다.
						try {
							JSONObject imageItem = new JSONObject();
							
							Uri uri = data.getData();
							String fullpath = UriPathUtils.getPath(callerObject, uri);
							imageItem.put("path", PathUtils.getRelativePathFromFullpath(fullpath));
							imageItem.put("alias", PathUtils.getSchemeFromFullpath(fullpath));
							imageItem.put("source", fullpath);
							imageItem.put("fullpath", fullpath);
							results.put(imageItem);
							
							returnJson.put("result", results);
						} catch (JSONException e1) {
							returnJson.put("status", "FAIL");
							returnJson.put("error", "not found");
						}
					}
				} catch(Exception e) {
				}
				
				try {
					// Indented by two spaces for the log only; the callback gets the compact form.
					LogHelper.i(returnJson.toString(2));
				} catch (JSONException e) {
				}
				// javascript callback에 결과를 전달
				onResultToWeb(webCallbackFuncName, returnJson.toString());
			}	
		} else if (requestCode == this.requestCode) {
			// Reached for the picker's request code when the result is not OK or no data came
			// back, such as when the user cancels. The callback then gets FAIL, "cancel" and an
			// empty result array, so the page always has an array to read.
			String webCallbackFuncName = mCallBackHashMap.get(filePickerCallbackKey);
			
			// 결과(JSON String)을 javascript callback의 param 값으로 전달
			JSONObject returnJson = new JSONObject();
			try {
				returnJson.put("status", "FAIL");
				returnJson.put("error", "cancel");
				returnJson.put("result", new JSONArray());
			} catch(JSONException e) {
				e.printStackTrace();
			}
			onResultToWeb(webCallbackFuncName, returnJson.toString());
		}
	}

	/**
	 * The parent constructor receives the activity and WebView that later provide callerObject and
	 * webView to the methods below.
	 */
	public WNInterfaceFile(AbstractActivity activity, WebView webView) {
		super(activity, webView);
		
		// Runs only for the first instance in the process, because the flag is static.
		if (!filePickerHintShown) {
			LogHelper.w(versionInfo);
			LogHelper.w(releaseDateInfo);
			LogHelper.w(addonNameInfo);
			
			filePickerHintShown = true;
		}
	}

	@Override
	public void onPluginCreate(Activity arg0) {
	}

	/**
	 * 기기 내 저장소에 있는 파일을 복호화 한다.
	 * @param fullpath 복호화 할 파일 경로
	 * @return 성공 여부
	 */
	public boolean wn2DecryptFile(String fullpath) {
		// Decryption is done by FileHelper.decFile on the resolved full path as given; no
		// PathUtils mapping is applied here.
		return FileHelper.decFile(fullpath);
	}


	/**
	 * 기기 내 저장소에 있는 파일을 암호화 한다.
	 * @param fullpath
	 */
	public void wn2EncryptFile(String fullpath) {
		// Encrypts through FileHelper.encFile. Unlike decryption, no success flag is returned to
		// JavaScript.
		FileHelper.encFile(fullpath);
	}

	/**
	 * File 복사 기능으로, 진행률 정보 및 결과정보를 담을 콜백함수명을 파라미터로 받아서 처리한다. 
	 * @param options source, destination, isOverwrite, useIndicator, finish, progress, permission 정보
	 * @return JSON 형식의 진행 상태
	 */
	public String wn2FileCopy(String options) {
		// Returns right after starting the copy, so a PROCESSING reply means only that it began.
		// The final SUCCESS or FAIL goes to the "finish" callback, and progress goes to the
		// "progress" callback.
		JSONObject returnJson = new JSONObject();
		
		JSONObject optionJson = null;
		String source = null;
		String destination = null;
		String isOverwrite = null;
		String finishCallback = null;
		String progressCallback = null;
		String useIndicator = null;
		// Used only when the options do not include a "permission" key.
		String strPermission = "NORMAL";
		try {
			// getString throws when a key is missing, so source, destination, isOverwrite,
			// useIndicator, finish and progress are all required; permission is the only optional
			// key.
			optionJson = new JSONObject(options);
			source = optionJson.getString("source");
			destination = optionJson.getString("destination");
			isOverwrite = optionJson.getString("isOverwrite");
			useIndicator = optionJson.getString("useIndicator");
			finishCallback = optionJson.getString("finish");
			progressCallback = optionJson.getString("progress");

			if (optionJson.has("permission")) {
				strPermission = optionJson.getString("permission");
			}

			returnJson.put("status", "PROCESSING");
		} catch (JSONException e) {
			try {
				// Clears the indicator on the parse failure path. No dialog has been opened by
				// this call yet at this point.
				progressClear();
				
				returnJson.put("status", "FAIL");
				returnJson.put("error","Options parsing error.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return returnJson.toString();
		}
		
		// The indicator opens only when useIndicator is exactly "Y"; "y", "yes" and an empty value
		// do not open it.
		if (!TextUtils.isEmpty(useIndicator) && !useIndicator.equalsIgnoreCase("undefine") && useIndicator.equals("Y") == true) {
			showProgressDialog(null, AppUtils.getResourceString(callerObject, "mp_addon_file_ready"), true, false);
		}
		
		String fullSource = PathUtils.getRealPath(callerObject, source);
		
		File fo;
		// A source in the asset area is opened through PathUtils.getAssetFile instead of as a
		// plain file, so assets can be copied out.
		if (PathUtils.isAssetResource(fullSource)) {
			fo = PathUtils.getAssetFile(callerObject, fullSource);
		} else {
			fo = new File(fullSource);
		}
		// A source that is neither a file nor a directory fails. These failure replies echo the
		// caller's own options with status and error added, instead of using returnJson.
		if (fo.isFile() == false && fo.isDirectory() == false) {
			try {
				progressClear();
				
				optionJson.put("status", "FAIL");
				optionJson.put("error","Source File not found.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return optionJson.toString();
		}
		
		String targetPath = PathUtils.getRealPath(callerObject, destination);
		
		// The destination may be in the asset area only when permission is "RESOURCE"; with the
		// default "NORMAL" such a copy is refused before it starts.
		if ("RESOURCE".equals(strPermission) == false && PathUtils.isAssetResource(targetPath)) {
			try {
				progressClear();
				
				optionJson.put("status", "FAIL");
				optionJson.put("error","Can't create file or directory in asset area!!");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return optionJson.toString();
		}
		
		// Final copies so the anonymous listener and its Runnables can capture the callback names.
		final String finishFunc = finishCallback;
		final String progressFunc = progressCallback;
		
		// Each listener method posts its JavaScript call with runOnUiThread, so webView is touched
		// only on the UI thread whatever thread the copier reports from.
		AsyncFileCopier.CopyListener listener = new AsyncFileCopier.CopyListener() {
			
			@Override
			public void onSuccess(final boolean isFile) {
				
				// The indicator closes before the result is posted, so the page never sees success
				// while the dialog is still up.
				progressClear(); 
				
				Logger.i("wn2FileCopy", "Success copying.");
				
				callerObject.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						JSONObject resultJson = new JSONObject();
						
						try {
							
							resultJson.put("status", "SUCCESS");  //status
							// The copier's isFile flag decides FILE or DIR; path, alias and source
							// below describe the destination, not the source.
							resultJson.put("type", isFile ? "FILE" : "DIR");
							resultJson.put("path", PathUtils.getRelativePathFromFullpath(targetPath)); //path
							resultJson.put("alias", PathUtils.getSchemeFromFullpath(targetPath));
							resultJson.put("source", targetPath);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						StringBuffer buf = new StringBuffer();
		        		// The result goes into the page as one single-quoted JavaScript string
		        		// argument, such as javascript:onDone('{...}').
		        		buf.append("javascript:" + finishFunc + "('");
		        		// Single quotes in the JSON are escaped so the literal stays closed; a
		        		// file named it's becomes it\'s inside the string.
		        		buf.append(resultJson.toString().replace("'", "\\'"));
		        		buf.append("');");
		        		Logger.d("AsyncCopyManager", "AsyncCopyManager onSuccess:: " +buf.toString());
		        		webView.loadUrl(buf.toString());
					}
				});
			}
			
			@Override
			public void onProgress(String srcFile, String dstFile, int totalSize, int readSize, int remainingSize, int per) {
				// Every progress step is logged at info level before it is forwarded to the page.
				Logger.i("wn2FileCopy",
						"onProgress fileName[" + dstFile + "], totalSize[" + totalSize + "]" +
								", readSize[" + readSize + "], remainingSize[" + remainingSize + "]" +
								", per[" + per + "]");

				final String httpSrcFile = srcFile;
				final String httpDstFile = dstFile;
				final int httpTotalSize = totalSize;
				final int httpReadSize = readSize;
				final int httpRemainingSize = remainingSize;
				final int httpPer = per;

				callerObject.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						JSONObject resultJson = new JSONObject();
						try {
							// Key mapping for the page: total and current carry totalSize and
							// readSize, index carries remainingSize, and count carries per.
							resultJson.put("srcPath",httpSrcFile);
							resultJson.put("dstPath",httpDstFile);
							resultJson.put("total", httpTotalSize);
							resultJson.put("current", httpReadSize);
							resultJson.put("index", httpRemainingSize);
							resultJson.put("count", httpPer);
						} catch (Exception e) {
							e.printStackTrace();
						}
		        		
		        		StringBuffer buf = new StringBuffer();
		        		// Progress reports go to the separate "progress" callback, in the same
		        		// quoted form as the finish call.
		        		buf.append("javascript:" + progressFunc + "('");
		        		buf.append(resultJson.toString().replace("'", "\\'"));
		        		buf.append("');");
		        		Logger.d("AsyncCopyManager", "AsyncCopyManager onProgress:: " +buf.toString());
		        		webView.loadUrl(buf.toString());
					}
				});
				
			}
			
			@Override
			public void onFail(final String type, final Exception e) {
				
				// Failure also closes the indicator first, then reports to the same "finish"
				// callback that success uses, with status FAIL.
				progressClear();
				
				Logger.i("wn2FileCopy", "File copying onFail..." + e.getMessage());
				
				callerObject.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						JSONObject resultJson = new JSONObject();
						
						try {
							resultJson.put("status", "FAIL");  //status
							// The error text is "Error Type: " followed by the type string the
							// copier supplies.
							resultJson.put("error", "Error Type: " + type);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						StringBuffer buf = new StringBuffer();
		        		buf.append("javascript:" + finishFunc + "('");
		        		buf.append(resultJson.toString());
		        		buf.append("');");
		        		Logger.d("AsyncCopyManager", "AsyncCopyManager onfail:: " +buf.toString());
		        		webView.loadUrl(buf.toString());
					}
				});
				
				
			}
		};
		
		// fo.getPath() is used rather than fullSource so that an asset source resolved above is
		// read through its file object. The final false makes this a copy; wn2FileMove passes true
		// to the same copier. isOverwrite is handed through as the caller's string.
		new AsyncFileCopier(callerObject, fo.getPath(), targetPath, 0, listener, isOverwrite, false).start();
		
		// Still PROCESSING from the parse step; the copier runs after this returns.
		return returnJson.toString();
	}


	/**
	 * 신규 파일 또는 디렉토리를 생성한다.
	 * 
	 * @param param options
	 * <br>{	path : 생성할 파일(쓰기 가능 경로만 가능)
	 * <br>	type : 생성할 타입(file or dir)
	 * <br>	}
	 * 
	 * @return JSON 형식의 생성 결과
	 * <br>{	status : 성공 여부(SUCCESS, FAIL) 
	 * <br>	error : 실패시의 오류 메시지
	 * <br>	path, alias, source : 생성된 경로 정보
	 * <br> }  
	 */
	public String wn2FileCreate(String param) {
		// Works synchronously: the returned JSON is the final result, and no callback is used.
		JSONObject resultJson = new JSONObject();
		
		try {
			JSONObject optionJson = new JSONObject(param);

			String path = optionJson.getString("path");
			String type = optionJson.getString("type");

			String fullPath = PathUtils.getRealPath(callerObject, path);
			
			// Creation in the asset area is refused before any file system call.
			if (PathUtils.isAssetResource(fullPath)) {
				resultJson.put("status", "FAIL");
				resultJson.put("error", "Can't create file or directory in asset area !!");
				return resultJson.toString();
			}
			
			
			File fo = new File(fullPath);
			
			// An existing path of either kind is reported as FAIL and left unchanged; for example,
			// creating "a" as FILE when directory "a" exists fails.
			if(fo.exists() == true) {
				resultJson.put("status", "FAIL");
				resultJson.put("error","already created " + path + " " + type);

				return resultJson.toString();
			}

			// "FILE" matches in any letter case. Any other type value creates a directory with
			// mkdirs, which also creates missing parent directories.
			if(type.equalsIgnoreCase("FILE")) {
				fo.createNewFile();
			}
			else {
				fo.mkdirs();
			}
			
			resultJson.put("status", "SUCCESS"); 
			resultJson.put("path", PathUtils.getRelativePathFromFullpath(fullPath));
			resultJson.put("alias", PathUtils.getSchemeFromFullpath(fullPath));
			resultJson.put("source", fullPath);
		}
		catch (Exception e) {
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("error","Folder is not created.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			} 

			return resultJson.toString();
		}
		

		return resultJson.toString();
	}

	/**
	 * 파일 정보를 반환한다.
	 * 
	 * @param param options
	 * <br>{	path : 정보를 얻을 파일
	 * <br>	}
	 * 
	 * @return JSON 형식의 파일 정보
	 */
	public String wn2FileInfo(String param) {
		// When the options cannot be parsed, the empty string is returned instead of JSON.
		String result = "";
		try{

			JSONObject optionJson = new JSONObject(param);

			String path = optionJson.getString("path");
			
			String fullPath = PathUtils.getRealPath(callerObject, path);
			
			// Asset paths need the application context for the asset lookup; other paths are
			// examined directly on disk.
			if (PathUtils.isAssetResource(fullPath)) {
				result = PathUtils.getAssetFileInfo(callerObject.getApplicationContext(), fullPath);
			} else {
				result = PathUtils.getFileInfo(fullPath);
			}
		} catch (JSONException e) {
			Logger.printTrace(e);
		}
		
		return result;
	}

	/**
	 * Label을 지정하여 목록을 반환한다. Label이 파일인 경우에는 오류(FILE/DIR IS NOT EXIST)를 반환한다.
	 * @param param options - 목록을 얻고자 하는 Label
	 * @return list:[] - 결과 값
	 */
	public String wn2FileList(String param) {
		// Lists one directory level. Every reply has status and error; list and length are added
		// only on success.
		JSONArray array = null;
		boolean isSuccess = false;
		String resultMsg = "FILE/DIR IS NOT EXIST";
		
		
		try {
			JSONObject options = new JSONObject(param);
			String path = options.getString("path");
			
			String fullPath = PathUtils.getRealPath(callerObject, path);
			
			// Disk directories are listed here, skipping hidden entries; asset directories are
			// listed by PathUtils.getAssetFileList.
			boolean isAssetResource = PathUtils.isAssetResource(fullPath);
			if (isAssetResource == false) {
				array = new JSONArray();
				
				ArrayList<File> list = listVisibleFiles(fullPath);
				
				if(list != null) {
					for(int i = 0 ; i < list.size() ; i++) {
						JSONObject obj = new JSONObject();
						File file = list.get(i);

						obj.put("name", file.getName()); //파일 이름
						// Each entry is marked DIR or FILE from the disk, with its name, relative
						// path, alias and absolute source.
						obj.put("type", file.isDirectory() ? "DIR" : "FILE");
						obj.put("path", PathUtils.getRelativePathFromFullpath(file.getAbsolutePath()));
						obj.put("alias", PathUtils.getSchemeFromFullpath(file.getAbsolutePath()));
						obj.put("source", file.getAbsolutePath());
						
						array.put(obj);
					}
					
					isSuccess = true;
					resultMsg = "ok";
				} 
			} else {
				array = PathUtils.getAssetFileList(callerObject, fullPath);
				isSuccess = true;
				resultMsg = "ok";
			}
			
		} catch (Exception e) {
			isSuccess = false;
			resultMsg = "FILE/DIR IS NOT EXIST";
		}

		JSONObject result = new JSONObject();
		try {
			// On success, "error" still holds "ok", so the page can read that key in both cases.
			result.put("status", isSuccess ? "SUCCESS" : "FAIL");
			result.put("error", resultMsg);
			
			if(isSuccess) {
				result.put("list", array);
				// length is a string; for example, three entries give "3".
				result.put("length", "" + array.length());
			} 
		} catch (Exception e) {}

		return result.toString();
	}

	/**
	 * 파일을 이동한다.
	 * @param options source와 destination 정보
	 * <br>{	source : 이동시킬 파일
	 * <br>	destination : 이동할 결과 파일
	 * <br>	isOverwrite : 이동시킬 파일이 존재할 경우 덮어쓰기 여부
	 * <br>	useIndicator : 프로그래스바 사용 여부
	 * <br>	finish : 이동 완료 성공 시 처리될 콜백
	 * <br>	progress : 이동 진행률 처리될 콜백
	 * <br>}
	 * @return
	 * <br>{	status : 이동 진행 상태
	 * <br>}
	 */
	public String wn2FileMove(String options) {
		// Same flow and callbacks as wn2FileCopy, except for the three differences noted below.
		// PROCESSING returns at once and the result arrives through "finish".
		JSONObject returnJson = new JSONObject();
		
		JSONObject optionJson = null;
		String source = null;
		String destination = null;
		String isOverwrite = null;
		String finishCallback = null;
		String progressCallback = null;
		String useIndicator = null;
		
		try {
			// All six keys are required here too; unlike wn2FileCopy, there is no "permission"
			// option.
			optionJson = new JSONObject(options);
			source = optionJson.getString("source");
			destination = optionJson.getString("destination");
			isOverwrite = optionJson.getString("isOverwrite");
			useIndicator = optionJson.getString("useIndicator");
			finishCallback = optionJson.getString("finish");
			progressCallback = optionJson.getString("progress");

			returnJson.put("status", "PROCESSING");
		} catch (JSONException e) {
			try {
				progressClear();
				
				returnJson.put("status", "FAIL");
				returnJson.put("error","Options parsing error.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return returnJson.toString();
		}
		
		if (!TextUtils.isEmpty(useIndicator) && !useIndicator.equalsIgnoreCase("undefine") && useIndicator.equals("Y") == true) {
			showProgressDialog(null, AppUtils.getResourceString(callerObject, "mp_addon_file_ready"), true, false);
		}
		
		String fullSource = PathUtils.getRealPath(callerObject, source);
		// The source is always opened as a plain file here, so a source in the asset area fails
		// with "Source File not found."
		File fo = new File(fullSource);
		if (fo.isFile() == false && fo.isDirectory() == false) {
			try {
				progressClear();
				
				optionJson.put("status", "FAIL");
				optionJson.put("error","Source File not found.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return optionJson.toString();
		}
		
		String targetPath = PathUtils.getRealPath(callerObject, destination);           
		
		// A destination in the asset area is always refused; there is no RESOURCE exception as in
		// wn2FileCopy.
		if (PathUtils.isAssetResource(targetPath)) {
			try {
				progressClear();
				
				optionJson.put("status", "FAIL");
				optionJson.put("error","Can't create file or directory in asset area !!");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return optionJson.toString();
		}
		
		final String finishFunc = finishCallback;
		final String progressFunc = progressCallback;
		
		AsyncFileCopier.CopyListener listener = new AsyncFileCopier.CopyListener() {
			
			@Override
			public void onSuccess(final boolean isFile) {
				
				// The indicator closes before the page is told about success.
				progressClear();
				
				Logger.i("wn2FileMove", "Success copying !!");
				
				callerObject.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						JSONObject resultJson = new JSONObject();
						
						try {
							resultJson.put("status", "SUCCESS");  //status
							// isFile decides FILE or DIR; the reported paths describe where the
							// item now is.
							resultJson.put("type", isFile ? "FILE" : "DIR");
							resultJson.put("path", PathUtils.getRelativePathFromFullpath(targetPath)); //path
							resultJson.put("alias", PathUtils.getSchemeFromFullpath(targetPath));
							resultJson.put("source", targetPath);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						StringBuffer buf = new StringBuffer();
		        		buf.append("javascript:" + finishFunc + "('");
		        		// Single quotes are escaped because the JSON sits inside a single-quoted
		        		// JavaScript string, as in the copy callback.
		        		buf.append(resultJson.toString().replace("'", "\\'"));
		        		buf.append("');");
		        		Logger.d("AsyncCopyManager", "AsyncCopyManager onSuccess:: " +buf.toString());
		        		webView.loadUrl(buf.toString());
					}
				});
				
				
			}
			
			@Override
			public void onProgress(String srcFile, String dstFile, int totalSize, int readSize, int remainingSize, int per) {
				Logger.i("wn2FileMove",
						"onProgress fileName[" + dstFile + "], totalSize[" + totalSize + "]" +
								", readSize[" + readSize + "], remainingSize[" + remainingSize + "]" +
								", per[" + per + "]");

				final String httpSrcFile = srcFile;
				final String httpDstFile = dstFile;
				final int httpTotalSize = totalSize;
				final int httpReadSize = readSize;
				final int httpRemainingSize = remainingSize;
				final int httpPer = per;

				callerObject.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						JSONObject resultJson = new JSONObject();
						try {
							// Same key mapping as the copy progress: index carries remainingSize
							// and count carries per.
							resultJson.put("srcPath",httpSrcFile);
							resultJson.put("dstPath",httpDstFile);
							resultJson.put("total", httpTotalSize);
							resultJson.put("current", httpReadSize);
							resultJson.put("index", httpRemainingSize);
							resultJson.put("count", httpPer);
						} catch (Exception e) {
							e.printStackTrace();

						}
						StringBuffer buf = new StringBuffer();
		        		buf.append("javascript:" + progressFunc + "('");
		        		buf.append(resultJson.toString().replace("'", "\\'"));
		        		buf.append("');");
		        		Logger.d("AsyncCopyManager", "AsyncCopyManager onProgress:: " +buf.toString());
		        		webView.loadUrl(buf.toString());
					}
				});

				
			}
			
			@Override
			public void onFail(final String type, Exception e) {
				// The indicator closes, and the failure is sent to the same "finish" callback as
				// success.
				progressClear();
				
				Logger.i("wn2FileMove", "Fail moving...");
				
				callerObject.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						JSONObject resultJson = new JSONObject();
						
						try {
							resultJson.put("status", "FAIL");  //status
							resultJson.put("error", "Error Type: " + type);
						} catch (Exception e) {
							e.printStackTrace();
						}

						StringBuffer buf = new StringBuffer();
		        		buf.append("javascript:" + finishFunc + "('");
		        		buf.append(resultJson.toString());
		        		buf.append("');");
		        		Logger.d("AsyncCopyManager", "AsyncCopyManager onfail:: " +buf.toString());
		        		webView.loadUrl(buf.toString());
					}
				});
				
			}
		};
		
		// The final true asks the copier to move rather than copy. fullSource is passed as a path
		// string because this method never uses asset files as a source.
		new AsyncFileCopier(callerObject, fullSource, targetPath, 0, listener, isOverwrite, true).start();
		
		return returnJson.toString();
	}

	/**
	 * 단말 내 파일을 선택하는 함수이다.
	 * 
	 * @param options callback, type 정보
	 * 
	 * @return JSON 형식의 진행 상태
	 */
	public String wn2FilePicker(String options)
	{
		// Starts the system content picker and returns PROCESSING. The chosen files reach the
		// stored callback later, through onPluginActivityResult.
		JSONObject returnJson = new JSONObject();
		try {

			JSONObject optionJson = new JSONObject(options);

 			// optString returns an empty name when "callback" is missing, and that empty name is
 			// what gets stored.
 			String callback = optionJson.optString("callback");
 			String type = optionJson.optString("type", "*/*");
 			
 			// Stored before the picker starts, so the result handler can find it; only the latest
 			// picker's callback is kept.
 			mCallBackHashMap.put(filePickerCallbackKey, callback);

            Intent imgIntent = new Intent(Intent.ACTION_GET_CONTENT);
            // Allows multiple selection; multiple picks come back as ClipData, which the result
            // handler reads first.
            imgIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // Limits the picker to items that can be opened as a stream.
            imgIntent.addCategory(Intent.CATEGORY_OPENABLE);
            
            if (TextUtils.isEmpty(type) || type.trim().equals("*/*")) {
            	imgIntent.setType("*/*");
            } else {
	            if (type.trim().split(",").length == 1) {
            		imgIntent.setType(type.trim());
	            } else {
	            	imgIntent.setType("*/*");
		            imgIntent.putExtra(Intent.EXTRA_MIME_TYPES, type.trim().split("\\s*,\\s*"));
	            }
            }

			// This plugin is passed along with requestCode, so the activity routes the result back
			// to onPluginActivityResult here.
			callerObject.startActivityForResultFromPluginInterface(this, imgIntent, requestCode);
			returnJson.put("status", "PROCESSING");							
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		
		return returnJson.toString();
	}


	/**
	 * 파일 데이터를 읽어서 반환한다.
	 * 
	 * @param param options
	 * <br>{	path : 읽기를 희망하는 파일(상대 경로로 입력 가능)  
	 * <br>	encoding : 파일의 인코딩 정보
	 * <br>	callback : 파일 읽기 후 호출할 콜백 함수
	 * <br> }
	 * 
	 * @return JSON 형식의 진행 상태
	 * <br>{	status : PROCESSING
	 * <br> } 
	 */
	public String wn2FileRead(String param)
	{
		// Returns PROCESSING, and the file contents reach "callback" through evaluateJavascript.
		// "path" and "callback" are required; "encoding" and "useIndicator" may be omitted.
		JSONObject returnJson = new JSONObject();
		
		String path = null;
		String encoding = null;
		String useIndicator = null;
		String callbackName = null;
		
		try {
			JSONObject optionJson = new JSONObject(param);
			path = optionJson.getString("path");
			// optString yields an empty string when "encoding" is missing, and trim removes
			// surrounding spaces before the comparisons below.
			encoding = optionJson.optString("encoding").trim();
			useIndicator = optionJson.optString("useIndicator");
			callbackName = optionJson.getString("callback");
			
			returnJson.put("status", "PROCESSING");
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				returnJson.put("status", "FAIL");
				returnJson.put("error", "Options parsing error.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return returnJson.toString();
		}
			
		if (!TextUtils.isEmpty(useIndicator) && !useIndicator.equalsIgnoreCase("undefine") && useIndicator.equals("Y") == true) { 
			// This path assigns progressDialog directly, with a fixed message and a themed context
			// from DeviceUtils, instead of calling showProgressDialog; progressClear later closes
			// it.
			progressDialog = ProgressDialog.show(DeviceUtils.getTheme(callerObject), null, "파일 읽기 중입니다.", true, false);
		}
		
		final String fullPath = PathUtils.getRealPath(callerObject, path);
		final String fileEncoding = encoding;
		final String callbackFunc = callbackName;
		
		// The read, the encoding step and the callback all run on the UI thread through
		// runOnUiThread.
		callerObject.runOnUiThread(new Runnable() {
			
			@SuppressLint("NewApi")
			@Override
			public void run() {
				byte[] fileData = null;
				// Asset files are read through the application context; other files are read from
				// disk. A null result means the file could not be read and becomes FILE NOT FOUND
				// ERROR.
				if (PathUtils.isAssetResource(fullPath)) {
					fileData = PathUtils.getBytesFromAsset(callerObject.getApplicationContext(), fullPath);
				} else {
					fileData = PathUtils.getBytesFromFile(fullPath);
				}

	    		String resultStr = "OK";
	    		String op = "FAIL";
	    		String contents = "";
	    		int size = 0;
	    		if(fileData == null) {
	    			resultStr = "FILE NOT FOUND ERROR";
	    			op = "FAIL";
	    		} else {
	    			resultStr = "OK";
	    			op = "SUCCESS";
	    			size = fileData.length;
	    			
	    			try {
	    				// "base64" matches in any letter case and returns the raw bytes
	    				// Base64-encoded, so binary files come through intact.
	    				if (!TextUtils.isEmpty(fileEncoding) &&  fileEncoding.toLowerCase().equals("base64")) {
			    			contents = Base64.encodeToString(fileData, Base64.DEFAULT);
	    				} else {
			    			// Any other encoding decodes the bytes as text with that charset name.
			    			contents = new String(fileData, fileEncoding);
		    			}
	    			} catch (UnsupportedEncodingException e) {
	    				e.printStackTrace();
	    				contents = new String(fileData);
	    			}
	    		}
	    			    		
	    		JSONObject resultJson = new JSONObject();
	    		try {
	    			resultJson.put("status", op);
	    			
	    			if(op.equals("SUCCESS")) {
	    				resultJson.put("path", PathUtils.getRelativePathFromFullpath(fullPath));
		    			resultJson.put("alias", PathUtils.getSchemeFromFullpath(fullPath));
		    			resultJson.put("source", fullPath);
		    			
		    			if (!TextUtils.isEmpty(fileEncoding) &&  fileEncoding.toLowerCase().equals("base64")) {
		    				resultJson.put("data", contents);
		    			} else {
		    				try {
		    					// Text that parses as a JSON object is embedded as it is; anything
		    					// else is wrapped with JSONObject.quote, so "hello" is stored as
		    					// the text "\"hello\"" and the page must parse it again.
		    					new JSONObject(contents);
			    				resultJson.put("data", contents);
							} catch (Exception e) {
			    				resultJson.put("data", JSONObject.quote(contents));
							}
		    			}
		    			// size is the byte count read from the file, sent as a string, before any
		    			// Base64 or charset conversion.
		    			resultJson.put("size", String.valueOf(size));	    				
	    			} else {
	    				resultJson.put("error",resultStr);
	    			}
	    			
	    		} catch (Exception e) {
					e.printStackTrace();
				} 
	    		
	    		//웹에 리턴
	    		StringBuffer buf = new StringBuffer();
	    		buf.append("javascript:" + callbackFunc + "(");
	    		// The whole result is quoted once more, so the callback gets a single JavaScript
	    		// string holding the JSON text.
	    		buf.append(JSONObject.quote(resultJson.toString()));
				buf.append(");");
	    		
	    		LogHelper.print("wn2FileRead:: " +buf.toString());
	    		
	    		// evaluteJavaScript를 이용하여 WebView에 데이터를 전송한다.
				webView.evaluateJavascript(buf.toString(), new ValueCallback<String>() {

					@Override
					public void onReceiveValue(String arg0) {
						progressClear();
					}
				});
			}
		});
		
		
		return returnJson.toString();
	}


	/**
	 * 파일을 삭제한다.
	 * 
	 * @param param options
	 * <br>{	path : 삭제할 파일
	 * <br>	}
	 * 
	 * @return JSON 형식의 삭제 결과
	 * <br>{	status : 삭제 결과(SUCCESS, FAIL)
	 * <br>	error : 오류 시 오류 메시지
	 * <br> } 
	 */
	public String wn2FileRemove(String param) {
		// Synchronous removal that returns the final result. A directory is removed through
		// FileCopier.removeDir, a file through File.delete.
		JSONObject resultJson = new JSONObject();
		
		try {
			JSONObject optionJson = new JSONObject(param);
			String path = optionJson.getString("path");
			
			String fullPath = PathUtils.getRealPath(callerObject, path);
			
			// Removal in the asset area is refused before any file check.
			if (PathUtils.isAssetResource(fullPath)) {
				resultJson.put("status", "FAIL");
				resultJson.put("error", "Can't remove file or directory in asset area!!");
				return resultJson.toString();
			}
			
			File fo = new File(fullPath);
			
			// A path that is neither a regular file nor a directory gets "File not found !!".
			if(fo.isFile() == false && fo.isDirectory() == false) {
				resultJson.put("status", "FAIL");
				resultJson.put("error", "File not found !!");
				return resultJson.toString(); 
			}

			if (fo.exists() == false) {
				resultJson.put("status", "FAIL");
				resultJson.put("error",path + " doesn't exist!");
				return resultJson.toString(); 
			}

			if(fo.isFile()) {
				fo.delete();
			}
			else {
				// Directories go through FileCopier.removeDir with the resolved full path.
				FileCopier.removeDir(fullPath);
			}
			
			resultJson.put("status", "SUCCESS");
			resultJson.put("path", PathUtils.getRelativePathFromFullpath(fullPath));
			resultJson.put("alias", PathUtils.getSchemeFromFullpath(fullPath));
			resultJson.put("source", fullPath);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return resultJson.toString();
	}


	/**
	 * 해당 파일에 입력받은 데이터를 쓴다.
	 * 
	 * @param param options 
	 * <br>{	path : ex) /mnt/sdcard/test.txt 
	 * <br>	encoding : ex) UTF-8
	 * <br>	contents : 파일에 기록할 데이터
	 * <br>	useIndicator : 진행바 사용여부
	 * <br>	callback : 콜백함수명
	 * <br>	}
	 * 
	 * @return JSON 형식의 데이터
	 * <br> {	status : PROCESSING 
	 *  <br> } 
	 */
	public String wn2FileWrite(String param) {
		// Returns PROCESSING, and the outcome reaches "callback". "path", "contents" and
		// "callback" are required; "encoding" and "useIndicator" may be omitted.
		JSONObject returnJson = new JSONObject();
		
		String finishCallback = null;
		String contents = null;
		String encoding = null;
		String useIndicator = null;
		String path = null;
		
		try {
			JSONObject optionJson = new JSONObject(param);
			path = optionJson.getString("path");
			contents = optionJson.getString("contents");
			encoding = optionJson.optString("encoding");
			useIndicator = optionJson.optString("useIndicator");
			finishCallback = optionJson.getString("callback");
			returnJson.put("status", "PROCESSING");
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				returnJson.put("status", "FAIL");
				returnJson.put("error", "Options parsing error.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return returnJson.toString();
		}
		
		final String callbackFunc = finishCallback;
		final String writeContents = contents;
		final String writeEncoding = encoding;
		
		if (!TextUtils.isEmpty(useIndicator) && !useIndicator.equalsIgnoreCase("undefine") && useIndicator.equals("Y") == true) {
			// The indicator opens only when useIndicator is exactly "Y", with a fixed "writing.."
			// message.
			showProgressDialog(null, "writing..", true, false);
		}
		
		final String realPath = PathUtils.getRealPath(callerObject, path);
		
		callerObject.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				int size = 0;
	    		String result = "";

		        // The asset check happens inside the Runnable, so a refused write still ends with
		        // a FAIL call to the callback and not in the return value.
		        if (PathUtils.isAssetResource(realPath)) {
		        	result = "file cannot write to asset area!!";
		        	size = 0;
		        } else {
		        	byte[] fileData = null;
		        	try {
		        		// With "base64" in any letter case, contents are decoded to raw bytes
		        		// first, so binary data can be written.
		        		if (!TextUtils.isEmpty(writeEncoding) &&  writeEncoding.toLowerCase().equals("base64")) {
		    				fileData = Base64.decode(writeContents, Base64.DEFAULT);
		    			} else {
		    				// Otherwise the text is encoded with the named charset.
		    				fileData = writeContents.getBytes(writeEncoding);
		    			}
		    			
			        	// write2File returns "OK" on success; any other string it returns is
			        	// treated as the error message below.
			        	result = PathUtils.write2File(realPath, fileData);
			        	size = fileData.length;
		        	} catch (UnsupportedEncodingException e) {
						fileData = writeContents.getBytes();
			        	result = PathUtils.write2File(realPath, fileData);
			        	size = fileData.length;
						e.printStackTrace();
					}

		        }
		        
		        // The indicator closes before the result JSON is built, so it is gone by the time
		        // the callback runs.
		        progressClear();
		        
		        
		        // Compared ignoring case; any result other than "OK" becomes FAIL, with that
		        // result as the error.
		        String status = result.equalsIgnoreCase("OK") ? "SUCCESS" : "FAIL";
		        
		        JSONObject resultJson = new JSONObject();
		        
		        try {
		        	resultJson.put("status", status);
		        	
		        	if (status.equals("SUCCESS")) {
			        	resultJson.put("path", PathUtils.getRelativePathFromFullpath(realPath)); //path
			        	resultJson.put("alias", PathUtils.getSchemeFromFullpath(realPath));
						resultJson.put("source", realPath);
			        	// size is the number of bytes written, after Base64 decoding or charset
			        	// encoding.
			        	resultJson.put("size", size); //size
					} else {
						resultJson.put("error", result);
					}
		        } catch (Exception e) {
		        	progressClear();
					e.printStackTrace();
				}
		        
				StringBuffer buf = new StringBuffer();
        		buf.append("javascript:" + callbackFunc + "('");
        		// Single quotes are escaped because the JSON is passed as a single-quoted
        		// JavaScript string.
        		buf.append(resultJson.toString().replace("'", "\\'"));
        		buf.append("');");
        		LogHelper.print("wn2FileWrite:: " +buf.toString());
        		webView.loadUrl(buf.toString());
			}
		});
		
		
		return returnJson.toString();
	}

	/**
	 * 입력 받은 경로의 파일/디렉토리를 복사한다.
	 *
	 * @param param options 
	 * <br>{	source : ex) /mnt/sdcard/test.txt
	 * <br>	destination : ex) /mnt/sdcard/target.txt
	 * <br>	overwrite : ex) No, yes
	 * <br>	option : FILE, DIR
	 * <br>}
	 * @return JSON code format 성공: SUCCESS, 실패: FAIL
	 * <br>{	status : SUCCESS, FAIL
	 * </br>	error : 오류 시 오류 메시지
	 * <br> }
	 * 
	 */
	public String wnFileIoCopy(String param) {
		// Stays the reply when the option does not match the source's type, when the option is
		// neither FILE nor DIR, or when parsing fails.
		String resultMsg = "FILE/DIR COPY ERROR";
		
		try {
			JSONObject paramJson = new JSONObject(param);
			String source = paramJson.getString("source");
			String destination = paramJson.getString("destination");
			String overwrite = paramJson.getString("overwrite");
			String option = paramJson.getString("option");
			
			String rootPath = FileCopier.getRootPath();
			
			// Both paths must resolve inside the root; if either points outside it, the default
			// error is returned and nothing is copied.
			String sourcePath = pathUnderRoot(rootPath, source);
			String destinationPath = pathUnderRoot(rootPath, destination);
			if (sourcePath == null || destinationPath == null) {
				return setResultString(resultMsg);
			}
			
			File file = new File(sourcePath);

			if(file.exists() == true) {
				// The option must agree with the source: FILE needs a regular file and DIR needs a
				// directory. A mismatch such as FILE on a directory leaves the default error.
				if(option.equals("FILE")) {
					if(file.isFile() == true) {
						// A false from the copier is reported as an existing destination that
						// needs overwrite set to YES, and the method returns at once.
						if(FileCopier.copyFile(sourcePath, destinationPath, overwrite) == true) {
							resultMsg = "SUCCESS";
						}
						else {
							resultMsg = "COPY DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES";
							return setResultString(resultMsg);
						}
					}
				}
				else if(option.equals("DIR")) {
					if(file.isDirectory() == true) {
						// Directory trees are copied by FileCopier.copyFiles, with the same
						// overwrite flag.
						if(FileCopier.copyFiles(sourcePath, destinationPath, overwrite) == true) {
							resultMsg = "SUCCESS";
						}
						else {
							resultMsg = "COPY DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES";
							return setResultString(resultMsg);
						}
					}
				}
			}
			else {
				resultMsg = "COPY SOURCE DO NOT EXIST";
			}
		}
		catch (IOException e) {
			Logger.printTrace(e);
		} catch (JSONException e) {
			Logger.printTrace(e);
		}

		return setResultString(resultMsg);
	}

	/**
	 * 입력 받은 경로에 파일/디렉토리를 생성한다.
	 *
	 * @param param options 
	 * <br>{	name : 생성할 파일/디렉토리명(파일일때는 확장자 까지 입력) ex) /mnt/sdcard/test.txt
	 * <br></br>	option : FILE, DIR </br>
	 * <br>}
	 * @return JSON code format 성공: SUCCESS, 실패: FAIL
	 * <br>{	status : SUCCESS, FAIL
	 * </br>	error : 오류 시 오류 메시지
	 * <br> }
	 */
	public String wnFileIoCreate(String param) {
		// Stays the reply when the option is neither FILE nor DIR, when the name resolves outside
		// the root, or when parsing fails.
		String resultMsg = "FILE/DIR CREATE ERROR";
		
		try {
			JSONObject paramJson = new JSONObject(param);
			String name = paramJson.getString("name");
			String option = paramJson.getString("option");
			
			String rootPath = FileCopier.getRootPath();
			
			String filePath = pathUnderRoot(rootPath, name);
			if (filePath == null) {
				return setResultString(resultMsg);
			}
			
			File file = new File(filePath);
			
			// When the path already exists, FILE and DIR each report "FILE/DIR ALREADY EXIST" only
			// if it is already of the requested kind.
			if(file.exists() == true) {
				if(option.equals("FILE")) {
					if(file.isFile() == false) {
						file.createNewFile();
						resultMsg = "SUCCESS";
					}
					else {
						resultMsg = "FILE/DIR ALREADY EXIST";
					}
				}
				else if(option.equals("DIR")) {
					if(file.isDirectory() == false) {
						// mkdir creates only the last path segment, so the parent directory must
						// already exist.
						file.mkdir();
						resultMsg = "SUCCESS";
					}
					else {
						resultMsg = "FILE/DIR ALREADY EXIST";
					}
				}
			}
			else {
				if(option.equals("FILE")) {
					// createNewFile throws an IOException when the parent directory is missing;
					// the catch below then keeps the default error.
					file.createNewFile();
					resultMsg = "SUCCESS";
				}
				else if(option.equals("DIR")) {
					file.mkdir();
					resultMsg = "SUCCESS";
				}
			}
		}
		catch (IOException e) {
			Logger.printTrace(e);
		} catch (JSONException e) {
			Logger.printTrace(e);
		}
		
		return setResultString(resultMsg);
	}

	/**
	 * 입력 받은 경로의 파일/디렉토리를 삭제한다.
	 *
	 * @param param options 
	 * <br>{	name : 삭제할 파일/디렉토리명(파일일때는 확장자 까지 입력) ex) /mnt/sdcard/test.txt
	 * <br></br>	option : FILE, DIR </br>
	 * <br>}
	 * @return JSON code format 성공: SUCCESS, 실패: FAIL
	 * <br>{ status : SUCCESS, FAIL
	 * </br> error : 오류 시 오류 메시지
	 * <br> }
	 */
	public String wnFileIoDelete(String param) {
		// Stays the reply when the option does not match the target's kind, or when the name
		// resolves outside the root.
		String resultMsg = "FILE/DIR DELETE ERROR";
		
		// The root is read before parsing, since it is needed in every case.
		String rootPath = FileCopier.getRootPath();
		
		try {
			JSONObject paramJson = new JSONObject(param);
			String name = paramJson.getString("name");
			String option = paramJson.getString("option");
			
			String filePath = pathUnderRoot(rootPath, name);
			if (filePath == null) {
				return setResultString(resultMsg);
			}
			
			File file = new File(filePath);
			
			if(file.exists() == true) {
				if(option.equals("FILE")) {
					// FILE removes only regular files and DIR removes only directories, each
					// through its own FileCopier helper.
					if(file.isFile() == true) {
						FileCopier.removeFile(filePath);
						resultMsg = "SUCCESS";
					}
				}
				else if(option.equals("DIR")) {
					if(file.isDirectory() == true) {
						FileCopier.removeDir(filePath);
						resultMsg = "SUCCESS";
					}
				}
			}
			else {
				resultMsg = "FILE/DIR IS NOT EXIST";
			}
		}
		catch (JSONException e) {
			Logger.printTrace(e);
		}
		
		return setResultString(resultMsg);
	}

	/**
	 * 입력 받은 경로의 파일/디렉토리 정보를 제공해준다.
	 *
	 * @param param options 
	 * <br>{	name : 정보를 조회할 파일/디렉토리명(파일일때는 확장자 까지 입력) ex) /mnt/sdcard/test.txt
	 * <br></br>	option : FILE, DIR </br>
	 * <br>}
	 * @return JSON code format 성공: SUCCESS, 실패: FAIL
	 * <br>{ status : SUCCESS, FAIL
	 * <br> File 일 경우 파일정보
	 * <br> 1) file_size : 파일 사이즈
	 * <br> 2) file_create : 파일 최종 수정 시간
	 * <br> 3) file_update : 파일 최종 수정 시간
	 * <br> 4) file_path : 파일 위치
	 * <br> 5) file_name : 파일 이름
	 * <br> Directory 일 경우 디렉토리 정보
	 * <br> 1) subfile_count : 하위 Content 갯수
	 * <br> 2) dir_create : 디렉토리 최종 수정 시간
	 * <br> 3) dir_update : 디렉토리 최종 수정 시간
	 * <br> 4) dir_path : 디렉토리 위치
	 * <br> 5) dir_name : 디렉토리 이름
	 * </br> error : 오류 시 오류 메시지
	 * <br> }
	 */

	public String wnFileIoInfo(String param) {
		// The reply keys depend on option: file_* keys for FILE and subfile_count plus dir_* keys
		// for DIR. Any failure returns only a status holding the error text.
		JSONObject resultJson = new JSONObject();
		
		try {
			JSONObject paramJson = new JSONObject(param);
			String name = paramJson.getString("name");
			String option = paramJson.getString("option");
			
			String rootPath = FileCopier.getRootPath();
			
			String filePath = pathUnderRoot(rootPath, name);
			if (filePath == null) {
				// A name that resolves outside the root gets only status "FILEIO INFO ERROR", with
				// no other keys.
				resultJson.put("status", "FILEIO INFO ERROR");
				return resultJson.toString();
			}
			
			File file = new File(filePath);
			
			String resultMsg = "";
			String size = "";
			String create = "";
			String update = "";
			String path = "";
			String fileName = "";
			
			if(file.exists() == true) {
				if(option.equals("FILE")) {
					if(file.isFile() == true) {
						// For files, size is the length in bytes as a string; for example, a
						// 1024-byte file gives "1024".
						size = "" + file.length();
						Date lastModDate = new Date(file.lastModified());
					    // Both create and update come from lastModified, because java.io.File
					    // exposes no creation time. The format is yyyyMMddHHmmss, so a change at
					    // 14:05:09 ends in "140509".
					    SimpleDateFormat transFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					    create = transFormat.format(lastModDate);
						update = transFormat.format(lastModDate);
						path = file.getAbsolutePath();
						fileName = file.getName();
						resultMsg = "SUCCESS";
					}
					else {
						resultMsg = "FILEIO INFO ERROR";
					}
				}
				else if(option.equals("DIR")) {
					if(file.isDirectory() == true) {
						// For directories, size holds the number of direct entries, hidden ones
						// included, and is sent as subfile_count.
						size = "" + file.listFiles().length;
						Date lastModDate = new Date(file.lastModified());
					    SimpleDateFormat transFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					    create = transFormat.format(lastModDate);
						update = transFormat.format(lastModDate);
						path = file.getAbsolutePath();
						fileName = file.getName();
						resultMsg = "SUCCESS";
					}
					else {
						resultMsg = "FILEIO INFO ERROR";
					}
				}
				else {
					resultMsg = "FILEIO INFO ERROR";
				}
			}
			else {
				resultMsg = "FILE/DIR IS NOT EXIST";
			}
			
			// The option was already checked above, so this picks which set of key names to use
			// for the same values.
			if(resultMsg.equals("SUCCESS")) {
				if(option.equals("FILE")) {
					resultJson.put("status", resultMsg);
					resultJson.put("file_size", size);
					resultJson.put("file_create", create);
					resultJson.put("file_update", update);
					resultJson.put("file_path", path);
					resultJson.put("file_name", fileName);
				}
				else if(option.equals("DIR")) {
					resultJson.put("status", resultMsg);
					resultJson.put("subfile_count", size);
					resultJson.put("dir_create", create);
					resultJson.put("dir_update", update);
					resultJson.put("dir_path", path);
					resultJson.put("dir_name", fileName);
				}
			}
			else {
				resultJson.put("status", resultMsg);
			}
		}
		catch(JSONException e) {
			Logger.printTrace(e);
		}
		
		return resultJson.toString();
	}

	/**
	 * 입력 받은 경로의 파일 목록을 제공해준다.
	 *
	 * @param param options 
	 * <br>{	name : 디렉토리명 ex) /mnt/sdcard
	 * <br></br>	option : FILE(파일목록만 제공), DIR(디렉토리 목록만 제공), ALL(모든 목록 제공) </br>
	 * <br>} 
	 * @return JSON code format 성공: SUCCESS, 실패: FAIL
	 * <br>{ status : SUCCESS, FAIL
	 * <br> count : 목록 갯수
	 * <br> files : 파일정보 
	 * <br> [
	 * <br>	{ 
	 * <br>		file_name : 파일+디렉토리 이름
	 * <br>		dir_name : 디렉토리 이름
	 * <br>	}
	 * <br>		.  
	 * <br>		.
	 * <br>	{ 
	 * <br>		file_name : 파일 이름
	 * <br>		dir_name : 디렉토리 이름
	 * <br>	}
	 * <br> ]
	 * </br> error : 오류 시 오류 메시지
	 * <br> }
	 */
	public String wnFileIoList(String param) {
		// Counts every JSON entry added, whatever the option, and is sent as a string under
		// countStr.
		int fileCount = 0;
		String resultMsg = "";

		JSONArray array = new JSONArray();
		// listJson and array are the same JSONArray, so entries added to array appear in the
		// reply.
		JSONArray listJson = array;

		// Default key names; each option branch replaces them, and they appear only on success.
		String countStr = "filecount";
		String listStr = "files";
		
		// Accepts only directories; used by the DIR listing and by the second pass of ALL.
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				if(file.isDirectory() == true) return true;
				return false;
			}
		};
		
		try {
			JSONObject paramJson = new JSONObject(param);
			String name = paramJson.getString("name");
			String option = paramJson.getString("option");
			
			String rootPath = FileCopier.getRootPath();
			
			String dirPath = pathUnderRoot(rootPath, name);
			// A name outside the root gives a null file, which takes the "FILE/DIR IS NOT EXIST"
			// branch below.
			File file = dirPath == null ? null : new File(dirPath);

			if(file != null && file.exists() && file.isDirectory()) {
				// FILE lists regular files only, under file_name, with keys file_count and
				// file_list.
				if(option.equals("FILE")) {
					countStr = "file_count";
					listStr = "file_list";
					File [] files = file.listFiles(new FileFilter() {
						@Override
						public boolean accept(File f) {
							return f.isFile();
						}
					});
					int numberOfFiles = files.length;

					for(int i = 0; i < numberOfFiles; i++) {
						File f = files[i];
						
						JSONObject json = new JSONObject();
						json.put("file_name", f.getName());
						
						array.put(json);
						fileCount++;
					}
					
					resultMsg = "SUCCESS";
				}
				else if(option.equals("DIR")) {
					// DIR lists subdirectories only, under dir_name, with keys dir_count and
					// dir_list.
					countStr = "dir_count";
					listStr = "dir_list";
					File [] files = file.listFiles(fileFilter);
					int numberOfFiles = files.length;

					for (int i = 0; i < numberOfFiles; i++) {
						File f = files[i];
						
						JSONObject json = new JSONObject();
						json.put("dir_name", f.getName());
						
						array.put(json);
						fileCount++;
					}
					
					resultMsg = "SUCCESS";
				}
				else {
					// Any other option, such as ALL, uses all_count and all_list. Every entry is
					// first listed under file_name, and then each directory is added again under
					// dir_name.
					countStr = "all_count";
					listStr = "all_list";
					File [] files = file.listFiles();
					int numberOfFiles = files.length;

					for(int i = 0; i < numberOfFiles; i++) {
						File f = files[i];
						
						JSONObject json = new JSONObject();
						json.put("file_name", f.getName());
						
						array.put(json);
						fileCount++;
					}
					
					// for ALL, also add dirs with dir_name
					files = file.listFiles(fileFilter);
					numberOfFiles = files.length;

					for(int i = 0; i < numberOfFiles; i++) {
						File f = files[i];
						
						JSONObject json = new JSONObject();
						json.put("dir_name", f.getName());
						
						array.put(json);
						fileCount++;
					}
					resultMsg = "SUCCESS";
				}
			}
			else {
				resultMsg = "FILE/DIR IS NOT EXIST";
			}

		}
		catch (JSONException e) {
			Logger.printTrace(e);
			// A parse error replaces any earlier message, so the reply has only status "FILE/DIR
			// LIST ERROR".
			resultMsg = "FILE/DIR LIST ERROR";
		}
		
		JSONObject resultJson = new JSONObject();
		
		try {
			if(resultMsg.equals("SUCCESS")) {
				resultJson.put("status", resultMsg);
				resultJson.put(countStr, "" + fileCount);
				resultJson.put(listStr, listJson);
			}
			else {
				resultJson.put("status", resultMsg);
			}
		}
		catch (JSONException e) {
			Logger.printTrace(e);
		}
	
		return resultJson.toString();
	}

	/**
	 * 파일 이름을 변경하거나 이동한다.
	 *
	 * @param param options 
	 * <br>{	source : 원본 파일/디렉토리
	 * <br></br>	destination : rename/move 결과 파일
	 * <br></br>	option : FILE, DIR </br>
	 * <br></br>	overwrite : YES, NO </br>
	 * <br>}
	 * @return JSON code format 성공: SUCCESS, 실패: FAIL
	 * <br>{ status : SUCCESS, FAIL
	 * <br></br> error : 오류 시 오류 메시지
	 * <br> }
	 */
	public String wnFileIoMove(String param) {
		// Stays the reply when the option does not match the source's kind, when a path resolves
		// outside the root, or when an IO or JSON error is caught.
		String resultMsg = "FILE/DIR MOVE ERROR";
		
		try {
			JSONObject paramJson = new JSONObject(param);
			String source = paramJson.getString("source");
			String destination = paramJson.getString("destination");
			String overwrite = paramJson.getString("overwrite");
			String option = paramJson.getString("option");
			
			String rootPath = FileCopier.getRootPath();
			
			// Source and destination are both limited to the root; if either is outside it, the
			// default error is returned before anything is touched.
			String sourcePath = pathUnderRoot(rootPath, source);
			String destinationPath = pathUnderRoot(rootPath, destination);
			if (sourcePath == null || destinationPath == null) {
				return setResultString(resultMsg);
			}
			
			File file = new File(sourcePath);

			if(file.exists() == true) {
				if(option.equals("FILE")) {
					if(file.isFile() == true) {
						// Moving is a copy followed by removal of the source, and the source is
						// removed only when the copy returned true. If the copy refuses, the
						// original stays in place.
						if(FileCopier.copyFile(sourcePath, destinationPath, overwrite) == true) {
							FileCopier.removeFile(sourcePath);
							resultMsg = "SUCCESS";
						}
						else {
							resultMsg = "MOVE DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES";
							return setResultString(resultMsg);
						}
					}
				}
				else if(option.equals("DIR")) {
					if(file.isDirectory() == true) {
						if(FileCopier.copyFiles(sourcePath, destinationPath, overwrite) == true) {
							// A directory is removed recursively by FileCopier.removeDir, but only
							// after copyFiles succeeded.
							FileCopier.removeDir(sourcePath);
							resultMsg = "SUCCESS";
						}
						else {
							resultMsg = "MOVE DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES";
							return setResultString(resultMsg);
						}
					}
				}
			}
			else {
				resultMsg = "MOVE SOURCE DO NOT EXIST";
			}
		}
		catch( IOException | JSONException e) {
			Logger.printTrace(e);
		}
		
		return setResultString(resultMsg);
	}

	/**
	 * 입력된 파라미터 값으로 파일을 읽는다. 성공, 실패 시 Callback 함수를 호출한다.
	 *
	 * @param param options 
	 * <br>{	name : 원본 파일/디렉토리
	 * <br></br>	encode : Binary, UTF-8
	 * <br></br>cb_func :   콜백 함수 명</br>
	 * <br>}
	 */
	public void wnFileIoReadFile(final String param) {
		// The indicator is shown before the work is posted, and the Runnable closes it just before
		// calling the page.
		showProgressDialog(null, AppUtils.getResourceString(callerObject, "mp_addon_file_reading_file"), true, false);
		
		// All parsing and reading happen inside the Runnable, so this method returns nothing to
		// JavaScript; the global WNCBFileIo function gets the result.
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String resultMsg = "";

				String rootPath = FileCopier.getRootPath();
				String decodeStr = "";
				String callback_func = null;

				JSONObject resultJson = new JSONObject();
				try {
					JSONObject paramJson = new JSONObject(param);
					String name = paramJson.getString("name");
					String encode = paramJson.getString("encode");
					callback_func = paramJson.getString("cb_func");

					// A name outside the root gives a null file and is reported as "FILE NOT FOUND
					// ERROR", like a missing file.
					String filePath = pathUnderRoot(rootPath, name);
					File file = filePath == null ? null : new File(filePath);

					if (file != null && file.exists()) {
						// FileCopier.readFile decodes the file using the caller's "encode" value
						// and returns the text.
						decodeStr = FileCopier.readFile(filePath, encode);

						resultMsg = "SUCCESS";
					} else {
						resultMsg = "FILE NOT FOUND ERROR";
					}
					resultJson.put("status", resultMsg);
					// size counts characters of the decoded string, not bytes, and is "0" when
					// nothing was read.
					resultJson.put("size", "" + decodeStr.length());
					resultJson.put("name", name);
					resultJson.put("encode", encode);
				} catch (IOException | JSONException e) {
					Logger.printTrace(e);
				}

				StringBuffer buf = new StringBuffer();
				// Builds WNCBFileIo(callback, 'result', "contents"). The callback name is inserted
				// without quotes, and the contents are quoted with JSONObject.quote.
				buf.append("javascript:WNCBFileIo(");
				buf.append(callback_func);
				buf.append(", '");
				buf.append(resultJson.toString());
				buf.append("', ");
				buf.append(JSONObject.quote(decodeStr));
				buf.append(");");

				// The indicator is cleared before the page runs its callback.
				progressClear();
				webView.loadUrl(buf.toString());
			}
		});
	}


	/**
	 * 입력된 파라미터 값으로 파일에 데이터를 쓴다.
	 *
	 * @param param options 
	 * <br>{	name : 원본 파일/디렉토리
	 * <br></br>	encode : Binary, UTF-8
	 * <br></br>	data :   기록할 데이타</br>
	 * <br>}
	 * @return JSON code format 성공: SUCCESS, 실패: FAIL
	 * <br>{ status : SUCCESS, FAIL
	 * <br></br> size : 파일 Size(O, X일 경우 0)
	 * <br></br> name : 파일 명(O, X일 경우 null)
	 * <br></br> encode : encode방법(O, X일 경우 null)
	 * <br></br> error : 오류 시 오류 메시지
	 * <br> }
	 */
	public String wnFileIoWriteFile(String param) {
		// Synchronous write that returns the final result. It fails with the default message when
		// the name resolves outside the root, when write2File does not return "OK", or when the
		// charset is unsupported.
		String resultMsg = "FILEIO WRITE ERROR";
		
		String rootPath = FileCopier.getRootPath();
		String name = "";
		String encode = "";
		String data = "";
		String enResultStr = "";
		
		try {
			JSONObject paramJson = new JSONObject(param);
			name = paramJson.getString("name");
			encode = paramJson.getString("encode");
			data = paramJson.getString("data");
			
			// An empty or missing "data" value is reported as "WRITE DATA IS NULL" without
			// touching the disk.
			if(data != null && data.length() > 0) {
				// Round-trips the data through the named charset; an unsupported charset name
				// throws here and leaves "FILEIO WRITE ERROR".
				enResultStr = new String(data.getBytes(encode), encode);
				
				String filePath = pathUnderRoot(rootPath, name);
				// Writes only when the path stays inside the root and write2File returns "OK";
				// otherwise the default error remains.
				if(filePath != null && "OK".equals(PathUtils.write2File(filePath, enResultStr.getBytes(encode)))) {
					resultMsg = "SUCCESS";
				}
			}
			else {
				resultMsg = "WRITE DATA IS NULL";
			}
		} 
		catch (UnsupportedEncodingException e) {
			Logger.printTrace(e);
		} catch (JSONException e) {
			Logger.printTrace(e);
			// A missing "name", "encode" or "data" key is reported with this parameter error
			// message.
			resultMsg = "FILEIO READ INPUT/OUTPUT PARAMETER ERROR";
		}

		JSONObject resultJson = new JSONObject();
		try {
			if(resultMsg.equals("SUCCESS")) {
				resultJson.put("status", resultMsg);
				// size counts characters, not bytes. For example, two Korean syllables written as
				// UTF-8 give size "2" while six bytes land on disk.
				resultJson.put("size", "" + enResultStr.length());
				resultJson.put("name", name);
				resultJson.put("encode", encode);
			}
			else {
				resultJson.put("status", resultMsg);
			}
		} catch(JSONException e) {
			Logger.printTrace(e);
		}
		
		return resultJson.toString();
	}

}
