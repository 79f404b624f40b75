/*
 * Drives the app's media-picking bridge calls through the page interface and checks what the page
 * gets back. Each test makes a bridge call with JSON arguments and takes the activity the screen
 * started for a result from its shadow. The test then plays that activity: it answers the system
 * gallery with a media store URI, or builds the in-app picker screens and taps thumbnails. Finally
 * it hands the result back to the screen and waits for the named callback. picture keeps files on
 * disk and MediaStoreHost rows in step, and openPicker must run before any tapItem on that picker.
 */
package kr.co.pelterio.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.client.library.addon.media.ui_picker.MediaPickerActivity;
import app.client.library.addon.media.ui_picker.MediaPickerPagingActivity;
import app.client.library.addon.media.ui_picker.MediaPreviewActivity;

/** Jobs 4 and 5: the system gallery and the in-app media picker; the test plays the gallery. */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest extends MediaTestBase {

	/**
	 * Writes a 40x30 image under DCIM and adds a store row for it. MediaStoreHost.add puts each
	 * new row at the front, so the last picture written is row 0 and also has the largest
	 * date_added.
	 */
	private File picture(String name) throws Exception {
		File file = writeImage(new File(app.getExternalFilesDir(null), "DCIM/" + name), 40, 30);
		MediaStoreHost.add(file, "image/jpeg");
		return file;
	}

	/**
	 * Resolves a view id from its resource name at run time; getIdentifier returns 0 when the name
	 * is not found.
	 */
	private int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/** Starts the picker screen the app opened and answers its media permission request as granted. */
	private <T extends Activity> T openPicker(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume, so it asks for its
		// permissions before the grant below.
		T picker = Robolectric.buildActivity(type, intent).setup().get();
		// Reads back exactly the permissions the picker asked for, so the grant matches whatever
		// set it requests.
		String[] asked = shadowOf(picker).getLastRequestedPermission().requestedPermissions;
		int[] granted = new int[asked.length];
		java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		// Every asked permission is reported as granted, straight into the activity's own
		// callback.
		picker.onRequestPermissionsResult(999, asked, granted);
		// Drains the main looper so that work posted in answer to the grant has run before the
		// caller looks at views.
		shadowOf(Looper.getMainLooper()).idle();
		return picker;
	}

	private void tapItem(Activity picker, int position) {
		RecyclerView grid = picker.findViewById(id("rv_media_list"));
		// A RecyclerView binds view holders only for positions that have been laid out, so without
		// this measure and layout findViewHolderForAdapterPosition returns null.
		grid.measure(0, 0);
		grid.layout(0, 0, 320, 800);
		// The click goes to the img_thumbnail view inside the item, not to the item view itself.
		grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id("img_thumbnail")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void galleryPhotoReachesThePage() throws Exception {
		File photo = picture("a.jpg");
		// SINGLE mode with PHOTO makes the app start the system gallery (ACTION_PICK), not the
		// in-app picker.
		call("wn2MediaPicker", "[{\"path\":\"/\",\"mode\":\"SINGLE\",\"mediaType\":\"PHOTO\",\"callback\":\"onPick\"}]");

		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(61444, gallery.requestCode);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// The gallery's answer is the content URI of the only store row. The app must resolve it
		// back through MediaStoreHost to reach the file.
		Uri chosen = (Uri) MediaStoreHost.uriOf(MediaStoreHost.rows.get(0));
		// receiveResult matches the answer to this started intent, so the screen sees it under the
		// same request code.
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(chosen));

		JSONObject result = awaitResult("onPick");
		assertEquals("SUCCESS", result.getString("status"));
		JSONObject file = result.getJSONArray("files").getJSONObject(0);
		// source is the file's absolute path, not the content URI, and size is the byte count on
		// disk.
		assertEquals(photo.getAbsolutePath(), file.getString("source"));
		assertEquals("a.jpg", file.getString("name"));
		assertEquals(photo.length(), file.getLong("size"));
	}

	@Test
	public void pickedVoiceFileReachesThePageAsAList() throws Exception {
		// The voice file is plain zero bytes. It is registered as audio/mp4, so its URI falls in
		// the audio table.
		File voice = new File(app.getExternalFilesDir(null), "Music/a.m4a");
		voice.getParentFile().mkdirs();
		Files.write(voice.toPath(), new byte[12]);
		Uri chosen = MediaStoreHost.add(voice, "audio/mp4");
		call("wn2MediaPicker", "[{\"path\":\"/\",\"mode\":\"SINGLE\",\"mediaType\":\"VOICE\",\"callback\":\"onVoice\"}]");

		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		// VOICE mode is started under its own request code, distinct from the PHOTO gallery's.
		assertEquals(61454, picker.requestCode);
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));

		JSONObject result = awaitResult("onVoice");
		assertEquals("SUCCESS", result.getString("status"));
		// A single pick still reaches the page as the first entry of a files array.
		assertEquals(voice.getAbsolutePath(), result.getJSONArray("files").getJSONObject(0).getString("source"));
	}

	@Test
	public void inAppPickerSendsTheChosenMediaInOrder() throws Exception {
		File first = picture("1.jpg");
		File second = picture("2.jpg");
		// The third picture is only there to take grid position 0.
		picture("3.jpg");
		// The call answers at once with PROCESSING; the picked files come later through the
		// callback.
		String sync = call("wn2MediaImagePicker", "[{\"callback\":\"onPicked\",\"maxCount\":2}]");
		assertEquals("PROCESSING", new JSONObject(sync).getString("status"));

		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(61470, opened.requestCode);
		MediaPickerActivity picker = openPicker(MediaPickerActivity.class, opened.intent);
		assertEquals("All", ((TextView) picker.findViewById(id("txt_selected_album_name"))).getText().toString());
		// newest first: position 1 is 2.jpg, position 2 is 1.jpg
		tapItem(picker, 1);
		// Three pictures written within one second get date_added values of seconds+1, +2 and +3,
		// so newest first they sort 3.jpg, 2.jpg, 1.jpg. This second tap fills maxCount 2.
		tapItem(picker, 2);
		// A third selection would exceed maxCount 2, so the picker shows a toast whose text
		// contains the limit.
		tapItem(picker, 0);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("2"));
		picker.findViewById(id("btn_send")).performClick();

		// The shadow keeps the result the picker set when it finished; the test delivers it to the
		// screen as the system would.
		shadowOf(screen).receiveResult(opened.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		JSONObject result = awaitResult("onPicked");
		assertEquals("SUCCESS", result.getString("status"));
		JSONArray files = result.getJSONArray("files");
		assertEquals(2, files.length());
		// Files arrive in tap order (2.jpg first), not in grid order.
		assertEquals(second.getAbsolutePath(), files.getJSONObject(0).getString("source"));
		assertEquals(first.getAbsolutePath(), files.getJSONObject(1).getString("source"));
		assertEquals("image/jpeg", files.getJSONObject(0).getString("type"));
	}

	@Test
	public void pagingPickerPreviewKeepsOnlyWhatStaysSelected() throws Exception {
		picture("1.jpg");
		File kept = picture("2.jpg");
		// With paging true the app opens MediaPickerPagingActivity instead of MediaPickerActivity.
		call("wn2MediaImagePicker", "[{\"callback\":\"onPaged\",\"paging\":true,\"pagingCount\":10}]");
		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		MediaPickerPagingActivity picker = openPicker(MediaPickerPagingActivity.class, opened.intent);
		// Newest first, position 0 is 2.jpg and position 1 is 1.jpg, so both pictures end up
		// selected.
		tapItem(picker, 0);
		tapItem(picker, 1);

		// Preview starts MediaPreviewActivity for a result from the picker, not from the screen.
		picker.findViewById(id("txt_preview")).performClick();
		ShadowActivity.IntentForResult previewIntent = shadowOf(picker).getNextStartedActivityForResult();
		MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class, previewIntent.intent).setup().get();
		// The preview opens on the first of the two selected items.
		assertEquals("1/2", ((TextView) preview.findViewById(id("txt_page"))).getText().toString());
		((androidx.viewpager2.widget.ViewPager2) preview.findViewById(id("viewpager2"))).setCurrentItem(1, false);
		// After the pager moves to the second item (1.jpg), txt_select unselects it, leaving only
		// 2.jpg.
		preview.findViewById(id("txt_select")).performClick();
		preview.findViewById(id("btn_send")).performClick();
		// The preview's send result goes back to the picker, which then finishes with the
		// remaining selection.
		shadowOf(picker).receiveResult(previewIntent.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());

		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(opened.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		JSONArray files = awaitResult("onPaged").getJSONArray("files");
		assertEquals(1, files.length());
		assertEquals(kept.getAbsolutePath(), files.getJSONObject(0).getString("source"));
	}

	@Test
	public void multiChoiceOpensThePickerAndClosingItTellsThePageCanceled() throws Exception {
		picture("1.jpg");
		// maxCount and column arrive as strings here, not numbers.
		call("wn2MediaPicker", "[{\"path\":\"/\",\"mode\":\"MULTI\",\"mediaType\":\"PHOTO\",\"callback\":\"onList\","
				+ "\"maxCount\":\"3\",\"zoom\":\"N\",\"column\":\"3\",\"detail\":\"N\"}]");

		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(61446, opened.requestCode);
		// MULTI mode uses the in-app picker even for photos, unlike SINGLE.
		assertEquals(MediaPickerActivity.class.getName(), opened.intent.getComponent().getClassName());
		MediaPickerActivity picker = openPicker(MediaPickerActivity.class, opened.intent);
		// Send stays disabled while nothing is selected.
		assertFalse(picker.findViewById(id("btn_send")).isEnabled());
		// Closing without sending leaves a result the screen reports to the page as CANCEL.
		picker.findViewById(id("img_close")).performClick();

		shadowOf(screen).receiveResult(opened.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		JSONObject result = awaitResult("onList");
		assertEquals("CANCEL", result.getString("status"));
	}

	@Test
	public void inAppPickerSendsTheSizeOfAFileOverTwoGigabytes() throws Exception {
		picture("big.jpg");
		// 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647). Read as an int it would become
		// -1,294,967,296, so the size must stay a long all the way to the page.
		MediaStoreHost.rows.get(0).put("_size", 3_000_000_000L);
		// With no mode or paging option the app opens MediaPickerActivity.
		call("wn2MediaImagePicker", "[{\"callback\":\"onBig\"}]");
		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		MediaPickerActivity picker = openPicker(MediaPickerActivity.class, opened.intent);
		tapItem(picker, 0);
		picker.findViewById(id("btn_send")).performClick();

		shadowOf(screen).receiveResult(opened.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		JSONArray files = awaitResult("onBig").getJSONArray("files");
		assertEquals(3_000_000_000L, files.getJSONObject(0).getLong("size"));
	}

	@Test
	public void pagingPickerClosedBeforeThePermissionAnswerClosesCleanly() throws Exception {
		call("wn2MediaImagePicker", "[{\"callback\":\"onPaged\",\"paging\":true}]");
		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		// The picker runs through destroy without any permission answer; the test passes as long
		// as no exception is thrown.
		Robolectric.buildActivity(MediaPickerPagingActivity.class, opened.intent).setup().pause().stop().destroy();
	}
}
