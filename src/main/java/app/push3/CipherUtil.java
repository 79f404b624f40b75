package app.push3;

import android.util.Base64;

import m.client.android.library.core.utils.MCrypt;

/**
 * Decrypts the encrypted parts of a push payload: base64 text, decrypted with the app's cipher
 * (MCrypt, as AesCipher uses it) under the given key.
 */
public class CipherUtil {

    public static byte[] decryptFromBase64(String base64, String key) {
        return new MCrypt().decrypt(Base64.decode(base64, Base64.NO_WRAP), key.getBytes());
    }
}
