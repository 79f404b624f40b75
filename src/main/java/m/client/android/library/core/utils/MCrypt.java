/*
 * Java bindings to a native library named "MCrypt", loaded once when the class is initialized. The
 * native methods encrypt or decrypt byte arrays, files and asset files with a password.
 */
package m.client.android.library.core.utils;

import android.content.res.AssetManager;

public class MCrypt {
    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("MCrypt");
    }

    public int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public native byte[] decrypt(AssetManager mgr, String filename, byte[] password);

    public native byte[] decrypt(byte[] data, byte[] password);

    public native byte[] decryptFromFile(String filePath, byte[] password);

    public native void encryptFromFile(String filePath_in, String filePath_out, byte[] password);
    
    public native byte[] encrypt(byte[] data, byte[] password);
}
