package kr.co.pelterio.membership.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.AppConfigLoader;
import app.util2.AppUtils;
import app.util2.Md5Utils;
import app.util2.PathUtils;
import app.webview.ResourceUpdater;
import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;

/** https:// requests through the socket factory AppUtils.createSocketFactory picks, against a self-signed loopback server. */
@RunWith(RobolectricTestRunner.class)
public class NetTlsTest {
	private HttpsServer server;
	/**
	 * Base64 pin of the server key, compared against what screenWithPin stores.
	 */
	private String serverPin;
	/**
	 * The verifier found before the test, put back in stopServer since the default is shared by
	 * every test in the JVM.
	 */
	private HostnameVerifier hostVerifier;

	@Before
	public void startServer() throws Exception {
		File dir = Files.createTempDirectory("tls").toFile();
		File store = new File(dir, "server.p12");
		// keytool from the running JDK makes a 2048-bit RSA pair valid for two days, with the IP
		// and name the requests use.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).start();
		// The merged output is drained before waitFor, so the process cannot block on a full pipe.
		keytool.getInputStream().readAllBytes();
		keytool.waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, "changeit".toCharArray());
		}
		X509Certificate cert = (X509Certificate) keys.getCertificate("server");
		// The pin is the Base64 SHA-256 of the encoded public key, the form stored as pin_key.
		serverPin = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded()));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// No trust managers are given: the server only presents its own key and asks nothing of
		// clients.
		tls.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/api/echo", exchange -> {
			byte[] body = "{\"secure\":true}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();

		// The device's own hostname check (the JVM's default refuses every name): the name must be in the certificate.
		hostVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
			try {
				for (List<?> name : ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames()) {
					// Each subject alternative name entry is a list whose second element is the
					// name; the IP entry matches the host as the string 127.0.0.1.
					if (host.equals(name.get(1))) {
						return true;
					}
				}
			} catch (Exception e) {
				// not verified
			}
			return false;
		});
	}

	@After
	public void stopServer() {
		server.stop(0);
		HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier);
	}

	private BaseActivity screenWithPin(String pin) throws Exception {
		BaseActivity screen = AppHost.start();
		NetHosts.online();
		NetHosts.server("TLS", "http", "URL", "https://127.0.0.1:" + server.getAddress().getPort() + "/");
		AppUtils.setVariableToStorage("PINNED_PUBKEY_SHA256", pin == null ? "" : new JSONObject().put("127.0.0.1",
				new JSONObject().put("pin_end_date", "29991231").put("pin_key", new JSONArray().put(pin))).toString(), screen);
		return screen;
	}

	/**
	 * Same request shape as NetHttpTest.send, with an empty tagId and a fixed 5-second timeout.
	 */
	private static void send(BaseActivity screen) throws Exception {
		JSONObject request = new JSONObject().put("server", "TLS").put("path", "api/echo").put("method", "POST")
				.put("success", "onOk").put("error", "onErr").put("data", "{}").put("isEncrypt", "N")
				.put("isIndicator", "N").put("indicatorMessage", "").put("isDummy", "N").put("isCancelable", "N")
				.put("tagId", "").put("timeout", "5000").put("userData", "{}").put("href", "");
		AppHost.nativeOf(screen).wnCommonInterface("wn2NetHttpSend", "[" + JSONObject.quote(request.toString()) + "]");
	}

	@Test
	public void pinnedServerKeyIsTrustedThroughThePinningFactory() throws Exception {
		BaseActivity screen = screenWithPin(serverPin);
		send(screen);
		// The quoted echo body in the callback shows the handshake passed and the answer was read.
		NetHosts.waitForScript(screen, "WNResponseJsonDataFromServer('api/echo', onOk, " + JSONObject.quote("{\"secure\":true}"));
	}

	@Test
	public void otherPinIsRefused() throws Exception {
		// A well-formed 32-byte pin that was not derived from the server key.
		BaseActivity screen = screenWithPin(Base64.getEncoder().encodeToString(new byte[32]));
		send(screen);
		// Expected to fail with 9997, the same code as when no pin is stored.
		NetHosts.waitForScript(screen, "onErr('9997'");
	}

	@Test
	public void withoutPinASelfSignedServerIsRefusedByPlatformTrust() throws Exception {
		BaseActivity screen = screenWithPin(null);
		send(screen);
		// With no pin stored, the platform's trust store decides, and it does not hold this
		// self-signed certificate.
		NetHosts.waitForScript(screen, "onErr('9997'");
	}

	@Test
	public void httpsDownloadGoesThroughTheCertificateCheckingFactoryAndRefusesAnUntrustedServer() throws Exception {
		BaseActivity screen = screenWithPin(null);
		JSONObject request = new JSONObject().put("url", "https://127.0.0.1:" + server.getAddress().getPort() + "/api/echo")
				.put("directory", "doc://downloads").put("method", "GET").put("headers", "{}").put("parameters", "{}")
				.put("timeout", "5000").put("isOverwrite", "Y").put("finish", "onDone").put("progress", "onProgress")
				.put("useIndicator", "N").put("fileName", "");
		AppHost.nativeOf(screen).wnCommonInterface("wn2NetHttpFileDownload", "[" + JSONObject.quote(request.toString()) + "]");
		String script = NetHosts.waitForScript(screen, "onDone(");
		// The finish script is name({...}); the object between the first '(' and the last ')' is
		// the result.
		JSONObject result = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
		assertEquals("FAIL", result.getString("status"));
		// The error must carry the trust-anchor text, so the failure is a rejected certificate
		// chain and not, for example, a timeout.
		assertTrue(result.getString("error"), result.getString("error").contains("Trust anchor"));
	}

	@Test
	public void uploadAndResourceUpdateWithTheSelfCertificateSettingRefuseAServerItsStoredCertificateDoesNotCover() throws Exception {
		BaseActivity screen = screenWithPin(null);
		// Uses the certificate under res/ for self-certificate checking; the server's freshly made
		// certificate is not that one.
		AppUtils.setCertificationInfo(screen, "res/server.crt", "changeit");
		try {
			File file = new File(PathUtils.getRealPath(screen, "doc://up/note.txt"));
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), "note".getBytes(StandardCharsets.UTF_8));
			// isAsync is N; the file is sent as attach with the default mime type.
			JSONObject request = new JSONObject().put("url", "https://127.0.0.1:" + server.getAddress().getPort() + "/api/echo")
					.put("headers", "{}").put("parameters", "{}").put("timeout", "5000").put("encoding", "UTF-8")
					.put("files", new JSONArray().put(new JSONObject().put("name", "attach").put("localpath", "doc://up/note.txt").put("mimetype", "DEFAULT")).toString())
					.put("progress", "onProgress").put("finish", "onDone").put("isAsync", "N").put("useIndicator", "N");
			AppHost.nativeOf(screen).wnCommonInterface("wn2NetHttpFileUpload", "[" + JSONObject.quote(request.toString()) + "]");
			String script = NetHosts.waitForScript(screen, "onDone(");
			assertEquals(script, "FAIL", new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).getString("status"));

			// The resource update, from the same server.
			JSONObject update = new JSONObject().put("version", "000009").put("remove_files", new JSONArray()).put("files", new JSONArray().put(new JSONObject()
					.put("url", "https://127.0.0.1:" + server.getAddress().getPort() + "/api/echo").put("md5", Md5Utils.getMD5Hash("{\"secure\":true}".getBytes(StandardCharsets.UTF_8)))));
			CopyOnWriteArrayList<String> events = new CopyOnWriteArrayList<>();
			new ResourceUpdater(new JSONObject[] { update }, AppConfigLoader.getInstance().g_strRootDir, "TLS", NetResourceUpdateTest.listener(events), screen);
			// Waits up to about ten seconds for the first event of any kind.
			for (int i = 0; i < 200 && events.isEmpty(); i++) {
				Thread.sleep(50);
			}
			assertTrue(events.toString(), !events.isEmpty() && events.get(0).startsWith("fail"));
		} finally {
			// The self-certificate flag lives in the shared config singleton, so it is cleared
			// whatever the outcome to keep it from reaching later tests.
			AppConfigLoader.getInstance().g_bIsSelfCertificated = false;
		}
	}
}
