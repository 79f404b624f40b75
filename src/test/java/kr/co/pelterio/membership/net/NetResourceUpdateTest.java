/*
 * Checks resource updates: wn2NetResUpdate without a licence, and ResourceUpdater driven directly
 * against a local HTTP server. The server serves one zip for every path and counts its requests,
 * so a test can prove none were made. startServer builds that zip in memory with a single html
 * entry. Each update descriptor holds a version, files to remove and files listed by url and md5.
 * The updater reports through an UpdateListener whose events go into a thread-safe list that await
 * polls, since the callbacks come from other threads.
 */
package kr.co.pelterio.membership.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import app.webview.ResourceUpdater;
import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class NetResourceUpdateTest {
	private HttpServer server;
	/**
	 * Atomic because the server's handler thread increments it while the test thread reads it.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private byte[] zip;

	@Before
	public void startServer() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			// The entry path is relative to the app's root directory; the success test reads it
			// back under g_strRootDir.
			out.putNextEntry(new ZipEntry("res/www/html/updated.html"));
			out.write("<p>v2</p>".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		zip = bytes.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Context / matches every path, so r.zip or any other name gets the same archive.
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, zip.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(zip);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void withoutLicenceTheUpdateIsRefusedAndNothingIsAsked() throws Exception {
		BaseActivity screen = AppHost.start();
		NetHosts.online();
		NetHosts.server("HTTP_SERVER", "http", "URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/", "RESOURCEUPDATEURI", "rsc.auto_update");

		AppHost.nativeOf(screen).wnCommonInterface("wn2NetResUpdate", "[]");
		// Without a licence the update is refused through the page callback with this status.
		NetHosts.waitForScript(screen, "CBUpdateResourceFiles('LICENSE_IS_NOT_EXISTENCE'");
		// Zero requests: the refusal comes before anything is downloaded.
		assertEquals(0, requests.get());

		// The version is first set to a different value, so the reset check cannot pass by leaving
		// it alone; this method answers a plain SUCCESS string, not JSON.
		AppUtils.setConfigInfomation("CF_CURRENT_VERSION", "000007", screen);
		assertEquals("SUCCESS", AppHost.nativeOf(screen).wnCommonInterface("wn2NetResetResourceVersion", "[]"));
		assertEquals(AppConfigLoader.getInstance().g_strDefaultAppVersion, AppUtils.getConfigInfomation("CF_CURRENT_VERSION", screen));
	}

	@Test
	public void updaterDownloadsChecksAndUnzipsTheListedResources() throws Exception {
		BaseActivity screen = AppHost.start();
		NetHosts.server("HTTP_SERVER", "http", "URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		String root = AppConfigLoader.getInstance().g_strRootDir;
		JSONObject update = new JSONObject().put("version", "000002").put("remove_files", new JSONArray())
				.put("files", new JSONArray().put(new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/r.zip")
						.put("md5", Md5Utils.getMD5Hash(zip))));
		CopyOnWriteArrayList<String> events = new CopyOnWriteArrayList<>();
		// Construction alone starts the update; the instance is not kept.
		new ResourceUpdater(new JSONObject[] { update }, root, "HTTP_SERVER", listener(events), screen);

		await(events, "done");
		// done comes from onSuccess(), the version event from onSuccess(version, roleId); both are
		// expected.
		assertTrue(events.toString(), events.contains("version 000002"));
		assertEquals("<p>v2</p>", new String(Files.readAllBytes(new File(root, "res/www/html/updated.html").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void updaterRefusesAFileWhoseMd5DiffersAndUnpacksNothing() throws Exception {
		BaseActivity screen = AppHost.start();
		NetHosts.server("HTTP_SERVER", "http", "URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		String root = AppConfigLoader.getInstance().g_strRootDir;
		// Deleted first so a file left by the success test cannot pass the check below.
		new File(root, "res/www/html/updated.html").delete();
		JSONObject update = new JSONObject().put("version", "000003").put("remove_files", new JSONArray())
				.put("files", new JSONArray().put(new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/r.zip")
						.put("md5", "00000000000000000000000000000000")));
		CopyOnWriteArrayList<String> events = new CopyOnWriteArrayList<>();
		new ResourceUpdater(new JSONObject[] { update }, root, "HTTP_SERVER", listener(events), screen);

		await(events, "fail UPDATE_RESOURCE_ERROR");
		assertTrue(!new File(root, "res/www/html/updated.html").exists());
	}

	/**
	 * Turns each callback into a string event; NetTlsTest reuses it for its own update check.
	 */
	static ResourceUpdater.UpdateListener listener(final CopyOnWriteArrayList<String> events) {
		return new ResourceUpdater.UpdateListener() {
			@Override
			public void onSuccess() {
				events.add("done");
			}

			@Override
			public void onSuccess(String version, String roleId) {
				events.add("version " + version);
			}

			@Override
			public void onFail(String msg, Exception e) {
				events.add("fail " + msg);
			}
		};
	}

	/**
	 * Polls up to 200 times 50 ms, about ten seconds, then asserts with the event list as the
	 * message.
	 */
	private static void await(CopyOnWriteArrayList<String> events, String event) throws InterruptedException {
		for (int i = 0; i < 200 && !events.contains(event); i++) {
			Thread.sleep(50);
		}
		assertTrue(events.toString(), events.contains(event));
	}
}
