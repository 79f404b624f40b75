/*
 * Derives an AES key from characters of a serial string read from a bundled license asset, and
 * uses it for AES/ECB/PKCS5Padding through the BC provider over files, streams and hex strings.
 * The key, the index string, the split serial and the initialized flag are all static. getInstance
 * and the index-taking constructor therefore fill one shared key, and whichever runs first sets it
 * until setKey replaces the string. Every cipher method builds its key from that shared string
 * through getAesKey, so a key must be in place before any encrypt or decrypt call. String results
 * are hex-encoded, and a 32-character key puts an eight-byte marker before the ciphertext so that
 * decrypt can choose the 256-bit path.
 */
package app.push3;

import android.content.Context;
import android.text.TextUtils;

import app.push.common.DebugLog;
import app.push.common.PushConfigInfo;
import app.push.common.PushLog;
import app.push.PushHandler;
import app.config.RequestParams;
import app.util2.FileUtil;
import app.util2.HexUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
	private static AESUtil instance = null;
	public static String sStrDummyN;
	private static String indexString = "";
	/**
	 * Filled by getDecryptCipher after its first successful init and returned from then on; it
	 * stays null while init keeps failing.
	 */
	static Cipher decryptCipher = null;
	/**
	 * Set only at the end of a completed derivation. A failed license read leaves it false, so the
	 * next getInstance call tries again.
	 */
	private static boolean keyInitialized = false;
	private static String cipherTransformation = "AES/ECB/PKCS5Padding";
	/**
	 * Key material as text; getAesKey uses its UTF-8 bytes, so AES needs it to encode to 16, 24 or
	 * 32 bytes.
	 */
	private static String key;
	private static PushConfigInfo pushConfig;
	public static String[] arrDummyN;

	/**
	 * Builds the decrypt cipher once and caches it. Any exception is printed and null is returned,
	 * and the next call retries the init.
	 */
	public Cipher getDecryptCipher() {
		if (decryptCipher != null) {
			return decryptCipher;
		}
		try {
			Cipher cipher = Cipher.getInstance(cipherTransformation, "BC");

			cipher.init(Cipher.DECRYPT_MODE, getAesKey());
			decryptCipher = cipher;
		} catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException
				| InvalidKeyException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decryptCipher;

	}

	/**
	 * Writes two lowercase hex digits per byte. The & 0xFF and the leading "0" cover negative and
	 * single-digit values, so {10, -1} becomes "0aff". Null or empty input returns null, not an
	 * empty string.
	 */
	public static String byteArrayToHex(byte[] b) {
		if (b == null || b.length == 0) {
			return null;
		}
		StringBuffer buf = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			String s = "0" + Integer.toHexString(b[i] & 0xFF);
			buf.append(s.substring(s.length() - 2));
		}
		return buf.toString();
	}

	private AESUtil() {
	}

	/**
	 * Builds the key by picking serial characters at the positions listed in the index string. The
	 * index string comes from the license or, failing that, from the push config.
	 */
	private static void initKey(Context context) throws IOException {
		if (keyInitialized) {
			PushLog.i(keyInitialized + "");
			return;
		}
		try {
			RequestParams licenseMap = FileUtil.readFileByLineFromAsset(context,
					"res/mcore.mobile.lic");
			sStrDummyN = (String) licenseMap.getParam("sn");
			if (licenseMap.containsKey("index")) {
				indexString = (String) licenseMap.getParam("index");
			} else {
				pushConfig = PushHandler.getInstance().getPushConfigInfo(context);
			}

		} catch (Exception exception) {
			DebugLog.d("AESUtil", "strLicenseFilePath error.");
			// Without a readable license, the security-index flag is turned off both in the config
			// and in storage. The method then returns before keyInitialized is set.
			PushHandler.getInstance().getPushConfigInfo(context).setIsSecurityIndexes(false);
			PushUtils.setBoolToStorage("KEY_IS_SECURITY", false, context);
			return;
		}

		// SN
		if (!TextUtils.isEmpty(sStrDummyN)) {
			// split("") yields one-character strings; whether the first element is an empty string
			// depends on the runtime, and the step at the shift below evens this out.
			arrDummyN = sStrDummyN.split("");
		}
		for (String keyChar : arrDummyN) {
		}

		StringBuffer tmpKey = new StringBuffer();

		// This config fallback applies when the license has no index entry.
		if (TextUtils.isEmpty(indexString)) {
			indexString = PushHandler.getInstance().getPushConfigInfo(context).getSecurityIndexes();
		}
		// 以 ，分割
		String[] indexArray = indexString.split(",");

		// hex indexes are separated by spaces
		if (indexString.startsWith("0x")) {
			// An index string that starts with 0x is read as space-separated hex indexes, such as
			// "0x02 0x00".
			indexArray = indexString.split(" ");
		}

		// sn索引 && 值为空串
		if (!TextUtils.isEmpty(arrDummyN[0])) {
			String[] tmpKeyChars = new String[arrDummyN.length + 1];
			tmpKeyChars[0] = "";
			for (int j = 0; j < arrDummyN.length; j++) {
				tmpKeyChars[j + 1] = arrDummyN[j];
			}
			arrDummyN = tmpKeyChars;
		}

		for (int i = 0; i < indexArray.length; i++) {

			// hex index such as 0x06
			if (indexArray[i].startsWith("0x")) {
				// Hex index "0x0a" becomes 10, then 11 after the shift, which picks the serial
				// character at zero-based position 10.
				int k = HexUtils.hex2decimal(indexArray[i].toLowerCase().replace("0x", "")) + 1;
				tmpKey.append("" + arrDummyN[k]);
			} else {
				try {
					// Decimal entries that fail to parse or fall outside the serial are skipped
					// without notice, which makes the key shorter.
					tmpKey.append(""
							+ arrDummyN[Integer.parseInt(indexArray[i].trim()) + 1]);
				} catch (Exception e) {
				}
			}

		}

		key = tmpKey.toString();

		if (!TextUtils.isEmpty(key) && key.length() == 32) {
			cipherTransformation = "AES/ECB/PKCS5Padding";
		}

		keyInitialized = true;
	}

	/**
	 * Creates the shared instance lazily and derives the key only while keyInitialized is false.
	 * An IOException is logged and the instance is returned anyway, possibly with no key set.
	 */
	public static AESUtil getInstance(Context context) {

		if (instance == null) {
			instance = new AESUtil();
		}
		try {
			if (!keyInitialized) {
				initKey(context);
			}

		} catch (IOException e) {
			DebugLog.d("AESUtil", "init key error.");
		}
		return instance;

	}

	/**
	 * Uses the same selection as initKey, but with caller-given comma-separated decimal indexes
	 * and no hex form or config fallback. Parse or range errors here are not caught, so they
	 * propagate out of the constructor.
	 */
	private void initKeyFromIndexes(Context context, String index) {
		if (keyInitialized) {
			PushLog.i(keyInitialized + "");
			return;
		}
		RequestParams licenseMap;
		try {
			licenseMap = FileUtil.readFileByLineFromAsset(context,
					"res/mcore.mobile.lic");
			sStrDummyN = (String) licenseMap.getParam("sn");
		} catch (Exception exception) {
			DebugLog.d("AESUtil", "strLicenseFilePath error.");
			PushHandler.getInstance().getPushConfigInfo(context).setIsSecurityIndexes(false);
			PushUtils.setBoolToStorage("KEY_IS_SECURITY", false, context);
			return;
		}

		if (!TextUtils.isEmpty(sStrDummyN)) {
			arrDummyN = sStrDummyN.split("");
		}

		StringBuffer tmpKey = new StringBuffer();

		// 以 ，分割
		String[] indexArray = index.split(",");

		for (int i = 0; i < indexArray.length; i++) {
			// if arrDummyN[0] is empty, we should skip it
			tmpKey.append(arrDummyN[0].equals("") ? arrDummyN[Integer.parseInt(indexArray[i].trim()) + 1]
					: arrDummyN[Integer.parseInt(indexArray[i].trim())]);
		}
		key = tmpKey.toString();
		if (!TextUtils.isEmpty(key) && key.length() == 32) {
			cipherTransformation = "AES/ECB/PKCS5Padding";
		}

		keyInitialized = true;
	}

	/**
	 * Feeds the file through the cipher in 8 KB chunks, and then doFinal adds or strips the final
	 * padded block. The bytes are turned into a String with the platform default charset.
	 */
	private String cryptFileToString(int mode, File inputFile) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(cipherTransformation, "BC");
		cipher.init(mode, getAesKey());

		InputStream fis = null;
		try {
			fis = new BufferedInputStream(new FileInputStream(inputFile));
			byte[] buffer = new byte[8192];
			int read;
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			while ((read = fis.read(buffer)) != -1) {
				byte[] encrypted = cipher.update(buffer, 0, read);

				if (encrypted != null) {
					sb.write(encrypted);
				}
			}
			byte[] encrypted = cipher.doFinal();
			sb.write(encrypted);
			return new String(sb.toByteArray());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignore) {
					// ignoring close exceptions, executed in cleanup step
				}
			}

		}
	}

	/**
	 * Writes the transformed bytes straight to outputFile in 1 KB chunks; closing in finally
	 * flushes the buffered output. A failure midway can leave a partial output file.
	 */
	private void cryptFile(int mode, File inputFile, File outputFile) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(cipherTransformation, "BC");

		cipher.init(mode, getAesKey());
		InputStream fis = null;
		OutputStream fos = null;
		try {
			fis = new BufferedInputStream(new FileInputStream(inputFile));
			fos = new BufferedOutputStream(new FileOutputStream(outputFile));

			byte[] buffer = new byte[1024];
			int read;
			while ((read = fis.read(buffer)) != -1) {
				byte[] encrypted = cipher.update(buffer, 0, read);
				if (encrypted != null) {
					fos.write(encrypted);
				}
			}
			fos.write(cipher.doFinal());

		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignore) {
					// ignoring close exceptions, executed in cleanup step
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignore) {
					// ignoring close exceptions, executed in cleanup step
				}
			}
		}
	}

	/**
	 * The file length only sizes the first buffer; ByteArrayOutputStream still grows if more
	 * output arrives.
	 */
	private byte[] cryptFileToBytes(int mode, File inputFile) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(cipherTransformation, "BC");

		cipher.init(mode, getAesKey());

		InputStream fis = new BufferedInputStream(new FileInputStream(inputFile));
		try {
			ByteArrayOutputStream fos = new ByteArrayOutputStream((int) inputFile.length());

			byte[] buffer = new byte[8192];
			int read;
			while ((read = fis.read(buffer)) != -1) {
				byte[] encrypted = cipher.update(buffer, 0, read);
				if (encrypted != null) {
					fos.write(encrypted, 0, encrypted.length);
				}
			}
			byte[] encrypted = cipher.doFinal();
			fos.write(encrypted, 0, encrypted.length);

			byte[] resultBytes = fos.toByteArray();
			fos.close();
			return resultBytes;
		} finally {
			try {
				fis.close();
			} catch (IOException ignore) {
				// ignoring close exceptions, executed in cleanup step
			}
		}
	}

	public static byte[] decryptToBytes(InputStream is) throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		return cryptStreamToBytes(Cipher.DECRYPT_MODE, is);
	}

	/**
	 * Reads 16 KB at a time until end of stream. The caller keeps ownership of the stream, which
	 * is read to its end but not closed here.
	 */
	private static byte[] cryptStreamToBytes(int mode, InputStream inputStream)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(cipherTransformation, "BC");

		cipher.init(mode, getAesKey());
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream input = inputStream;
		input = new BufferedInputStream(input);
		byte[] buffer = new byte[16384]; // 16k
		int length;
		while ((length = input.read(buffer)) != -1) {
			byte[] encrypted = cipher.update(buffer, 0, length);
			if (encrypted != null) {
				output.write(encrypted, 0, encrypted.length);
			}
		}
		byte[] encrypted = cipher.doFinal();

		output.write(encrypted, 0, encrypted.length);

		return output.toByteArray();
	}

	/**
	 * Rebuilt on every call from the shared key string, which must be non-null by then.
	 */
	private static Key getAesKey() throws UnsupportedEncodingException {
		return new SecretKeySpec(key.getBytes("utf-8"), "AES");
	}

	public void encrypt(File inputFile, File outputFile) throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		cryptFile(Cipher.ENCRYPT_MODE, inputFile, outputFile);
	}

	public void decrypt(File inputFile, File outputFile) throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		cryptFile(Cipher.DECRYPT_MODE, inputFile, outputFile);
	}

	public String decrypt(File inputFile) throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		return cryptFileToString(Cipher.DECRYPT_MODE, inputFile);
	}

	public byte[] decryptToBytes(File inputFile) throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		return cryptFileToBytes(Cipher.DECRYPT_MODE, inputFile);
	}

	/**
	 * Parses pairs of hex digits; an odd trailing digit is dropped, so "0aff1" gives {10, -1}.
	 */
	public static byte[] toBytes(String str) {
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = Integer.valueOf(str.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		return bytes;
	}

	// 合并
	byte[] concatBytes(byte[] b1, byte[] b2) {
		byte[] res = new byte[b1.length + b2.length];
		System.arraycopy(b1, 0, res, 0, b1.length);
		System.arraycopy(b2, 0, res, b1.length, b2.length);
		return res;
	}

	/**
	 * With a 32-character key, the eight-byte marker goes ahead of the ciphertext before hex
	 * encoding, so the output starts with the marker's 16 hex digits. Shorter keys give plain hex
	 * ciphertext.
	 */
	public String encrypt(String clearText) throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		Cipher cipher = Cipher.getInstance(cipherTransformation, "BC");
		cipher.init(Cipher.ENCRYPT_MODE, getAesKey());

		if (!TextUtils.isEmpty(key) && key.length() == 32) {
			byte[] pdFlag = "AES256PD".getBytes("utf-8");
			byte[] aesEncryptKey = cipher.doFinal(clearText.getBytes("utf-8"));
			byte[] finalEncryptKey = concatBytes(pdFlag, aesEncryptKey);
			return byteArrayToHex(finalEncryptKey);
		} else {
			return byteArrayToHex(cipher.doFinal(clearText.getBytes("utf-8")));
		}

	}

	/**
	 * Null or empty input returns null; an odd trailing hex digit is ignored.
	 */
	public static byte[] hexToByteArray(String hexString) {
		if (hexString == null || hexString.length() == 0) {
			return null;
		}
		int byteArraySize = hexString.length() / 2;
		byte[] byteArray = new byte[byteArraySize];
		for (int i = 0; i < byteArraySize; i++) {
			byteArray[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}
		return byteArray;
	}

	/**
	 * Chooses the key by the marker. Marked data uses the first 32 key characters and anything
	 * else the first 16, so a 32-character key decrypts unmarked data as AES-128 with its first
	 * half. The plaintext is decoded with the platform default charset.
	 */
	public String decrypt(String encytedData) throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec aesKeySpec;
		Cipher aesCipher;
		byte[] aesCipherBytes;
		byte[] mPDFlag = "AES256PD".getBytes("utf-8");
		String mPDFlagStr = byteArrayToHex(mPDFlag);

		if (encytedData.startsWith(mPDFlagStr)) {
			aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
			aesKeySpec = new SecretKeySpec(key.substring(0, 32).getBytes("utf-8"), "AES");
			aesCipher.init(Cipher.DECRYPT_MODE, aesKeySpec);
			aesCipherBytes = aesCipher.doFinal(hexToByteArray(encytedData.replaceFirst(mPDFlagStr, "")));
			return new String(aesCipherBytes);
		} else {
			aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
			aesKeySpec = new SecretKeySpec(key.substring(0, 16).getBytes("utf-8"), "AES");
			aesCipher.init(Cipher.DECRYPT_MODE, aesKeySpec);
			aesCipherBytes = aesCipher.doFinal(hexToByteArray(encytedData));
			return new String(aesCipherBytes);
		}

	}

	/**
	 * Here index is the raw key text. A null, empty or AUTO mode uses the shared key, AES-128
	 * takes the first 16 index characters, and every other mode takes the first 32 and adds the
	 * marker. An index too short for AES-128 or AES-256 returns null.
	 */
	public String encrypt(String clearText, String index, String strSecurityMode)
			throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher;
		SecretKeySpec aesKeySpec;
		if (("AES-128".equals(strSecurityMode) && index.length() < 16)
				|| ("AES-256".equals(strSecurityMode) && index.length() < 32)) {
			DebugLog.d("AESUtil", "Encrypt key mismatch.");
			return null;
		}
		if (TextUtils.isEmpty(strSecurityMode) || strSecurityMode.equals("AUTO")) {
			cipher = Cipher.getInstance(cipherTransformation, "BC");
			cipher.init(Cipher.ENCRYPT_MODE, getAesKey());
			return byteArrayToHex(cipher.doFinal(clearText.getBytes("utf-8")));
		} else if (strSecurityMode.equals("AES-128")) {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
			aesKeySpec = new SecretKeySpec(index.substring(0, 16).getBytes("utf-8"), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, aesKeySpec);
			return byteArrayToHex(cipher.doFinal(clearText.getBytes("utf-8")));
		} else {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
			aesKeySpec = new SecretKeySpec(index.substring(0, 32).getBytes("utf-8"), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, aesKeySpec);
			byte[] pdFlag = "AES256PD".getBytes("utf-8");
			byte[] aesEncryptKey = cipher.doFinal(clearText.getBytes("utf-8"));
			byte[] finalEncryptKey = concatBytes(pdFlag, aesEncryptKey);
			return byteArrayToHex(finalEncryptKey);
		}
	}

	/**
	 * clearText carries the hex ciphertext here. The routing mirrors the three-argument encrypt.
	 * In the 32-character branch the marker's hex is removed only if present, so unmarked input
	 * decrypts as well.
	 */
	public String decrypt(String clearText, String index, String strSecurityMode)
			throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		SecretKeySpec aesKeySpec;
		Cipher aesCipher;
		byte[] aesCipherBytes;

		if (("AES-128".equals(strSecurityMode) && index.length() < 16)
				|| ("AES-256".equals(strSecurityMode) && index.length() < 32)) {
			DebugLog.d("AESUtil", "Decrypt key mismatch.");
			return null;
		}

		if (TextUtils.isEmpty(strSecurityMode) || strSecurityMode.equals("AUTO")) {
			aesCipher = Cipher.getInstance(cipherTransformation, "BC");
			aesCipher.init(Cipher.DECRYPT_MODE, getAesKey());
			aesCipherBytes = aesCipher.doFinal(hexToByteArray(clearText));
			return new String(aesCipherBytes);
		} else if (strSecurityMode.equals("AES-128")) {
			aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
			aesKeySpec = new SecretKeySpec(index.substring(0, 16).getBytes("utf-8"), "AES");
			aesCipher.init(Cipher.DECRYPT_MODE, aesKeySpec);
			aesCipherBytes = aesCipher.doFinal(hexToByteArray(clearText));
			return new String(aesCipherBytes);

		} else {
			aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
			aesKeySpec = new SecretKeySpec(index.substring(0, 32).getBytes("utf-8"), "AES");
			aesCipher.init(Cipher.DECRYPT_MODE, aesKeySpec);
			String pdFlagStr = byteArrayToHex("AES256PD".getBytes("utf-8"));
			aesCipherBytes = aesCipher.doFinal(hexToByteArray(clearText.replaceFirst(pdFlagStr, "")));
			return new String(aesCipherBytes);
		}

	}

	/**
	 * 取出存储在内存中的密钥字符串，并加密，返回密文
	 */

	public String getkey() throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// Encrypts the shared key with itself through encrypt(String), so a 32-character key comes
		// back marked.
		return encrypt(key);
	}

	/**
	 * 用于初始化设密钥
	 */
	public void setKey(String key) {
		// Replaces only the key string. keyInitialized is left as it is, and a cipher already
		// cached by getDecryptCipher keeps the old key.
		this.key = key;
	}

	/**
	 * Derives the shared static key from the given indexes unless a key is already initialized.
	 * The getInstance singleton then sees the same key.
	 */
	public AESUtil(Context context, String index) {
		initKeyFromIndexes(context, index);
	}

}
