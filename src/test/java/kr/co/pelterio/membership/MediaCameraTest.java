/*
 * Plays the camera app for the page's media bridge: each test makes a call through MediaTestBase's
 * call, takes the activity the screen started for a result, writes or withholds the media the way
 * a camera app would, and hands the result back with receiveResult. The page's final answer is
 * then read with awaitResult under the callback name the call gave. The checks cover the intent
 * the app builds (request code, action, facing extra, output URI), where the file lands, and the
 * answers for cancel, a missing data URI and a refused permission.
 */
package kr.co.pelterio.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Job 1: photo and video with the system camera; the test plays the camera app. */
@RunWith(RobolectricTestRunner.class)
public class MediaCameraTest extends MediaTestBase {

	@Test
	public void photoTakenByCameraAppReachesThePage() throws Exception {
		String sync = call("wn2MediaCamera", "[{\"path\":\"/trip\",\"filename\":\"shot\",\"mediaType\":\"PHOTO\",\"direction\":\"FRONT\","
				+ "\"overwrite\":\"Y\",\"allowEdit\":\"N\",\"saveAlbum\":\"N\",\"callback\":\"onShot\"}]");
		// The call only answers PROCESSING at once; the real result comes later through the named
		// callback.
		assertEquals("PROCESSING", new JSONObject(sync).getString("status"));

		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(61448, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, camera.intent.getIntExtra("android.intent.extras.CAMERA_FACING", -1));
		// The camera app is to write to this content URI, which the app's FileProvider serves.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("kr.co.pelterio.membership.provider", output.getAuthority());

		// Writes a 64 by 48 picture to the file behind the output URI, as the camera app would
		// before returning.
		writeImage(fileOf(output), 64, 48);
		// The data intent is empty, because the picture went to EXTRA_OUTPUT.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

		JSONObject shot = awaitResult("onShot");
		assertEquals("SUCCESS", shot.getString("status"));
		assertEquals("shot.jpg", shot.getString("name"));
		File saved = new File(shot.getString("source"));
		assertTrue(saved.isFile());
		// The reported size is the byte length of the saved file, written as a string.
		assertEquals(String.valueOf(saved.length()), shot.getString("size"));
		// The file lands under a photo folder, followed by the call's path and its filename with
		// .jpg added.
		assertTrue(shot.getString("path"), shot.getString("path").endsWith("/photo/trip/shot.jpg"));
	}

	@Test
	public void olderPhotoCallOpensBackCameraAndCancelReachesThePage() throws Exception {
		// The older call takes path, callback and filename in a plain array and names no camera
		// direction.
		call("wnTakePhoto", "[\"/\",\"onPhoto\",\"old\"]");

		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, camera.intent.getIntExtra("android.intent.extras.CAMERA_FACING", -1));
		// A cancel carries no data intent at all.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);

		JSONObject result = awaitResult("onPhoto");
		assertEquals("CANCEL", result.getString("status"));
		assertEquals("canceled", result.getString("error"));
	}

	@Test
	public void olderMovieCallCopiesTheCameraAppsVideoToTheAppFolder() throws Exception {
		call("wnTakeMovie", "[\"/trip\",\"onMovie\",\"clip\"]");

		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(61449, camera.requestCode);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
		assertEquals(1, camera.intent.getIntExtra("camerasensortype", 0));
		// The camera app keeps its own recording in the public DCIM folder and hands back a media
		// store URI for it.
		File recorded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/VID_0001.mp4");
		recorded.getParentFile().mkdirs();
		// Eight bytes, so the copy's reported size shows that the content itself was copied.
		Files.write(recorded.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		Uri stored = MediaStoreHost.add(recorded, "video/mp4");
		// what the copied video holds, as its decoder would report it
		String copy = new File(app.getExternalFilesDir(null), "video/trip/clip.mp4").getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
		ShadowMediaMetadataRetriever.addFrame(copy, 2000000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(stored));

		JSONObject movie = awaitResult("onMovie");
		assertEquals("SUCCESS", movie.getString("status"));
		assertEquals("clip.mp4", movie.getString("name"));
		// The eight bytes written above.
		assertEquals("8", movie.getString("size"));
		assertEquals(copy, movie.getString("source"));
		assertTrue(new File(movie.getString("source")).isFile());
	}

	@Test
	public void aMovieResultWithoutADataUriStillAnswersThePage() throws Exception {
		call("wnTakeMovie", "[\"/trip\",\"onMovie\",\"clip\"]");
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		// RESULT_OK but with no data URI pointing at a video.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

		// the camera app kept the video to itself: the page hears of no file
		assertFalse("SUCCESS".equals(awaitResult("onMovie").optString("status")));
	}

	@Test
	public void deniedCameraPermissionAnswersFailAndOpensNoCamera() throws Exception {
		// Denied, so the call has to ask and wait for the answer.
		shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
		// The call blocks until the permission answer, so it runs on another thread and its string
		// result is collected from the FutureTask.
		java.util.concurrent.FutureTask<String> pageCall = new java.util.concurrent.FutureTask<>(() -> call("wn2MediaCamera",
				"[{\"path\":\"\",\"filename\":\"x\",\"mediaType\":\"PHOTO\",\"direction\":\"BACK\",\"overwrite\":\"Y\","
						+ "\"allowEdit\":\"N\",\"saveAlbum\":\"N\",\"callback\":\"onShot\"}]"));
		new Thread(pageCall).start();
		// Waits up to two seconds of real time for the permission request to be raised.
		for (int i = 0; i < 200 && shadowOf(screen).getLastRequestedPermission() == null; i++) {
			Thread.sleep(10);
		}
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(android.Manifest.permission.CAMERA, asked[0]);
		// the person refuses
		screen.onRequestPermissionsResult(999, asked, new int[] { android.content.pm.PackageManager.PERMISSION_DENIED });

		// Five seconds for the blocked call to return once it hears the refusal.
		JSONObject result = new JSONObject(pageCall.get(5, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals("FAIL", result.getString("status"));
		assertEquals("Permission Denied.", result.getString("error"));
		// Drains every activity started for a result and checks that none carries the photo
		// camera's request code.
		for (ShadowActivity.IntentForResult started; (started = shadowOf(screen).getNextStartedActivityForResult()) != null;) {
			assertTrue(started.requestCode != 61448);
		}
	}
}
