/*
 * Checks the wn2NetHttpFileUpload bridge command against a local HttpServer that records what
 * reaches /upload and always answers {"saved":1}. Each test starts an app screen and builds the
 * JSON request a page would send. It quotes that request into a one-element JSON array string and
 * passes it to the native interface. The immediate answer only says whether the upload was taken
 * on. The outcome arrives later as a javascript: call to the finish function named in the request.
 * The shared received field lets a test check what the server saw, or that it saw nothing.
 */
package kr.co.pelterio.membership.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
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
public class NetUploadTest {
	/**
	 * Created on port 0, so the system picks a free port; tests read it back through getAddress to
	 * build the upload URL.
	 */
	private HttpServer server;
	/**
	 * Written on the server's handler thread and read on the test thread, so it is volatile; it
	 * stays null when no request reached /upload.
	 */
	private volatile String received;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", exchange -> {
			// The header and body are joined by a newline so one string can be checked for both
			// the multipart boundary prefix and the form parts.
			received = exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = "{\"saved\":1}".getBytes(StandardCharsets.UTF_8);
			// The exact byte length is declared before writing; closing the stream through
			// try-with-resources ends the exchange.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// A delay of 0 closes the listener at once, before the next test creates its own server.
		server.stop(0);
	}

	@Test
	public void multipartUploadSendsFileAndFieldsAndReportsProgressAndFinish() throws Exception {
		BaseActivity screen = AppHost.start();
		File file = new File(PathUtils.getRealPath(screen, "doc://up/note.txt"));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "file-content-123".getBytes(StandardCharsets.UTF_8));

		// Every value is itself a string, with the nested headers, parameters and files JSON
		// serialized by toString; isAsync and useIndicator are set here but left out in the FAIL
		// test.
		JSONObject request = new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload")
				.put("headers", "{}").put("parameters", new JSONObject().put("title", "memo").toString())
				.put("files", new JSONArray().put(new JSONObject().put("name", "attach").put("localpath", "doc://up/note.txt").put("mimetype", "DEFAULT")).toString())
				.put("timeout", "5000").put("encoding", "UTF-8").put("progress", "onProgress").put("finish", "onDone")
				.put("isAsync", "N").put("useIndicator", "N");
		// The bridge takes its arguments as JSON array text, so the whole request is quoted to
		// become its single string element.
		String answer = AppHost.nativeOf(screen).wnCommonInterface("wn2NetHttpFileUpload", "[" + JSONObject.quote(request.toString()) + "]");
		assertEquals("PROCESSING", new JSONObject(answer).getString("status"));

		List<String> scripts = NetHosts.scripts(screen, "onDone(");
		// 16 is the byte length of "file-content-123", and 100 marks the transfer as complete.
		assertTrue(scripts.toString(), scripts.contains("javascript:onProgress(16, 16, 0, 100);"));
		String finish = NetHosts.lastWith(scripts, "onDone(");
		// The JSON between the first '(' and the last ')' of the finish script is the result; the
		// server's reply comes back as a string under body.
		JSONObject result = new JSONObject(finish.substring(finish.indexOf('(') + 1, finish.lastIndexOf(')')));
		assertEquals("SUCCESS", result.getString("status"));
		assertEquals(1, new JSONObject(result.getString("body")).getInt("saved"));
		// The multipart body carries title as a plain form part and the file as a part named
		// attach with a filename.
		assertTrue(received, received.startsWith("multipart/form-data; boundary="));
		assertTrue(received, received.contains("name=\"title\"\r\n\r\nmemo\r\n"));
		assertTrue(received, received.contains("name=\"attach\"; filename=\"") && received.contains("file-content-123"));
	}

	@Test
	public void uploadWithoutAllItsKeysAnswersFail() throws Exception {
		BaseActivity screen = AppHost.start();
		// This request leaves out isAsync and useIndicator; the command answers FAIL at once, and
		// received still being null shows no request went out.
		JSONObject request = new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload")
				.put("headers", "{}").put("parameters", "{}").put("files", "[]").put("timeout", "5000").put("encoding", "UTF-8")
				.put("progress", "onProgress").put("finish", "onDone");
		String answer = AppHost.nativeOf(screen).wnCommonInterface("wn2NetHttpFileUpload", "[" + JSONObject.quote(request.toString()) + "]");
		assertEquals("FAIL", new JSONObject(answer).getString("status"));
		assertEquals(null, received);
	}

	@Test
	public void uploadOfAFileThatCannotBeReadReportsFailure() throws Exception {
		BaseActivity screen = AppHost.start();
		// gone.txt is never written, so the file cannot be read; only the status the finish call
		// reports is checked.
		JSONObject request = new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload")
				.put("headers", "{}").put("parameters", "{}")
				.put("files", new JSONArray().put(new JSONObject().put("name", "attach").put("localpath", "doc://up/gone.txt").put("mimetype", "DEFAULT")).toString())
				.put("timeout", "5000").put("encoding", "UTF-8").put("progress", "onProgress").put("finish", "onDone")
				.put("isAsync", "N").put("useIndicator", "N");
		AppHost.nativeOf(screen).wnCommonInterface("wn2NetHttpFileUpload", "[" + JSONObject.quote(request.toString()) + "]");

		String finish = NetHosts.lastWith(NetHosts.scripts(screen, "onDone("), "onDone(");
		assertEquals(finish, "FAIL", new JSONObject(finish.substring(finish.indexOf('(') + 1, finish.lastIndexOf(')'))).getString("status"));
	}
}
