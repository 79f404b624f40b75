/*
 * Exercises the app's exWN calls on a started screen. Each test calls wnCommonInterface with a
 * method name and a JSON array of arguments, then checks either the synchronous return string or
 * what the screen later hands its WebView (evaluated script or loaded URL) once the main looper
 * idles. The identity check runs in a separate activity, whose JavaScript bridge object is pulled
 * from its shadow WebView and called directly, with the answer landing on the original screen.
 */
package kr.co.pelterio.membership.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.util2.AppUtils;
import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;
import kr.co.pelterio.membership.R;
import kr.co.pelterio.membership.activity.NiceWebViewActivity;
import kr.co.pelterio.membership.implementation.ExtendWNInterface;

/** Job 12: the app's own calls, reached through Native.wnCommonInterface("exWN...", "[...]"). */
@RunWith(RobolectricTestRunner.class)
public class ExtendWNInterfaceTest {

	/**
	 * Runs work the bridge posted to the main thread; answers to the page only appear after this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the last script passed to evaluateJavascript, where permission answers go.
	 */
	private static String evaluated(BaseActivity screen) {
		return shadowOf(AppHost.webView(screen)).getLastEvaluatedJavascript();
	}

	@Test
	public void permissionsAreCheckedAndTheAnswerReachesThePageCallback() throws Exception {
		BaseActivity screen = AppHost.start();
		ExtendWNInterface page = AppHost.nativeOf(screen);
		// Nothing is granted yet, so the check answers "false".
		assertEquals("false", page.wnCommonInterface("exWNHasPermission", "[\"android.permission.CAMERA\"]"));

		// The first argument is itself a JSON array in a string, hence the double escaping; the
		// second is the page callback name.
		page.wnCommonInterface("exWNRequestPermissions", "[\"[\\\"android.permission.CAMERA\\\"]\",\"onPerm\"]");
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		// The request uses code 1000, and the grant is delivered back with that same code.
		assertEquals(1000, asked.requestCode);
		screen.onRequestPermissionsResult(1000, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		idle();
		String script = evaluated(screen);
		assertTrue(script, script.startsWith("javascript:onPerm('"));
		// Strips javascript:onPerm(' and '); to leave the JSON answer.
		JSONObject answer = new JSONObject(script.substring("javascript:onPerm('".length(), script.length() - "');".length()));
		assertEquals("SUCCESS", answer.getString("status"));
		assertEquals(Manifest.permission.CAMERA, answer.getJSONArray("granted").getString(0));

		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertEquals("true", page.wnCommonInterface("exWNHasPermission", "[\"android.permission.CAMERA\"]"));
		// A first argument that is not a JSON array yields a FAIL status.
		page.wnCommonInterface("exWNRequestPermissions", "[\"not a list\",\"onPerm\"]");
		idle();
		assertTrue(evaluated(screen), evaluated(screen).contains("\"status\":\"FAIL\""));
	}

	@Test
	public void aPermissionDialogClosedWithoutAnAnswerIsNotTakenAsGranted() throws Exception {
		BaseActivity screen = AppHost.start();
		ExtendWNInterface page = AppHost.nativeOf(screen);
		page.wnCommonInterface("exWNRequestPermissions", "[\"[\\\"android.permission.CAMERA\\\"]\",\"onPerm\"]");
		// Empty permission and result arrays, as when the dialog is dismissed, must answer FAIL.
		screen.onRequestPermissionsResult(1000, new String[0], new int[0]);
		idle();
		assertTrue(evaluated(screen), evaluated(screen).contains("\"status\":\"FAIL\""));
	}

	@Test
	public void brightnessIsSetOnTheWindowAndReset() throws Exception {
		BaseActivity screen = AppHost.start();
		// The system brightness is set to 102 first. Level 5 puts 0.5 on the window, and the
		// original setting is stored under originBrightness as 4.
		Settings.System.putInt(screen.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
		ExtendWNInterface page = AppHost.nativeOf(screen);

		page.wnCommonInterface("exWNSetScreenBrightness", "[5]");
		idle();
		assertEquals(0.5f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals("4", AppUtils.getUserConfigInfomation("originBrightness", screen));

		page.wnCommonInterface("exWNResetScreenBrightness");
		idle();
		// Reset puts BRIGHTNESS_OVERRIDE_NONE back, so the window follows the system brightness
		// again.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, screen.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void appSettingsOpenAndTestStringComesBack() throws Exception {
		BaseActivity screen = AppHost.start();
		ExtendWNInterface page = AppHost.nativeOf(screen);
		assertEquals("I received [ping]", page.wnCommonInterface("exWNTestReturnString", "[\"ping\"]"));

		page.wnCommonInterface("exWNGoAppSettings");
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings screen opens for this app through a package: URI.
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());
	}

	private static NiceWebViewActivity openNice(BaseActivity screen) throws Exception {
		AppHost.nativeOf(screen).wnCommonInterface("exWNStartNiceWebViewActivity",
				"[\"{\\\"callback\\\":\\\"onNice\\\",\\\"url\\\":\\\"http%3A%2F%2F127.0.0.1%3A8%2Fcheck\\\",\\\"param\\\":\\\"m=1\\\"}\"]");
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals("onNice", intent.getStringExtra("callback"));
		return Robolectric.buildActivity(NiceWebViewActivity.class, intent).setup().get();
	}

	private static NiceWebViewActivity.NiceJsBridge niceCheck(NiceWebViewActivity nice) {
		// The bridge is registered on wvWebView under the name nice_check.
		return (NiceWebViewActivity.NiceJsBridge) shadowOf((WebView) nice.findViewById(R.id.wvWebView)).getJavascriptInterface("nice_check");
	}

	@Test
	public void identityCheckAnswersThePageWithSuccessOrFail() throws Exception {
		BaseActivity screen = AppHost.start();
		NiceWebViewActivity nice = openNice(screen);
		niceCheck(nice).success("{\"name\":\"kim\"}");
		idle();
		// success passes its JSON through unquoted as the second argument, as in
		// onNice('SUCCESS',{"name":"kim"}), and closes the check screen; fail sends
		// onNice('FAIL','').
		assertEquals("javascript:onNice('SUCCESS',{\"name\":\"kim\"})", shadowOf(AppHost.webView(screen)).getLastLoadedUrl());
		assertTrue(nice.isFinishing());

		nice = openNice(screen);
		niceCheck(nice).fail();
		idle();
		assertEquals("javascript:onNice('FAIL','')", shadowOf(AppHost.webView(screen)).getLastLoadedUrl());

		nice = openNice(screen);
		((TextView) nice.findViewById(R.id.wvBackBtn)).performClick();
		assertTrue(nice.isFinishing());
	}
}
