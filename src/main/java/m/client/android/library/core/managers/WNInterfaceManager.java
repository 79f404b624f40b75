/*
 * Wires an MPWebView to its host MainActivity. It builds the JavaScript bridge object by
 * reflection from a class name in the app config, installs the web view and chrome clients,
 * registers the bridge under the given name, and applies fixed WebSettings. The constructor does
 * all of this setup, so getInterfaceJS and loadWebpage depend on it. loadWebpage maps a URL
 * through WebPathUtils and loads it on the UI thread, where the MPWebView loadUrl override
 * applies. cancelAlertDialog closes the dialogs held in two lists together.
 */
package m.client.android.library.core.managers;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.config.AppConfigLoader;

import app.webview.WebChromeHandler;
import app.webview.WebCallBackClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.ListIterator;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import app.util2.AppUtils;
import app.util2.LogHelper;
import app.util2.Logger;
import app.util2.WebPathUtils;

/**
 * Sets up a web view for rendering. <br>
 * Attaches the exposed js interface implementation, the
 * {@link WebCallBackClient} implementation and the chrome client.<br>
 */

public class WNInterfaceManager {

	private final String tag = "WNINTERFACE";

	/**
	 * Raw lists of AlertDialog objects; cancelAlertDialog casts each entry back to AlertDialog.
	 */
	private LinkedList alertDialogs = new LinkedList();

	/**
	 * The host activity: it is passed to the bridge constructor and both clients, and it runs the
	 * UI-thread loads and download intents.
	 */
	public final MainActivity callerObject;

	private MPWebView webView = null;

	private String interfaceName = null;

	private boolean debugEnabled = false;

	private InterfaceJavascript interfaceJS = null;
	private AppConfigLoader config = AppConfigLoader.getInstance();

	private WebChromeHandler webChromeClient = null; // handle alert
	private WebCallBackClient webViewClient = null; // handle callback

	private LinkedList pendingDialogs = new LinkedList();

	public WNInterfaceManager(String className,
			MainActivity destiny, MPWebView webView,
			boolean isNeedToSkipWebViewClient, boolean debug) {
		callerObject = destiny;
		this.interfaceName = className;
		LogHelper.error(className);
		this.webView = webView;
		this.debugEnabled = debug;

		Object wniInstance = null;
		try {

			// The bridge class needs a public constructor taking (AbstractActivity, WebView). If
			// the class or constructor is missing, or the object is not an InterfaceJavascript,
			// the error is logged and setup goes on with wniInstance or interfaceJS left null.
			Class<?> wniClass = Class
					.forName(config.g_strExtWNIClassPackageName);

			Constructor<?> constructor = wniClass.getConstructor(AbstractActivity.class, WebView.class);

			wniInstance = constructor.newInstance(new Object[] { callerObject, webView });
			interfaceJS = (InterfaceJavascript) wniInstance;

		} catch (Exception exception) {
			Logger.printTrace(exception);
		}

		// Callers that manage their own WebViewClient pass true to keep it; the chrome client is
		// installed either way.
		if (!isNeedToSkipWebViewClient) {
			this.webViewClient = new WebCallBackClient(webView, this.callerObject, wniInstance, this.debugEnabled);
			webView.setWebViewClient(this.webViewClient);
		}
		this.webChromeClient = new WebChromeHandler(this.callerObject,
				this.interfaceJS);
		webView.setWebChromeClient(this.webChromeClient);

		// Page scripts reach the bridge object under className, the same string logged above.
		webView.addJavascriptInterface(wniInstance, className);

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// The view never fetches downloads itself; it hands the URL and MIME type to an
		// ACTION_VIEW intent. When no app matches, startActivity throws ActivityNotFoundException.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				WNInterfaceManager.this.callerObject.startActivity(intent);
			}

		});

		WebSettings settingsWebSetting = webView.getSettings();
		settingsWebSetting.setJavaScriptEnabled(true);
		settingsWebSetting.setPluginState(WebSettings.PluginState.ON);
		settingsWebSetting.setSupportZoom(true);
		settingsWebSetting.setBuiltInZoomControls(true);
		settingsWebSetting.setAllowFileAccess(true);
		settingsWebSetting.setGeolocationEnabled(true);

		settingsWebSetting.setJavaScriptCanOpenWindowsAutomatically(true);

		settingsWebSetting.setLightTouchEnabled(true);

		/* Check the WebView caching according to the settings variable if found */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 
				Boolean.valueOf(AppUtils.getVariableFromStorage("CACHE_ENABLE", this.callerObject)) : 
				Boolean.valueOf(AppUtils.getVariableFromStorage("CACHE_ENABLE", this.callerObject))) 
		{	
			settingsWebSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else 
		{
		    settingsWebSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}

		settingsWebSetting.setLoadsImagesAutomatically(true);

		settingsWebSetting.setDomStorageEnabled(true);
		settingsWebSetting.setDatabaseEnabled(true);

		settingsWebSetting.setGeolocationDatabasePath(webView.getContext()
				.getFilesDir().getPath());

		settingsWebSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// The setter is looked up by reflection and invoked with false. A missing method or a
		// failed call is ignored, which leaves the default setting in place.
		try {
			Method m = webView.getSettings().getClass()
					.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);

			if (m != null) {
				m.invoke(webView.getSettings(), false);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Cancels every dialog in both lists, skipping null entries, then empties the lists so a later
	 * call finds nothing left to cancel.
	 */
	public void cancelAlertDialog() {
		ListIterator itListIterator = alertDialogs.listIterator();
		while (itListIterator.hasNext()) {
			AlertDialog dlg = (AlertDialog) itListIterator.next();
			if (dlg != null) {
				dlg.cancel();
			}
		}
		alertDialogs.clear();

		itListIterator = pendingDialogs.listIterator();
		while (itListIterator.hasNext()) {
			AlertDialog dlg = (AlertDialog) itListIterator.next();
			if (dlg != null) {
				dlg.cancel();
			}
		}
		pendingDialogs.clear();
	}

	public InterfaceJavascript getInterfaceJS() {
		return this.interfaceJS;
	}

	public MPWebView getWebView() {
		return this.webView;
	}

	public void loadWebpage(final String url) {

		// The path is converted on the calling thread; only the load itself is posted to the UI
		// thread.
		final String newUrl = WebPathUtils.getLocalWebServerPath(url);

		// WebView methods must be called on the UI thread, so the load is posted there, and this
		// method returns before the load runs.
		callerObject.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				WNInterfaceManager.this.webView.loadUrl(newUrl);

			}
		});

	}

}
