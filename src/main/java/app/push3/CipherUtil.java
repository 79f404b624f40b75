package app.push3;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the encrypted parts of a push payload (FCM "enc" PBK/PVK, UPNC MESSAGE): base64 text,
 * AES/ECB/PKCS5Padding under the first 32 characters of the key, as AESUtil's AES-256 mode does.
 * The PBK caller doubles a 16-character key to 32 for this; the PVK and UPNC keys (token, PSID)
 * are longer.
 */
public class CipherUtil {

    public static byte[] decryptFromBase64(String base64, String key) throws GeneralSecurityException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.substring(0, 32).getBytes("utf-8"), "AES"));
        return cipher.doFinal(Base64.decode(base64, Base64.DEFAULT));
    }
}
