package app.util2;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConfigLoader;
import app.server.AssetStreams;

/**
 * Turns the paths pages use into file system or asset paths and back.
 * <p>
 * A page path is one of:
 * <ul>
 * <li>"res://a/b": under the web resource folder "res" (in the assets while resources are served
 * from there, "/android_asset/res/a/b"); "/res/a/b" means the same;</li>
 * <li>"doc://a/b": under the document root, AppConfigLoader.g_strRootDir;</li>
 * <li>"ext://a/b": under the app's external files folder;</li>
 * <li>"media://a/b": under the shared external storage (DCIM, Music, ...);</li>
 * <li>"file:///x": the absolute path /x ("file:///android_asset/x" is the asset x);</li>
 * <li>a web page name without leading "/" ("www/html/a.html"): under the HTML folder
 * g_strHTMLDirForWeb, as WebPathUtils.getFullPath resolves pages;</li>
 * <li>any other "/a/b" or "a/b": under the document root.</li>
 * </ul>
 * An absolute path that is already inside one of these folders is kept. ".." never leads out of
 * the folder a path starts in. Full asset paths start with "/android_asset/".
 */
public class PathUtils {
	private static final String FILE_SCHEME = "file://";
	private static final String RES_SCHEME = "res://";
	private static final String DOC_SCHEME = "doc://";
	private static final String EXT_SCHEME = "ext://";
	private static final String MEDIA_SCHEME = "media://";
	private static final String ASSET_ROOT = "/android_asset/";

	private static String withSlash(String dir) {
		if (dir == null) {
			return null;
		}
		return dir.endsWith("/") ? dir : dir + "/";
	}

	private static String removeFileScheme(String path) {
		return path.startsWith(FILE_SCHEME) ? path.substring(FILE_SCHEME.length()) : path;
	}

	/** The document root with a trailing "/": g_strRootDir, or the internal files folder. */
	private static String docRoot() {
		AppConfigLoader config = AppConfigLoader.getInstance();
		String root = config.g_strRootDir;
		if (TextUtils.isEmpty(root)) {
			root = config.getInternalFilesDir();
		}
		return withSlash(removeFileScheme(root));
	}

	/** The folder holding "res/", taken from g_strHTMLDirForWeb, else the document root. */
	private static String resourceBase() {
		String html = AppConfigLoader.getInstance().g_strHTMLDirForWeb;
		if (!TextUtils.isEmpty(html)) {
			html = removeFileScheme(html);
			int idx = html.lastIndexOf("/res/");
			if (idx >= 0) {
				return html.substring(0, idx + 1);
			}
		}
		return docRoot();
	}

	private static String htmlDir() {
		String html = AppConfigLoader.getInstance().g_strHTMLDirForWeb;
		if (TextUtils.isEmpty(html)) {
			return resourceBase() + "res/";
		}
		return withSlash(removeFileScheme(html));
	}

	private static String extRoot() {
		return withSlash(AppConfigLoader.getInstance().getExternalFilesDir());
	}

	private static String mediaRoot() {
		return withSlash(Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	/** root + rel, with rel's "." and ".." resolved inside root. */
	private static String join(String root, String rel) {
		String clean = DeviceUtils.makePath("/" + rel);
		return root + clean.substring(1);
	}

	private static boolean isUnder(String path, String root) {
		return root != null && (path.startsWith(root) || path.equals(root.substring(0, root.length() - 1)));
	}

	/**
	 * Full file system or asset path for a page path (see the class comment). http and https URLs
	 * are returned as they are.
	 */
	public static String getRealPath(Context context, String path) {
		if (path == null) {
			path = "";
		}
		path = path.trim();
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		if (path.startsWith(FILE_SCHEME)) {
			return DeviceUtils.makePath(path.substring(FILE_SCHEME.length()));
		}
		if (path.startsWith(RES_SCHEME)) {
			return join(resourceBase() + "res/", path.substring(RES_SCHEME.length()));
		}
		if (path.startsWith(DOC_SCHEME)) {
			return join(docRoot(), path.substring(DOC_SCHEME.length()));
		}
		if (path.startsWith(EXT_SCHEME) && extRoot() != null) {
			return join(extRoot(), path.substring(EXT_SCHEME.length()));
		}
		if (path.startsWith(MEDIA_SCHEME)) {
			return join(mediaRoot(), path.substring(MEDIA_SCHEME.length()));
		}

		if (path.startsWith("/")) {
			String appDir = context != null ? withSlash(context.getFilesDir().getParent()) : null;
			String[] roots = {docRoot(), resourceBase(), htmlDir(), appDir, extRoot(), mediaRoot(), ASSET_ROOT};
			for (String root : roots) {
				if (root != null && !root.equals("/") && isUnder(path, root)) {
					return join(root, remainder(path, root));
				}
			}
		}

		String rel = path.replaceFirst("^/+", "");
		if (rel.equals("res") || rel.startsWith("res/")) {
			return join(resourceBase(), rel);
		}
		if (!path.startsWith("/") && WebPathUtils.isWebpage(path)) {
			return join(htmlDir(), rel);
		}
		return join(docRoot(), rel);
	}

	/** The longest of roots that path lies under, or null. */
	private static String longestRoot(String path, String... roots) {
		String found = null;
		for (String root : roots) {
			if (root != null && isUnder(path, root) && (found == null || root.length() > found.length())) {
				found = root;
			}
		}
		return found;
	}

	private static String remainder(String path, String root) {
		return path.length() > root.length() ? path.substring(root.length()) : "";
	}

	/**
	 * Path relative to the folder that holds it ("/a/b"): the resource base for "res" files, the
	 * document root, the external files folder or the shared storage. Any other path comes back
	 * without its "file://".
	 */
	public static String getRelativePathFromFullpath(String fullpath) {
		if (fullpath == null) {
			return "";
		}
		String path = removeFileScheme(fullpath);
		String root = longestRoot(path, resourceBase(), docRoot(), extRoot(), mediaRoot(), ASSET_ROOT);
		return root == null ? path : "/" + remainder(path, root);
	}

	/**
	 * The alias a page can pass back to getRealPath: "res://", "doc://", "ext://" or "media://"
	 * plus the rest of the path, else "file://" and the full path.
	 */
	public static String getSchemeFromFullpath(String fullpath) {
		if (fullpath == null) {
			return "";
		}
		if (fullpath.startsWith("http://") || fullpath.startsWith("https://")) {
			return fullpath;
		}
		String path = removeFileScheme(fullpath);
		String res = resourceBase() + "res/";
		String doc = docRoot();
		String ext = extRoot();
		String media = mediaRoot();
		String root = longestRoot(path, res, doc, ext, media);
		if (root == null) {
			return FILE_SCHEME + path;
		}
		String scheme = root.equals(res) ? RES_SCHEME : root.equals(doc) ? DOC_SCHEME : root.equals(ext) ? EXT_SCHEME : MEDIA_SCHEME;
		return scheme + remainder(path, root);
	}

	/**
	 * True for full asset paths ("/android_asset/..." or "file:///android_asset/...").
	 */
	public static boolean isAssetResource(String path) {
		if (path == null) {
			return false;
		}
		String p = removeFileScheme(path.trim());
		return p.startsWith(ASSET_ROOT) || p.equals("/android_asset");
	}

	/** Asset name for AssetManager: a full asset path without its prefix, or a name as given. */
	private static String assetName(String path) {
		String p = removeFileScheme(path.trim());
		if (p.startsWith("/android_asset")) {
			p = p.substring("/android_asset".length());
		}
		return p.replaceFirst("^/+", "");
	}

	private static boolean isAssetDirectory(AssetManager am, String name) {
		try {
			String[] list = am.list(name);
			return list != null && list.length > 0;
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean isAssetFile(AssetManager am, String name) {
		try {
			am.open(name).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Stream of an asset, given as a full asset path or an asset name; an ".enc" twin is
	 * decrypted (see AssetStreams). Null when there is no such asset.
	 */
	public static InputStream getStreamFromAsset(Context context, String path) {
		return AssetStreams.getStreamFromAsset(context, assetName(path));
	}

	/**
	 * Whole content of an asset as getStreamFromAsset gives it, or null.
	 */
	public static byte[] getBytesFromAsset(Context context, String path) {
		InputStream in = getStreamFromAsset(context, path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} catch (IOException e) {
			Logger.printTrace(e);
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Whole content of a file. When only the ".enc" twin of the file exists, its decrypted content
	 * is returned. Null when neither can be read.
	 */
	public static byte[] getBytesFromFile(String path) {
		if (path == null) {
			return null;
		}
		String p = removeFileScheme(path);
		if (new File(p).isFile()) {
			return FileUtil.readFile(p);
		}
		File enc = new File(p + ".enc");
		if (enc.isFile()) {
			try {
				return new AesCipher().decryptToBytes(enc);
			} catch (Exception e) {
				Logger.printTrace(e);
			}
		}
		return null;
	}

	/**
	 * Stream of a file, or null when it cannot be opened.
	 */
	public static InputStream getStreamFromFile(String path) {
		try {
			return new FileInputStream(removeFileScheme(path));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	private static String formatDate(long millis) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
	}

	private static void putLocation(JSONObject json, String fullpath) throws JSONException {
		json.put("path", getRelativePathFromFullpath(fullpath));
		json.put("alias", getSchemeFromFullpath(fullpath));
		json.put("source", fullpath);
	}

	/**
	 * JSON string describing a file or directory: status, type (FILE or DIR), name, size (bytes,
	 * all files for a directory), created and updated (yyyyMMddHHmmss, both the last change),
	 * path, alias and source; or status FAIL with error.
	 */
	public static String getFileInfo(String path) {
		JSONObject json = new JSONObject();
		try {
			File file = new File(removeFileScheme(path));
			if (!file.exists()) {
				json.put("status", "FAIL");
				json.put("error", "File not found.");
				return json.toString();
			}
			json.put("status", "SUCCESS");
			json.put("type", file.isDirectory() ? "DIR" : "FILE");
			json.put("name", file.getName());
			json.put("size", getTotalFileSize(file.getAbsolutePath()));
			json.put("created", formatDate(file.lastModified()));
			json.put("updated", formatDate(file.lastModified()));
			putLocation(json, file.getAbsolutePath());
		} catch (JSONException e) {
			Logger.printTrace(e);
		}
		return json.toString();
	}

	/**
	 * getFileInfo for an asset. Dates are those of the installed package the assets came with.
	 */
	public static String getAssetFileInfo(Context context, String path) {
		JSONObject json = new JSONObject();
		try {
			AssetManager am = context.getAssets();
			String name = assetName(path);
			boolean isDir = isAssetDirectory(am, name);
			if (!isDir && !isAssetFile(am, name)) {
				json.put("status", "FAIL");
				json.put("error", "File not found.");
				return json.toString();
			}
			long installed = 0;
			try {
				installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
			} catch (Exception e) {
				Logger.printTrace(e);
			}
			json.put("status", "SUCCESS");
			json.put("type", isDir ? "DIR" : "FILE");
			json.put("name", name.substring(name.lastIndexOf('/') + 1));
			json.put("size", getTotalFileSizeForAsset(context, path));
			json.put("created", formatDate(installed));
			json.put("updated", formatDate(installed));
			putLocation(json, ASSET_ROOT + name);
		} catch (JSONException e) {
			Logger.printTrace(e);
		}
		return json.toString();
	}

	/**
	 * A File standing for an asset: exists, isFile and isDirectory answer for the asset.
	 */
	public static File getAssetFile(Context context, String path) {
		return new AssetFile(context.getAssets(), assetName(path));
	}

	private static class AssetFile extends File {
		private final AssetManager am;
		private final String name;

		AssetFile(AssetManager am, String name) {
			super(ASSET_ROOT + name);
			this.am = am;
			this.name = name;
		}

		@Override
		public boolean exists() {
			return isFile() || isDirectory();
		}

		@Override
		public boolean isFile() {
			return !isAssetDirectory(am, name) && isAssetFile(am, name);
		}

		@Override
		public boolean isDirectory() {
			return isAssetDirectory(am, name);
		}
	}

	/**
	 * Entries of an asset directory, each {name, type, path, alias, source}; empty for a file or
	 * a missing directory.
	 */
	public static JSONArray getAssetFileList(Context context, String path) {
		JSONArray array = new JSONArray();
		AssetManager am = context.getAssets();
		String dir = assetName(path);
		try {
			String[] list = am.list(dir);
			if (list == null) {
				return array;
			}
			for (String child : list) {
				String name = dir.isEmpty() ? child : dir + "/" + child;
				JSONObject obj = new JSONObject();
				obj.put("name", child);
				obj.put("type", isAssetDirectory(am, name) ? "DIR" : "FILE");
				putLocation(obj, ASSET_ROOT + name);
				array.put(obj);
			}
		} catch (IOException | JSONException e) {
			Logger.printTrace(e);
		}
		return array;
	}

	/**
	 * Size in bytes of a file, or of all files under a directory.
	 */
	public static long getTotalFileSize(String path) {
		File file = new File(removeFileScheme(path));
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long total = 0;
		for (File child : children) {
			total += getTotalFileSize(child.getAbsolutePath());
		}
		return total;
	}

	/**
	 * Size in bytes of an asset, or of all assets under an asset directory.
	 */
	public static long getTotalFileSizeForAsset(Context context, String path) {
		AssetManager am = context.getAssets();
		String name = assetName(path);
		long total = 0;
		try {
			String[] list = am.list(name);
			if (list != null && list.length > 0) {
				for (String child : list) {
					total += getTotalFileSizeForAsset(context, name.isEmpty() ? child : name + "/" + child);
				}
			} else {
				InputStream in = am.open(name);
				total = in.available();
				in.close();
			}
		} catch (IOException e) {
			Logger.printTrace(e);
		}
		return total;
	}

	/**
	 * Names in a directory, or null when path is not a directory.
	 */
	public static String[] isDirectory(String path) {
		File file = new File(removeFileScheme(path));
		return file.isDirectory() ? file.list() : null;
	}

	/**
	 * Names in an asset directory, or null when path is no asset directory.
	 */
	public static String[] isDirectoryForAsset(Context context, String path) {
		try {
			String[] list = context.getAssets().list(assetName(path));
			return list != null && list.length > 0 ? list : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** True for a "media://" page path. */
	public static boolean isMediaLink(String path) {
		return path != null && path.trim().startsWith(MEDIA_SCHEME);
	}

	/** True for an "ext://" page path. */
	public static boolean isExtLink(String path) {
		return path != null && path.trim().startsWith(EXT_SCHEME);
	}

	/**
	 * True for a full path in the shared external storage outside the app's own external folder.
	 */
	public static boolean isMediaPath(String path) {
		if (path == null) {
			return false;
		}
		String p = removeFileScheme(path.trim());
		return isUnder(p, mediaRoot()) && !isUnder(p, extRoot());
	}

	/**
	 * The path part of a page path without its scheme, starting with "/": "ext://a/b" gives
	 * "/a/b". A path without scheme is returned as it is.
	 */
	public static String removeSCHEME(String path) {
		if (path == null) {
			return "";
		}
		int idx = path.indexOf("://");
		if (idx <= 0 || !path.substring(0, idx).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
			return path;
		}
		String rest = path.substring(idx + 3);
		return rest.startsWith("/") ? rest : "/" + rest;
	}

	/**
	 * Writes data to the file, replacing it and making missing folders. Returns "OK" or the
	 * reason of the failure.
	 */
	public static String write2File(String path, byte[] data) {
		if (isAssetResource(path)) {
			return "file cannot write to asset area!!";
		}
		File file = new File(removeFileScheme(path));
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			return "cannot create directory " + parent.getPath();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return "OK";
		} catch (IOException e) {
			Logger.printTrace(e);
			return e.getMessage() == null ? "file write error" : e.getMessage();
		}
	}

	/**
	 * Escapes text for a JavaScript string literal in single or double quotes.
	 */
	public static String toJS(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
