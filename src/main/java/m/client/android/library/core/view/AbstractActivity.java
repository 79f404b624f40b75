/*
 * Gives each screen a number from a shared counter and registers it in the NavigationStack under
 * that number; SocketNetworkManager looks up the screen of a request by this number. onCreate
 * reads the opening parameters, the display size and the screen name before calling addClassId, so
 * the stack entry carries the name, and onDestroy takes the screen off the stack. Subclasses
 * supply the network callbacks, responseData for replies and handlingError for failures, along
 * with the other abstract hooks.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import app.config.PacketBuffer;
import app.config.RequestParams;
import app.util2.AppUtils;
import app.util2.PermissionUtils;
import app.webview.NavigationStack;
import app.webview.PluginManager;

import morpheus.client.android.library.core.control.PluginInterface;

import network.NetworkOptions;

/**
 * Base of every screen of the app. It takes the request parameters from the intent extra "PARAMS",
 * gives itself a class id and joins the NavigationStack for as long as it lives.
 */
public abstract class AbstractActivity extends Activity implements ParameterizedActivity {

	/**
	 * Shared by every screen and changed only under the class lock, so two screens never get the
	 * same id; the first id given is 1.
	 */
	private static int lastClassId = 0;

	protected RequestParams mParams = new RequestParams();
	/**
	 * Separate from mParams: it holds the parameters added through addParamsHashMap, not the ones
	 * the screen was opened with.
	 */
	private final RequestParams paramsHashMap = new RequestParams();
	private int classId;

	public String screenName;
	public int nLCD_W;
	public int nLCD_H;
	public boolean isClearTop = false;
	public PermissionListener mRequestPermissionsListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra, or one that is not a RequestParams, leaves the empty default in place.
		Object params = getIntent().getSerializableExtra("PARAMS");
		if (params instanceof RequestParams) {
			mParams = (RequestParams) params;
		}
		isClearTop = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Taken from the display metrics in pixels when the screen is created.
		nLCD_W = displayMetrics.widthPixels;
		nLCD_H = displayMetrics.heightPixels;

		String targetUrl = (String) mParams.getParam("TARGET_URL");
		// Without a TARGET_URL parameter the screen name falls back to the class's full name.
		screenName = targetUrl != null ? targetUrl : getClass().getName();
		// Must come after screenName is set, because addClassId registers that name with the
		// stack.
		addClassId();
	}

	@Override
	protected void onDestroy() {
		NavigationStack.getInstance().removeActivity(this, false);
		super.onDestroy();
	}

	@Override
	public RequestParams getParameters() {
		return mParams;
	}

	public String getParamsHashMap() {
		return paramsHashMap.getParamString();
	}

	public void addParamsHashMap(String params) {
		paramsHashMap.putParams(params);
	}

	public void removeParamsHashMap(String name) {
		paramsHashMap.remove(name);
	}

	public int getClassId() {
		return classId;
	}

	/**
	 * Gives the screen a new class id and puts it on top of the stack, as when it is brought to the
	 * front again.
	 */
	public void addClassId() {
		synchronized (AbstractActivity.class) {
			// Pre-increment under the lock gives ids 1, 2, 3 and so on; a screen that calls this
			// again gets a fresh id rather than its old one.
			classId = ++lastClassId;
		}
		NavigationStack.getInstance().addActivity(classId, screenName, this);
	}

	public int getAnimationType() {
		return AppUtils.getAnimationType((String) mParams.getParam("ANI_TYPE"));
	}

	public void checkPermissionsFromInterface(String[] permissions, int requestCode, PermissionListener listener) {
		// The listener is kept on the screen as well as handed to PermissionUtils.
		mRequestPermissionsListener = listener;
		PermissionUtils.checkPermissions(this, permissions, requestCode, listener);
	}

	public void startActivityForResultFromPlugin(String pluginClassName, Intent intent, int requestCode) {
		// The plugin is recorded with PluginManager before the activity starts, ahead of its
		// result.
		PluginManager.getInstance().setTargetPlugin(pluginClassName);
		startActivityForResult(intent, requestCode);
	}

	public void startActivityForResultFromPluginInterface(PluginInterface plugin, Intent intent, int requestCode) {
		PluginManager.getInstance().setClass(plugin);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Does nothing by default; subclasses may override it.
	 */
	public void onExitProgram() {
	}

	public abstract void onApplicationWillTerminate();

	public abstract void handlingError(String callerName, String trCode, String errorCode, String errorMessage, NetworkOptions netOptions);

	public abstract void onFinishedCaptureView();

	public abstract void onRestoreActivity(RequestParams requestParams);

	public abstract void requestData(String trCode, String requestBody, PacketBuffer packet, NetworkOptions netOptions);

	public abstract void responseData(int responseType, String trCode, String responseCode, String responseBody, NetworkOptions netOptions);
}
