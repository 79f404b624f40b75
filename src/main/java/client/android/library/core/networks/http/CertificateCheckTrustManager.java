/*
 * Checks X.509 certificate chains for TLS by combining a validity-date check with a trust manager
 * built from the key store passed in. A global configuration flag switches between two modes. When
 * it is set, server chains are checked only by that trust manager and client chains not at all.
 * When it is clear, each certificate must be within its validity period, and server chains must
 * also pass the trust manager. Date failures are rethrown as plain CertificateExceptions.
 */
package client.android.library.core.networks.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.config.AppConfigLoader;

public class CertificateCheckTrustManager implements X509TrustManager {
	private X509TrustManager defaultTrustManager = null;

	public CertificateCheckTrustManager(KeyStore store) throws KeyStoreException, NoSuchAlgorithmException {
		// With a null store, TrustManagerFactory.init falls back to the system's default trust
		// anchors, which is how TlsSocketFactory builds this class.
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		TrustManager[] trustArr = factory.getTrustManagers();
		if (trustArr.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		// Only the first manager is kept; every delegated check and getAcceptedIssuers go to it.
		this.defaultTrustManager = (X509TrustManager) trustArr[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {

			// self certificate skip
			if(AppConfigLoader.getInstance().g_bIsSelfCertificated)
				return;
			// Outside that mode, client chains are checked for their validity dates only.
			for(X509Certificate cert : chain) {
				cert.checkValidity();
			}
		} catch (CertificateExpiredException e) {
			throw new CertificateException("Certificate not valid or trusted.");
		} catch (CertificateNotYetValidException e) {
			// Unlike the expired case, the not-yet-valid message is passed through unchanged.
			throw new CertificateException(e.getMessage());
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {

			// self certificate: the chain must be trusted by the supplied key store
			if(AppConfigLoader.getInstance().g_bIsSelfCertificated) {
				defaultTrustManager.checkServerTrusted(chain, authType);
				return;
			}
			
			// Checked before the loop, so a null or empty chain fails with its own message instead
			// of skipping the date checks.
			if(chain == null || chain.length == 0) {
				throw new CertificateException("Certificate chain is empty");
			}

			for(X509Certificate cert : chain) {
				cert.checkValidity();
			}
			// the chain must also be trusted by the platform trust store
			defaultTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateExpiredException e) {
			throw new CertificateException("Certificate not valid or trusted.");
		} catch (CertificateNotYetValidException e) {
			throw new CertificateException("Certificate not valid or trusted.");
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Reflects the trust anchors of the store given to the constructor.
		return defaultTrustManager.getAcceptedIssuers();
	}
}
