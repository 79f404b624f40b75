/*
 * Robolectric tests run the bridge's file download, wn2NetHttpFileDownload called through
 * wnCommonInterface, against an in-process HttpServer on a free loopback port. The server has
 * three routes: a 64 KiB body named in Content-Disposition, the same body trickled out in 1 KiB
 * chunks, and an empty reply; other paths get the server's 404. request builds the JSON the bridge
 * expects, naming onProgress and onDone as callbacks. NetHosts waits for the scripts the bridge
 * loads into the page, and finishResult cuts the JSON argument out of the finish script.
 */
package kr.co.pelterio.membership.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util2.PathUtils;
import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class NetDownloadTest {
	private HttpServer server;
	/**
	 * Filled with i cast to a byte (0 to 255 over and over), so a lost or misplaced chunk changes
	 * the saved bytes.
	 */
	private final byte[] content = new byte[64 * 1024];

	@Before
	public void startServer() throws Exception {
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port; url reads back the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/report", exchange -> {
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.bin\"");
			// The length is announced, so the progress for this file can be expected as 65536 of
			// 65536.
			exchange.sendResponseHeaders(200, content.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content);
			}
		});
		server.createContext("/files/slow", exchange -> {
			exchange.sendResponseHeaders(200, content.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// 64 chunks 100 ms apart take about 6.4 seconds, long enough for the cancel to
				// land mid-transfer.
				for (int i = 0; i < content.length; i += 1024) {
					out.write(content, i, 1024);
					out.flush();
					Thread.sleep(100);
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		server.createContext("/files/empty", exchange -> {
			// A length of -1 sends the headers with no body at all.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static String download(BaseActivity screen, JSONObject request) throws Exception {
		// wnCommonInterface takes the method name and a JSON array of arguments; the request is
		// quoted so it travels as one string element.
		return AppHost.nativeOf(screen).wnCommonInterface("wn2NetHttpFileDownload", "[" + JSONObject.quote(request.toString()) + "]");
	}

	private JSONObject request(String path) throws Exception {
		// fileName is empty, so the saved name must come from the response's Content-Disposition
		// header.
		return new JSONObject().put("url", url(path)).put("directory", "doc://downloads").put("method", "GET")
				.put("headers", "{}").put("parameters", "{}").put("timeout", "5000").put("isOverwrite", "Y")
				.put("finish", "onDone").put("progress", "onProgress").put("useIndicator", "N").put("fileName", "");
	}

	private static JSONObject finishResult(String script) throws Exception {
		// The argument lies between the first '(' and the last ')', so javascript:onDone({…});
		// gives the inner object.
		return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
	}

	@Test
	public void downloadReportsProgressThenTheSavedFile() throws Exception {
		BaseActivity screen = AppHost.start();
		// The call answers PROCESSING at once while the transfer goes on in the background.
		assertEquals("PROCESSING", new JSONObject(download(screen, request("/files/report"))).getString("status"));

		List<String> scripts = NetHosts.scripts(screen, "onDone(");
		assertTrue(scripts.toString(), scripts.contains("javascript:onProgress(" + content.length + ", " + content.length + ");"));
		JSONObject result = finishResult(NetHosts.lastWith(scripts, "onDone("));
		assertEquals("SUCCESS", result.getString("status"));
		// The alias joins the requested directory with report.bin, the name from the server's
		// header.
		assertEquals("doc://downloads/report.bin", result.getJSONObject("fileInfo").getString("alias"));
		File saved = new File(PathUtils.getRealPath(screen, "doc://downloads/report.bin"));
		assertTrue(Arrays.equals(content, Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		BaseActivity screen = AppHost.start();
		download(screen, request("/files/slow").put("fileName", "slow.bin"));
		// Waiting for a first progress script makes sure the transfer is running before it is
		// cancelled.
		NetHosts.scripts(screen, "onProgress(");

		String answer = AppHost.nativeOf(screen).wnCommonInterface("wn2NetHttpFileTransCancel", "[" + JSONObject.quote(new JSONObject().put("url", url("/files/slow")).toString()) + "]");
		assertEquals("SUCCESS", new JSONObject(answer).getString("status"));
		// The pause gives the stopped transfer time to settle; the file must then be shorter than
		// the 64 KiB body.
		Thread.sleep(1000);
		File saved = new File(PathUtils.getRealPath(screen, "doc://downloads/slow.bin"));
		assertTrue(saved.length() < content.length);
		// Either a finish without SUCCESS arrives, or none does; the catch accepts only the wait
		// timing out, since a failed assertFalse carries the scripts, and so onDone(, in its
		// message.
		try {
			List<String> scripts = NetHosts.scripts(screen, "onDone(");
			assertFalse(scripts.toString(), NetHosts.lastWith(scripts, "onDone(").contains("SUCCESS"));
		} catch (AssertionError none) {
			// a stopped download may also end without a finish call
			assertFalse(none.getMessage(), none.getMessage().contains("onDone("));
		}
	}

	@Test
	public void anEmptyFileGivesTheFailFinishOnly() throws Exception {
		BaseActivity screen = AppHost.start();
		download(screen, request("/files/empty"));

		// The first finish is FAIL, and after a further wait and draining the looper the last
		// loaded script is still that FAIL, so no later success follows.
		assertEquals("FAIL", finishResult(NetHosts.waitForScript(screen, "onDone(")).getString("status"));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("FAIL", finishResult(shadowOf(AppHost.webView(screen)).getLastLoadedUrl()).getString("status"));
	}

	@Test
	public void httpErrorStatusGivesTheFailFinishEvenWithoutHeaders() throws Exception {
		BaseActivity screen = AppHost.start();
		JSONObject request = request("/files/none");
		// With the headers key removed, the download is still attempted.
		request.remove("headers");
		download(screen, request);

		JSONObject result = finishResult(NetHosts.waitForScript(screen, "onDone("));
		assertEquals("FAIL", result.getString("status"));
		// The unknown path gets the server's 404, which comes back as statusCode.
		assertEquals(404, result.getInt("statusCode"));
	}
}
