/*
 * Exercises the recording and playing bridge calls. In the recording tests, record drives the
 * recorder activity the app started: it taps start and writes twelve bytes at the expected path.
 * It then taps stop, waits for the recorder to finish and returns its result, which the test hands
 * back to the screen. The page callback must then describe that file. The playing tests check
 * which activity the app starts: the in-app video screen for a local clip, or a view intent for a
 * remote audio address.
 */
package kr.co.pelterio.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import m.client.library.addon.media.AudioRecoderActivity;
import m.client.library.addon.media.MediaPlayActivity;

/** Jobs 2 and 3: recording with the recorder screen, playing in the player screen or another app. */
@RunWith(RobolectricTestRunner.class)
public class MediaRecordPlayTest extends MediaTestBase {

	/** Runs the recorder screen the app opened: start, the microphone's bytes, stop; returns its result. */
	private Intent record(ShadowActivity.IntentForResult opened, String expectedFile) throws Exception {
		// The recorder is built from the intent the app started, so it sees the folder and file
		// name the bridge call asked for.
		AudioRecoderActivity recorder = Robolectric.buildActivity(AudioRecoderActivity.class, opened.intent).setup().get();
		int start = id("start"), stop = id("stop");
		recorder.findViewById(start).performClick();
		assertEquals(android.view.View.VISIBLE, recorder.findViewById(stop).getVisibility());
		File file = new File(app.getExternalFilesDir(null), expectedFile);
		// The folder must already exist after start; only then can the test write the file.
		assertTrue("recorder writes to " + file, file.getParentFile().isDirectory());
		// The twelve bytes begin an MP4 ftyp box, and their count is the size
		// recordingReachesThePage expects.
		Files.write(file.toPath(), new byte[] { 0, 0, 0, 32, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ' });
		recorder.findViewById(stop).performClick();
		// Polls up to 400 times with 25 ms sleeps (about ten seconds), because the recorder may
		// finish only after posted or background work completes.
		for (int i = 0; i < 400 && !recorder.isFinishing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(recorder.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
		return shadowOf(recorder).getResultIntent();
	}

	private int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	@Test
	public void recordingReachesThePage() throws Exception {
		// The path /memo and filename note lead to voice/memo/note.m4a under the external files
		// dir, which record checks.
		call("wn2MediaRecord", "[{\"path\":\"/memo\",\"filename\":\"note\",\"overwrite\":\"Y\",\"callback\":\"onVoice\"}]");
		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(61450, opened.requestCode);

		Intent result = record(opened, "voice/memo/note.m4a");
		shadowOf(screen).receiveResult(opened.intent, Activity.RESULT_OK, result);

		JSONObject voice = awaitResult("onVoice");
		assertEquals("SUCCESS", voice.getString("status"));
		assertEquals("note.m4a", voice.getString("name"));
		// The size reaches the page as the string "12", not as a number.
		assertEquals("12", voice.getString("size"));
		assertTrue(new File(voice.getString("source")).isFile());
	}

	@Test
	public void olderRecordCallRecordsIntoTheNamedFolder() throws Exception {
		// The older call takes positional arguments: folder, file name, callback.
		call("wnTakeVoice", "[\"/memo\",\"old\",\"onOld\"]");
		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();

		Intent result = record(opened, "voice/memo/old.m4a");
		shadowOf(screen).receiveResult(opened.intent, Activity.RESULT_OK, result);

		assertTrue(awaitResult("onOld").getString("source").endsWith("/voice/memo/old.m4a"));
	}

	@Test
	public void nativeVideoPlaysInThePlayerScreen() throws Exception {
		File clip = new File(app.getFilesDir(), "movies/clip.mp4");
		clip.getParentFile().mkdirs();
		Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		call("wn2MediaPlay", "[{\"path\":\"doc://movies/clip.mp4\",\"playType\":\"NATIVE\"}]");

		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(61451, opened.requestCode);
		MediaPlayActivity player = Robolectric.buildActivity(MediaPlayActivity.class, opened.intent).setup().get();
		VideoView video = player.findViewById(id("customVideoView"));
		assertNotNull(video);
		assertEquals("file://" + clip.getAbsolutePath(), shadowOf(video).getVideoURIString());
	}

	@Test
	public void nativeAudioOpensThePlayerApp() throws Exception {
		call("wn2MediaPlay", "[{\"path\":\"https://example.invalid/audio/song.mp3\",\"playType\":\"NATIVE\"}]");

		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(61464, opened.requestCode);
		assertEquals(Intent.ACTION_VIEW, opened.intent.getAction());
		assertEquals("audio/*", opened.intent.getType());
		assertEquals("https://example.invalid/audio/song.mp3", opened.intent.getDataString());
	}
}
