package m.client.library.addon;

import static m.client.library.addon.AddonPage.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import kr.co.pelterio.membership.AppHost;
import m.client.library.addon.file.AsyncFileCopier;

/** The file plug-in as the page reaches it: Native.wnCommonInterface on the running screen. */
@RunWith(RobolectricTestRunner.class)
public class FileAddonTest {
	private AddonPage page;
	private File root;

	@Before
	public void start() {
		page = new AddonPage();
		root = page.screen.getFilesDir();
		// free space the copier checks before it copies (about 400 MB)
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
	}

	/**
	 * Writes test input straight to disk under root, creating parent folders first.
	 */
	private File write(String name, byte[] data) throws Exception {
		File file = new File(root, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	/**
	 * A non-uniform pattern so misplaced chunks show up in byte comparisons: each byte is i*7 cut
	 * to 8 bits, e.g. i=37 gives 259, stored as 3.
	 */
	private static byte[] bytes(int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 7);
		}
		return data;
	}

	@Test
	public void copyReportsProgressThenFinish() throws Exception {
		byte[] data = bytes(25000);
		write("in/a.bin", data);
		// The call answers PROCESSING at once; the copy itself runs on an AsyncFileCopier thread.
		JSONObject sync = page.callJson("wn2FileCopy", args("source", "doc://in/a.bin", "destination", "doc://out/a.bin",
				"isOverwrite", "N", "useIndicator", "N", "finish", "onCopied", "progress", "onProgress"));
		assertEquals("PROCESSING", sync.getString("status"));

		// URLs in the order the main looper ran them: the finish callback is last and the last
		// progress report comes just before it.
		List<String> urls = page.urlsAfterThreads(AsyncFileCopier.class);
		// For this 25000-byte file the last progress report must give total 25000, count 100 and
		// index 0.
		JSONObject progress = AddonPage.callbackArgument(urls.get(urls.size() - 2), "onProgress");
		assertEquals(25000, progress.getInt("total"));
		assertEquals(100, progress.getInt("count"));
		assertEquals(0, progress.getInt("index"));
		JSONObject finish = AddonPage.callbackArgument(urls.get(urls.size() - 1), "onCopied");
		assertEquals("SUCCESS", finish.getString("status"));
		assertEquals("FILE", finish.getString("type"));
		assertEquals("doc://out/a.bin", finish.getString("alias"));
		// The copied bytes must match the source exactly.
		assertArrayEquals(data, Files.readAllBytes(new File(root, "out/a.bin").toPath()));
	}

	@Test
	public void copyOverwritesOnlyWhenAsked() throws Exception {
		write("in/a.txt", "new".getBytes());
		File target = write("out/a.txt", "old".getBytes());
		// With an existing target, isOverwrite N leaves it as it was.
		page.call("wn2FileCopy", args("source", "doc://in/a.txt", "destination", "doc://out/a.txt",
				"isOverwrite", "N", "useIndicator", "N", "finish", "onCopied", "progress", "onProgress"));
		// Waiting for the copier thread lets the disk check see the finished result.
		page.urlsAfterThreads(AsyncFileCopier.class);
		assertEquals("old", new String(Files.readAllBytes(target.toPath())));

		// The same copy with isOverwrite Y replaces the target's contents.
		page.call("wn2FileCopy", args("source", "doc://in/a.txt", "destination", "doc://out/a.txt",
				"isOverwrite", "Y", "useIndicator", "N", "finish", "onCopied", "progress", "onProgress"));
		page.urlsAfterThreads(AsyncFileCopier.class);
		assertEquals("new", new String(Files.readAllBytes(target.toPath())));
	}

	@Test
	public void moveOfAFolderReportsDirAndRemovesTheSource() throws Exception {
		write("box/a.txt", "a".getBytes());
		write("box/sub/b.txt", "b".getBytes());
		// Moves a folder that holds a nested subfolder.
		page.call("wn2FileMove", args("source", "doc://box", "destination", "doc://moved", "isOverwrite", "N",
				"useIndicator", "N", "finish", "onMoved", "progress", "onProgress"));
		List<String> urls = page.urlsAfterThreads(AsyncFileCopier.class);

		JSONObject finish = AddonPage.callbackArgument(urls.get(urls.size() - 1), "onMoved");
		assertEquals("SUCCESS", finish.getString("status"));
		assertEquals("DIR", finish.getString("type"));
		// The nested file keeps its place and content under the new folder, and the source folder
		// is gone.
		assertEquals("b", new String(Files.readAllBytes(new File(root, "moved/sub/b.txt").toPath())));
		assertFalse(new File(root, "box").exists());
	}

	@Test
	public void copyOfABundledAssetWritesItsBytes() throws Exception {
		page.call("wn2FileCopy", args("source", "file:///android_asset/res/www/Manifest.xml", "destination", "doc://out/Manifest.xml",
				"isOverwrite", "N", "useIndicator", "N", "finish", "onCopied", "progress", "onProgress"));
		List<String> urls = page.urlsAfterThreads(AsyncFileCopier.class);
		assertEquals("SUCCESS", AddonPage.callbackArgument(urls.get(urls.size() - 1), "onCopied").getString("status"));
		// Compared with the same asset read through AssetManager.
		assertArrayEquals(page.screen.getAssets().open("res/www/Manifest.xml").readAllBytes(),
				Files.readAllBytes(new File(root, "out/Manifest.xml").toPath()));
	}

	@Test
	public void copyOfAMissingSourceFailsAtOnce() throws Exception {
		// A missing source fails in the synchronous answer, so no copier thread is awaited.
		JSONObject sync = page.callJson("wn2FileCopy", args("source", "doc://none.txt", "destination", "doc://x.txt",
				"isOverwrite", "N", "useIndicator", "N", "finish", "onCopied", "progress", "onProgress"));
		assertEquals("FAIL", sync.getString("status"));
		assertEquals("Source File not found.", sync.getString("error"));
	}

	@Test
	public void createWriteReadInfoListRemove() throws Exception {
		assertEquals("SUCCESS", page.callJson("wn2FileCreate", args("path", "doc://notes", "type", "DIR")).getString("status"));
		// Creating a folder that already exists answers FAIL.
		assertEquals("FAIL", page.callJson("wn2FileCreate", args("path", "doc://notes", "type", "DIR")).getString("status"));

		page.call("wn2FileWrite", args("path", "doc://notes/a.txt", "contents", "안녕 notes", "encoding", "UTF-8",
				"useIndicator", "N", "callback", "onWritten"));
		JSONObject written = page.lastCallback("onWritten");
		assertEquals("SUCCESS", written.getString("status"));
		// size is the UTF-8 byte count: two Hangul syllables at 3 bytes each, a space and 5
		// letters make 12.
		assertEquals("안녕 notes".getBytes(StandardCharsets.UTF_8).length, written.getInt("size"));

		// The read answer comes through evaluated script, not loadUrl, so the test looks at the
		// last evaluated script.
		page.call("wn2FileRead", args("path", "doc://notes/a.txt", "encoding", "UTF-8", "useIndicator", "N", "callback", "onRead"));
		String script = shadowOf(AppHost.webView(page.screen)).getLastEvaluatedJavascript();
		assertTrue(script, script.startsWith("javascript:onRead(\""));
		// The argument is a JSON string literal holding the result object: the prefix and last two
		// characters are cut, the literal is wrapped in [ ] so JSONArray unescapes it, and the
		// string inside is parsed as JSON.
		JSONObject read = new JSONObject((String) new JSONArray("[" + script.substring("javascript:onRead(".length(), script.length() - 2) + "]").get(0));
		assertEquals("SUCCESS", read.getString("status"));
		// data holds the text as a quoted JSON string, quotes included.
		assertEquals("\"안녕 notes\"", read.getString("data"));

		JSONObject info = page.callJson("wn2FileInfo", args("path", "doc://notes/a.txt"));
		assertEquals("FILE", info.getString("type"));
		assertEquals("a.txt", info.getString("name"));

		JSONObject list = page.callJson("wn2FileList", args("path", "doc://notes"));
		assertEquals("1", list.getString("length"));
		assertEquals("doc://notes/a.txt", list.getJSONArray("list").getJSONObject(0).getString("alias"));

		// Removing a folder that still holds a file succeeds and deletes all of it.
		assertEquals("SUCCESS", page.callJson("wn2FileRemove", args("path", "doc://notes")).getString("status"));
		assertFalse(new File(root, "notes").exists());
	}

	@Test
	public void writeWithoutEncodingOrIndicatorStillWrites() throws Exception {
		// Only path, contents and callback are given, with no encoding and no useIndicator.
		page.call("wn2FileWrite", args("path", "doc://notes/b.txt", "contents", "plain", "callback", "onWritten"));
		assertEquals("SUCCESS", page.lastCallback("onWritten").getString("status"));
		assertEquals("plain", new String(Files.readAllBytes(new File(root, "notes/b.txt").toPath())));
	}

	@Test
	public void readOfAMissingFileAnswersFail() throws Exception {
		page.call("wn2FileRead", args("path", "doc://none.txt", "encoding", "UTF-8", "useIndicator", "N", "callback", "onRead"));
		String script = shadowOf(AppHost.webView(page.screen)).getLastEvaluatedJavascript();
		JSONObject read = new JSONObject((String) new JSONArray("[" + script.substring("javascript:onRead(".length(), script.length() - 2) + "]").get(0));
		// A missing file answers FAIL with this error text, and removing it answers FAIL too.
		assertEquals("FAIL", read.getString("status"));
		assertEquals("FILE NOT FOUND ERROR", read.getString("error"));
		assertEquals("FAIL", page.callJson("wn2FileRemove", args("path", "doc://none.txt")).getString("status"));
	}

	@Test
	public void olderCallsWorkUnderTheRootFolder() throws Exception {
		// The older calls take names relative to root and put a status word or a message in
		// status.
		assertEquals("SUCCESS", page.callJson("wnFileIoCreate", args("name", "legacy", "option", "DIR")).getString("status"));
		JSONObject written = page.callJson("wnFileIoWriteFile", args("name", "legacy/a.txt", "encode", "UTF-8", "data", "hello"));
		assertEquals("SUCCESS", written.getString("status"));
		assertEquals("hello", new String(Files.readAllBytes(new File(root, "legacy/a.txt").toPath())));

		assertEquals("SUCCESS", page.callJson("wnFileIoCopy", args("source", "legacy/a.txt", "destination", "legacy/b.txt",
				"overwrite", "NO", "option", "FILE")).getString("status"));
		// A second copy to an existing destination without overwrite answers this message as its
		// status.
		assertEquals("COPY DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES", page.callJson("wnFileIoCopy", args("source", "legacy/a.txt",
				"destination", "legacy/b.txt", "overwrite", "NO", "option", "FILE")).getString("status"));
		// Moves b.txt to c.txt, so the folder then holds a.txt and c.txt, hence file_count 2.
		assertEquals("SUCCESS", page.callJson("wnFileIoMove", args("source", "legacy/b.txt", "destination", "legacy/c.txt",
				"overwrite", "NO", "option", "FILE")).getString("status"));

		JSONObject list = page.callJson("wnFileIoList", args("name", "legacy", "option", "FILE"));
		assertEquals("2", list.getString("file_count"));
		JSONObject info = page.callJson("wnFileIoInfo", args("name", "legacy/c.txt", "option", "FILE"));
		// file_size is the 5 bytes of "hello"; the moved-away b.txt is reported as not existing.
		assertEquals("5", info.getString("file_size"));
		assertEquals("FILE/DIR IS NOT EXIST", page.callJson("wnFileIoInfo", args("name", "legacy/b.txt", "option", "FILE")).getString("status"));

		// The older read answers through loadUrl as WNCBFileIo(callback name, quoted JSON,
		// content).
		page.call("wnFileIoReadFile", args("name", "legacy/c.txt", "encode", "UTF-8", "cb_func", "onFile"));
		String url = page.lastUrl();
		assertTrue(url, url.startsWith("javascript:WNCBFileIo(onFile, '{"));
		assertTrue(url, url.endsWith("', \"hello\");"));

		assertEquals("SUCCESS", page.callJson("wnFileIoDelete", args("name", "legacy", "option", "DIR")).getString("status"));
		assertFalse(new File(root, "legacy").exists());
		// A name that climbs out of root with .. is refused with a create error.
		assertEquals("FILE/DIR CREATE ERROR", page.callJson("wnFileIoCreate", args("name", "../outside", "option", "DIR")).getString("status"));
	}

	@Test
	public void olderWriteInALegacyCharsetStoresTheTextInIt() throws Exception {
		// The encode value picks the charset the text is stored in, checked byte by byte against
		// Java's own EUC-KR encoding.
		JSONObject written = page.callJson("wnFileIoWriteFile", args("name", "legacy/kr.txt", "encode", "EUC-KR", "data", "안녕하세요"));
		assertEquals("SUCCESS", written.getString("status"));
		assertArrayEquals("안녕하세요".getBytes("EUC-KR"), Files.readAllBytes(new File(root, "legacy/kr.txt").toPath()));
	}

	@Test
	public void pickerSendsTheChosenFilesToTheCallback() throws Exception {
		File a = write("pick/a.txt", "a".getBytes());
		File b = write("pick/b.txt", "b".getBytes());
		// The picker answers PROCESSING and starts a GET_CONTENT activity for a result with the
		// given MIME type.
		assertEquals("PROCESSING", page.callJson("wn2FilePicker", args("callback", "onPicked", "type", "text/plain")).getString("status"));

		ShadowActivity.IntentForResult request = shadowOf(page.screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("text/plain", request.intent.getType());
		Intent chosen = new Intent();
		// Two files chosen, passed as a ClipData of file URIs as a multi-select result would be.
		ClipData clip = ClipData.newRawUri("files", Uri.fromFile(a));
		clip.addItem(new ClipData.Item(Uri.fromFile(b)));
		chosen.setClipData(clip);
		shadowOf(page.screen).receiveResult(request.intent, Activity.RESULT_OK, chosen);

		JSONObject result = page.lastCallback("onPicked");
		assertEquals("SUCCESS", result.getString("status"));
		JSONArray files = result.getJSONArray("result");
		assertEquals(a.getAbsolutePath(), files.getJSONObject(0).getString("fullpath"));
		assertEquals("doc://pick/b.txt", files.getJSONObject(1).getString("alias"));
	}

	@Test
	public void pickerCancelAnswersFail() throws Exception {
		// No type given; cancelling answers FAIL with error cancel.
		page.call("wn2FilePicker", args("callback", "onPicked"));
		ShadowActivity.IntentForResult request = shadowOf(page.screen).getNextStartedActivityForResult();
		shadowOf(page.screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

		JSONObject result = page.lastCallback("onPicked");
		assertEquals("FAIL", result.getString("status"));
		assertEquals("cancel", result.getString("error"));
	}

	@Test
	public void encryptThenDecryptGivesTheFileBack() throws Exception {
		// 21 bytes of plain text.
		byte[] plain = "twenty-one bytes here".getBytes();
		File file = write("secret.txt", plain);
		page.call("wn2EncryptFile", file.getAbsolutePath());
		byte[] sealed = Files.readAllBytes(file.toPath());
		// The 21 bytes come out as 32, the next multiple of 16, and differ from the input.
		assertEquals(32, sealed.length);
		assertFalse(Arrays.equals(plain, sealed));

		// Decryption answers the string true and restores the original bytes in place.
		assertEquals("true", page.call("wn2DecryptFile", file.getAbsolutePath()));
		assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void decryptOfAPlainOrMissingFileAnswersFalse() throws Exception {
		byte[] plain = "twenty-one bytes here".getBytes();
		File file = write("plain.txt", plain);
		// A file that was never encrypted answers false and is left as it was; a missing file also
		// answers false.
		assertEquals("false", page.call("wn2DecryptFile", file.getAbsolutePath()));
		assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
		assertEquals("false", page.call("wn2DecryptFile", new File(root, "none.txt").getAbsolutePath()));
	}
}
