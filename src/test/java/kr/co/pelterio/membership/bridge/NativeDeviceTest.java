/*
 * Robolectric tests drive the page's native bridge (the ExtendWNInterface of a screen started by
 * AppHost) and check what reaches Android. They cover package queries and the uninstall intent, a
 * DownloadManager request whose completion broadcast opens the package installer, and intents for
 * calls, SMS, mail, maps, the store and other apps. They also cover the torch, vibration and
 * keyboard, screen on/off broadcasts turned into page scripts, and a content URI answered by the
 * local file provider. Each test starts its own screen. The helpers take started intents from the
 * screen's shadow and drain the main looper, so queued work such as broadcast delivery runs before
 * the assertions.
 */
package kr.co.pelterio.membership.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

import app.config.AppConfigLoader;
import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;
import kr.co.pelterio.membership.implementation.ExtendWNInterface;

/** Jobs 7-9 and 13: apps, other apps, the device, screen events and the local file provider. */
@RunWith(RobolectricTestRunner.class)
public class NativeDeviceTest {

	/** Plays the system download service's part: hands out the finished file. */
	public static class DownloadsHost extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; it is static because Robolectric
		 * builds the provider instance from its class, so a static field is how the file reaches
		 * it.
		 */
		static File file;

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The uri is ignored, so whatever download id is asked for, the one file the test
			// wrote is opened for reading.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/**
		 * Only openFile matters to the download flow; the other operations answer with null or
		 * zero rows.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Runs everything queued on the main looper, such as broadcast delivery and posted page loads,
	 * so their effects are visible to the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the oldest started intent not yet read, or null when none is left; each call consumes
	 * one, so tests read intents in the order they were started.
	 */
	private static Intent nextStarted(BaseActivity screen) {
		return shadowOf(screen).getNextStartedActivity();
	}

	/**
	 * Registers a fake package with the shadow package manager; the version is fixed at 2.1 so the
	 * version check has a known answer, and flags decide whether it counts as a system app.
	 */
	private static void install(Context context, String packageName, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "2.1";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.flags = flags;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	@Test
	public void installedAppsAreReportedAndDeleted() throws Exception {
		BaseActivity screen = AppHost.start();
		ExtendWNInterface page = AppHost.nativeOf(screen);
		install(screen, "com.example.user", ApplicationInfo.FLAG_INSTALLED);
		// FLAG_SYSTEM marks this one as a system app, which the listing below must leave out.
		install(screen, "com.example.system", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED);

		// With no argument the call returns one JSON object keyed by package name.
		JSONObject all = new JSONObject(page.wn2AppsInfo());
		assertTrue(all.has("com.example.user"));
		assertFalse("system apps are left out", all.has("com.example.system"));
		JSONObject one = new JSONObject(page.wn2AppsInfo("com.example.user"));
		assertTrue(one.getBoolean("installed"));
		assertEquals("2.1", one.getString("version"));
		// An unknown package still yields an object, with installed false rather than an error.
		assertFalse(new JSONObject(page.wn2AppsInfo("com.example.none")).getBoolean("installed"));
		assertEquals("YES", page.wnCheckAppInstalled("com.example.user"));
		assertEquals("NO", page.wnCheckAppInstalled("com.example.none"));

		// Deleting only asks the system: an ACTION_DELETE intent with a package: URI is started.
		page.wn2AppsDelete("com.example.user");
		Intent delete = nextStarted(screen);
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.user", delete.getDataString());
	}

	@Test
	public void appIsDownloadedThenItsInstallScreenOpens() throws Exception {
		BaseActivity screen = AppHost.start();
		AppHost.nativeOf(screen).wn2AppsInstall("http://127.0.0.1:8/app.apk", "app.apk");

		DownloadManager manager = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager downloads = shadowOf(manager);
		// Exactly one download is queued, which the id search below relies on to end.
		assertEquals(1, downloads.getRequestCount());
		// The shadow keys requests by id without reporting which id was used, so the loop counts
		// up from 0 to the first request found; with a count of one, that is the request.
		long id = 0;
		while (downloads.getRequest(id) == null) {
			id++;
		}
		DownloadManager.Request request = downloads.getRequest(id);
		// The destination is the given file name inside the app's external files directory.
		File apk = new File(AppConfigLoader.getInstance().getExternalFilesDir(), "app.apk");
		assertEquals("http://127.0.0.1:8/app.apk", shadowOf(request).getUri().toString());
		assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());

		// Two bytes are written so the file exists and can be opened by the provider; the content
		// itself is not checked.
		Files.write(apk.toPath(), new byte[] { 'P', 'K' });
		DownloadsHost.file = apk;
		// Registers DownloadsHost under the authority downloads, so a content URI on that
		// authority resolves to the file set just above.
		Robolectric.setupContentProvider(DownloadsHost.class, "downloads");
		// The status is set before the broadcast so that the completion handler sees a successful
		// download when it looks at the request.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		idle();

		Intent installer = nextStarted(screen);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer is pointed at data whose string ends with the saved file's name.
		assertTrue(installer.getDataString(), installer.getDataString().endsWith("app.apk"));
	}

	@Test
	public void otherAppsAreOpenedWithWhatThePageGives() throws Exception {
		BaseActivity screen = AppHost.start();
		ExtendWNInterface page = AppHost.nativeOf(screen);

		// wnCallPhone places the call directly with ACTION_CALL, while wnDirectTel below only
		// opens the dialer with ACTION_DIAL.
		page.wnCallPhone("0101234");
		Intent call = nextStarted(screen);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0101234", call.getDataString());
		page.wnDirectTel("0105678");
		assertEquals(Intent.ACTION_DIAL, nextStarted(screen).getAction());

		// Numbers come as a JSON array, and each one is followed by a semicolon: 111 and 222 give
		// smsto:111;222;.
		page.wnSendSms("{\"phoneNumbers\":[\"111\",\"222\"]}", "hello");
		Intent sms = nextStarted(screen);
		assertEquals("smsto:111;222;", sms.getDataString());
		assertEquals("hello", sms.getStringExtra("sms_body"));

		page.wnMailTo("{\"to\":[\"a@example.com\"]}", "subject", "body");
		// The started intent carries the mail intent in its EXTRA_INTENT extra, so the addresses
		// and subject are read from the inner intent.
		Intent mail = nextStarted(screen).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("a@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		page.wnConnetToMap("geo:37.5,127.0");
		assertEquals("geo:37.5,127.0", nextStarted(screen).getDataString());
		page.wnConnetToAppStore("com.example.user");
		assertEquals("market://details?id=com.example.user", nextStarted(screen).getDataString());

		// A launcher activity is registered for the package so that the package manager can
		// resolve a main intent for it.
		install(screen, "com.example.user", ApplicationInfo.FLAG_INSTALLED);
		ShadowPackageManager packages = shadowOf(screen.getPackageManager());
		ComponentName main = new ComponentName("com.example.user", "com.example.user.Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
		// The second argument reaches the launched app as the string extra param.
		assertTrue(page.wnExcuteOtherApp("com.example.user", "k=v"));
		Intent other = nextStarted(screen);
		assertEquals(main, other.getComponent());
		assertEquals("k=v", other.getStringExtra("param"));

		// A string no installed app handles returns false, and nothing is started.
		assertFalse("no app handles it", page.wnExcuteOtherApp("nohandler://open", ""));
		assertNull(nextStarted(screen));
	}

	@Test
	public void torchVibrationAndKeyboardReachTheDevice() throws Exception {
		BaseActivity screen = AppHost.start();
		ExtendWNInterface page = AppHost.nativeOf(screen);
		// Without the camera flash feature the call answers NS before touching any camera.
		assertEquals("NS", page.wnControlFlash("on"));

		// Declares the flash feature and adds one camera, id 0, with default characteristics, so
		// the torch can be switched.
		shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		CameraManager cameras = (CameraManager) screen.getSystemService(Context.CAMERA_SERVICE);
		shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		assertEquals("SUCCESS", page.wnControlFlash("on"));
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		assertEquals("SUCCESS", page.wnControlFlash("off"));
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		assertEquals("NS", page.wnGetFlashState());

		// The duration arrives as a string and reaches the vibrator as 150 milliseconds.
		page.wnVibration("150");
		assertEquals(150, shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// Y is returned together with the soft keyboard actually shown.
		assertEquals("Y", page.wnShowKeyboard());
		assertTrue(shadowOf((InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}

	@Test
	public void screenOnAndOffReachTheTopPage() {
		BaseActivity screen = AppHost.start();
		// Once idle delivers it, the screen-off broadcast makes the top page load
		// javascript:onPause();, and screen-on loads javascript:onResume();.
		screen.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertEquals("javascript:onPause();", shadowOf(AppHost.webView(screen)).getLastLoadedUrl());
		screen.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertEquals("javascript:onResume();", shadowOf(AppHost.webView(screen)).getLastLoadedUrl());
	}

	@Test
	public void localFileProviderServesTheFileItsPathNames() throws Exception {
		BaseActivity screen = AppHost.start();
		File file = new File(screen.getFilesDir(), "note.txt");
		Files.write(file.toPath(), "memo".getBytes(StandardCharsets.UTF_8));
		Uri uri = Uri.parse("content://kr.co.pelterio.membership.localfile" + file.getAbsolutePath());
		try (InputStream in = screen.getContentResolver().openInputStream(uri)) {
			assertNotNull(in);
			assertEquals("memo", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
