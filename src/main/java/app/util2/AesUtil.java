/*
 * Uses the same license-based key derivation and the same MCrypt string and file crypto as
 * AesCipher, and adds raw byte encryption and a text-file encryptor. Here the derived key is kept
 * in a static field. Every constructor and every setKey call therefore replaces the key used by
 * all AesUtil instances, and the last one to run wins.
 */
package app.util2;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import app.config.AppConfigLoader;
import app.config.LibDefinitions;
import m.client.android.library.core.utils.MCrypt;

public class AesUtil {
    private static MCrypt crypt = new MCrypt();
    private static String key = null;
    private AppConfigLoader store = AppConfigLoader.getInstance();
    private String transformation = "AES/ECB/PKCS5Padding";

    public AesUtil() {
        initKey();
    }

    /**
     * Loads the license "sn" value into the config only when it is empty, logging any failure, and
     * then derives the key.
     */
    public AesUtil(Context context) {
        if (TextUtils.isEmpty(store.g_strDummyN)) {
            try {
                String strLicenseFilePath = null;
                for (int i = 0; i < LibDefinitions.ConfigKeys.APP_LICENSE_PATH.length; i++) {
                    if (PathUtils.getBytesFromAsset(context, LibDefinitions.ConfigKeys.APP_LICENSE_PATH[i]) != null) {
                        strLicenseFilePath = LibDefinitions.ConfigKeys.APP_LICENSE_PATH[i];
                        break;
                    }
                }

                store.g_strDummyN = (String) FileUtil.readFileByLineFromAsset(context, strLicenseFilePath).getParam("sn");
            } catch (Exception e) {
                Logger.debug("AESUtil", "strLicenseFilePath error.");
            }
        }
        initKey();
    }

    /**
     * Gives the same hex format as encrypt's output: two lowercase digits per byte, and null for
     * null or empty input.
     */
    public static String byteArrayToHex(byte[] ba) {
        if (ba == null || ba.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for (int x = 0; x < ba.length; x++) {
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }

    public static byte[] toBytes(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(s.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bytes;
    }

    /**
     * Reverses byteArrayToHex, so "0aff" gives {10, -1}; null or empty input returns null.
     */
    public static byte[] hexToByteArray(String hex) {
        if (hex == null || hex.length() == 0) {
            return null;
        }

        byte[] ba = new byte[hex.length() / 2];
        for (int i = 0; i < ba.length; i++) {
            ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return ba;
    }

    private byte[] getKeyBytes() {
        return key.getBytes();
    }

    private void initKey() {
        // The index shift below handles runtimes where split("") yields a leading empty element;
        // for example, "WXYZ" with "[1,3]" gives "XZ".
        String[] strSplitDummyN = store.g_strDummyN.split("");
        StringBuffer sb = new StringBuffer();

        String strReplace = store.g_arrDummy.replace("[", "").replace("]", "");
        String[] arrDummy = strReplace.split(",");

        for (int i = 0; i < arrDummy.length; i++) {
            if (strSplitDummyN[0].equals("")) {
                sb.append(strSplitDummyN[(Integer.parseInt(arrDummy[i].trim()) + 1)]);
            } else {
                sb.append(strSplitDummyN[Integer.parseInt(arrDummy[i].trim())]);
            }
        }

        key = sb.toString();

        if (!TextUtils.isEmpty(key)) {
            if (key.length() == 32) {
                transformation = "AES/ECB/PKCS5Padding";                    // AES-256
            }
        }
    }

    /**
     * Writes the static field, so the new key applies to every AesUtil instance until some
     * constructor runs initKey again.
     */
    public void setKey(String key) {
        AesUtil.key = key;
    }

    /**
     * Returns MCrypt's raw ciphertext bytes, not hex.
     */
    public byte[] encrypt(byte[] data) {
        return crypt.encrypt(data, getKeyBytes());
    }

    public String encrypt(String value) {
        return byteArrayToHex(crypt.encrypt(value.getBytes(), getKeyBytes()));
    }

    /**
     * Returns null when the key has fewer than 16 characters for AES-128 or fewer than 32 for
     * AES-256; any other type string is not checked.
     */
    public String encrypt(String value, String key, String type) {
        if (type.equals("AES-128")) {
            if (key.length() < 16) {
                Logger.debug("AESUtil", "Encrypt key mismatch.");
                return null;
            }
        } else if (type.equals("AES-256")) {
            if (key.length() < 32) {
                Logger.debug("AESUtil", "Encrypt key mismatch.");
                return null;
            }
        }

        return byteArrayToHex(crypt.encrypt(value.getBytes(), key.getBytes()));
    }

    public String decrypt(String code) {
        byte[] bytes = crypt.decrypt(hexToByteArray(code), getKeyBytes());

        return new String(bytes);
    }

    public String decrypt(String value, String key, String type) {
        byte[] bytes = crypt.decrypt(hexToByteArray(value), key.getBytes());

        return new String(bytes);
    }

    /**
     * Reads the whole source as UTF-8 text, encrypts its default-charset bytes and writes the hex
     * string to target; decrypt(String) reverses this.
     */
    public void encryptFile(String source, String target)
            throws IOException {
        String encryptStr = encrypt(FileCopier.readFile(source, "UTF-8"));
        FileCopier.writeFile(target, encryptStr);
    }

    public void decrypt(File source, File target) {
        byte[] decrypt = crypt.decryptFromFile(source.getAbsolutePath(), getKeyBytes());
        PathUtils.write2File(target.getAbsolutePath(), decrypt);
    }

    /**
     * Returns the raw plaintext instead of writing it to a file.
     */
    public byte[] decryptBytes(File file) {
        return crypt.decryptFromFile(file.getAbsolutePath(), getKeyBytes());
    }

}
