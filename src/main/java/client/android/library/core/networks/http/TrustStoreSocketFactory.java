/*
 * Builds an Apache HttpClient TLS socket factory that trusts only the certificates in a supplied
 * KeyStore rather than the system store. The constructor loads that store into a
 * TrustManagerFactory and initialises the TLS context with it. Both createSocket overrides then
 * draw their sockets from this context.
 */
package client.android.library.core.networks.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Custom SSLSocketFactory for Apache HttpClient
 * Use your own keystore instead of the default Android keystore
 */
public class TrustStoreSocketFactory extends SSLSocketFactory {
 
    /**
     * Created during field initialisation, after the superclass constructor runs and before the
     * constructor body initialises it with trust managers.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");
 
    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
 
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The superclass's hostname verifier throws an IOException when the host does not match
        // the certificate.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
 
    public TrustStoreSocketFactory(KeyStore trustStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(trustStore);
 
        // Trust decisions come only from the given store; no key managers are supplied, so no
        // client certificate is presented.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(trustStore);
 
        sslContext.init(null, tmf.getTrustManagers(), null);
    }
}
