/*
 * Exposes JavaScript-callable entry points that take a method name and a JSON array of arguments,
 * turn each argument into a reflection parameter type, and try the call on each configured
 * interface class in turn until one returns a non-null value. Add-on classes are tried first, then
 * plugin classes, then the extension class, each given the activity and web view as extra objects.
 * When PermissionUtils reports required permissions, the invocation runs inside a permission
 * listener and the calling thread polls callDone until that listener sets it. It also holds the
 * progress dialog and the resource update state read by ResourceUpdateCallback.
 */
package morpheus.client.android.library.core.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.config.AppConfigLoader;

import app.webview.ResourceUpdater.UpdateListener;

import java.util.ArrayList;
import java.util.Arrays;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.PermissionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils.ResourceUpdateListener;
import app.util2.LogHelper;
import app.util2.Logger;
import app.util2.PermissionUtils;

import network.NetworkOptions;

/**
 * Bridge that lets web pages call methods of the native interface classes.
 */
public class CommonWebInterface {
	/**
	 * Used as the log tag by ResourceUpdateCallback when reading the app version code fails.
	 */
	protected final String CLASS_TAG = "NAVITE_INTERFACE";

	protected AbstractActivity callerObject = null;
	protected MPWebView webView = null;

	protected AppConfigLoader commHandle = AppConfigLoader.getInstance();
	protected Handler mHandler = new Handler();

	protected int gUpdatedResCount = 0;
	protected int gUpdatedpartitionCount = 0;
	protected int gUpdatedpartitionTotalCount = 0;

    /**
     * Receives update results in place of the page; the update runnables call it whenever webView
     * is null.
     */
    protected ResourceUpdateListener extNativeCallBack = null;
    protected UpdateListener ucallBack = null;

    /**
     * Embedded as JSON.parse('...') text in the update callback scripts, and the success path
     * calls toString on it, so it must be set before a success is reported.
     */
    protected JSONObject returnAppInfo = null;
    protected JSONObject returnLoginInfo = null;
    
    protected ProgressDialog progressDialog = null;
	public static final int URL_LOADING_RETURN_STATUS_FALSE = 0;
	public static final int URL_LOADING_RETURN_STATUS_TRUE = 1;
	public static final int URL_LOADING_RETURN_STATUS_NONE = -1;

	/**
	 * Each call builds a new callback bound to this interface, and isLogin selects the login
	 * variants of the JavaScript callbacks.
	 */
	protected UpdateListener createResUpdateCallback(final boolean isLogin) {
		return new ResourceUpdateCallback(this, isLogin);
	}
	
	/**
	 * resultText and callDone are shared between the calling thread and the permission listener:
	 * the listener writes resultText, then sets callDone in finally, and volatile makes that flag
	 * visible to the polling loop.
	 */
	String resultText = null;
	volatile boolean callDone = false;
	
	/**
	 * Same as passing an empty JSON array, so the target method is looked up with no arguments.
	 */
	@JavascriptInterface
	public synchronized String wnCommonInterface( String method) throws Exception {
		return this.wnCommonInterface(method, "[]");
	}
	
	/**
	 * Passes null for jsonParam, so no extra argument is appended.
	 */
	@JavascriptInterface
	public synchronized String wnCommonInterface( String method, String param) throws Exception {
		return this.wnCommonInterface(method, param, null);
	}
	
	/**
	 *
	 * 
	 * @param method	: String ,
	 * @param param		: param order is always equals as list order. although
	 *            the param is lesser than need object, error is not occurred.
	 * @param jsonParam	: item type is not simple or array, Json Object
	 * @return	String
	 * @throws Exception
	 */
	@JavascriptInterface
	public synchronized String wnCommonInterface( String method, String param, Object jsonParam) throws Exception {
        // A null method or param fails before parsing, and param text that is not a JSON array
        // makes the JSONArray constructor throw.
        if(method == null){
            throw new Exception("parameter [method] is empty");
        }

        if(param == null){
            throw new Exception("parameter [param] is empty");
        }

		JSONArray sourceParamArray = new JSONArray(param);

		LogHelper.verbose(method + "\n" + sourceParamArray.toString(2));

		// jsonParam goes after the parsed items, so param ["a",1] plus an object gives three
		// arguments.
		if(jsonParam != null)
			sourceParamArray.put(jsonParam);

		Class<?>[] parameterTypes = new Class<?>[sourceParamArray.length()];
		Object[] parameterObjs = new Object[sourceParamArray.length()];

		// Boolean and Integer map to primitive boolean and int, NetworkOptions and
		// ResourceUpdateListener keep their class, and every other value, including doubles and
		// JSON null, becomes a String through String.valueOf; for example [true, 3, 2.5] becomes
		// (boolean true, int 3, String "2.5").
		for (int i = 0; i < sourceParamArray.length(); i++) {
			Object obj = sourceParamArray.get(i);

			if (obj instanceof Boolean) {
				parameterTypes[i] = Boolean.TYPE;
				parameterObjs[i] = obj;
			} else if (obj instanceof Integer) {
				parameterTypes[i] = Integer.TYPE;
				parameterObjs[i] = obj;
			} else if(obj instanceof NetworkOptions) {
				parameterTypes[i] = NetworkOptions.class;
				parameterObjs[i] = obj;
			} else if (obj instanceof ResourceUpdateListener) {
				parameterTypes[i] = ResourceUpdateListener.class;
				parameterObjs[i] = obj;
			} else {
				parameterTypes[i] = String.class;
				parameterObjs[i] = String.valueOf(obj);
			}

			LogHelper.verbose("[" + String.format("%02d", i) + "][" + parameterTypes[i].getName() + "][" + parameterObjs[i] + "]");
		}

		// Order matters: the first class whose invoke returns non-null wins, so add-on classes
		// take precedence over plugin classes, which take precedence over the extension class.
		ArrayList<String> classList = new ArrayList<>();
		
		if (AppConfigLoader.getInstance().g_strAddonWNIClassPackageName != null)
            classList.addAll(Arrays.asList(AppConfigLoader.getInstance().g_strAddonWNIClassPackageName));
	    
		if (AppConfigLoader.getInstance().g_strPluginWNIClassPackageName != null)
            classList.addAll(Arrays.asList(AppConfigLoader.getInstance().g_strPluginWNIClassPackageName));

		classList.add(AppConfigLoader.getInstance().g_strExtWNIClassPackageName);

		// Extra types and objects passed with every invoke attempt, alongside the converted call
		// arguments.
		Class<?>[] objTypes = new Class<?>[]{AbstractActivity.class, WebView.class};
		Object[] objs = new Object[]{callerObject, webView};

		// Decides, from the method name and converted arguments, whether the call must wait for a
		// permission check.
		String[] requiredPermissions = PermissionUtils.getNecessaryPermissions(callerObject, method, parameterObjs);

		Object rtn = null;

		if (requiredPermissions != null && requiredPermissions.length > 0) {
			// Reset before the request so the wait loop below blocks until this request's listener
			// finishes.
			callDone = false;
			// 999 is the request code handed to the activity with the permission list.
			callerObject.checkPermissionsFromInterface(
					requiredPermissions,
					999,
					new PermissionListener() {
						@Override
						public void permissionDenied() {
							try {
								JSONObject json = new JSONObject();

								// A denial returns a JSON status object to the page instead of
								// throwing.
								json.put("status", "FAIL");
								json.put("error", "Permission Denied.");

								resultText = json.toString();

							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								callDone = true;
							}

						}

						@Override
						public void permissionGranted() {
							try {
								Object rtn = null;
								// Same lookup as the branch without permissions: an exception from
								// one class is logged and the next class is tried.
								for(String classNames : classList.toArray(new String[0])) {
									try {
										rtn = ClassManager.getInstance().invoke(classNames, method, parameterTypes, parameterObjs, objTypes, objs);
									} catch (Exception ex) {
										Logger.printTrace(ex);
									}

									LogHelper.debug("" + rtn);

									if(rtn != null) {
										LogHelper.verbose(classNames + "." + method + " : " + rtn.toString());
										break;
									}
								}

								// If no class returned a value, rtn is null and String.valueOf
								// gives the text "null", whereas the branch without permissions
								// returns an empty string.
								if(rtn instanceof String)
									resultText = (String) rtn;
								else
									resultText = String.valueOf(rtn);

							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Set in finally so the waiting thread is released even when
								// building the result throws.
								callDone = true;
							}


						}
					});

			// block the JavaScript thread until the permission result arrives
			while(!callDone) Thread.sleep(200);

			// Read only after callDone is true, so it holds what this request's listener wrote.
			return resultText;
		} else {
			// Classes are tried in list order, and an invoke that throws is logged and treated
			// like a null result.
			for(String classNames : classList.toArray(new String[0])) {
				try {
					rtn = ClassManager.getInstance().invoke(classNames, method, parameterTypes, parameterObjs, objTypes, objs);
				} catch (Exception ex) {
					Logger.printTrace(ex);
				}

				if(rtn != null) {
					LogHelper.verbose(classNames + "." + method + " : " + rtn.toString());
					break;
				}
			}

			// Empty string when no class produced a result.
			if(rtn == null)
				return "";

			if(rtn instanceof String)
				resultText = (String) rtn;
			else
				resultText = String.valueOf(rtn);

			return resultText;
		}

	}
	
	
	public CommonWebInterface(AbstractActivity activity, WebView webView) {
		setActivity(activity);
		setWebview(webView);
	}

	/**
	 *
	 * @param method	: String ,
	 * @param param		: param order is always equals as list order. although
	 *            the param is lesser than need object, error is not occurred.
	 * @param jsonParam	: item type is not simple or array, Json Object
	 * @throws Exception
	 */
	public void asyncCommonInterface(String method, String param, Object jsonParam) throws Exception {
		// Runs the same conversion, lookup order and permission wait as wnCommonInterface but
		// returns nothing, leaving the outcome in resultText; unlike those entry points it is
		// neither synchronized nor annotated for JavaScript.
		if(method == null){
            throw new Exception("parameter [method] is empty");
        }

        if(param == null){
            throw new Exception("parameter [param] is empty");
        }

		// Logs the raw param text before parsing, whereas the synchronous path logs the parsed
		// array.
		LogHelper.verbose(method + ":" + param);

		JSONArray sourceParamArray = new JSONArray(param);

		if(jsonParam != null)
			sourceParamArray.put(jsonParam);

		Class<?>[] parameterTypes = new Class<?>[sourceParamArray.length()];
		Object[] parameterObjs = new Object[sourceParamArray.length()];

		for (int i = 0; i < sourceParamArray.length(); i++) {
			Object obj = sourceParamArray.get(i);

			if (obj instanceof Boolean) {
				parameterTypes[i] = Boolean.TYPE;
				parameterObjs[i] = obj;
			} else if (obj instanceof Integer) {
				parameterTypes[i] = Integer.TYPE;
				parameterObjs[i] = obj;
			} else if(obj instanceof NetworkOptions) {
				parameterTypes[i] = NetworkOptions.class;
				parameterObjs[i] = obj;
			} else if (obj instanceof ResourceUpdateListener) {
				parameterTypes[i] = ResourceUpdateListener.class;
				parameterObjs[i] = obj;
			} else {
				parameterTypes[i] = String.class;
				parameterObjs[i] = String.valueOf(obj);
			}

			LogHelper.verbose("[" + String.format("%02d", i) + "][" + parameterTypes[i].getName() + "][" + parameterObjs[i] + "]");
		}

		ArrayList<String> classList = new ArrayList<>();

		if (AppConfigLoader.getInstance().g_strAddonWNIClassPackageName != null) {
			classList.addAll(Arrays.asList(AppConfigLoader.getInstance().g_strAddonWNIClassPackageName));
		}

        if (AppConfigLoader.getInstance().g_strPluginWNIClassPackageName != null) {
            classList.addAll(Arrays.asList(AppConfigLoader.getInstance().g_strPluginWNIClassPackageName));
        }

        classList.add(AppConfigLoader.getInstance().g_strExtWNIClassPackageName);

		Class<?>[] objTypes = new Class<?>[]{AbstractActivity.class, WebView.class};
		Object[] objs = new Object[]{callerObject, webView};

		String[] requiredPermissions = PermissionUtils.getNecessaryPermissions(callerObject, method, parameterObjs);

		Object rtn = null;

		// With permissions required, the calling thread blocks with the same 200 ms polling as the
		// synchronous path.
		if (requiredPermissions != null && requiredPermissions.length > 0) {
			callDone = false;
			callerObject.checkPermissionsFromInterface(
					requiredPermissions,
					999,
					new PermissionListener() {
						@Override
						public void permissionDenied() {
							try {
								JSONObject json = new JSONObject();

								json.put("status", "FAIL");
								json.put("error", "Permission Denied.");

								resultText = json.toString();

							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								callDone = true;
							}

						}

						@Override
						public void permissionGranted() {
							try {
								Object rtn = null;
								for(String classNames : classList.toArray(new String[0])) {
									try {
										rtn = ClassManager.getInstance().invoke(classNames, method, parameterTypes, parameterObjs, objTypes, objs);
									} catch (Exception ex) {
										Logger.printTrace(ex);
									}

									if(rtn != null) {
										LogHelper.verbose(classNames + "." + method + " : " + rtn.toString());
										break;
									}
								}

								if(rtn instanceof String)
									resultText = (String) rtn;
								else
									resultText = String.valueOf(rtn);

							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								callDone = true;
							}

						}
					});

				while(!callDone) Thread.sleep(200);
		} else {
			for(String classNames : classList.toArray(new String[0])) {
				try {
					rtn = ClassManager.getInstance().invoke(classNames, method, parameterTypes, parameterObjs, objTypes, objs);
				} catch (Exception ex) {
					Logger.printTrace(ex);
				}

				if(rtn != null) {
					LogHelper.verbose(classNames + "." + method + " : " + rtn.toString());
					break;
				}
			}

			// A null result is stored as the text "null" here, not as an empty string.
			if(rtn instanceof String)
				resultText = (String) rtn;
			else
				resultText = String.valueOf(rtn);
		}

	}

	/**
	 * Uses the web view's window token, so both callerObject and webView must already be set.
	 */
	public void hideKeybord() {
        InputMethodManager imm = (InputMethodManager) callerObject.getSystemService(Activity.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

	/**
	 * Posts the dismissal to the UI thread, so it may run after this method returns;
	 * progressClearDirect does the same work on the current thread.
	 */
	protected void progressClear(){
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null){
					try{	
						progressDialog.dismiss();
						progressDialog = null;
					}
					catch(Exception e){
						Logger.printTrace(e);
					}
				}
			}
		});	
	}

	/**
	 * The field is cleared only when dismiss completes without throwing.
	 */
	protected void progressClearDirect(){
		if(progressDialog != null){
			try{
			    Logger.info("progress", "call progressClearDirect");
				progressDialog.dismiss();
				progressDialog = null;
			}
			catch(Exception e){
				Logger.printTrace(e);
			}
		}
	}

	
	/**
	 * A null activity leaves the current one in place, and a value that is not an AbstractActivity
	 * throws ClassCastException.
	 */
	public void setActivity(Activity activity) {
		if (activity != null)
			this.callerObject = (AbstractActivity) activity;
	}

	/**
	 * Wraps the text as a status object: "OK" gives {"status":"OK"}, while null removes the key
	 * and gives {}.
	 */
	public String setResultString(String rt_str){
		JSONObject json = new JSONObject();
		try {
			json.put("status", rt_str);
		} catch (JSONException e) {
			Logger.printTrace(e);
		}
		return json.toString();
	}

    /**
     * Same null handling as setActivity; the view must be an MPWebView or the cast throws.
     */
    public void setWebview(WebView webView) {
		if (webView != null)
			this.webView = (MPWebView) webView;
	}

	/**
	 * Creates and shows the dialog on the UI thread and stores it in progressDialog for the clear
	 * methods to dismiss; a second call before clearing replaces the stored reference.
	 */
	public void showProgressDialog(final String title, final String message, final boolean indeterminate, final boolean cancelable) {
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = ProgressDialog.show(callerObject, title, message,indeterminate, cancelable);
			}
		});
	}
}
