package app.util2;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import app.config.AppConfigLoader;

/**
 * File copy, move, read and write helpers working on full paths, and the step that brings a file
 * into internal storage before it is served to a WebView.
 */
public class FileCopier {
	private static final int BUFFER_SIZE = 8192;

	/** Full path: a path without leading "/" is taken from the file system root. */
	private static File toFile(String path) {
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}
		return new File(path.startsWith("/") ? path : "/" + path);
	}

	private static boolean startsWithDir(String path, String dir) {
		if (TextUtils.isEmpty(dir)) {
			return false;
		}
		String base = dir.endsWith("/") ? dir : dir + "/";
		return path.startsWith(base) || path.equals(dir);
	}

	/** path or its canonical form lies in dir or dir's canonical form. */
	private static boolean isInDir(String path, String dir) {
		if (TextUtils.isEmpty(path) || TextUtils.isEmpty(dir)) {
			return false;
		}
		String abs = toFile(path).getAbsolutePath();
		if (startsWithDir(abs, dir)) {
			return true;
		}
		try {
			return startsWithDir(toFile(path).getCanonicalPath(), new File(dir).getCanonicalPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Root of the legacy file API: the document root (g_strRootDir, else the internal files
	 * folder), ending with "/".
	 */
	public static String getRootPath() {
		String root = AppConfigLoader.getInstance().g_strRootDir;
		if (TextUtils.isEmpty(root)) {
			root = AppConfigLoader.getInstance().getInternalFilesDir();
		}
		return root.endsWith("/") ? root : root + "/";
	}

	/**
	 * True when path (with or without its leading "/") is in the app's internal files folder.
	 */
	public static boolean isInternalStorage(String path) {
		return isInDir(path, AppConfigLoader.getInstance().getInternalFilesDir());
	}

	/**
	 * True when path (with or without its leading "/") is in the external storage, the app's
	 * external files folder included.
	 */
	public static boolean isExternalStorage(String path) {
		return isInDir(path, AppConfigLoader.getInstance().getExternalFilesDir())
				|| isInDir(path, Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	private static void copyStream(InputStream in, File dst) throws IOException {
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (InputStream bin = new BufferedInputStream(in);
			 OutputStream out = new BufferedOutputStream(new FileOutputStream(dst))) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = bin.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
	}

	/**
	 * Copies one file. An existing destination is replaced only when overwrite is "YES" (any
	 * case); otherwise nothing is copied and false is returned. Missing folders are made.
	 */
	public static boolean copyFile(String src, String dst, String overwrite) throws IOException {
		File source = toFile(src);
		File target = toFile(dst);
		if (target.exists() && !"YES".equalsIgnoreCase(overwrite)) {
			return false;
		}
		if (!source.isFile()) {
			throw new FileNotFoundException(src);
		}
		copyStream(new FileInputStream(source), target);
		return true;
	}

	/**
	 * Copies a directory tree. When the destination exists and overwrite is not "YES", nothing is
	 * copied and false is returned; otherwise existing files are replaced.
	 */
	public static boolean copyFiles(String srcDir, String dstDir, String overwrite) throws IOException {
		File source = toFile(srcDir);
		File target = toFile(dstDir);
		if (target.exists() && !"YES".equalsIgnoreCase(overwrite)) {
			return false;
		}
		if (!source.isDirectory()) {
			throw new FileNotFoundException(srcDir);
		}
		copyTree(source, target);
		return true;
	}

	private static void copyTree(File source, File target) throws IOException {
		if (source.isDirectory()) {
			if (!target.exists() && !target.mkdirs()) {
				throw new IOException("cannot create " + target.getPath());
			}
			String[] names = source.list();
			if (names != null) {
				for (String name : names) {
					copyTree(new File(source, name), new File(target, name));
				}
			}
		} else {
			copyStream(new FileInputStream(source), target);
		}
	}

	/**
	 * Brings a file of the external storage into internal storage and returns the path to read.
	 * The copy goes to the same place under the internal files folder when the file is in the
	 * app's external files folder, else under the internal "mcore_temp_file" folder. With decrypt,
	 * an external file present only as its ".enc" twin is decrypted into that place. The full path
	 * of the copy is returned; any other path (an internal file, an asset name such as
	 * "res/www/a.html" while resources are served from the assets, a missing file) comes back
	 * unchanged. A relative path is taken as full path without its leading "/" when such a file
	 * exists, else as page path (see PathUtils.getRealPath).
	 */
	public static String copyToInnerFile(Context context, String path, boolean decrypt) throws IOException {
		if (TextUtils.isEmpty(path)) {
			return path;
		}
		File file = toFile(path);
		if (!file.exists() && !new File(file.getPath() + ".enc").exists() && !path.startsWith("/")) {
			String real = PathUtils.getRealPath(context, path);
			if (PathUtils.isAssetResource(real)) {
				return path;
			}
			file = new File(real);
		}

		if (!isExternalStorage(file.getPath())) {
			return path;
		}
		boolean plain = file.isFile();
		File enc = new File(file.getPath() + ".enc");
		if (!plain && !(decrypt && enc.isFile())) {
			return path;
		}

		File target = innerCopyOf(context, file);
		if (plain) {
			copyStream(new FileInputStream(file), target);
		} else {
			byte[] data;
			try {
				data = new AesCipher().decryptToBytes(enc);
			} catch (Exception e) {
				throw new IOException("cannot decrypt " + enc.getPath(), e);
			}
			if (data == null) {
				throw new IOException("cannot decrypt " + enc.getPath());
			}
			String result = PathUtils.write2File(target.getPath(), data);
			if (!"OK".equals(result)) {
				throw new IOException(result);
			}
		}
		return target.getPath();
	}

	/** Where an external file is copied to in internal storage. */
	private static File innerCopyOf(Context context, File file) {
		String internal = AppConfigLoader.getInstance().getInternalFilesDir();
		if (TextUtils.isEmpty(internal)) {
			internal = context.getFilesDir().getAbsolutePath();
		}
		String external = AppConfigLoader.getInstance().getExternalFilesDir();
		String path = file.getAbsolutePath();
		if (startsWithDir(path, external)) {
			return new File(internal + path.substring(external.length()));
		}
		String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
		String rest = startsWithDir(path, storage) ? path.substring(storage.length()) : "/" + file.getName();
		return new File(internal + File.separator + "mcore_temp_file" + rest);
	}

	/**
	 * Deletes one file given by its full path (a missing leading "/" is added). True when a file
	 * was deleted.
	 */
	public static boolean removeFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File file = toFile(path);
		if (file.isFile() && file.delete()) {
			LogHelper.info(file.getName() + "  deleted");
			return true;
		}
		return false;
	}

	/**
	 * Deletes a directory with everything in it.
	 */
	public static void removeDir(String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		deleteTree(toFile(path));
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		if (file.exists() && !file.delete()) {
			LogHelper.error("cannot delete " + file.getAbsolutePath());
		}
	}

	/**
	 * Content of a file as text in the given charset. "Binary" maps each byte to one character
	 * (ISO-8859-1), so the length equals the file size.
	 */
	public static String readFile(String path, String charset) throws IOException {
		File file = toFile(path);
		byte[] data = FileUtil.readFile(file.getPath());
		if (data == null) {
			throw new FileNotFoundException(path);
		}
		if (TextUtils.isEmpty(charset)) {
			return new String(data, StandardCharsets.UTF_8);
		}
		if (charset.trim().equalsIgnoreCase("Binary")) {
			return new String(data, StandardCharsets.ISO_8859_1);
		}
		return new String(data, charset.trim());
	}

	/**
	 * Writes text as UTF-8, replacing the file and making missing folders. False on failure.
	 */
	public static boolean writeFile(String path, String data) {
		File file = toFile(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write(data == null ? "" : data);
			return true;
		} catch (IOException e) {
			Logger.printTrace(e);
			return false;
		}
	}
}
