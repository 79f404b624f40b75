package m.client.library.addon;

import static m.client.library.addon.AddonPage.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.AppConfigLoader;

/** The zip plug-in as the page reaches it: Native.wnCommonInterface on the running screen. */
@RunWith(RobolectricTestRunner.class)
public class ZipAddonTest {
	private AddonPage page;
	private File root;

	@Before
	public void start() throws Exception {
		page = new AddonPage();
		root = page.screen.getFilesDir();
		write("src/a.txt", "alpha");
		write("src/sub/b.txt", "beta");
	}

	private void write(String name, String text) throws Exception {
		File file = new File(root, name);
		// Files.write does not create folders, so src/sub must exist before b.txt is written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	private String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()));
	}

	private JSONObject zip(String password) throws Exception {
		// The list is a JSON array string; naming the folder "/src" packs both fixture files.
		JSONObject sync = page.callJson("wn2Zip", args("path", "/a.zip", "list", "[\"/src\"]", "callback", "onZip",
				"password", password, "useIndicator", "N"));
		// wn2Zip answers PROCESSING at once, and the outcome is read from the onZip callback
		// instead.
		assertEquals("PROCESSING", sync.getString("status"));
		return page.lastCallback("onZip");
	}

	private JSONObject unzip(String password, String destination) throws Exception {
		page.call("wn2Unzip", args("path", "doc://a.zip", "destination", destination, "callback", "onUnzip",
				"password", password, "useIndicator", "N"));
		return page.lastCallback("onUnzip");
	}

	@Test
	public void zipThenUnzipGivesTheFilesBack() throws Exception {
		JSONObject zipped = zip("");
		assertEquals("SUCCESS", zipped.getString("status"));
		assertTrue(new File(root, "a.zip").length() > 0);

		JSONObject unzipped = unzip("", "doc://unz");
		assertEquals("SUCCESS", unzipped.getString("status"));
		// Two entries come back, and the reads below show that they keep their src/ prefix under
		// the destination folder.
		assertEquals(2, new JSONArray(unzipped.getString("list")).length());
		assertEquals("alpha", read(root, "unz/src/a.txt"));
		assertEquals("beta", read(root, "unz/src/sub/b.txt"));
	}

	@Test
	public void passwordZipOpensOnlyWithItsPassword() throws Exception {
		assertEquals("SUCCESS", zip("s3cret").getString("status"));

		assertEquals("FAIL", unzip("wrong", "doc://bad").getString("status"));
		// A wrong password passes if nothing is written or if a.txt does not hold the plain text;
		// only a correct "alpha" file fails.
		assertFalse(new File(root, "bad/src/a.txt").isFile() && read(root, "bad/src/a.txt").equals("alpha"));

		assertEquals("SUCCESS", unzip("s3cret", "doc://good").getString("status"));
		assertEquals("beta", read(root, "good/src/sub/b.txt"));
	}

	@Test
	public void unzipOfAMissingArchiveFails() throws Exception {
		page.call("wn2Unzip", args("path", "doc://none.zip", "destination", "doc://unz", "callback", "onUnzip", "useIndicator", "N"));
		JSONObject result = page.lastCallback("onUnzip");
		assertEquals("FAIL", result.getString("status"));
		assertEquals("Unzip failed.", result.getString("error"));
	}

	@Test
	public void olderCallsZipUnderTheRootAndUnzipIntoTheExternalFolder() throws Exception {
		// The older call takes positional arguments: the archive, a JSON list, the callback name
		// and an options JSON.
		page.call("wnZip", "/old.zip", "[\"/src/a.txt\"]", "onOldZip", "{\"useIndicator\":\"N\",\"password\":\"pw\"}");
		assertEquals("SUCCESS", page.lastCallback("onOldZip").getString("status"));
		File archive = new File(root, "old.zip");
		assertTrue(archive.isFile());

		// The older unzip takes a quoted absolute path and a bare folder name, and its options
		// spell the flag as indicator: false.
		page.call("wnUnZip", "\"" + archive.getAbsolutePath() + "\"", "oldunz", "onOldUnzip", "{\"indicator\":false,\"password\":\"pw\"}");
		assertEquals("SUCCESS", page.lastCallback("onOldUnzip").getString("status"));
		// The test expects a.txt at the top of oldunz, not src/a.txt, when the list names the file
		// itself.
		assertEquals("alpha", read(new File(AppConfigLoader.getInstance().getExternalFilesDir(), "oldunz"), "a.txt"));
	}
}
