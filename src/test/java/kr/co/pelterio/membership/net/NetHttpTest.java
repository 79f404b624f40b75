/*
 * Sends wn2NetHttpSend requests to a JDK HttpServer on a loopback port and checks the callback
 * scripts the page gets. It also covers cookie handling, the WebView's request interception and
 * the failure codes. startServer registers one handler per scenario: an echo, text in a chosen
 * charset, a body cut short, a 500 and a slow answer. Each test starts the screen, usually marks
 * the device online with NetHosts.online, and registers a named server config pointing at the
 * local port with NetHosts.server. send() then issues the request, and NetHosts.waitForScript
 * idles the main looper until the expected callback script appears.
 */
package kr.co.pelterio.membership.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class NetHttpTest {
	private HttpServer server;
	/**
	 * Request body as the echo handler read it; stays null while no request reached the server,
	 * which the offline test relies on.
	 */
	private String received;
	/**
	 * Content type and raw bytes /api/text returns; each test sets them before sending.
	 */
	private String textType;
	private byte[] text;

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free port; tests read it back through getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/echo", exchange -> {
			received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The echo wraps the body verbatim, so {"a":"가"} comes back as {"echo":{"a":"가"}}.
			byte[] body = ("{\"echo\":" + received + "}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
			// This cookie is what serverCookiesReachTheWebViewAndCookieClearRemovesThem expects in
			// the WebView's CookieManager.
			exchange.getResponseHeaders().add("Set-Cookie", "sid=abc123; Path=/");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/api/text", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", textType);
			exchange.sendResponseHeaders(200, text.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(text);
			}
		});
		server.createContext("/api/cut", exchange -> {
			try {
				// Announces a 100-byte body but writes only 5 bytes, then holds the connection 3
				// seconds; the test sends a 500 ms timeout and expects code 9997.
				exchange.sendResponseHeaders(200, 100);
				exchange.getResponseBody().write("{\"par".getBytes(StandardCharsets.UTF_8));
				exchange.getResponseBody().flush();
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				// server stopping
			}
			exchange.close();
		});
		server.createContext("/api/fail", exchange -> {
			// Length -1 sends no body at all, only the 500 status.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.createContext("/api/slow", exchange -> {
			try {
				// Sleeps past the 500 ms timeout the slow request sends, so the client gives up
				// first.
				Thread.sleep(3000);
				exchange.sendResponseHeaders(200, -1);
			} catch (InterruptedException e) {
				// server stopping
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void httpSendAnswersThePageCallback() throws Exception {
		BaseActivity screen = AppHost.start();
		NetHosts.online();
		NetHosts.server("TEST", "http", "URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/", "TIMEOUT", "5000");

		// A Korean character checks that the request and its echo keep UTF-8 text intact both
		// ways.
		String answer = send(screen, "TEST", "api/echo", "{\"a\":\"가\"}", "5000");
		assertEquals("PROCESSING", new JSONObject(answer).getString("status"));

		String script = NetHosts.waitForScript(screen, "WNResponseJsonDataFromServer");
		assertEquals("{\"a\":\"가\"}", received);
		// The page call has the form WNResponseJsonDataFromServer('path', success, quoted answer,
		// 'tagId'); the answer is passed as a JSON-quoted string.
		assertTrue(script, script.contains("'api/echo', onOk, " + JSONObject.quote("{\"echo\":{\"a\":\"가\"}}") + ", 't1'"));
	}

	@Test
	public void aMultiLineAnswerInTheCharsetOfItsHeaderReachesThePageWhole() throws Exception {
		BaseActivity screen = AppHost.start();
		NetHosts.online();
		NetHosts.server("TEST", "http", "URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		textType = "text/plain; charset=EUC-KR";
		// EUC-KR bytes with both CRLF and LF line ends: the answer must be decoded with the
		// header's charset and keep every line break.
		text = "가나다\r\n라마\n".getBytes("EUC-KR");

		send(screen, "TEST", "api/text", "{}", "5000");
		String script = NetHosts.waitForScript(screen, "WNResponseJsonDataFromServer");
		assertTrue(script, script.contains("'api/text', onOk, " + JSONObject.quote("가나다\r\n라마\n") + ", 't1'"));
	}

	@Test
	public void serverCookiesReachTheWebViewAndCookieClearRemovesThem() throws Exception {
		BaseActivity screen = AppHost.start();
		NetHosts.online();
		NetHosts.server("TEST", "http", "URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		send(screen, "TEST", "api/echo", "{}", "5000");
		NetHosts.waitForScript(screen, "WNResponseJsonDataFromServer");
		assertTrue(String.valueOf(CookieManager.getInstance().getCookie("127.0.0.1")).contains("sid=abc123"));

		String answer = AppHost.nativeOf(screen).wnCommonInterface("wn2NetCookieClear", "[]");
		assertEquals("SUCCESS", new JSONObject(answer).getString("status"));
		// After wn2NetCookieClear, no cookie is left for the host.
		assertEquals(null, CookieManager.getInstance().getCookie("127.0.0.1"));
	}

	@Test
	public void httpErrorsReachThePageErrorCallback() throws Exception {
		BaseActivity screen = AppHost.start();
		NetHosts.online();
		NetHosts.server("TEST", "http", "URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		int closedPort;
		// Binds a port and closes it at once, so DOWN points at a port with nothing listening.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		NetHosts.server("DOWN", "http", "URL", "http://127.0.0.1:" + closedPort + "/");

		// The cases run in turn, each waiting for its own code: the 500 status is passed through,
		// the slow server with a 500 ms timeout gives 9998, and the closed port gives 9997.
		send(screen, "TEST", "api/fail", "{}", "5000");
		NetHosts.waitForScript(screen, "onErr('500'");
		send(screen, "TEST", "api/slow", "{}", "500");
		NetHosts.waitForScript(screen, "onErr('9998'");
		send(screen, "DOWN", "api/echo", "{}", "5000");
		NetHosts.waitForScript(screen, "onErr('9997'");
		send(screen, "NO_SUCH_SERVER", "api/echo", "{}", "5000");
		// An unknown server name gives an empty code and the app's message, looked up by resource
		// name so the test follows whatever text the resources hold.
		NetHosts.waitForScript(screen, "onErr('', '" + screen.getString(screen.getResources().getIdentifier("mp_cannot_find_server_name", "string", screen.getPackageName())));
	}

	@Test
	public void anAnswerBrokenOffMidBodyReachesThePageErrorCallback() throws Exception {
		BaseActivity screen = AppHost.start();
		NetHosts.online();
		NetHosts.server("TEST", "http", "URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		send(screen, "TEST", "api/cut", "{}", "500");
		NetHosts.waitForScript(screen, "onErr('9997'");
	}

	@Test
	public void aFailedFetchWithCorsIgnoredIsNotAnsweredAsOk() throws Exception {
		BaseActivity screen = AppHost.start();
		// The flag is stored under the key name as the app spells it.
		AppHost.nativeOf(screen).wnSetVariableToStorage("KEY_IGNORE_CROS", "true");
		// as localhost: an address with 127.0.0.1 is the app's own web server, which is not fetched this way
		String url = "http://localhost:" + server.getAddress().getPort() + "/api/fail";
		// the request as the WebView hands it over; only its URL is read
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
		WebView web = AppHost.webView(screen);
		// A null result lets the WebView load the request itself; a failed fetch must not come
		// back as a successful response.
		assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request));
	}

	@Test
	public void withoutNetworkTheRequestFailsAtOnce() throws Exception {
		BaseActivity screen = AppHost.start();
		// NetHosts.online is not called, so the device reports no internet and the request is
		// expected to fail with 9996.
		NetHosts.server("TEST", "http", "URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		send(screen, "TEST", "api/echo", "{}", "5000");
		NetHosts.waitForScript(screen, "onErr('9996'");
		// The failure comes before any connection, so the server never saw a body.
		assertEquals(null, received);
	}

	/**
	 * Builds the full request the bridge reads; every flag is N, so no indicator, encryption or
	 * dummy data is involved, and tagId t1 comes back as the callback's last argument.
	 */
	private static String send(BaseActivity screen, String server, String path, String data, String timeout) throws Exception {
		JSONObject request = new JSONObject().put("server", server).put("path", path).put("method", "POST")
				.put("success", "onOk").put("error", "onErr").put("data", data).put("isEncrypt", "N")
				.put("isIndicator", "N").put("indicatorMessage", "").put("isDummy", "N").put("isCancelable", "N")
				.put("tagId", "t1").put("timeout", timeout).put("userData", "{}").put("href", "");
		return AppHost.nativeOf(screen).wnCommonInterface("wn2NetHttpSend", "[" + JSONObject.quote(request.toString()) + "]");
	}
}
