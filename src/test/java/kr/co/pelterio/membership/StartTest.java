/*
 * Checks the app's start under Robolectric through AppHost. launch shows the licence notice with
 * nothing started yet; confirm opens the web screen, which loads its start page over HTTP from a
 * local server on 127.0.0.1. Other tests check what a start reads back: a stored inset setting, a
 * deep link page, and an encrypted session variable restored from saved state.
 */
package kr.co.pelterio.membership;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.config.AppConfigLoader;
import app.util2.AppUtils;
import app.webview.NavigationStack;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsLicenceNoticeThenStartPageFromLocalServer() throws Exception {
		AlertDialog notice = AppHost.launch(null);
		assertNotNull(notice);
		assertTrue(notice.isShowing());
		TextView message = notice.findViewById(android.R.id.message);
		assertTrue(message.getText().toString().contains("라이선스"));
		// No activity may be started until the notice is confirmed.
		assertNull("nothing opens before the confirm", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		BaseActivity screen = AppHost.confirm(notice);
		assertSame(screen, NavigationStack.getInstance().getTopActivity());
		assertNotNull(AppHost.nativeOf(screen));
		assertFalse("a file page reaches no other origin", AppHost.webView(screen).getSettings().getAllowUniversalAccessFromFileURLs());

		String url = shadowOf(AppHost.webView(screen)).getLastLoadedUrl();
		int port = AppConfigLoader.getInstance().g_nPort;
		// The port comes from the loaded config's g_nPort, and the start page sits under
		// /res/www/html/index.html on that server.
		assertEquals("http://127.0.0.1:" + port + "/res/www/html/index.html", url);

		assertServedAsAsset("res/www/html/index.html");
		// The script the start page loads, served with its line breaks.
		assertServedAsAsset("wni/wnInterface.js");
	}

	private static void assertServedAsAsset(String path) throws Exception {
		// The URL path is the asset path, and the bytes must match the asset exactly, so the
		// server neither rewrites nor re-encodes the file.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + AppConfigLoader.getInstance().g_nPort + "/" + path).openConnection();
		assertEquals(200, connection.getResponseCode());
		try (InputStream served = connection.getInputStream(); InputStream asset = RuntimeEnvironment.getApplication().getAssets().open(path)) {
			assertArrayEquals(asset.readAllBytes(), served.readAllBytes());
		}
	}

	@Test
	public void insetSettingStoredByThePageShapesTheNextStart() {
		// The first screen stores SET_INSET=false, and only the second start reads it, which
		// leaves both system bars transparent.
		AppHost.nativeOf(AppHost.start()).wnSetVariableToStorage("SET_INSET", "false");
		Window window = AppHost.start().getWindow();
		assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
		assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
	}

	@Test
	public void deepLinkPageReachesThePage() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pelterio://membership?page=x"));
		BaseActivity screen = AppHost.confirm(AppHost.launch(link));

		// The deep link's page value x reaches the page as deepLink("x") only after a delay, so
		// the looper is run 600 ms ahead. The stored value is cleared afterwards, so a later start
		// does not repeat it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		String script = shadowOf(AppHost.webView(screen)).getLastEvaluatedJavascript();
		assertTrue(script, script.contains("deepLink(\"x\")"));
		assertEquals("the stored page is used once", "", AppUtils.getVariableFromStorage("deepLinkPage", screen));
	}

	@Test
	public void encryptedSessionVariableSurvivesSavedState() {
		ActivityController<BaseActivity> controller = AppHost.confirmController(AppHost.launch(null));
		BaseActivity screen = controller.get();
		String sessionKey = AppUtils.getSessionKey(screen);
		AppUtils.setVariable(sessionKey, "s3ss10n", true);
		// Neither the plain variable listing nor the raw internal value may contain the text.
		assertFalse("stored encrypted", AppConfigLoader.getInstance().listAllVariables().contains("s3ss10n")
				|| AppConfigLoader.getInstance().getInternalVariable(sessionKey).contains("s3ss10n"));

		Bundle state = new Bundle();
		// Saves the state, clears the variable, then builds a new screen from that state; the
		// value must come back from the bundle.
		controller.saveInstanceState(state);
		AppUtils.setVariable(sessionKey, "", true);
		Robolectric.buildActivity(BaseActivity.class, controller.getIntent()).setup(state);
		assertEquals("s3ss10n", AppUtils.getVariable(sessionKey, true));
	}
}
