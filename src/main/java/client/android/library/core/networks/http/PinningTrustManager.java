/*
 * Checks TLS server certificate chains against per-domain public-key pins held in a JSON string.
 * checkServerTrusted runs its checks in a fixed order: first that the chain and config are
 * present, then the expiry of every certificate, then the signature link between each certificate
 * and the next, then matching domains against the leaf's subject and DNS names. If a matched
 * domain's pin period has ended, or no domain matches, the chain goes to the platform's default
 * trust manager through checkDefaultTrusted. Otherwise at least one certificate's public-key hash
 * must be among the collected pins.
 */
package client.android.library.core.networks.http;

import android.util.Base64;
import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinningTrustManager implements X509TrustManager {
	/**
	 * JSON object keyed by domain text; each value holds "pin_end_date" in yyyyMMdd form and a
	 * "pin_key" array of Base64 SHA-256 public-key hashes.
	 */
	private final String pinConfig;
	public PinningTrustManager(String json) {
		this.pinConfig = json;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			for (X509Certificate certificate : chain) {
				// Throws if any certificate is expired or not yet valid; no issuer or pin check is
				// made for client chains.
				certificate.checkValidity();
			}
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			throw new CertificateException("Certificate not valid or trusted.", e);
		}
	}

	// 핀 고정을 적용하지 않는 경우 시스템 기본 TrustManager로 인증서를 검증한다.
	private static void checkDefaultTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			// Passing a null KeyStore makes the factory use the platform's default trust store.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					((X509TrustManager) manager).checkServerTrusted(chain, authType);
					// Only the first X509TrustManager the factory returns is consulted; its
					// exception propagates unchanged.
					return;
				}
			}
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			throw new CertificateException(e);
		}
		// Reached only when the factory offers no X509TrustManager.
		throw new CertificateException("X509TrustManager not found");
	}

	// 인증서의 DNS 대체 이름(SAN)을 쉼표로 구분하여 반환한다.
	private static String subjectAltNames(X509Certificate certificate) throws CertificateException {
		StringBuilder names = new StringBuilder();
		Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
		if (altNames != null) {
			for (List<?> altName : altNames) {
				// Keeps only entries of type 2, which is dNSName in the X.509 general-name
				// numbering; other name types such as IP addresses are ignored.
				if (altName.size() > 1 && Integer.valueOf(2).equals(altName.get(0))) {
					names.append(',').append(altName.get(1));
				}
			}
		}
		// Each name is prefixed with a comma, so the result is empty or starts with ",", ready to
		// append to the subject DN.
		return names.toString();
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new CertificateException("인증서 체인이 비어 있습니다.");
		}

		// A missing config fails every connection rather than skipping pinning.
		if (pinConfig == null || pinConfig.isEmpty()) {
			throw new CertificateException("저장된 핀 값이 없습니다.");
		}

		// 만료 기간 검증
		Date now = new Date();
		// Only the end of validity is checked here; a certificate that is not yet valid is not
		// rejected at this step.
		for (X509Certificate certificate : chain) {
			Date certExpDate = certificate.getNotAfter();
			if (certExpDate.before(now)) {
				throw new CertificateException("서버 인증서가 만료되었습니다! 만료일: " + certExpDate);
			}
		}

		// 인증서 체인 검증
		try {
			// Verifies each certificate's signature with the next one's public key; the last
			// certificate in the chain is not verified against anything.
			for (int i = 0; i < (chain.length) - 1; i++) {
				Certificate certificate = chain[i];
				certificate.verify(chain[i + 1].getPublicKey());
			}
		} catch (Exception e) {
			throw new CertificateException("인증서 체인이 유효하지 않습니다.", e);
		}

		String subjectDN = chain[0].getSubjectX500Principal().getName() + subjectAltNames(chain[0]); // 서버 도메인 가져오기

		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			JSONObject jsonObject = new JSONObject(pinConfig);
			List<String> pinKeys = new ArrayList<>();
			LocalDate today = LocalDate.now(); // 현재 날짜 기준
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

			Iterator<String> domainIterator = jsonObject.keys();
			boolean isPinnedDomain = false;

			while (domainIterator.hasNext()) {
				String domain = domainIterator.next();
				// Substring match on the subject DN and DNS alternative names, so pins from every contained domain key
				// accumulate.
				if (subjectDN.contains(domain)) {
					isPinnedDomain = true;
					JSONObject domainData = jsonObject.getJSONObject(domain);
					String endDateStr = domainData.optString("pin_end_date");

					// The date is parsed strictly as yyyyMMdd; a date equal to today still counts
					// as inside the pin period.
					LocalDate endDate = LocalDate.parse(endDateStr, formatter);
					if (endDate.isBefore(today)) {
						String pin_end_log = "핀 고정 기간 종료됨 (고정기간: " + endDateStr + "). 인증을 통과합니다.";
						Log.i("pinning skipped", pin_end_log);
						// Returns at the first expired domain it meets, even if earlier matched
						// domains had active pins, so the order of keys in the JSON can change the
						// outcome.
						checkDefaultTrusted(chain, authType);
						return; // 인증 통과
					}

					// 유효한 pin_key 가져오기
					JSONArray pinArray = domainData.getJSONArray("pin_key");
					for (int i = 0; i < pinArray.length(); i++) {
						String pinKey = pinArray.getString(i).trim();
						Log.i("pin_end_date", "유효한 인증서: " + endDateStr + ", pin_key: " + pinKey);
						pinKeys.add(pinKey);
					}
				}
			}

			if (!isPinnedDomain) {
				// 도메인 핀 고정 설정이 없는 경우, 인증 통과
				String noPin_log = "도메인 핀 고정 설정 없음: " + subjectDN + ". 인증을 통과합니다.";
				Log.i("pinning skipped", noPin_log);
				checkDefaultTrusted(chain, authType);
				return; // 바로 인증 통과
			}

			// A matched domain whose "pin_key" array is empty leaves nothing to compare against,
			// so the connection is refused.
			if (pinKeys.isEmpty()) {
				String errMsg = "유효한 인증서 공개키가 존재하지 않습니다.";
				Log.e("pinIsEmpty", errMsg);
				throw new CertificateException(errMsg);
			}

			Set<String> hashesPins = new HashSet<>(pinKeys);
			for (X509Certificate certificate : chain) {
				// Hashes the DER-encoded SubjectPublicKeyInfo, not the whole certificate, so a
				// reissued certificate with the same key still matches.
				String pinSha256 = Base64.encodeToString(digest.digest(certificate.getPublicKey().getEncoded()), Base64.NO_WRAP);
				// 서버에서 받은 인증서 체인의 인증서 공개키 해시를 리스트와 비교
				// 일치하는 값이 하나라도 있으면 인증서를 통과
				if (hashesPins.contains(pinSha256)) {
					// Any certificate in the chain may match, including an intermediate or root,
					// not only the leaf.
					return;
				}
			}

			Log.e("do not match", "인증서 공개키가 일치하지 않습니다.");
			throw new CertificateException("인증서 공개키가 일치하지 않습니다.");

		} catch (NoSuchAlgorithmException e) {
			throw new CertificateException("SHA-256 알고리즘을 찾을 수 없습니다. ", e);
		} catch (JSONException e) {
			throw new CertificateException("핀 데이터(JSON) 파싱 중 오류 발생", e);
		}
	};

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns no issuers, so this manager suggests no CAs to peers.
		return new X509Certificate[0];
	}
}
