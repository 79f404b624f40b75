/*
 * Checks the crop screen's real output: the page's wn2MediaCrop call starts CropImageActivity for
 * a result, the test builds that activity from the recorded intent, drags the frame with touch
 * events and presses the confirm button. The activity's result intent is then handed back to the
 * screen with the same intent it was started with, and the page's callback answer and the written
 * file are checked, along with the answers for an unreadable picture and a back press.
 */
package kr.co.pelterio.membership;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import m.client.library.addon.media.crop.CropImageActivity;
import m.client.library.addon.media.crop.CropView;

/** Job 6: the crop screen cuts the framed part of the picture out for real. */
@RunWith(RobolectricTestRunner.class)
public class MediaCropTest extends MediaTestBase {

	/**
	 * Download time and event time are equal and meta state is 0, a plain single pointer touch.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Depth first search for the first Button whose text equals the given label; null when none
	 * matches.
	 */
	private static Button button(ViewGroup root, String text) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
				return (Button) child;
			}
			if (child instanceof ViewGroup && button((ViewGroup) child, text) != null) {
				return button((ViewGroup) child, text);
			}
		}
		return null;
	}

	/**
	 * receiveResult matches a result to the intent the screen started, so the last opened intent
	 * is kept for handing back the result.
	 */
	private android.content.Intent opened;

	private CropImageActivity openCrop(String request) throws Exception {
		String sync = call("wn2MediaCrop", "[" + request + "]");
		assertEquals("PROCESSING", new JSONObject(sync).getString("status"));
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// The crop screen's request code, which the result must carry back.
		assertEquals(61468, started.requestCode);
		opened = started.intent;
		return Robolectric.buildActivity(CropImageActivity.class, opened).setup().get();
	}

	@Test
	public void framedPartIsWrittenAndReachesThePage() throws Exception {
		writeImage(new File(app.getFilesDir(), "pics/wide.png"), 200, 100);
		CropImageActivity crop = openCrop("{\"path\":\"doc://pics/wide.png\",\"callback\":\"onCrop\"}");

		// the person drags the frame's lower right corner to the picture's centre
		CropView view = crop.getCropView();
		RectF picture = view.getImageRect();
		// From the lower right corner to the centre: the 100 by 50 result shows that the frame
		// first covered the whole picture and ends as its upper left quarter.
		touch(view, MotionEvent.ACTION_DOWN, picture.right, picture.bottom);
		touch(view, MotionEvent.ACTION_MOVE, picture.centerX(), picture.centerY());
		touch(view, MotionEvent.ACTION_UP, picture.centerX(), picture.centerY());
		// The confirm button is found by its label 확인.
		button((ViewGroup) crop.getWindow().getDecorView(), "확인").performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		JSONObject result = awaitResult("onCrop");
		assertEquals("SUCCESS", result.getString("status"));
		// The cut picture is written next to the source with _crop added before the extension.
		assertEquals("/pics/wide_crop.png", result.getString("path"));
		BufferedImage out = ImageIO.read(new File(result.getString("source")));
		assertEquals(100, out.getWidth());
		assertEquals(50, out.getHeight());
	}

	@Test
	public void cancelAndUnreadablePictureAnswerThePage() throws Exception {
		CropImageActivity missing = openCrop("{\"path\":\"doc://pics/none.png\",\"callback\":\"onCrop\"}");
		// An unreadable picture finishes the crop screen during setup, before any touch.
		assertEquals(true, missing.isFinishing());
		// Its result intent is still handed back, and the page hears FAIL.
		shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, shadowOf(missing).getResultIntent());
		assertEquals("FAIL", awaitResult("onCrop").getString("status"));

		writeImage(new File(app.getFilesDir(), "pics/p.jpg"), 20, 20);
		CropImageActivity crop = openCrop("{\"path\":\"doc://pics/p.jpg\",\"callback\":\"onCut\"}");
		// Leaving with back gives the page CANCEL instead.
		crop.onBackPressed();
		shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		assertEquals("CANCEL", awaitResult("onCut").getString("status"));
	}
}
