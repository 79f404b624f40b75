/*
 * Tests the data side of the native interface on screens from AppHost.start: page parameters,
 * in-memory variables shared across screens, stored variables read elsewhere in the app, string
 * encryption with and without a key, app, device and locale information, background copying of
 * assets, logging, the rooting check, and calling an extension method by name. Most answers are
 * synchronous strings or JSON. Only the resource copy reports through a javascript: callback
 * loaded later into the WebView, so that test polls the main looper.
 */
package kr.co.pelterio.membership.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import app.config.AppConfigLoader;
import app.util2.Logger;
import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;
import kr.co.pelterio.membership.implementation.ExtendWNInterface;

/** Jobs 4-6, 10 and 11: parameters, variables, encryption, information, assets, log, extension calls. */
@RunWith(RobolectricTestRunner.class)
public class NativeDataTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads an asset as UTF-8 text, the reference that copied and served content is compared
	 * against.
	 */
	private static String asset(BaseActivity screen, String path) throws Exception {
		try (InputStream in = screen.getAssets().open(path)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void pageParametersAreSetListedAndRemoved() throws Exception {
		ExtendWNInterface page = AppHost.nativeOf(AppHost.start());
		page.wnPutParameter("a", "1");
		page.wnSetParameter("b", "2");
		assertEquals("1", page.wnGetParameter("a"));
		// A missing key answers "" rather than failing. The listing holds a values object and a
		// keys array.
		assertEquals("", page.wnGetParameter("missing"));
		assertEquals("2", new JSONObject(page.wnListAllParameters()).getJSONObject("values").getString("b"));

		page.wnRemoveParameter("a");
		assertEquals("", page.wnGetParameter("a"));
		page.wnRemoveAllParameter();
		assertEquals(0, new JSONObject(page.wnListAllParameters()).getJSONArray("keys").length());
	}

	@Test
	public void memoryVariablesOutliveTheScreen() throws Exception {
		ExtendWNInterface page = AppHost.nativeOf(AppHost.start());
		page.wnSetVariable("user", "kim");
		page.wnSetVariable("tmp", "x");
		page.wn2DataRemoveGlobal("tmp");

		// A second screen reads what the first one set, so these variables outlive a single
		// screen; removing and resetting also apply across screens.
		ExtendWNInterface other = AppHost.nativeOf(AppHost.start());
		assertEquals("kim", other.wnGetVariable("user"));
		assertEquals("", other.wnGetVariable("tmp"));
		assertTrue(new JSONObject(other.wnListAllVariables()).getJSONObject("values").has("user"));
		other.wnResetAllVariables();
		assertEquals("", other.wnGetVariable("user"));
	}

	@Test
	public void storedVariablesReachTheAppThatReadsThem() throws Exception {
		BaseActivity screen = AppHost.start();
		ExtendWNInterface page = AppHost.nativeOf(screen);
		page.wnSetVariableToStorage("CACHE_ENABLE", "true");
		page.wnSetVariableToStorage("theme", "dark");
		assertEquals("dark", page.wnGetVariableFromStorage("theme"));
		assertEquals("dark", new JSONObject(page.wnListAllStorageVariables()).getJSONObject("values").getString("theme"));

		// WNInterfaceManager reads CACHE_ENABLE when it sets up the next screen's WebView.
		page.wn2PageHtml("{\"url\":\"next.html\"}");
		Intent next = shadowOf(screen).getNextStartedActivity();
		BaseActivity second = Robolectric.buildActivity(BaseActivity.class, next).setup().get();
		assertEquals(WebSettings.LOAD_DEFAULT, AppHost.webView(second).getSettings().getCacheMode());

		page.wn2DataRemoveStorage("theme");
		assertEquals("", page.wnGetVariableFromStorage("theme"));
		// Reset answers a JSON status and clears every stored key, CACHE_ENABLE included.
		assertEquals("SUCCESS", new JSONObject(page.wnResetAllStorageVariables()).getString("status"));
		assertEquals("", page.wnGetVariableFromStorage("CACHE_ENABLE"));
	}

	@Test
	public void encryptedStringsDecryptToTheOriginal() {
		ExtendWNInterface page = AppHost.nativeOf(AppHost.start());
		String text = "회원 1234";
		String sealed = page.wnEncryptString(text);
		assertFalse(sealed.contains("1234"));
		assertEquals(text, page.wnDecryptString(sealed));
		assertEquals(text, page.wnDecryptString(page.wnEncryptString(text, "", ""), "", ""));

		// 16 characters give the 128-bit key AES-128 needs. Decrypting with a different key
		// answers "" instead of throwing.
		String key = "0123456789abcdef";
		String withKey = page.wn2EncryptString(text, key, "AES-128");
		assertEquals(text, page.wn2DecryptString(withKey, key, "AES-128"));
		assertEquals("", page.wn2DecryptString(withKey, "fedcba9876543210", "AES-128"));
	}

	@Test
	public void appDeviceAndLocaleInformationComeFromTheDevice() throws Exception {
		BaseActivity screen = AppHost.start();
		ExtendWNInterface page = AppHost.nativeOf(screen);

		JSONObject app = new JSONObject(page.wn2InfoApp());
		assertEquals(screen.getPackageName(), app.getJSONObject("app").getString("id"));
		assertEquals("www/html/index.html", app.getJSONObject("manifest").getString("startpage"));
		assertEquals("Membership", new JSONObject(page.wnMorpheusInfo()).getJSONObject("manifest").getJSONObject("manifest").getString("app-name"));

		JSONObject device = new JSONObject(page.wn2InfoDevice());
		assertEquals(Build.MODEL, device.getString("model"));
		assertEquals(page.wnGetDisplayWidth(), device.getJSONObject("display").getString("width"));
		assertEquals(Build.MODEL, new JSONObject(page.wn2InfoPhone()).getString("model"));
		assertEquals(page.wnGetDisplayHeight(), new JSONObject(page.wnGetDeviceInfoByJson()).getString("DEVINFO_DISP_HEIGHT"));
		assertTrue(new JSONObject(page.wnMemoryInfo()).getLong("heap_max") > 0);
		assertEquals("PORT", page.wnGetOrientation());
		assertEquals(AppConfigLoader.getInstance().g_strRootDir, new JSONObject(page.wnGetResourcePath("DOC")).getString("path"));
		assertEquals("ERROR", new JSONObject(page.wnGetResourcePath("X")).getString("status"));

		assertTrue(page.wnSetLocale("ko_KR").endsWith("/res/www/js/locale/ko_KR.js"));
		assertEquals("ko_KR", page.wn2LocaleGet());
		assertTrue(page.wn2LocaleSet("en").endsWith("/res/www/js/locale/en.js"));
		assertEquals("en", page.wnGetLocale());
		assertTrue(page.wnGetLocaleFilePath().endsWith("/locale/en.js"));
	}

	@Test
	public void assetsAreCopiedWithProgressAndTheirTextIsRead() throws Exception {
		// Registers the data directory with 10000 blocks total, free and available, so any
		// free-space check before the copy sees room.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
		BaseActivity screen = AppHost.start();
		ExtendWNInterface page = AppHost.nativeOf(screen);

		page.wnCopyResourceFiles("res/www/html", "res/www/html", "1");
		String last = "";
		// The copy runs in the background. This polls up to 100 times at 20 ms, about 2 seconds,
		// until the CBCopyResourceFiles callback URL appears.
		for (int i = 0; i < 100 && !last.startsWith("javascript:CBCopyResourceFiles("); i++) {
			Thread.sleep(20);
			idle();
			last = shadowOf(AppHost.webView(screen)).getLastLoadedUrl();
		}
		assertEquals("javascript:CBCopyResourceFiles('SUCCESS');", last);
		File copied = new File(screen.getFilesDir(), "res/www/html/index.html");
		assertEquals(asset(screen, "res/www/html/index.html"), new String(Files.readAllBytes(copied.toPath()), StandardCharsets.UTF_8));
		// After a copy, the stored document location becomes INT.
		assertEquals("INT", page.wnGetVariableFromStorage("CF_DEFAULT_DOCUMENT_LOCATION"));

		assertEquals(asset(screen, "res/www/html/index.html"), page.wnGetEncryptedFileString("/www/html/index.html"));
		assertEquals("", page.wnImportEncryptedJS("/www/html/index.html"));
		// wnImportEncryptedJS answers "" for the HTML file, while in develop mode it returns the
		// script's text. The flag lives on the shared config singleton, so finally resets it for
		// the tests that follow.
		AppConfigLoader.getInstance().g_bDevelopMode = true;
		try {
			assertEquals(asset(screen, "wni/wnInterface.js"), page.wnImportEncryptedJS("/wni/wnInterface.js"));
		} finally {
			AppConfigLoader.getInstance().g_bDevelopMode = false;
		}
	}

	@Test
	public void anEmptySourceIsReportedOnceAndCopiesNothing() throws Exception {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
		BaseActivity screen = AppHost.start();
		// An empty source must answer FAIL after 300 ms and one idle, and must create nothing at
		// the target.
		AppHost.nativeOf(screen).wnCopyResourceFiles("", "x", "0");
		Thread.sleep(300);
		idle();
		assertEquals("javascript:CBCopyResourceFiles('FAIL');", shadowOf(AppHost.webView(screen)).getLastLoadedUrl());
		assertFalse(new File(screen.getFilesDir(), "x").exists());
	}

	@Test
	public void logGoesOutAtThePagesLevelWhenDebugLoggingIsStored() {
		ExtendWNInterface page = AppHost.nativeOf(AppHost.start());
		page.wnSetVariableToStorage("KEY_USE_DEBUG_LOGGER", "true");
		Logger.setUseLogging("ERROR");
		try {
			page.wnLog("PAGE", "below the level", "I");
			page.wnLog("PAGE", "it failed", "e");
		} finally {
			Logger.setUseLogging("N");
		}
		assertEquals(1, ShadowLog.getLogsForTag("PAGE").size());
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("PAGE").get(0).type);
		assertEquals("it failed", ShadowLog.getLogsForTag("PAGE").get(0).msg);
	}

	@Test
	public void rootingCheckWithoutItsListTreatsTheDeviceAsRootedAndWarnsOnRequest() {
		ExtendWNInterface page = AppHost.nativeOf(AppHost.start());
		assertTrue(page.wnRootingCheck("N"));
		// Each check answers true. Only Y shows a warning, found by comparing the latest dialog
		// with the one before the call.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(page.wnRootingCheck("Y"));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning != before && warning.isShowing());
		assertEquals("종료", warning.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void extendInterfaceMethodIsCalledByName() {
		ExtendWNInterface page = AppHost.nativeOf(AppHost.start());
		// The method is found by name and given the parameters array; an unknown name answers "".
		assertEquals("I received [hi]", page.wnExtendWNInterface("exWNTestReturnString", "{\"parameters\":[\"hi\"]}"));
		assertEquals("", page.wnExtendWNInterface("exWNNoSuchMethod", "{\"parameters\":[\"hi\"]}"));
	}
}
