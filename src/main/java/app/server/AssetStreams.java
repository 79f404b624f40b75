/*
 * Opens packaged assets by name and prefers an encrypted ".enc" sibling, which AesCipher decrypts
 * fully into memory. Both methods are static and hold no state.
 */
package app.server;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import app.util2.AesCipher;

public class AssetStreams {

  public static final String URI_ASSETS = "file:///android_asset";

  public static InputStream getStreamFromAsset(Context ctx, String FileName) {
    String new_file_name;
    if (FileName.startsWith(AssetStreams.URI_ASSETS)) {
      new_file_name = FileName.substring(URI_ASSETS.length());
    } else {
      new_file_name = FileName;
    }
    if (new_file_name.startsWith("/")) new_file_name = new_file_name.substring(1);

    InputStream is = null;
    AssetManager am = ctx.getAssets();

    try {
      // If both "x" and "x.enc" exist, the encrypted copy is returned.
      if (isEncAssetFile(ctx, new_file_name + ".enc")) {
        is = am.open(new_file_name + ".enc", AssetManager.ACCESS_STREAMING);
        AesCipher cipher = new AesCipher();
        byte[] bytes = cipher.decryptToBytes(is);
        if (is != null) {
          is.close();
          is = null;
        }
        is = new ByteArrayInputStream(bytes);
      } else {
        is = am.open(new_file_name);
      }

    } catch (Exception e) {
      Log.e("assets", "[" + FileName + "] file not found from asset");
    }

    // null means neither the ".enc" nor the plain asset could be opened. The error is only logged.
    if (is == null) {
      return null;
    }

    return is;
  }

  /**
   * Probes by opening and immediately closing the asset. Names not ending in ".enc", and empty
   * names, are reported false without a probe.
   */
  public static boolean isEncAssetFile(Context ctx, String path) {
    boolean bEnc = false;
    AssetManager am = ctx.getAssets();
    if (!TextUtils.isEmpty(path) && path.endsWith(".enc")) {
      try {
        am.open(path, AssetManager.ACCESS_BUFFER).close();
        return true;
      } catch (Exception e) {
        bEnc = false;
      }
    }
    return bEnc;
  }

}
