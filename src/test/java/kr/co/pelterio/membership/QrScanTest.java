/*
 * Drives the page's QR scan call end to end under Robolectric. Each test calls wn2PluginQrScan
 * through the web screen's native interface and builds the scanner activity that call started. It
 * then feeds the shadow camera synthetic NV21 frames until the scanner finishes, hands the
 * scanner's result back to the web screen, and parses the javascript URL the WebView last loaded.
 * The two shadows registered in @Config make this work: OpenedCamera keeps the camera the app
 * opened in a static field that the helpers drive, and ShownSurfaceView supplies a holder whose
 * surface exists so a preview can start. setUp registers one back camera and clears that static
 * before every test, so each test follows the order scan, build the scanner, feed frames,
 * answerToPage.
 */
package kr.co.pelterio.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.BarcodeActivity;
import com.google.zxing.client.android.QRScannActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The page's wn2PluginQrScan through each scanner screen, with camera frames that hold a code made
 * by zxing's writer, and the answer the page gets through WNCBTakeQRCode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QrScanTest.OpenedCamera.class, QrScanTest.ShownSurfaceView.class})
public class QrScanTest {
	// Every synthetic frame is W by H pixels, and the QR image is centred with these values, so
	// the 300-pixel code drawn by frame must stay no larger than H for the offsets to stay
	// non-negative.
	private static final int W = 640;
	private static final int H = 480;

	/** The device's camera, remembered when the app opens it. */
	@Implements(Camera.class)
	public static class OpenedCamera extends ShadowCamera {
		/**
		 * Static so the helpers can reach the camera the scanner opened without any handle to it;
		 * setUp sets it to null so a test never drives the camera left over from the previous
		 * test.
		 */
		static Camera last;

		/**
		 * Both open overloads delegate to ShadowCamera and record the camera it returns, so
		 * whichever overload the scanner uses, last is set.
		 */
		@Implementation
		protected static Camera open() {
			return last = ShadowCamera.open();
		}

		@Implementation
		protected static Camera open(int id) {
			return last = ShadowCamera.open(id);
		}
	}

	/** A SurfaceView whose surface exists, as on a screen that is shown. */
	@Implements(SurfaceView.class)
	public static class ShownSurfaceView extends ShadowSurfaceView {
		/**
		 * One holder per view, returned by both getHolder and getFakeSurfaceHolder. The scanner
		 * registers its callbacks through getHolder, and startZxingScreen reads them back through
		 * getFakeSurfaceHolder, so two separate instances would leave the test with no callbacks
		 * to fire.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				// Gives code that asks the holder for its surface a real Surface object, built on
				// an unbacked SurfaceTexture each time it is asked.
				return new Surface(new SurfaceTexture(0));
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}
	}

	// The web activity from AppHost.start in setUp; every scan request and every answer to the
	// page goes through it.
	private BaseActivity screen;

	@Before
	public void setUp() {
		// Registers camera id 0 as back-facing, mounted at 90 degrees, so opening the camera by
		// default or by id 0 finds one.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		OpenedCamera.last = null;
		screen = AppHost.start();
	}

	private void grantCamera() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/** Calls wn2PluginQrScan as the page does and returns the screen it started. */
	private ShadowActivity.IntentForResult scan(String options) throws Exception {
		// The argument is a JSON array whose only element is the options object, for example
		// [{"callback":"onQr"}]. The synchronous answer is PROCESSING because the scan result
		// reaches the page later through WNCBTakeQRCode.
		String sync = AppHost.nativeOf(screen).wnCommonInterface("wn2PluginQrScan", "[" + options + "]");
		assertEquals("PROCESSING", new JSONObject(sync).getString("status"));
		// The scanner is started for a result, so answerToPage must later feed its result back
		// with this same intent.
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertNotNull(started);
		return started;
	}

	/** A 640x480 NV21 camera frame, white, with a QR code of the text in the middle (none for null). */
	private static byte[] frame(String text) throws Exception {
		// NV21 layout: W*H luma bytes followed by W*H/2 interleaved chroma bytes, so 640*480 =
		// 307200 luma bytes and 460800 bytes in all.
		byte[] nv21 = new byte[W * H * 3 / 2];
		Arrays.fill(nv21, 0, W * H, (byte) 0xFF);
		// A chroma value of 0x80 means no colour, so the frame is pure grey levels and only the
		// luma plane carries the code.
		Arrays.fill(nv21, W * H, nv21.length, (byte) 0x80);
		if (text != null) {
			// QRCodeWriter scales the modules and its quiet zone to fill the 300x300 matrix; true
			// marks a dark pixel.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						// Centres the code: the row offset is (480-300)/2 = 90 and the column
						// offset is (640-300)/2 = 170, so matrix pixel (x, y) lands at luma index
						// (y+90)*640 + x+170 and is set to 0 (black).
						nv21[(y + (H - code.getHeight()) / 2) * W + x + (W - code.getWidth()) / 2] = 0;
					}
				}
			}
		}
		return nv21;
	}

	/** Shows the frame to the camera again and again until the scanner screen finishes. */
	private static void showUntilFinished(Activity scanner, byte[] frame) throws Exception {
		// A 30-second deadline makes a scanner that never decodes fail the assertion below instead
		// of hanging the run.
		long end = System.nanoTime() + 30_000_000_000L;
		while (!scanner.isFinishing() && System.nanoTime() < end) {
			// Re-sends the frame on every pass. The short sleep gives any background decoder time
			// to work, and idling the main looper then runs whatever it posted, such as setting
			// the result and finishing.
			shadowOf(OpenedCamera.last).invokePreviewCallback(frame);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the scanner finished", scanner.isFinishing());
	}

	/** Hands the scanner's result back to the web screen and returns what the page was called with. */
	private String answerToPage(ShadowActivity.IntentForResult started, Activity scanner) {
		ShadowActivity done = shadowOf(scanner);
		// Delivers the scanner's result code and intent to the web screen as the answer to the
		// original request; the page's answer is then a javascript: URL loaded into the WebView.
		shadowOf(screen).receiveResult(started.intent, done.getResultCode(), done.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(AppHost.webView(screen)).getLastLoadedUrl();
	}

	/** The JSON the page's WNCBTakeQRCode(callback, '...') gets. */
	private static JSONObject pageResult(String url, String callback) throws Exception {
		// Matches the whole URL, for example javascript:WNCBTakeQRCode(onQr, '{...}'); with an
		// optional space after the comma. The callback is pasted into the pattern unescaped, so it
		// must contain no regex characters. The greedy group takes everything between the outer
		// quotes.
		Matcher call = Pattern.compile("javascript:WNCBTakeQRCode\\(" + callback + ", ?'(.*)'\\);").matcher(url);
		assertTrue(url, call.matches());
		// Undoes the string escaping: \' becomes ' first, then \\ becomes \, so '{"text":"a\'b"}'
		// yields {"text":"a'b"}.
		return new JSONObject(call.group(1).replace("\\'", "'").replace("\\\\", "\\"));
	}

	private QRScannActivity startZxingScreen(ShadowActivity.IntentForResult started) {
		assertEquals(QRScannActivity.class.getName(), started.intent.getComponent().getClassName());
		QRScannActivity scanner = Robolectric.buildActivity(QRScannActivity.class, started.intent).setup().get();
		// The view id is looked up by name in the scanner's package. Its first child is cast to
		// SurfaceView, so a layout that puts anything else first would throw here.
		ViewGroup scannerView = scanner.findViewById(scanner.getResources().getIdentifier("scanner_view", "id", scanner.getPackageName()));
		SurfaceView preview = (SurfaceView) scannerView.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShownSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
		// The fake holder fires no callbacks on its own, so the test plays surfaceCreated on each
		// registered callback and then a 1080x1920 surfaceChanged, standing in for a shown screen;
		// the preview must be running afterwards.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the preview runs", shadowOf(OpenedCamera.last).isPreviewing());
		return scanner;
	}

	@Test
	public void defaultScannerReadsCodeFromCameraFramesToPage() throws Exception {
		grantCamera();
		ShadowActivity.IntentForResult started = scan("{\"callback\":\"onQr\"}");
		// Options without libType open BarcodeActivity.
		assertEquals(BarcodeActivity.class.getName(), started.intent.getComponent().getClassName());
		BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		showUntilFinished(scanner, frame("member-1234"));
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// Finishing after a read must also release the camera.
		assertTrue("the camera is given back", shadowOf(OpenedCamera.last).isReleased());

		JSONObject result = pageResult(answerToPage(started, scanner), "onQr");
		assertEquals("SUCCESS", result.getString("status"));
		// This screen reports the format as QRCODE, while the zxing screen reports QR_CODE.
		assertEquals("QRCODE", result.getString("format"));
		assertEquals("member-1234", result.getString("text"));
	}

	@Test
	public void framesWithoutCodeLeaveDefaultScannerReading() throws Exception {
		grantCamera();
		ShadowActivity.IntentForResult started = scan("{\"callback\":\"onQr\"}");
		BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		String before = shadowOf(AppHost.webView(screen)).getLastLoadedUrl();

		byte[] empty = frame(null);
		// 40 blank frames, each followed by a 5 ms sleep and an idle: the scanner must stay open
		// and the page must get no new URL, so a failed decode neither finishes nor answers; a
		// real code afterwards must still be read.
		for (int i = 0; i < 40; i++) {
			shadowOf(OpenedCamera.last).invokePreviewCallback(empty);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(scanner.isFinishing());
		assertEquals(before, shadowOf(AppHost.webView(screen)).getLastLoadedUrl());

		showUntilFinished(scanner, frame("after-empty"));
		assertEquals("after-empty", pageResult(answerToPage(started, scanner), "onQr").getString("text"));
	}

	@Test
	public void closingDefaultScannerTellsPageCancel() throws Exception {
		grantCamera();
		ShadowActivity.IntentForResult started = scan("{\"callback\":\"onQr\"}");
		BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class, started.intent).setup().get();
		// The close button is found by resource name. Closing sets RESULT_CANCELED, which the page
		// receives as status CANCEL with the text top_before.
		scanner.findViewById(scanner.getResources().getIdentifier("btn_close", "id", scanner.getPackageName())).performClick();
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());

		JSONObject result = pageResult(answerToPage(started, scanner), "onQr");
		assertEquals("CANCEL", result.getString("status"));
		assertEquals("top_before", result.getString("text"));
	}

	@Test
	public void zxingScannerSwitchesTorchAndReadsCodeToPage() throws Exception {
		grantCamera();
		ShadowActivity.IntentForResult started = scan("{\"callback\":\"onQr\",\"libType\":\"zxing\"}");
		QRScannActivity scanner = startZxingScreen(started);
		// The supported flash modes are set on the opened camera's parameters only after the
		// screen has started, so the button text is checked before and after one click that
		// switches to torch mode.
		Camera.Parameters parameters = OpenedCamera.last.getParameters();
		((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).setSupportedFlashModes(
				Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		assertEquals("Flash on", scanner.mFlash.getText().toString());
		scanner.mFlash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, OpenedCamera.last.getParameters().getFlashMode());
		assertEquals("Flash off", scanner.mFlash.getText().toString());

		showUntilFinished(scanner, frame("zxing-5678"));
		JSONObject result = pageResult(answerToPage(started, scanner), "onQr");
		assertEquals("SUCCESS", result.getString("status"));
		assertEquals("QR_CODE", result.getString("format"));
		assertEquals("zxing-5678", result.getString("text"));
	}

	@Test
	public void zbarOptionUsesZxingScannerAndPageGetsGs1Fields() throws Exception {
		grantCamera();
		// libType zbar still opens QRScannActivity, which startZxingScreen asserts.
		ShadowActivity.IntentForResult started = scan("{\"callback\":\"onQr\",\"libType\":\"zbar\"}");
		QRScannActivity scanner = startZxingScreen(started);

		showUntilFinished(scanner, frame("0109501101530003\u001D17150821\u001D10ABC1"));
		JSONObject result = pageResult(answerToPage(started, scanner), "onQr");
		assertEquals("QR_CODE", result.getString("format"));
		JSONObject parsed = result.getJSONObject("parsed");
		assertEquals("09501101530003", parsed.getString("01"));
		assertEquals("150821", parsed.getString("17"));
		assertEquals("ABC1", parsed.getString("10"));
		assertEquals(parsed.toString(), result.getString("text"));
	}

	@Test
	public void deniedCameraPermissionFailsWithoutScanner() throws Exception {
		AtomicReference<String> answer = new AtomicReference<>();
		// The bridge call does not return until the permission answer arrives, so it runs on its
		// own thread while this thread idles the main looper until the request appears.
		Thread bridge = new Thread(() -> {
			try {
				answer.set(AppHost.nativeOf(screen).wnCommonInterface("wn2PluginQrScan", "[{\"callback\":\"onQr\"}]"));
			} catch (Exception e) {
				answer.set(e.toString());
			}
		});
		bridge.start();
		long end = System.nanoTime() + 10_000_000_000L;
		while (shadowOf(screen).getLastRequestedPermission() == null && System.nanoTime() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
		// The denial is sent with request code 999, whatever code the request itself used.
		screen.onRequestPermissionsResult(999, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		bridge.join(10_000);

		JSONObject result = new JSONObject(answer.get());
		assertEquals("FAIL", result.getString("status"));
		assertEquals("Permission Denied.", result.getString("error"));
		// Drains every activity started for a result; an intent without a component counts as the
		// empty name and so passes.
		for (ShadowActivity.IntentForResult started; (started = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
			String target = started.intent.getComponent() == null ? "" : started.intent.getComponent().getClassName();
			assertFalse("no scanner opens", target.contains("zxing"));
		}
	}

	@Test
	public void defaultScannerStillReadsAfterTheAppWasInTheBackground() throws Exception {
		grantCamera();
		ShadowActivity.IntentForResult started = scan("{\"callback\":\"onQr\"}");
		org.robolectric.android.controller.ActivityController<BarcodeActivity> controller =
				Robolectric.buildActivity(BarcodeActivity.class, started.intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// A full pause, stop, restart, start and resume cycle. OpenedCamera.last is whichever
		// camera was opened most recently, so the frames reach the camera in use after resume.
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();

		showUntilFinished(controller.get(), frame("back-again"));
		assertEquals("back-again", pageResult(answerToPage(started, controller.get()), "onQr").getString("text"));
	}
}
