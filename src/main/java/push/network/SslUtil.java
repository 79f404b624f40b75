/*
 * Builds an SSL socket factory whose trust store holds one certificate, read from an app asset or,
 * for a "res/raw/" path, handed to PushNetworkManager by raw resource id.
 */
package push.network;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factory that trusts only the push server certificate named by PUSH_CERT_PATH: an asset
 * path (<ssl_file_path>), or "res/raw/<name>" for a raw resource (PASS_SSL).
 */
public class SslUtil {

    public static SSLSocketFactory getPinnedCertSslDocFactory(Context context, String path) {
        // The raw resource is looked up by the name after the prefix, so "res/raw/push" names
        // "push"; path must not be null, as this check runs outside the try.
        if (path.startsWith("res/raw/")) {
            return PushNetworkManager.getPinnedCertSslSocketFactory(context,
                    context.getResources().getIdentifier(path.substring("res/raw/".length()), "raw", context.getPackageName()));
        }
        try (InputStream in = context.getAssets().open(path)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null gives an empty key store, which has to happen before an entry can
            // be set.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
