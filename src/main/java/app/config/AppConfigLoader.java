package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AesCipher;
import app.util2.AppManifest;
import app.util2.FileUtil;
import app.util2.LogHelper;
import app.util2.Logger;
import app.webview.PluginManager;
import client.android.library.core.networks.http.HttpNetworkManager;
import m.client.android.library.core.networks.socket.SocketNetworkManager;
import m.client.android.library.core.view.AbstractActivity;
import morpheus.client.android.library.core.control.AbstractController;
import morpheus.client.android.library.core.control.ActivityMover;
import network.NetworkOptions;

/**
 * The app's configuration and process-wide state: the settings read from the config asset
 * (LibDefinitions.ConfigKeys.MANIFEST_FILES), the folders pages and media live in, the page's memory
 * variables, the interface classes the page's Native object dispatches over, and the start of the
 * app (processAppInit, then moveToStartPage).
 */
public class AppConfigLoader {
	private static final String TAG = "AppConfigLoader";
	private static AppConfigLoader instance;

	/** Camera held open by the media add-on; released before the system camera is started. */
	public static Camera camera;
	/** Rooting check list, parsed once by AppUtils.Check_RT. */
	public static JSONObject g_rootingCheckList;

	public boolean m_bIsOldVersion = false;
	public boolean willMoveOtherActivity = false;
	public boolean g_bIsDiaplayStackInfo = false;
	public boolean startPageUpdateFlag = false;
	public boolean g_bDevelopMode = false;
	public boolean g_bUsingExtStorage = false;
	public boolean g_bFirstExecuting = true;
	public boolean g_bUsingHttpCookie = true;
	public boolean g_bIsSelfCertificated = false;
	public boolean g_bIsMultiPath = false;
	public boolean g_bShowProgressDialog = true;
	public boolean isNotPageLoadFinished = false;
	public boolean g_bIsCheckedLicense = false;

	public int g_nPort = 0;
	public int g_nPageLoadStatus = 0;
	public int m_iDefaultAnimation = 2;

	public String g_strExtWNIClassPackageName = "";
	public String[] g_strAddonWNIClassPackageName = null;
	public String[] g_strPluginWNIClassPackageName = null;

	public String g_strAddUserAgent = "";
	public String g_strHTMLDirForWeb = "";
	public String g_strPixAssetsDirForWeb = "file:///android_asset/res/";
	public String g_strRootDir = null;
	public String g_strStartPageName = "";
	public String g_strErrorPageName = "";
	public String g_strAppSystemName = "Android";
	public String g_strAppName = "";
	public String g_strAppID = "";
	public String g_strDefaultAppVersion = "";
	public String g_morpheus_release_ver = "";
	public String g_morpheus_release_date = "";
	public String g_Orientation = "DEFAULT";
	public String m_strUseLog = "N";
	public String m_strUpdateTarget = "";
	public String g_bDeployMode = "REAL";
	public String m_strUpdateServerName = "";

	public String g_strSN = "";
	public String g_strLMD5 = "";
	public String g_strLicenseFilePath = LibDefinitions.ConfigKeys.APP_LICENSE_MCORE_PATH;
	public String g_strDummyN = null;
	public String g_arrDummy = "";

	public String g_strPhotoForNative = "";
	public String g_strPhotoForNativeInternal = "";
	public String g_strVideoForNative = "";
	public String g_strVideoForNativeInternal = "";
	public String g_strRecForNative = "";
	public String g_strRecForNativeInternal = "";

	public JSONObject g_morpheus_appmanifest = new JSONObject();
	/** Server name -> its settings (NAME, TYPE, URL, HOST, PORT, TIMEOUT, ENCODING, ...). */
	public Map<String, HashMap<String, Object>> netConnInfos = new HashMap<>();
	/** Server name -> {its settings when made, its network manager}. */
	private final Map<String, Object[]> networkManagers = new HashMap<>();

	private Context applicationContext = null;
	private JSONObject settings = null;
	private final RequestParams variables = new RequestParams();
	private final RequestParams internalVariables = new RequestParams();
	private final Map<String, byte[]> fontCache = new ConcurrentHashMap<>();
	private final CopyOnWriteArrayList<String> loadUrls = new CopyOnWriteArrayList<>();
	private String backParameter = "";
	private boolean onOpenFlag = false;
	private String wnInterfaceScript = null;

	public static synchronized AppConfigLoader getInstance() {
		if (instance == null) {
			instance = new AppConfigLoader();
		}
		return instance;
	}

	/**
	 * Called by the launcher: (re)loads the configuration, starts the plug-ins and shows the licence
	 * notice. Only the notice's confirm moves on to the start page (NoticeDialog, ConfirmListener):
	 * no licence file ships with this build.
	 */
	public void processAppInit(final Activity activity) {
		settings = null;
		g_strRootDir = null;
		setApplicationContext(activity.getApplicationContext());
		LogHelper.setContext(activity.getApplicationContext());
		Logger.setUseLogging(m_strUseLog);
		LibDefinitions.setLibDefinitionsMessage(activity);
		PluginManager.getInstance().pluginCreate(activity);

		activity.runOnUiThread(new NoticeDialog(this, activity, true));
	}

	/**
	 * Opens the start page of the configuration in the web screen (code 61442).
	 */
	public void moveToStartPage(Activity activity) {
		RequestParams params = new RequestParams();
		params.putParam("TARGET_URL", (g_bFirstExecuting ? g_strPixAssetsDirForWeb : g_strHTMLDirForWeb) + g_strStartPageName);
		params.putParam("PARAMETERS", "");
		params.putParam("ORIENT_TYPE", g_Orientation);
		params.putParam("IS_START_PAGE", "true");
		getController().actionMoveActivity(61442, 0, activity, "NONE", params);
		if (!(activity instanceof AbstractActivity)) {
			activity.finish();
		}
	}

	public AbstractController getController() {
		return ActivityMover.getInstance();
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Keeps the context and, the first time, reads the configuration. When g_strRootDir has been
	 * cleared (after a resource update) the folders are worked out again.
	 */
	public void setApplicationContext(Context context) {
		applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (settings == null) {
			loadSettings(applicationContext);
		}
		if (g_strRootDir == null) {
			String base = g_bUsingExtStorage ? getExternalFilesDir() : getInternalFilesDir();
			g_strRootDir = base + File.separator;
			g_strHTMLDirForWeb = "file://" + g_strRootDir + "res/";
		}
	}

	private void loadSettings(Context context) {
		settings = new JSONObject();
		netConnInfos.clear();
		for (String path : LibDefinitions.ConfigKeys.MANIFEST_FILES) {
			try (InputStream is = context.getAssets().open(path)) {
				AppManifest.getInstance().parse(is);
				settings = AppManifest.getInstance().m_jsonRoot.optJSONObject("manifest");
				break;
			} catch (Exception e) {
				// try the next one
			}
		}
		if (settings == null) {
			settings = new JSONObject();
		}
		g_morpheus_appmanifest = AppManifest.getInstance().m_jsonRoot != null ? AppManifest.getInstance().m_jsonRoot : new JSONObject();

		g_strAppID = setting("app-id", context.getPackageName());
		g_strAppName = setting("app-name", "");
		g_strDefaultAppVersion = setting("app-version", "");
		g_strStartPageName = setting("startpage", "");
		g_strErrorPageName = setting("errorpage", "");
		g_Orientation = setting("orientation", "DEFAULT");
		m_strUseLog = setting("log", "N");
		g_strAddUserAgent = setting("user-agent", "");
		g_bDeployMode = setting("deploy", "REAL");
		m_strUpdateServerName = setting("update-server", "");
		m_strUpdateTarget = setting("update-target", "");
		g_bDevelopMode = "Y".equalsIgnoreCase(setting("develop-mode", "N"));
		g_bUsingExtStorage = "Y".equalsIgnoreCase(setting("external-storage", "N"));
		g_bIsDiaplayStackInfo = "Y".equalsIgnoreCase(setting("stack-info", "N"));
		g_bFirstExecuting = !"N".equals(app.util2.AppUtils.getConfigInfomation("CF_IS_FIRST_EXECUTING", context));

		JSONObject interfaces = settings.optJSONObject("interfaces");
		if (interfaces != null) {
			g_strExtWNIClassPackageName = interfaces.optString("extension", "");
			g_strAddonWNIClassPackageName = classNames(interfaces.optJSONObject("addons"));
			g_strPluginWNIClassPackageName = classNames(interfaces.optJSONObject("plugins"));
		}

		JSONObject network = settings.optJSONObject("network");
		if (network != null) {
			for (String type : new String[] { "http", "socket" }) {
				JSONObject group = network.optJSONObject(type);
				for (JSONObject server : list(group == null ? null : group.opt("server"))) {
					HashMap<String, Object> info = new HashMap<>();
					for (java.util.Iterator<String> keys = server.keys(); keys.hasNext();) {
						String key = keys.next();
						info.put(key.toUpperCase(), server.optString(key));
					}
					info.put("TYPE", type);
					netConnInfos.put(server.optString("name"), info);
				}
			}
		}

		String external = getExternalFilesDir() + File.separator;
		String internal = getInternalFilesDir() + File.separator;
		g_strPhotoForNative = external + "photo/";
		g_strPhotoForNativeInternal = internal + "photo/";
		g_strVideoForNative = external + "video/";
		g_strVideoForNativeInternal = internal + "video/";
		g_strRecForNative = external + "voice/";
		g_strRecForNativeInternal = internal + "voice/";

		initCipherKey(context);
	}

	/**
	 * AesUtil and AesCipher build their key from g_strDummyN, which a licence's serial fills. This
	 * build ships no licence, so a random secret made once per installation and kept in the app's
	 * private storage is used instead; it passes no licence check.
	 */
	private void initCipherKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("app_cipher_config", Context.MODE_PRIVATE);
		String secret = prefs.getString("secret", null);
		if (secret == null) {
			StringBuilder sb = new StringBuilder();
			SecureRandom random = new SecureRandom();
			String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
			for (int i = 0; i < 16; i++) {
				sb.append(chars.charAt(random.nextInt(chars.length())));
			}
			secret = sb.toString();
			prefs.edit().putString("secret", secret).apply();
		}
		g_strDummyN = secret;
		g_arrDummy = "[0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15]";
	}

	private String setting(String name, String defaultValue) {
		Object value = settings.opt(name);
		return value instanceof String && ((String) value).trim().length() > 0 ? ((String) value).trim() : defaultValue;
	}

	/** An element that holds one child or several: both come back as a list of objects. */
	private static java.util.List<JSONObject> list(Object value) {
		java.util.List<JSONObject> result = new java.util.ArrayList<>();
		if (value instanceof JSONObject) {
			result.add((JSONObject) value);
		} else if (value instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				JSONObject item = ((JSONArray) value).optJSONObject(i);
				if (item != null) {
					result.add(item);
				}
			}
		}
		return result;
	}

	private static String[] classNames(JSONObject group) {
		if (group == null) {
			return null;
		}
		Object value = group.opt("class");
		if (value instanceof JSONArray) {
			String[] names = new String[((JSONArray) value).length()];
			for (int i = 0; i < names.length; i++) {
				names[i] = ((JSONArray) value).optString(i).trim();
			}
			return names;
		}
		return value == null ? null : new String[] { value.toString().trim() };
	}

	public String getExternalFilesDir() {
		return getExternalFilesDir(applicationContext);
	}

	public String getExternalFilesDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
	}

	public String getInternalFilesDir() {
		return applicationContext.getFilesDir().getAbsolutePath();
	}

	public String getBackParameter() {
		return backParameter;
	}

	public void setBackParameter(String backParameter) {
		this.backParameter = backParameter == null ? "" : backParameter;
	}

	public String getVariable(String key) {
		Object value = variables.getParam(key);
		return value == null ? "" : value.toString();
	}

	public void setVariable(String key, String value) {
		variables.putParam(key, value);
	}

	public void removeVariable(String key) {
		variables.remove(key);
	}

	public String listAllVariables() {
		return variables.listAllParameters();
	}

	public String resetAllVariables() {
		return variables.resetAllParameters();
	}

	public String getInternalVariable(String key) {
		Object value = internalVariables.getParam(key);
		return value == null ? "" : value.toString();
	}

	public void setInternalVariable(String key, String value) {
		internalVariables.putParam(key, value);
	}

	public void removeInternalVariable(String key) {
		internalVariables.remove(key);
	}

	public boolean getonOpenFlag() {
		return onOpenFlag;
	}

	public void setonOpenFlag(boolean onOpenFlag) {
		this.onOpenFlag = onOpenFlag;
	}

	/**
	 * Keeps the query of a URI the app was opened with as the variable "m_parseIntentUri" (a JSON
	 * object), which the page gets in onOpen(data).
	 */
	public boolean parseIntentUri(Intent intent) {
		Uri data = intent == null ? null : intent.getData();
		if (data == null) {
			return false;
		}
		JSONObject json = new JSONObject();
		try {
			for (String name : data.getQueryParameterNames()) {
				json.put(name, data.getQueryParameter(name));
			}
		} catch (Exception e) {
			Logger.printTrace(e);
		}
		setVariable("m_parseIntentUri", json.toString());
		return true;
	}

	public boolean getIsUserTheme() {
		return "Y".equalsIgnoreCase(setting("user-theme", "N"));
	}

	public boolean getIsKeepKeyboardEditText() {
		return "Y".equalsIgnoreCase(setting("keep-keyboard", "N"));
	}

	public boolean getIsUseYouTube() {
		return "Y".equalsIgnoreCase(setting("youtube", "N"));
	}

	/** "hardware", "software" or "" for the WebView's own choice. */
	public String getHardWareAccelerated() {
		return setting("hardware-accelerated", "");
	}

	/** When true the local web server answers only the app's own WebView (its user agent suffix). */
	public boolean getMBrowser_Secure() {
		return "Y".equalsIgnoreCase(setting("secure-browser", "N"));
	}

	public boolean getMd5Validation() {
		return !"N".equalsIgnoreCase(setting("md5-validation", "Y"));
	}

	public boolean isPowerSaveMode() {
		return "Y".equalsIgnoreCase(setting("power-save", "N"));
	}

	public boolean checkPowerSaveMode() {
		return isPowerSaveMode();
	}

	public CopyOnWriteArrayList<String> getLoadUrls() {
		return loadUrls;
	}

	/** The plain bytes of an encrypted page (its ".enc" twin), or null when there is none. */
	public byte[] decryptHtmlFromFilePathBytes(String path) {
		File file = new File(path.replace("file://", "") + LibDefinitions.ConfigKeys.CIPHER_EXT_NAME);
		if (!file.exists()) {
			return null;
		}
		try {
			return new AesCipher().decryptToBytes(file);
		} catch (Exception e) {
			Logger.printTrace(e);
			return null;
		}
	}

	/** Writes the plain copy of an encrypted page beside it; power-save mode removes it after loading. */
	public boolean decryptHtmlFromFilePath(String url) {
		byte[] bytes = decryptHtmlFromFilePathBytes(url);
		if (bytes == null) {
			return false;
		}
		try (FileOutputStream out = new FileOutputStream(url.replace("file://", ""))) {
			out.write(bytes);
			return true;
		} catch (Exception e) {
			Logger.printTrace(e);
			return false;
		}
	}

	public byte[] getTTFMemroy(String path) {
		return fontCache.get(path);
	}

	public void putTTFMemroy(String path, byte[] bytes) {
		fontCache.put(path, bytes);
	}

	/** The page's bridge script (LibDefinitions.ConfigKeys.APP_WNINTERFACE_PATH), served by the local server. */
	public synchronized String getWJavascriptString() {
		if (wnInterfaceScript == null) {
			wnInterfaceScript = FileUtil.readFileFromAssets(LibDefinitions.ConfigKeys.APP_WNINTERFACE_PATH, applicationContext);
		}
		return wnInterfaceScript == null ? "" : wnInterfaceScript;
	}

	public String getOpenSSLHostName() {
		return setting("openssl-hostname", "");
	}

	public boolean isOpenSSLHostName(String host) {
		for (String name : getOpenSSLHostName().split(",")) {
			if (host != null && name.trim().length() > 0 && host.equalsIgnoreCase(name.trim())) {
				return true;
			}
		}
		return false;
	}

	public void removeTempData(Context context, String path) {
		FileUtil.removeDir(path);
	}

	public HashMap<String, Object> getSelectedNetInfo(String serverName) {
		return serverName == null ? null : netConnInfos.get(serverName);
	}

	/**
	 * Sends a request to the server named in the options through its network manager: trCode is
	 * the path (HTTP) or transaction code (socket), requestBody the page's callback name. Returns
	 * false when no server of that name is configured.
	 */
	public boolean requestDataUsingNetworkInfo(String trCode, String requestBody, PacketBuffer packet, AbstractActivity activity, NetworkOptions netOptions) {
		HashMap<String, Object> info = netOptions == null ? null : getSelectedNetInfo(netOptions.targetServerName);
		Object manager = info == null ? null : getNetworkManager(info);
		if (manager instanceof HttpNetworkManager) {
			((HttpNetworkManager) manager).requestData(trCode, packet, requestBody, activity, netOptions);
		} else if (manager instanceof SocketNetworkManager) {
			((SocketNetworkManager) manager).requestData(trCode, packet, requestBody, null, netOptions);
		}
		return manager != null;
	}

	/**
	 * The network manager that serves the given server settings, made on first use and kept for
	 * the server's name; a new one is made when the settings changed. HTTP reads URL, AGENT,
	 * TIMEOUT (ms), ENCODING, RESOURCEUPDATEURI; socket reads HOST, PORT, TIMEOUT, ENCODING.
	 */
	public synchronized Object getNetworkManager(HashMap info) {
		String name = String.valueOf(info.get("NAME"));
		Object[] kept = networkManagers.get(name);
		if (kept != null && kept[0].equals(info)) {
			return kept[1];
		}
		int timeout = parseInt(info.get("TIMEOUT"), 30000);
		String encoding = info.get("ENCODING") == null || "".equals(info.get("ENCODING")) ? "UTF-8" : (String) info.get("ENCODING");
		Object manager;
		if ("socket".equals(info.get("TYPE"))) {
			manager = new SocketNetworkManager(name, (String) info.get("HOST"), parseInt(info.get("PORT"), 0), timeout, encoding);
		} else if (info.get("URL") != null) {
			manager = new HttpNetworkManager(applicationContext, (String) info.get("URL"), (String) info.get("AGENT"), timeout, encoding, (String) info.get("RESOURCEUPDATEURI"));
		} else {
			return null;
		}
		if (kept != null && kept[1] instanceof SocketNetworkManager) {
			((SocketNetworkManager) kept[1]).disconnect();
		}
		networkManagers.put(name, new Object[] { new HashMap<String, Object>(info), manager });
		return manager;
	}

	private static int parseInt(Object value, int defaultValue) {
		try {
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Height in pixels of the native header area above the page (setting "header-height", in dp). */
	public int calculateHeaderPx(DisplayMetrics metrics) {
		return Math.round(parseFloat(setting("header-height", "0")) * metrics.density);
	}

	/** Height in pixels of the native bottom area below the page (setting "bottom-height", in dp). */
	public int calculateBottomPx(DisplayMetrics metrics) {
		return Math.round(parseFloat(setting("bottom-height", "0")) * metrics.density);
	}

	private static float parseFloat(String value) {
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Keeps a native screen's content clear of the system bars. */
	public void setActivityInset(Activity activity) {
		View content = activity.findViewById(android.R.id.content);
		if (content == null || Build.VERSION.SDK_INT < 30) {
			return;
		}
		content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
				Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
				view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
				return insets;
			}
		});
		content.requestApplyInsets();
	}
}
