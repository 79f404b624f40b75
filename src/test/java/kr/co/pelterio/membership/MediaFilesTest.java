/*
 * Checks the media bridge calls that work on files already stored: resizing (orientation, size and
 * pixel content), copying to the album, reading media details, listing files and folders, and
 * removing files. Each test writes pictures with MediaTestBase's writeImage, makes the call, and
 * reads the answer either from the call's return value or through awaitResult or awaitArgument
 * under its callback name. MediaStoreHost stands for the system media store: tests add rows to it
 * to mark a file as scanned and read its rows to see what the app scanned or deleted.
 */
package kr.co.pelterio.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;

import app.config.AppConfigLoader;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: resize, copy to the album, media info, listings and removal of the app's media. */
@RunWith(RobolectricTestRunner.class)
public class MediaFilesTest extends MediaTestBase {

	private File photoDir() {
		return new File(app.getExternalFilesDir(null), "photo");
	}

	@Test
	public void resizeTurnsThePictureUprightOnce() throws Exception {
		// Stored as 200 by 100 with an EXIF tag saying it must be turned 90 degrees to show
		// upright.
		File source = writeImage(new File(app.getFilesDir(), "pics/side.jpg"), 200, 100);
		ExifInterface exif = new ExifInterface(source.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		call("wn2MediaOptimize", "[{\"source\":\"doc://pics/side.jpg\",\"destination\":\"doc://pics/small.jpg\",\"callback\":\"onSized\","
				+ "\"overwrite\":\"true\",\"dimension\":{\"width\":\"100\",\"height\":\"auto\"},\"quality\":\"0.8\",\"format\":\"jpg\"}]");

		JSONObject result = awaitResult("onSized");
		assertEquals("SUCCESS", result.getString("status"));
		assertEquals("/pics/small.jpg", result.getString("path"));
		BufferedImage out = ImageIO.read(new File(result.getString("source")));
		// The width is applied to the stored pixels before turning: 200x100 scaled to width 100 is
		// 100x50, and turning gives 50x100.
		assertEquals(50, out.getWidth());
		assertEquals(100, out.getHeight());
		// The tag is reset to normal, so viewers do not turn the already upright pixels a second
		// time.
		assertEquals(ExifInterface.ORIENTATION_NORMAL,
				new ExifInterface(result.getString("source")).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1));
	}

	@Test
	public void resizeWithoutDimensionKeepsTheSize() throws Exception {
		// No dimension, quality or format given, so the output keeps the 30 by 20 size.
		writeImage(new File(app.getFilesDir(), "pics/same.png"), 30, 20);

		call("wn2MediaOptimize", "[{\"source\":\"doc://pics/same.png\",\"destination\":\"doc://pics/same2.png\",\"callback\":\"onSame\"}]");

		JSONObject result = awaitResult("onSame");
		assertEquals("SUCCESS", result.getString("status"));
		BufferedImage out = ImageIO.read(new File(result.getString("source")));
		assertEquals(30, out.getWidth());
		assertEquals(20, out.getHeight());
	}

	@Test
	public void enlargingKeepsEveryStripeOfThePicture() throws Exception {
		// eight one pixel wide stripes: red, blue, red, blue ...
		BufferedImage stripes = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		// Even columns red, odd columns blue, on every row.
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				stripes.setRGB(x, y, x % 2 == 0 ? 0xFF0000 : 0x0000FF);
			}
		}
		File source = new File(app.getFilesDir(), "pics/stripes.png");
		source.getParentFile().mkdirs();
		assertTrue(ImageIO.write(stripes, "png", source));

		call("wn2MediaOptimize", "[{\"source\":\"doc://pics/stripes.png\",\"destination\":\"doc://pics/big.png\",\"callback\":\"onBig\","
				+ "\"overwrite\":\"true\",\"dimension\":{\"width\":\"16\",\"height\":\"auto\"}}]");

		JSONObject result = awaitResult("onBig");
		assertEquals("SUCCESS", result.getString("status"));
		BufferedImage out = ImageIO.read(new File(result.getString("source")));
		assertEquals(16, out.getWidth());
		int changes = 0;
		// Row 8 lies in the 16 pixel tall output; with each stripe doubled to two pixels, the row
		// changes colour exactly 7 times, between the 8 stripes.
		for (int x = 1; x < 16; x++) {
			if (isRed(out.getRGB(x, 8)) != isRed(out.getRGB(x - 1, 8))) {
				changes++;
			}
		}
		assertEquals(7, changes);
	}

	private static boolean isRed(int rgb) {
		// Red when the red channel is greater than the blue one, which tolerates the colour mixing
		// of scaling.
		return ((rgb >> 16) & 0xFF) > (rgb & 0xFF);
	}

	@Test
	public void copyToAlbumScansTheCopy() throws Exception {
		writeImage(new File(app.getFilesDir(), "pics/keep.jpg"), 10, 10);
		call("wn2MediaAlbum", "[{\"path\":\"doc://pics/keep.jpg\",\"callback\":\"onAlbum\"}]");

		JSONObject result = awaitResult("onAlbum");
		assertEquals("SUCCESS", result.getString("status"));
		File copy = new File(result.getString("source"));
		assertTrue(copy.isFile());
		// The album copy goes to a folder named media.
		assertEquals("media", copy.getParentFile().getName());
		// The scan of the copy completes asynchronously, so this waits up to eight seconds for a
		// row.
		for (int i = 0; i < 400 && MediaStoreHost.rows.isEmpty(); i++) {
			Thread.sleep(20);
		}
		// The row's _data column holds the copy's absolute path.
		assertEquals(copy.getAbsolutePath(), MediaStoreHost.rows.get(0).get("_data"));
	}

	@Test
	public void mediaInfoDescribesThePicture() throws Exception {
		// Registers the .png extension so the MIME type lookup for it has an answer.
		org.robolectric.Shadows.shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		writeImage(new File(app.getFilesDir(), "pics/info.png"), 64, 32);

		JSONObject info = new JSONObject(call("wn2MediaGet", "[{\"path\":\"doc://pics/info.png\"}]"));
		assertEquals("SUCCESS", info.getString("status"));
		assertEquals("info.png", info.getString("name"));
		assertEquals("PHOTO", info.getString("type"));
		assertEquals("png", info.getString("format"));
		assertEquals("64", info.getString("pixelWidth"));
		assertEquals("32", info.getString("pixelHeight"));
	}

	@Test
	public void listingsShowTheFilesAndFoldersOfTheMediaFolder() throws Exception {
		// Only a.jpg has a media store row; the two pictures in trip exist on disk only.
		File scanned = writeImage(new File(photoDir(), "a.jpg"), 8, 8);
		MediaStoreHost.add(scanned, "image/jpeg");
		writeImage(new File(photoDir(), "trip/b.jpg"), 8, 8);
		writeImage(new File(photoDir(), "trip/c.jpg"), 8, 8);

		call("wn2MediaInfo", "[{\"path\":\"/\",\"mediaType\":\"PHOTO\",\"callback\":\"onFiles\",\"privacy\":\"NO\"}]");
		JSONObject files = awaitResult("onFiles");
		assertEquals("SUCCESS", files.getString("status"));
		String listed = files.getJSONArray("files").toString();
		assertTrue(listed, listed.contains("\"name\":\"a.jpg\""));
		// The JSON text escapes the slash in the subfolder file's name, so the expected text does
		// too.
		assertTrue(listed, listed.contains("\"name\":\"trip\\/b.jpg\""));

		call("wn2MediaGetFoldersInfo", "[{\"media\":\"PHOTO\",\"path\":\"/\",\"callback\":\"onFolders\",\"privacy\":\"NO\"}]");
		JSONArray folders = awaitResult("onFolders").getJSONArray("mediaFolderInfo");
		// The root holds one folder, trip, with its two pictures.
		assertEquals(1, folders.length());
		assertEquals("trip", folders.getJSONObject(0).getString("name"));
		assertEquals(2, folders.getJSONObject(0).getInt("subFileCnt"));
	}

	@Test
	public void folderInfoWithoutPrivacyListsTheAppsOwnFolder() throws Exception {
		// Written under AppConfigLoader's g_strPhotoForNativeInternal folder instead of the
		// external photo folder.
		writeImage(new File(AppConfigLoader.getInstance().g_strPhotoForNativeInternal, "kept/a.jpg"), 8, 8);

		call("wn2MediaGetFoldersInfo", "[{\"media\":\"PHOTO\",\"path\":\"/\",\"callback\":\"onOwn\"}]");
		JSONArray folders = awaitResult("onOwn").getJSONArray("mediaFolderInfo");
		assertEquals("kept", folders.getJSONObject(0).getString("name"));
	}

	@Test
	public void subfolderListingShowsAScannedFileOnce() throws Exception {
		// The file is both on disk and in the media store, yet it must be listed once.
		MediaStoreHost.add(writeImage(new File(photoDir(), "trip/b.jpg"), 8, 8), "image/jpeg");

		call("wn2MediaInfo", "[{\"path\":\"/trip\",\"mediaType\":\"PHOTO\",\"callback\":\"onTrip\",\"privacy\":\"NO\"}]");
		JSONArray files = awaitResult("onTrip").getJSONArray("files");
		assertEquals(files.toString(), 1, files.length());
		assertEquals("b.jpg", files.getJSONObject(0).getString("name"));
	}

	@Test
	public void removeDeletesFileAndMediaStoreRow() throws Exception {
		File photo = writeImage(new File(photoDir(), "trip/old.jpg"), 8, 8);
		// A media store row as well, so the removal must delete both the file and the row.
		MediaStoreHost.add(photo, "image/jpeg");
		// A sibling in the same folder, which must survive.
		File kept = writeImage(new File(photoDir(), "trip/new.jpg"), 8, 8);

		call("wn2MediaRemove", "[{\"mediaType\":\"PHOTO\",\"removeFiles\":[\"ext://photo/trip/old.jpg\"],\"callback\":\"onRemoved\",\"privacy\":\"NO\"}]");

		assertEquals("SUCCESS", awaitResult("onRemoved").getString("status"));
		assertFalse(photo.exists());
		assertTrue(MediaStoreHost.rows.isEmpty());
		assertTrue(kept.exists());
	}

	@Test
	public void olderRemoveCallDeletesFromTheExternalFolderAsTheListingsShow() throws Exception {
		// Same relative path in both the external and the internal photo folders.
		File shown = writeImage(new File(photoDir(), "trip/old.jpg"), 8, 8);
		File privateCopy = writeImage(new File(app.getFilesDir(), "photo/trip/old.jpg"), 8, 8);

		// The older call takes the file list as an object, then the media type, then the callback
		// name.
		call("wnRemoveMediaFilesInfo", "[{\"files\":[\"/trip/old.jpg\"]},\"PHOTO\",\"onGone\"]");

		assertEquals("SUCCESS", awaitArgument("onGone"));
		assertFalse(shown.exists());
		// Only the external file was removed; the internal copy with the same path is untouched.
		assertTrue(privateCopy.exists());
	}
}
