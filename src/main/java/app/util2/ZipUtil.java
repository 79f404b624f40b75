/*
 * Packs files or folders into zip archives and extracts archives into a directory. The
 * java.util.zip paths stream bytes through addFileToZip and copyStreamToFile in 4096-byte chunks,
 * while the password overloads hand the work to zip4j's ZipFile. Stream extraction also sets a
 * start-page flag on the shared AppConfigLoader singleton when that page is among the entries.
 * After each .js or .html entry it deletes the sibling file with or without the .enc suffix, so
 * one copy remains.
 */
package app.util2;

import android.content.Context;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import app.config.AppConfigLoader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;

public class ZipUtil {
	/**
	 * Recurses into directories, skipping any directory named .metadata in any letter case. Each
	 * regular file becomes one entry written through the caller's open zipWriter.
	 */
	private static void addFileToZip(final File file, final String srcPath, final ZipOutputStream zipWriter) throws IOException {
		if (file.isDirectory()) {

			if (file.getName().equalsIgnoreCase(".metadata")) {
				return;
			}

			File[] childFiles = file.listFiles();
			for (int i = 0; i < childFiles.length; ++i) {
				addFileToZip(childFiles[i], srcPath, zipWriter);
			}
		} else {
			BufferedInputStream bis = null;
			try {
				String srcFullPath = file.getPath();
				String rootName = file.getName();
				// The entry name is derived by removing every match of the file name from the full
				// path and cutting at the remaining length. For example, "/sdcard/www/js/app.js"
				// leaves "/sdcard/www/js/" (15 chars), so substring(15) gives "app.js". The folder
				// part is dropped, and the name is used as a regular expression.
				int rootNameLength = srcFullPath.replaceAll(rootName, "").length();
				String zipRelativePath = srcFullPath.substring(rootNameLength,
						srcFullPath.length());

				bis = new BufferedInputStream(new FileInputStream(file));
				ZipEntry zipEntry = new ZipEntry(zipRelativePath);
				zipEntry.setTime(file.lastModified());
				zipWriter.putNextEntry(zipEntry);

				int readLength;
				byte[] readArray = new byte[4096];
				while ((readLength = bis.read(readArray, 0, readArray.length)) != -1) {
					zipWriter.write(readArray, 0, readLength);
				}

				zipWriter.closeEntry();
			} finally {
				if (bis != null) {
					bis.close();
				}
			}
		}
	}


	/**
	 * The stream overload closes this FileInputStream when it closes the wrapping ZipInputStream.
	 */
	public static boolean unZip(File src, File dstPath) throws IOException {
		return unZip(new FileInputStream(src), dstPath);
	}

	private static boolean isInsideDirectory(final File baseDir, final File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator stops a sibling with a shared prefix from passing. With base
		// "/data/out", "/data/out2/x" fails, while "/data/out/x" and "/data/out" itself pass;
		// canonical paths have already resolved ".." segments.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(basePrefix);
	}

	protected static File copyStreamToFile(final ZipInputStream zipReader, final File destFile) throws IOException {
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(destFile);

			byte[] buffer = new byte[4096];
			int length;

			// ZipInputStream.read returns -1 at the end of the current entry, not the whole
			// archive, so this copies exactly one entry.
			while ((length = zipReader.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
			}
		} catch (Exception e) {
			Logger.printTrace(e);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}

		return destFile;
	}


	public static void zip(String srcPath, String outputPath, final Context context) throws Exception {
		File srcFile = new File(srcPath);
		// The source must exist as a file or directory, and the output name must end with ".zip"
		// (case-sensitive); otherwise an exception carrying a localized resource message is thrown
		// before any file is opened.
		if (srcFile.isFile() == false && srcFile.isDirectory() == false) {
			throw new Exception(AppUtils.getResourceString(context, "mp_cannot_found_zip_file"));
		}

		if (outputPath.endsWith(".zip") == false) {
			throw new Exception(AppUtils.getResourceString(context, "mp_check_zip_file_extension"));
		}

		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ZipOutputStream zipWriter = null;

		try {
			fos = new FileOutputStream(outputPath);
			bos = new BufferedOutputStream(fos);
			zipWriter = new ZipOutputStream(bos);

			// Set compression level (1-9)
			zipWriter.setLevel(8);

			addFileToZip(srcFile, srcPath, zipWriter);
			// finish writes the archive's central directory; the streams are then closed outermost
			// first.
			zipWriter.finish();
		} finally {
			if (zipWriter != null) {
				zipWriter.close();
			}
			if (bos != null) {
				bos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Reads entries until getNextEntry returns null. The first entry that resolves outside
	 * dstPath, or whose copy throws, stops the loop and yields false; entries already written stay
	 * on disk.
	 */
	public static boolean unZip(InputStream in, File dstPath) throws IOException {
		boolean bUnzipResult = true;

		ZipInputStream zipReader = new ZipInputStream(in);

		File targetFile = null;
		while (true) {
			ZipEntry zipEntry = zipReader.getNextEntry();
			if (zipEntry == null) {
				break;
			}

			String strZipEntryName = zipEntry.getName();
			Logger.i("UpdateResource RES", "fileNameToUnzip => [ " +strZipEntryName+ " ]" );
			// The whole entry name, including any folder part, must equal the configured start
			// page name. The flag is only ever set to true here.
			if (strZipEntryName.equals(AppConfigLoader.getInstance().g_strStartPageName)) {
				AppConfigLoader.getInstance().startPageUpdateFlag = true;
			}

			targetFile = new File(dstPath, strZipEntryName);
			File pathFile = null;

			// Runs before any directory is created or byte written, so a rejected entry leaves
			// nothing behind.
			if (!isInsideDirectory(dstPath, targetFile)) {
				Logger.i("UpdateResource RES", "entry outside target directory => [ " + strZipEntryName + " ]");
				bUnzipResult = false;
				break;
			}

			if (zipEntry.isDirectory()) {
				// mkdir creates only the last path level, unlike the mkdirs used for a file
				// entry's parent.
				targetFile.mkdir();
			} else {
				pathFile = new File(targetFile.getParent());
				if (!pathFile.exists()) {
					pathFile.mkdirs();
				}

				try {
					copyStreamToFile(zipReader, targetFile);

					// contains is used, not endsWith, so "data.json" also matches ".js". For
					// example, "a.html.enc" deletes "a.html", and "a.js" deletes "a.js.enc". The
					// ".enc" pattern is a regular expression, so any character followed by "enc"
					// is removed.
					if (strZipEntryName.contains(".js") || strZipEntryName.contains(".html")) {
						if (strZipEntryName.contains(".enc")) {
							File decZipFile = null;
							decZipFile = new File(dstPath, strZipEntryName.replaceAll(".enc", ""));
							if (isInsideDirectory(dstPath, decZipFile) && decZipFile.exists()) {
								decZipFile.delete();
								LogHelper.i(decZipFile.getName() + "  deleted");
							}
						} else {
							File encZipFile = null;
							encZipFile = new File(dstPath, strZipEntryName + ".enc");
							if (isInsideDirectory(dstPath, encZipFile) && encZipFile.exists()) {
								encZipFile.delete();
								LogHelper.i(encZipFile.getName() + "  deleted");
							}
						}
					}
				} catch (Exception e) {
					bUnzipResult = false;
					Logger.printTrace(e);
					break;
				}
			}
		}

		if (zipReader != null) {
			zipReader.close();
		}

		return bUnzipResult;
	}


	/**
	 * Each array element is a path string appended to basePath. Blank strings and paths that do
	 * not exist are skipped without error. level goes straight to ZipOutputStream.setLevel, which
	 * accepts -1 to 9 and throws IllegalArgumentException otherwise.
	 */
	public static void zip(JSONArray fileJSONArray, String outputFilename, String basePath, int level, final Context context) throws Exception
	{
		if (outputFilename.endsWith(".zip") == false) {
			throw new Exception(AppUtils.getResourceString(context, "mp_check_zip_file_extension"));
		}

		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ZipOutputStream zipWriter = null;

		try {
			File tmpFile = new File(basePath + outputFilename);
			// An existing archive of the same name is removed first, so its contents never mix
			// into the new output.
			if (tmpFile.exists()) {
				tmpFile.delete();
				LogHelper.i(tmpFile.getName() + "  deleted");
			}

			fos = new FileOutputStream(basePath + outputFilename);
			bos = new BufferedOutputStream(fos);
			zipWriter = new ZipOutputStream(bos);

			// Set compression level
			zipWriter.setLevel(level);

			for (int i = 0; i < fileJSONArray.length(); ++i) {
				String relPath = fileJSONArray.getString(i);
				if (relPath == null || relPath.length() <= 0) {
					continue;
				}

				// Plain concatenation, so basePath must end with a separator or relPath start with
				// one: "/sdcard/www/" + "img/a.png".
				File relFile = new File(basePath + relPath);
				if (relFile.isFile() == true || relFile.isDirectory() == true) {
					addFileToZip(relFile, basePath + relPath, zipWriter);
				}
			}

			zipWriter.finish();
		} finally {
			if (zipWriter != null) {
				zipWriter.close();
			}
			if (bos != null) {
				bos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	public ZipUtil() {
	}

	public static boolean unZip(String zipFile, String targetFilePath, String password) throws  CloneNotSupportedException {
		try{
			// The password is applied only when zip4j reports the archive as encrypted. Any
			// ZipException during open or extraction is logged and reported as false.
			ZipFile zf = new ZipFile(zipFile);
			if(zf.isEncrypted()){
				zf.setPassword(password);
			}

			zf.extractAll(targetFilePath);
		}
		catch (ZipException e){
			Logger.printTrace(e);
			return false;
		}
		return true;
	}

	/*
	 *	fileJSONArray : [ "/a", ... ] or [{ "path" : ... }, { "path" : ... }]
	 */
	public static void zip(JSONArray fileJSONArray, String outputFilename, String basePath, int level, String password, final Context context) throws Exception
	{
		// Same extension rule as the other overloads, checked before the existing output is
		// deleted.
		if (outputFilename.endsWith(".zip") == false) {
			throw new Exception(AppUtils.getResourceString(context, "mp_check_zip_file_extension"));
		}

		new StringBuilder().append("ZipUtil zip rootPath : ").append(basePath);
		new StringBuilder().append("ZipUtil zip output : ").append(outputFilename);

		File tmpFile = new File(basePath + outputFilename);
		if (tmpFile.exists()) {
			/* 기존에 존재하는 zip 파일은 삭제한다. */
			tmpFile.delete();
			LogHelper.i(tmpFile.getName() + "  deleted");
		}

		try {
			ZipFile zipFile = new ZipFile(basePath + outputFilename);
			ZipParameters zipOptions = new ZipParameters();

			zipOptions.setCompressionMethod(8);
			zipOptions.setCompressionLevel(5);

			// Files are encrypted only when the password has non-whitespace content; a null or
			// blank password produces an unencrypted archive.
			if(password != null && ! password.trim().equals("")){
				zipOptions.setEncryptFiles(true);
				zipOptions.setEncryptionMethod(0);
				zipOptions.setPassword(password);
			}

			for (int i = 0; i < fileJSONArray.length(); ++i) {
				// Each element is a path string or an object with a "path" key. A missing key throws
				// JSONException, which this method does not catch.
				String relPath = fileJSONArray.optJSONObject(i) != null ? fileJSONArray.getJSONObject(i).getString("path") : fileJSONArray.getString(i);
				if (relPath == null || relPath.length() <= 0) {
					continue;
				}

				File relFile = new File(basePath + relPath);
				new StringBuilder().append("ZipUtil sourceFile : ").append(relFile);
				// addFolder keeps a directory's internal structure, and each call appends to the
				// same archive opened above.
				if (relFile.isDirectory()) {
					zipFile.addFolder(relFile, zipOptions);
				} else {
					zipFile.addFile(relFile, zipOptions);
				}
			}

		}
		catch (ZipException e){
			new StringBuilder().append("ZipUtil e : ").append(e.getMessage());
			Logger.printTrace(e);
		}

	}

}
