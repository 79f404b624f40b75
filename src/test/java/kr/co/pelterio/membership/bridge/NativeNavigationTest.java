/*
 * Robolectric tests drive the bridge's navigation calls. Pages open in a new BaseActivity with
 * RequestParams in the PARAMS extra, and going back hands a parameter to the screen below. Native
 * activities start by class name, pages are replaced or moved in the same WebView, tab pages are
 * pushed and popped, and the page stack is listed and trimmed. A started intent is replayed
 * through open, which builds a real BaseActivity as the system would. idle drains the main looper
 * so loads posted by the bridge land before loaded reads the last URL. assertServed fetches a
 * loaded page from the local server and compares it with the asset.
 */
package kr.co.pelterio.membership.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.RequestParams;
import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;
import kr.co.pelterio.membership.activity.NiceWebViewActivity;
import kr.co.pelterio.membership.implementation.ExtendWNInterface;
import m.client.android.library.core.customview.MPWebView;

/** Jobs 1-3 of the page's Native bridge: screens, tab pages and the page stack. */
@RunWith(RobolectricTestRunner.class)
public class NativeNavigationTest {

	/**
	 * Runs work queued on the main looper, where the bridge posts its page loads and back
	 * handling.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the last URL loaded into whichever web view AppHost reports as current, which changes
	 * as tab pages are pushed and popped.
	 */
	private static String loaded(BaseActivity screen) {
		return shadowOf(AppHost.webView(screen)).getLastLoadedUrl();
	}

	/** Starts the web screen the intent asks for, as the system would. */
	private static BaseActivity open(Intent intent) {
		// setup runs the activity through create, start and resume, so the screen has loaded its
		// page before it is returned.
		return Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
	}

	@Test
	public void pageOpensInNewScreenWithItsParametersAndBackHandsTheBackParameterOn() throws Exception {
		BaseActivity first = AppHost.start();
		// The param string is query-style; its pairs become parameters of the new page.
		String status = AppHost.nativeOf(first).wn2PageHtml("{\"url\":\"next.html\",\"param\":\"a=1&b=2\"}");
		assertEquals("SUCCESS", new JSONObject(status).getString("status"));

		// The page is started for a result, which is how the back step below reaches the first
		// screen.
		Intent next = shadowOf(first).getNextStartedActivityForResult().intent;
		assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
		RequestParams params = (RequestParams) next.getSerializableExtra("PARAMS");
		// A relative url is turned into a path ending in /res/www/html/next.html.
		assertTrue((String) params.getParam("TARGET_URL"), ((String) params.getParam("TARGET_URL")).endsWith("/res/www/html/next.html"));

		BaseActivity second = open(next);
		ExtendWNInterface page = AppHost.nativeOf(second);
		assertTrue(loaded(second), loaded(second).endsWith("/res/www/html/next.html"));
		assertEquals("2", page.wnGetParameter("b"));

		// Going back with param r=9 finishes the second screen.
		page.wn2PageBack("{\"param\":\"r=9\",\"animation\":\"NONE\"}");
		idle();
		assertTrue(second.isFinishing());
		// Robolectric does not route a finished activity's result, so it is delivered by hand; the
		// result intent is empty, yet r=9 still reaches the first page, so the back parameter
		// travels outside that intent.
		shadowOf(first).receiveResult(next, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals("9", AppHost.nativeOf(first).wnGetParameter("r"));
		// Returning to the first screen makes its page run onRestorePage().
		assertEquals("javascript:onRestorePage();", loaded(first));
	}

	@Test
	public void nativeScreenOpensByClassNameAndAnUnknownOneFails() throws Exception {
		BaseActivity screen = AppHost.start();
		ExtendWNInterface page = AppHost.nativeOf(screen);

		// An unknown class name answers FAIL and starts no activity.
		JSONObject result = new JSONObject(page.wn2PageActivity("{\"className\":\"NoSuchActivity\",\"param\":\"a=1\"}"));
		assertEquals("FAIL", result.getString("status"));
		assertNull(shadowOf(screen).getNextStartedActivity());

		result = new JSONObject(page.wn2PageActivity("{\"className\":\"NiceWebViewActivity\",\"param\":\"a=1\"}"));
		assertEquals("SUCCESS", result.getString("status"));
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(NiceWebViewActivity.class.getName(), started.getComponent().getClassName());
		// The page's param is passed in RequestParams under the PARAMETERS key.
		assertEquals("a=1", ((RequestParams) started.getSerializableExtra("PARAMS")).getParam("PARAMETERS"));

		// The positional form of the call starts the same activity with the same kind of
		// parameters.
		page.wnRequestMoveToNativeActivity("NiceWebViewActivity", "c=3", "NEW_SCR", "NONE", "DEFAULT");
		started = shadowOf(screen).getNextStartedActivity();
		assertEquals(NiceWebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("c=3", ((RequestParams) started.getSerializableExtra("PARAMS")).getParam("PARAMETERS"));
	}

	@Test
	public void replaceLoadsTheNewPageInTheSameWebViewWithItsQueryAsParameters() {
		BaseActivity screen = AppHost.start();
		ExtendWNInterface page = AppHost.nativeOf(screen);
		// This parameter belongs to the page before the replace; afterwards it reads as an empty
		// string, not null.
		page.wnPutParameter("old", "1");

		page.wn2PageReplace("{\"url\":\"other.html?q=1\"}");
		idle();
		// The replace is a document.location.replace script with an absolute local server URL, and
		// the query is cut off the URL and kept as parameters (q=1).
		assertTrue(loaded(screen), loaded(screen).contains("document.location.replace('http://127.0.0.1:"));
		assertTrue(loaded(screen), loaded(screen).contains("/res/www/html/other.html')"));
		assertEquals("1", page.wnGetParameter("q"));
		assertEquals("", page.wnGetParameter("old"));

		page.wnRequestMoveToWeb("more.html?q=2", "true");
		idle();
		// The second argument is written into the script's condition as a literal, and the move is
		// done by setting document.location.href.
		assertTrue(loaded(screen), loaded(screen).startsWith("javascript:if ('true' == 'true'){\tdocument.location.href = 'http://127.0.0.1:"));
		assertEquals("2", page.wnGetParameter("q"));
	}

	@Test
	public void tabBackShowsThePageBelowWithTheParameterAndRemovedTabsGo() throws Exception {
		BaseActivity screen = AppHost.start();
		ExtendWNInterface page = AppHost.nativeOf(screen);
		MPWebView main = AppHost.webView(screen);
		// The count is reported as a string and is 0 while only the main web view is shown.
		assertEquals("0", page.wnGetTabPageCount());

		page.wn2PageTabHtml("{\"url\":\"tab1.html\",\"param\":\"t=1\"}");
		idle();
		// Each tab page gets its own web view on top; the first one is kept to check that it is
		// shown again after going back.
		MPWebView tab1 = AppHost.webView(screen);
		page.wnTabMoveToHtmlPage("tab2.html", "t=2", "NONE");
		idle();
		assertEquals("2", page.wnGetTabPageCount());
		assertEquals("2", AppHost.webView(screen).getParameter("t"));

		// Tab back pops tab2, so the count drops from 2 to 1 and tab1 shows again, receiving
		// back=tb1.
		page.wn2PageTabBack("{\"param\":\"back=tb1\",\"animation\":\"NONE\"}");
		idle();
		assertEquals("1", page.wnGetTabPageCount());
		assertSame(tab1, AppHost.webView(screen));
		assertEquals("tb1", AppHost.nativeOf(screen).wnGetParameter("back"));

		page.wnTabMoveToHtmlPage("tab3.html", "", "NONE");
		idle();
		// After tab3 is pushed (count 2), removing tab1 by file name leaves 1, which is tab3.
		page.wnTabRemovePage("tab1.html");
		idle();
		assertEquals("1", page.wnGetTabPageCount());
		// Popping the last tab returns to the main web view with the count at 0, and the parameter
		// goes to that page.
		page.wnTabBackPage("back=m", "NONE");
		idle();
		assertEquals("0", page.wnGetTabPageCount());
		assertSame(main, AppHost.webView(screen));
		assertEquals("m", AppHost.nativeOf(screen).wnGetParameter("back"));
	}

	/** The page a script loads is served by the local server with the asset's bytes. */
	private static void assertServed(String script, String asset) throws Exception {
		// Takes the first local server URL in the script, stopping at a quote or question mark, so
		// the query and the closing quote are dropped: '…/html/index.html?x=1' gives
		// …/html/index.html.
		Matcher url = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/[^'?]*").matcher(script);
		assertTrue(script, url.find());
		HttpURLConnection connection = (HttpURLConnection) new URL(url.group()).openConnection();
		assertEquals(url.group(), 200, connection.getResponseCode());
		// The served body must match, byte for byte, the asset of the same name under
		// res/www/html.
		try (InputStream served = connection.getInputStream(); InputStream expected = RuntimeEnvironment.getApplication().getAssets().open("res/www/html/" + asset)) {
			assertArrayEquals(expected.readAllBytes(), served.readAllBytes());
		}
	}

	@Test
	public void pagesNamedRelativelyAreServedFromTheAssetsWithTheirParameters() throws Exception {
		BaseActivity first = AppHost.start();
		// The parameters are percent-encoded, member%3DM-2041%26lang%3Dko standing for
		// member=M-2041&lang=ko, and the new page reads member as M-2041.
		AppHost.nativeOf(first).wnRequestMoveToWebOnActivity("index.html", "member%3DM-2041%26lang%3Dko", "NEW_SCR", "NONE", "DEFAULT");
		BaseActivity second = open(shadowOf(first).getNextStartedActivity());
		ExtendWNInterface page = AppHost.nativeOf(second);
		assertServed(loaded(second), "index.html");
		assertEquals("M-2041", page.wnGetParameter("member"));

		// A replace with a query is served from the assets and keeps its query pairs (code=E42) as
		// parameters.
		page.wn2PageReplace("{\"url\":\"error2.html?code=E42&lang=en\"}");
		idle();
		assertServed(loaded(second), "error2.html");
		assertEquals("E42", page.wnGetParameter("code"));

		page.wnRequestMoveToWeb("index.html?again=7", "true");
		idle();
		assertServed(loaded(second), "index.html");
		assertEquals("7", page.wnGetParameter("again"));

		// Tab pages named relatively are served the same way as whole pages.
		page.wn2PageTabHtml("{\"url\":\"error2.html\",\"param\":\"t=1\"}");
		idle();
		assertServed(loaded(second), "error2.html");
		page.wnTabMoveToHtmlPage("index.html", "t=2", "NONE");
		idle();
		assertServed(loaded(second), "index.html");
	}

	@Test
	public void remoteTabPageGetsItsParametersInTheQuery() {
		BaseActivity screen = AppHost.start();
		AppHost.nativeOf(screen).wn2PageTabHtml("{\"url\":\"http://127.0.0.1:8/tab.html\",\"param\":\"t=1\"}");
		idle();
		// A remote URL is loaded as it is, not through a script, with the param appended as its
		// query: …/tab.html plus t=1 gives …/tab.html?t=1.
		assertEquals("http://127.0.0.1:8/tab.html?t=1", loaded(screen));
	}

	@Test
	public void pageStackListsFindsAndRemovesPages() throws Exception {
		BaseActivity first = AppHost.start();
		AppHost.nativeOf(first).wnRequestMoveToWebOnActivity("second.html", "x%3D1", "NEW_SCR", "NONE", "DEFAULT");
		BaseActivity second = open(shadowOf(first).getNextStartedActivity());
		ExtendWNInterface page = AppHost.nativeOf(second);
		assertEquals("1", page.wnGetParameter("x"));

		// The stack holds one entry per screen, the oldest at index 0; keys are paths starting at
		// www/html.
		JSONArray stack = new JSONArray(page.wn2InfoStack());
		assertEquals(2, stack.length());
		assertEquals("www/html/second.html", stack.getJSONObject(1).getString("key"));
		// A lookup by file name gives the stack index; a string matching no page answers
		// NOT_FOUND.
		assertEquals(1, new JSONObject(page.wnGetPageInPStack("second.html")).getInt("selectedIndex"));
		assertEquals("NOT_FOUND", new JSONObject(page.wnGetPageInPStack("7")).getString("status"));
		// prevPage names the page of the screen below.
		assertEquals("www/html/index.html", new JSONObject(page.wn2InfoEvent()).getString("prevPage"));

		// Indexes past the end of the stack answer NOT_FOUND entries, and nothing is removed.
		assertEquals("NOT_FOUND", new JSONArray(page.wnRemovePageInPStackArray("[5,6]")).getJSONObject(0).getString("status"));
		// Removing index 0 finishes the first screen and leaves a stack of one.
		JSONObject removed = new JSONObject(page.wnRemovePageInPStack("0"));
		assertEquals("www/html/index.html", removed.getString("removedPage"));
		assertTrue(first.isFinishing());
		assertEquals(1, new JSONArray(page.wn2InfoStack()).length());

		// History back on the only page left does not finish its screen.
		page.wnActionHistoryBack("", "NONE");
		idle();
		assertFalse("the last page stays", second.isFinishing());
	}
}
