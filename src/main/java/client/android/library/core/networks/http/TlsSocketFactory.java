/*
 * Creates TLS sockets for Apache HttpClient, either as new connections or layered over an existing
 * socket. Sockets come from an SSLContext that is built once per instance on first use, around
 * CertificateCheckTrustManager with the system trust anchors. Each connection is checked against
 * the platform's default hostname verifier after the handshake. When
 * HttpClientWrapper.m_isSniSetupMode is set, layered sockets instead come from Android's
 * SSLCertificateSocketFactory, with all supported protocols enabled and the SNI hostname set.
 */
package client.android.library.core.networks.http;

import android.net.SSLCertificateSocketFactory;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements SocketFactory, LayeredSocketFactory {
	/**
	 * Built on first use by getSslContext and then reused for every socket from this instance.
	 */
	private SSLContext sslContext = null;
	
	private static SSLContext createSslContext() throws IOException {
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, 
        			new TrustManager[] {new CertificateCheckTrustManager(null)}, null);
		} catch(Exception e) {
			// Every setup failure, such as a missing algorithm or a key store error, is rethrown
			// as an IOException carrying only its message.
			throw new IOException(e.getMessage());
		}
		return sslContext;
	}
	
    private SSLContext getSslContext() throws IOException {
        if(this.sslContext == null) {
        	this.sslContext = createSslContext();
        }
        return this.sslContext;
    }

	private static void verifyHostname(SSLSocket s, String host) throws IOException {
		// The handshake is forced here so the session holds the peer certificates before the
		// hostname verifier inspects it.
		s.startHandshake();
		if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, s.getSession())) {
			// Closed before throwing so a host mismatch leaves no open connection behind.
			s.close();
			throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
		}
	}
	
	@Override
	public Socket createSocket() throws IOException {		
		// Returns an unconnected socket; connectSocket later connects it and runs the hostname
		// check.
		return getSslContext().getSocketFactory().createSocket();
	}
	
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		if(HttpClientWrapper.m_isSniSetupMode){
			// A timeout of 0 means no handshake timeout; this branch does not use getSslContext,
			// so CertificateCheckTrustManager takes no part here.
			SSLCertificateSocketFactory sf = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);
			SSLSocket s = (SSLSocket) sf.createSocket(socket, host, port, autoClose);
			
			s.setEnabledProtocols(s.getSupportedProtocols());
			
			Log.i("createSocket", "Setting SNI hostname");
			sf.setHostname(s, host);
			return s;
		} else {
			// Layers TLS over the already connected socket and handshakes at once through
			// verifyHostname.
			SSLSocket s = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
			verifyHostname(s, host);
			return s;
		}
	}
	
	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress local, int localPort, HttpParams httpParams) throws IOException {
		int connTimeout = HttpConnectionParams.getConnectionTimeout(httpParams);
		int soTimeout = HttpConnectionParams.getSoTimeout(httpParams);
		
		InetSocketAddress remoteAddr = new InetSocketAddress(host, port);
		// A socket passed in must already be an SSLSocket, such as one from createSocket();
		// anything else fails the cast.
		SSLSocket sslSocket = (SSLSocket) ((socket != null) ? socket : createSocket());
		try {

	    if ((local != null) || (localPort > 0)) {
	        // we need to bind explicitly
	        if (localPort < 0) {
	            localPort = 0; // indicates "any"
	        }
	        InetSocketAddress isa = new InetSocketAddress(local, localPort);
	        sslSocket.bind(isa);
	    }
		// connTimeout bounds the TCP connect; soTimeout then governs reads, including the
		// handshake that verifyHostname starts.
		sslSocket.connect(remoteAddr, connTimeout);
		sslSocket.setSoTimeout(soTimeout);
		verifyHostname(sslSocket, host);
		} catch (IOException e) {
			// Only a socket created here is closed; one supplied by the caller is left for the
			// caller to close.
			if (socket == null) {
				sslSocket.close();
			}
			throw e;
		}
		
		return sslSocket;
	}
	
	@Override
	public boolean equals(Object o) {
		// All instances compare equal and share one class-based hash code, which keeps equals and
		// hashCode consistent.
		if(o != null && o.getClass().equals(TlsSocketFactory.class))
			return true;
		return false;
	}
	
	@Override
	public int hashCode() {
		return TlsSocketFactory.class.hashCode();
	}
	
	@Override
	public boolean isSecure(Socket socket) {
		// Every socket is reported as secure, without being inspected.
		return true;
	}
}
