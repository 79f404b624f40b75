package kr.co.pelterio.membership;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import kr.co.pelterio.membership.implementation.ExtendWNInterface;

/**
 * Shared start for the media and popup tests: media store host registered, the app's
 * permissions granted (as the person would), the web screen running, and a reader for what the
 * app sent to the page.
 */
public abstract class MediaTestBase {

	protected Application app;
	protected BaseActivity screen;
	protected ExtendWNInterface page;

	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		MediaStoreHost.register();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO,
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
		screen = AppHost.start();
		page = AppHost.nativeOf(screen);
	}

	protected String call(String method, String args) throws Exception {
		return page.wnCommonInterface(method, args);
	}

	/** The last script the app sent to the page, once it names callback (waits for background work). */
	protected String awaitScript(String callback) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String url = shadowOf(AppHost.webView(screen)).getLastLoadedUrl();
			if (url != null && url.contains(callback + "(")) {
				return url;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("page got no " + callback + " call; last: " + shadowOf(AppHost.webView(screen)).getLastLoadedUrl());
	}

	/** The first argument of the callback's last call, read as JSON (object or quoted string). */
	protected Object awaitArgument(String callback) throws Exception {
		String url = awaitScript(callback);
		String body = url.substring(url.indexOf(callback + "(") + callback.length() + 1).trim();
		Object value = new JSONTokener(body).nextValue();
		return value instanceof String && ((String) value).startsWith("{") ? new JSONObject((String) value) : value;
	}

	protected JSONObject awaitResult(String callback) throws Exception {
		return (JSONObject) awaitArgument(callback);
	}

	/** A picture file as a camera or gallery would leave it. */
	protected static void writeImage(OutputStream out, int width, int height, String format) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.RED);
		g.fillRect(0, 0, width / 2, height / 2);
		g.dispose();
		assertTrue(ImageIO.write(image, format, out));
		out.close();
	}

	/** The file behind one of the app's FileProvider URIs (res/xml/mcore_provider_paths). */
	protected File fileOf(android.net.Uri uri) {
		java.util.List<String> segments = uri.getPathSegments();
		String root = segments.get(0);
		File base = root.equals("external_files") ? app.getExternalFilesDir(null) : root.equals("files") ? app.getFilesDir()
				: root.equals("cache") ? app.getCacheDir() : android.os.Environment.getExternalStorageDirectory();
		return new File(base, uri.getPath().substring(root.length() + 2));
	}

	protected static File writeImage(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		writeImage(new java.io.FileOutputStream(file), width, height, file.getName().endsWith(".png") ? "png" : "jpg");
		return file;
	}
}
