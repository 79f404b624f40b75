/*
 * Drives the app's FTP bridge methods against an in-process FakeFtpServer on a free port. Each
 * test checks what lands on the fake file system, in local storage and in the page's finish
 * callback. Each test gets a fresh server and file system from startServer, and stopServer stops
 * it afterwards. A request goes through wnCommonInterface, which answers PROCESSING at once; the
 * real result arrives later as a script that call() waits for through NetHosts.waitForScript. The
 * cancel test swaps in a slowed STOR handler, so a transfer is still open when the progress dialog
 * is cancelled.
 */
package kr.co.pelterio.membership.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.CommandNames;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.StorCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util2.PathUtils;
import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class NetFtpTest {
	private FakeFtpServer server;
	/**
	 * Kept so tests can check uploaded paths on the server's file system directly instead of over
	 * FTP.
	 */
	private UnixFakeFileSystem files;

	@Before
	public void startServer() {
		files = new UnixFakeFileSystem();
		// /data is the user's home; the two files under /data/in are what the list check counts
		// (exactly two) and what the download compares byte for byte.
		files.add(new DirectoryEntry("/data"));
		files.add(new FileEntry("/data/in/a.txt", "hello ftp"));
		files.add(new FileEntry("/data/in/b.txt", "second"));
		server = new FakeFtpServer();
		// Port 0 lets the server pick a free port; connection() reads the real one back after
		// start.
		server.setServerControlPort(0);
		// connection("secret") matches this account; any other password fails the login, as
		// wrongPasswordGivesTheFailFinish relies on.
		server.addUserAccount(new UserAccount("user", "secret", "/data"));
		server.setFileSystem(files);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Builds the connectionInfo JSON string with the port as a string; only the password varies,
	 * so one test can fail the login.
	 */
	private String connection(String password) throws Exception {
		return new JSONObject().put("host", "127.0.0.1").put("username", "user").put("password", password)
				.put("port", String.valueOf(server.getServerControlPort())).toString();
	}

	/** Calls the page's method and returns what its finish callback (named after the method) got. */
	private static JSONObject call(BaseActivity screen, String method, JSONObject request) throws Exception {
		// The finish name is derived from the method, e.g. wn2NetFtpFileUpload gives
		// wn2NetFtpFileUploadDone, so the wait below finds this call's answer among other scripts.
		request.put("progress", "onProgress").put("finish", method + "Done").put("willWaitResult", "TRUE");
		// The argument is JSON array text whose single element is the request as a quoted string,
		// so the request is encoded twice.
		String answer = AppHost.nativeOf(screen).wnCommonInterface(method, "[" + JSONObject.quote(request.toString()) + "]");
		assertEquals("PROCESSING", new JSONObject(answer).getString("status"));
		String script = NetHosts.waitForScript(screen, method + "Done(");
		// The finish script has the form name({...}); the text between the first '(' and the last
		// ')' is the result object.
		return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
	}

	@Test
	public void uploadDownloadAndListReachTheServerAndThePage() throws Exception {
		BaseActivity screen = AppHost.start();
		File local = new File(PathUtils.getRealPath(screen, "doc://ftp/up.txt"));
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "uploaded".getBytes(StandardCharsets.UTF_8));

		// files is itself a JSON string inside the request, holding a files array of localpath,
		// targetdir and targetname entries.
		JSONObject upload = new JSONObject().put("connectionInfo", connection("secret")).put("files", new JSONObject()
				.put("files", new JSONArray().put(new JSONObject().put("localpath", "doc://ftp/up.txt").put("targetdir", "/data/out").put("targetname", "up.txt"))).toString());
		assertEquals("SUCCESS", call(screen, "wn2NetFtpFileUpload", upload).getString("status"));
		// Checked on the fake file system: the upload reached the server under targetdir plus
		// targetname.
		assertTrue(files.exists("/data/out/up.txt"));

		JSONObject download = new JSONObject().put("connectionInfo", connection("secret")).put("files", new JSONObject()
				.put("localpath", "ftpdl").put("serverfiles", new JSONArray().put("/data/in/a.txt")).toString());
		assertEquals("SUCCESS", call(screen, "wn2NetFtpFileDownload", download).getString("status"));
		File saved = new File(Environment.getExternalStorageDirectory(), "Android/data/test/ftpdl/a.txt");
		assertEquals("hello ftp", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

		JSONObject list = new JSONObject().put("connectionInfo", connection("secret")).put("path", new JSONObject().put("serverpath", "/data/in").toString());
		JSONObject listed = call(screen, "wn2NetFtpListDownload", list);
		assertEquals("SUCCESS", listed.getString("status"));
		// Two entries, the two files startServer placed under /data/in.
		assertEquals(2, listed.getJSONArray("list").length());
		// Entries are matched by their name field; the whole result is the failure message so a
		// mismatch shows it.
		assertTrue(listed.toString(), listed.getJSONArray("list").toString().contains("\"name\":\"a.txt\""));
	}

	@Test
	public void cancellingTheDialogMidTransferAnswersThePageOnce() throws Exception {
		CountDownLatch storing = new CountDownLatch(1);
		// The handler signals the test, then holds the transfer half a second so the dialog can be
		// cancelled while the upload is still running.
		server.setCommandHandler(CommandNames.STOR, new StorCommandHandler() {
			@Override
			protected void handle(Command command, Session session) {
				storing.countDown();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// server stopping
				}
				// The store still completes after the pause; only the page's answer is checked,
				// not the file.
				super.handle(command, session);
			}
		});
		BaseActivity screen = AppHost.start();
		File local = new File(PathUtils.getRealPath(screen, "doc://ftp/up.txt"));
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "uploaded".getBytes(StandardCharsets.UTF_8));
		JSONObject upload = new JSONObject().put("connectionInfo", connection("secret")).put("files", new JSONObject()
				.put("files", new JSONArray().put(new JSONObject().put("localpath", "doc://ftp/up.txt").put("targetdir", "/data/out").put("targetname", "up.txt"))).toString())
				.put("progress", "onProgress").put("finish", "uploaded").put("willWaitResult", "TRUE");
		// The immediate answer is not checked here; the finish name is fixed, so the wait below
		// looks for uploaded( instead of a derived name.
		AppHost.nativeOf(screen).wnCommonInterface("wn2NetFtpFileUpload", "[" + JSONObject.quote(upload.toString()) + "]");
		// Main-looper tasks run while waiting, so whatever the upload posts to the UI thread, such
		// as showing the dialog, happens before the cancel.
		while (!storing.await(50, TimeUnit.MILLISECONDS)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle after STOR began, so the latest dialog is the one the upload opened.
		shadowOf(Looper.getMainLooper()).idle();

		ShadowDialog.getLatestDialog().cancel();
		// Cancelling must answer the page through the finish callback with the upload error
		// status.
		assertTrue(NetHosts.waitForScript(screen, "uploaded(").contains("FTP_FILE_UPLOAD_ERROR"));
		// the page goes on; a second answer would show as the last script again
		WebView web = AppHost.webView(screen);
		// A harmless URL loaded as a marker: if the upload answered the page again, its script
		// would replace this as the last loaded URL.
		web.loadUrl("javascript:void(0)");
		// About three seconds of waiting and idling give a late second answer time to arrive.
		for (int i = 0; i < 60; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("javascript:void(0)", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void wrongPasswordGivesTheFailFinish() throws Exception {
		BaseActivity screen = AppHost.start();
		JSONObject list = new JSONObject().put("connectionInfo", connection("wrong")).put("path", new JSONObject().put("serverpath", "/data/in").toString());
		JSONObject result = call(screen, "wn2NetFtpListDownload", list);
		// Any FTP_FILE_ status carrying an error field is accepted; the exact status is not
		// pinned.
		assertTrue(result.toString(), result.getString("status").startsWith("FTP_FILE_") && result.has("error"));
	}
}
