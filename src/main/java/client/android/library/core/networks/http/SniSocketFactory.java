/*
 * Supplies TLS sockets to Apache HttpClient for one configured string. The string is used as the
 * pin configuration of a PinningTrustManager inside a TLS context that is built lazily. Every
 * socket returned is hostname-checked with the platform's default verifier before use. When the
 * static SNI setup flag in HttpClientWrapper is set, createSocket with a layered socket ignores
 * the pinned context. Instead it opens a new platform SSL socket that sends the host as the SNI
 * name.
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
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Socket factory for Apache HttpClient
 * Uses a pinning trust manager, or an SNI-enabled socket in SNI setup mode
 */
public class SniSocketFactory implements SocketFactory, LayeredSocketFactory {

	/**
	 * The string passed in becomes the PinningTrustManager's JSON pin configuration; no key
	 * managers are set, so no client certificate is offered.
	 */
	private static SSLContext createPinnedContext(String hostname) throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null,
					new TrustManager[]{new PinningTrustManager(hostname)},
					null);
			return context;
		} catch(Exception e) {
			// Only the message is kept, so the original cause and stack trace are lost.
			throw new IOException(e.getMessage());
		}
	}

	private static void verifyHostname(SSLSocket socket, String host) throws IOException {
		// Getting the session starts the handshake if it has not run yet, so trust failures can
		// surface here.
		SSLSession session = socket.getSession();
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
			// Closes the socket before throwing so a connection that fails verification is not
			// left open.
			socket.close();
			throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
		}
	}

	String hostname;
	SSLContext sslContext;
	/**
	 * Builds the pinned context on first use and reuses it for every later socket from this
	 * factory.
	 */
	private SSLContext getSslContext() throws IOException {
		if(sslContext == null)
			sslContext = createPinnedContext(hostname);

		return sslContext;
	}

	@Override
	public Socket createSocket() throws IOException {
		return getSslContext().getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// In SNI setup mode the given socket is not used (it is closed when autoClose is set) and
		// a fresh connection is opened to host:port with no handshake timeout and every supported
		// protocol enabled.
		if(HttpClientWrapper.m_isSniSetupMode) {
			if(autoClose && socket != null)
				socket.close();
			// This path uses the platform's default trust checks rather than the pinning trust
			// manager.
			SSLCertificateSocketFactory sslSocketFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);
			SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(InetAddress.getByName(host), port);
			sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
			Log.i("createSocket","Setting SNI hostname");
			// Sets the SNI extension on the socket.
			sslSocketFactory.setHostname(sslSocket, host);
			verifyHostname(sslSocket, host);
			return sslSocket;
		}
		else {
			// Wraps the already connected plain socket in TLS using the pinned context.
			SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
			verifyHostname(sslSocket, host);
			return sslSocket;
		}
	}

	public SniSocketFactory(String hostname) {
		this.hostname = hostname;
	}

	@Override
	public Socket connectSocket(Socket s, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {

		// Take care of setup parameters
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		// A socket from createSocket() is unconnected and comes from the pinned context, so the
		// cast to SSLSocket holds.
		SSLSocket sslSocket = (SSLSocket) ((s != null) ? s : createSocket());

		if ((localAddress != null) || (localPort > 0)) {
			// we need to bind explicitly
			if (localPort < 0)
				localPort = 0; // indicates "any"

			InetSocketAddress isa = new InetSocketAddress(localAddress,localPort);
			sslSocket.bind(isa);
		}

		// A connection timeout of 0 from the params means waiting without limit.
		sslSocket.connect(remoteAddress, connTimeout);
		sslSocket.setSoTimeout(soTimeout);
		// The read timeout is set before hostname verification, so a stalled handshake during
		// verification is bounded by it.
		verifyHostname(sslSocket, host);
		return sslSocket;
	}

	@Override
	public boolean isSecure(Socket sock){
		return true;
	}
}
