package kr.co.pelterio.membership;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.webview.NavigationStack;

/**
 * The start command (README): runs the app in its host, Robolectric, from the launcher the
 * manifest names, and prints what the screen shows. The confirm tap on the licence notice is the
 * person's part, done here as the host. Not part of the test run: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		AlertDialog notice = AppHost.launch(null);
		System.out.println("== Launcher: " + Startup.class.getName());
		System.out.println("Dialog: " + shadowOf(notice).getTitle() + " / " + shadowOf(notice).getMessage());
		System.out.println("Button: " + notice.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " (pressed by the host)");

		BaseActivity screen = AppHost.confirm(notice);
		System.out.println("== On top: " + NavigationStack.getInstance().getTopActivity().getClass().getName());
		String url = shadowOf(AppHost.webView(screen)).getLastLoadedUrl();
		System.out.println("WebView loaded: " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			String page = new String(in.readAllBytes(), "UTF-8");
			System.out.println("Local server answered " + connection.getResponseCode() + " with " + page.length() + " chars:");
			System.out.println(page);
		}
	}
}
