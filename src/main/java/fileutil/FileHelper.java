package fileutil;

import java.io.File;

import app.util2.AesCipher;
import app.util2.AesUtil;
import app.util2.FileUtil;
import app.util2.Logger;
import app.util2.PathUtils;

/**
 * Encrypts and decrypts a file of the device storage in place, with the app's cipher key: AesUtil
 * encrypts as the app does its other data, AesCipher decrypts as it reads ".enc" files.
 */
public class FileHelper {

	/** Replaces the file's content with its encrypted form. A missing file is left alone. */
	public static void encFile(String fullpath) {
		byte[] data = FileUtil.readFile(fullpath);
		if (data == null) {
			Logger.e("FileHelper", "File not found: " + fullpath);
			return;
		}
		byte[] encrypted = new AesUtil().encrypt(data);
		if (encrypted != null) {
			PathUtils.write2File(fullpath, encrypted);
		}
	}

	/**
	 * Replaces an encrypted file's content with the plain one. False, with the file unchanged,
	 * when it is missing or cannot be decrypted with the key.
	 */
	public static boolean decFile(String fullpath) {
		File file = new File(fullpath);
		if (!file.isFile()) {
			return false;
		}
		try {
			byte[] plain = new AesCipher().decryptToBytes(file);
			return plain != null && "OK".equals(PathUtils.write2File(fullpath, plain));
		} catch (Exception e) {
			Logger.printTrace(e);
			return false;
		}
	}
}
