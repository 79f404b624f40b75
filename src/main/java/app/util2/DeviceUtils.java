package app.util2;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.LibDefinitions;

/**
 * Device, resource and small string helpers shared by the bridge, the WebView clients and the
 * plug-ins. Not to be confused with DeviceUtil, which answers device-type questions.
 */
public class DeviceUtils {
	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
	private static final String LOCALE_JS_DIR = "res/www/js/locale/";
	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Resource id looked up by name in the application package, 0 when there is none.
	 */
	public static int getDynamicID(Context context, String type, String name) {
		return AppUtils.getResourceID(context, type, name);
	}

	/**
	 * The context wrapped in the dialog style stored as a decimal resource id under KEY_THEME.
	 * Without a stored value the light device-default dialog is used; a value that does not parse
	 * gives the dark device-default dialog without action bar.
	 */
	public static ContextThemeWrapper getTheme(Context context) {
		int style = android.R.style.Theme_DeviceDefault_Light_Dialog;
		try {
			if (context != null) {
				String stored = AppUtils.getVariableFromStorage(LibDefinitions.ConfigKeys.KEY_POPUP_THEME, context);
				if (!TextUtils.isEmpty(stored)) {
					style = Integer.parseInt(stored.trim());
				}
			}
		} catch (Exception e) {
			style = android.R.style.Theme_DeviceDefault_Dialog_NoActionBar;
		}
		return new ContextThemeWrapper(context, style);
	}

	/**
	 * MIME type from the file extension of a path or URL; query and fragment are ignored. Never
	 * null: an unknown extension gives application/octet-stream.
	 */
	public static String getMimeType(String path) {
		String mimeType = null;
		String extension = getExtension(path);
		if (!TextUtils.isEmpty(extension)) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (mimeType == null) {
				mimeType = URLConnection.guessContentTypeFromName("a." + extension);
			}
		}
		return mimeType == null ? DEFAULT_MIME_TYPE : mimeType;
	}

	/**
	 * MIME type of a content URI as its provider reports it, or from the extension for other
	 * schemes. Null when neither knows the type.
	 */
	public static String getMimeType(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return context.getContentResolver().getType(uri);
		}
		String extension = getExtension(uri.toString());
		if (TextUtils.isEmpty(extension)) {
			return null;
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	private static String getExtension(String path) {
		if (TextUtils.isEmpty(path)) {
			return "";
		}
		String name = getFileNameFromUrl(path);
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return "";
		}
		return name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	/**
	 * Rotation of a picture in degrees (0, 90, 180 or 270) from its EXIF orientation tag; 0 when
	 * the file has none or cannot be read.
	 */
	public static int getImageExifOrientation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The value under key as a string, or def when the key is missing or null.
	 */
	public static String getJsonObjectToString(JSONObject json, String key, String def) {
		if (json == null || key == null || !json.has(key) || json.isNull(key)) {
			return def;
		}
		return String.valueOf(json.opt(key));
	}

	/**
	 * True when params holds a non-empty array under key.
	 */
	public static boolean getData(JSONObject params, String key) {
		if (params == null) {
			return false;
		}
		JSONArray array = params.optJSONArray(key);
		return array != null && array.length() > 0;
	}

	/**
	 * Device facts as a JSON object string. Keys: DEVINFO_DEVICE_ID (ANDROID_ID), DEVINFO_UUID (a
	 * UUID made from it), DEVINFO_MODEL, DEVINFO_PHONE_NUMBER, DEVINFO_COMM_BRAND, DEVINFO_COMM_MCCMNC,
	 * DEVINFO_DISP_WIDTH, DEVINFO_DISP_HEIGHT and DEVINFO_SUPPORT {TELEPHONE, CAMERA_FRONT,
	 * CAMERA_BACK}. A value the device will not give (the phone number
	 * without permission, for example) is left out.
	 */
	public static String GetDeviceInfoByJson(Context context) {
		JSONObject json = new JSONObject();
		try {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (!TextUtils.isEmpty(androidId)) {
				json.put("DEVINFO_DEVICE_ID", androidId);
				json.put("DEVINFO_UUID", UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8")).toString());
			}
			json.put("DEVINFO_MODEL", android.os.Build.MODEL);

			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephony != null) {
				try {
					String number = telephony.getLine1Number();
					if (!TextUtils.isEmpty(number)) {
						json.put("DEVINFO_PHONE_NUMBER", number);
					}
				} catch (SecurityException e) {
					Logger.debug("DeviceUtils", "phone number not permitted");
				}
				if (!TextUtils.isEmpty(telephony.getNetworkOperatorName())) {
					json.put("DEVINFO_COMM_BRAND", telephony.getNetworkOperatorName());
				}
				if (!TextUtils.isEmpty(telephony.getNetworkOperator())) {
					json.put("DEVINFO_COMM_MCCMNC", telephony.getNetworkOperator());
				}
			}

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			json.put("DEVINFO_DISP_WIDTH", metrics.widthPixels);
			json.put("DEVINFO_DISP_HEIGHT", metrics.heightPixels);

			PackageManager pm = context.getPackageManager();
			JSONObject support = new JSONObject();
			support.put("TELEPHONE", pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
			support.put("CAMERA_FRONT", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
			support.put("CAMERA_BACK", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA));
			json.put("DEVINFO_SUPPORT", support);
		} catch (Exception e) {
			Logger.printTrace(e);
		}
		return json.toString();
	}

	/**
	 * Memory figures in kilobytes as a JSON object string: the Java heap (heap_max, heap_total,
	 * heap_free, heap_used), the native heap (native_size, native_allocated, native_free) and, when
	 * a context is given, the system (sys_total, sys_avail, sys_threshold).
	 */
	public static String MemoryInfo(Context context) {
		JSONObject json = new JSONObject();
		try {
			Runtime runtime = Runtime.getRuntime();
			json.put("heap_max", runtime.maxMemory() / 1024);
			json.put("heap_total", runtime.totalMemory() / 1024);
			json.put("heap_free", runtime.freeMemory() / 1024);
			json.put("heap_used", (runtime.totalMemory() - runtime.freeMemory()) / 1024);
			json.put("native_size", Debug.getNativeHeapSize() / 1024);
			json.put("native_allocated", Debug.getNativeHeapAllocatedSize() / 1024);
			json.put("native_free", Debug.getNativeHeapFreeSize() / 1024);

			if (context != null) {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				if (am != null) {
					ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
					am.getMemoryInfo(info);
					json.put("sys_total", info.totalMem / 1024);
					json.put("sys_avail", info.availMem / 1024);
					json.put("sys_threshold", info.threshold / 1024);
				}
			}
		} catch (Exception e) {
			Logger.printTrace(e);
		}
		return json.toString();
	}

	/**
	 * The locale the pages use: the one saved by getJSLocaleFilePath, else the device's, as
	 * language or language_COUNTRY (for example "ko_KR").
	 */
	public static String getLocale(Context context) {
		String lang = AppUtils.getConfigInfomation("CF_SAVED_LOCALE_LANG", context);
		String country = AppUtils.getConfigInfomation("CF_SAVED_LOCALE_COUNTRY", context);
		if (TextUtils.isEmpty(lang)) {
			Locale current = context.getResources().getConfiguration().getLocales().get(0);
			lang = current.getLanguage();
			country = current.getCountry();
		}
		return TextUtils.isEmpty(country) ? lang : lang + "_" + country;
	}

	/**
	 * Saves locale ("ko", "ko_KR" or "ko-KR") as the app's locale, applies it to the context's
	 * resources, and returns the URL of its script under res/www/js/locale/, served like other
	 * pages. The language-only file is taken when there is no file for language and country.
	 */
	public static String getJSLocaleFilePath(Context context, String locale) {
		if (TextUtils.isEmpty(locale)) {
			locale = getLocale(context);
		}
		String[] parts = locale.trim().split("[_-]");
		String lang = parts[0];
		String country = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "";

		AppUtils.setConfigInfomation("CF_SAVED_LOCALE_LANG", lang, context);
		AppUtils.setConfigInfomation("CF_SAVED_LOCALE_COUNTRY", country, context);

		Locale newLocale = new Locale(lang, country);
		Locale.setDefault(newLocale);
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(newLocale);
		res.updateConfiguration(config, res.getDisplayMetrics());

		String path = PathUtils.getRealPath(context, "/" + LOCALE_JS_DIR + (TextUtils.isEmpty(country) ? lang : lang + "_" + country) + ".js");
		if (!TextUtils.isEmpty(country) && !localeFileExists(context, path)) {
			String langPath = PathUtils.getRealPath(context, "/" + LOCALE_JS_DIR + lang + ".js");
			if (localeFileExists(context, langPath)) {
				path = langPath;
			}
		}
		return WebPathUtils.getLocalWebServerPath(path);
	}

	private static boolean localeFileExists(Context context, String path) {
		if (PathUtils.isAssetResource(path)) {
			String name = PathUtils.removeSCHEME(path).replaceFirst("^/android_asset/", "");
			return FileUtil.isExistAssetsFile(context, name) || FileUtil.isExistAssetsFile(context, name + ".enc");
		}
		return new File(path).exists() || new File(path + ".enc").exists();
	}

	/**
	 * Normalizes "." and ".." segments and repeated separators in a path or URL. A scheme such as
	 * "file:///" and any query or fragment are kept as they are; ".." never climbs above the start.
	 */
	public static String makePath(String path) {
		if (TextUtils.isEmpty(path)) {
			return path;
		}
		String prefix = "";
		String body = path;
		int schemeEnd = body.indexOf("://");
		if (schemeEnd > 0 && body.substring(0, schemeEnd).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
			prefix = body.substring(0, schemeEnd + 3);
			body = body.substring(schemeEnd + 3);
		}
		String suffix = "";
		int queryStart = indexOfAny(body, '?', '#');
		if (queryStart >= 0) {
			suffix = body.substring(queryStart);
			body = body.substring(0, queryStart);
		}

		boolean leadingSlash = body.startsWith("/");
		boolean trailingSlash = body.endsWith("/") || body.endsWith("/.") || body.endsWith("/..");
		Deque<String> segments = new ArrayDeque<>();
		for (String segment : body.split("/")) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..")) {
				if (!segments.isEmpty()) {
					segments.removeLast();
				}
				continue;
			}
			segments.addLast(segment);
		}

		StringBuilder sb = new StringBuilder(prefix);
		if (leadingSlash) {
			sb.append('/');
		}
		sb.append(TextUtils.join("/", segments));
		if (trailingSlash && !segments.isEmpty()) {
			sb.append('/');
		}
		sb.append(suffix);
		return sb.toString();
	}

	private static int indexOfAny(String s, char a, char b) {
		int ia = s.indexOf(a);
		int ib = s.indexOf(b);
		if (ia < 0) {
			return ib;
		}
		return ib < 0 ? ia : Math.min(ia, ib);
	}

	/**
	 * Last segment of a path or URL without query or fragment: "a/b/c.html?x=1" gives "c.html".
	 */
	public static String getFileNameFromUrl(String url) {
		if (url == null) {
			return "";
		}
		String name = url;
		int queryStart = indexOfAny(name, '?', '#');
		if (queryStart >= 0) {
			name = name.substring(0, queryStart);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/**
	 * Empties the application's cache directory; the directory itself stays.
	 */
	public static void clearCache(Context context) {
		if (context == null) {
			return;
		}
		File[] children = context.getCacheDir().listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			deleteRecursively(child);
		}
	}

	private static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		if (!file.delete()) {
			LogHelper.error("Failed to delete " + file.getAbsolutePath());
		}
	}

	/**
	 * Compares dotted version strings number by number ("1.2" equals "1.2.0"). Returns 1 when
	 * target is newer than current, -1 when current is newer, 0 when they are equal, and 99 when
	 * either is empty or has a part that is not a number.
	 */
	public static int compareToVersion(String current, String target) {
		if (TextUtils.isEmpty(current) || TextUtils.isEmpty(target)) {
			return 99;
		}
		String[] a = current.trim().split("\\.");
		String[] b = target.trim().split("\\.");
		try {
			for (int i = 0; i < Math.max(a.length, b.length); i++) {
				long x = i < a.length ? Long.parseLong(a[i].trim()) : 0;
				long y = i < b.length ? Long.parseLong(b[i].trim()) : 0;
				if (x != y) {
					return y > x ? 1 : -1;
				}
			}
		} catch (NumberFormatException e) {
			return 99;
		}
		return 0;
	}

	/**
	 * versionName of the installed application, "" when it cannot be read.
	 */
	public static String getAppVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Random letters and digits of the given length, from a SecureRandom.
	 */
	public static String getRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}
}
