/*
 * Drives the popup bridge calls, answers each dialog as a person would, and reads the script the
 * app loaded into the web view to see what the page was told. shownDialog and lastScript first
 * drain the main looper, so dialogs and scripts posted to the main thread are visible. The base
 * class's awaitScript and awaitArgument serve where a reply may arrive later. Date picker replies
 * put an id before the JSON text, which awaitArgumentAfterId skips.
 */
package kr.co.pelterio.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: confirm, list dialogs, date and time pickers, toasts; the test is the person tapping. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest extends MediaTestBase {

	private AlertDialog shownDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails unless the latest dialog is still on screen; the cast fails if it is not an
		// AlertDialog.
		assertTrue(dialog.isShowing());
		return (AlertDialog) dialog;
	}

	private String lastScript() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(AppHost.webView(screen)).getLastLoadedUrl();
	}

	@Test
	public void confirmAnswersWithTheTappedButton() throws Exception {
		// With waitUntilDone N the bridge call returns without waiting for a button.
		call("wn2PopupConfirm", "[{\"title\":\"Q\",\"message\":\"Go?\",\"waitUntilDone\":\"N\","
				+ "\"buttons\":[{\"title\":\"Yes\",\"cbFuncName\":\"onYes\"},{\"title\":\"Later\",\"cbFuncName\":\"onLater\"}]}]");

		// The second button of the list is the neutral one.
		shownDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The tapped button's callback is evaluated and called with that button's index, here 1.
		assertEquals("javascript:eval(onLater)(1);", lastScript());
	}

	@Test
	public void normalListAnswersTheChosenItemAndCancel() throws Exception {
		String list = "[{\"title\":\"Apple\",\"value\":\"a\"},{\"title\":\"Pear\",\"value\":\"p\"}]";
		call("wn2PopupList", "[{\"mode\":\"NORMAL\",\"title\":\"Fruit\",\"list\":" + list + ",\"cancelable\":\"Y\",\"selected\":\"0\",\"callback\":\"onFruit\"}]");
		assertTrue(shadowOf(shownDialog()).isCancelable());
		// Item 1 is Pear, whose value is "p".
		shadowOf(shownDialog()).clickOnItem(1);
		// Replies go through the fixed page function WNCBNormalChoiceListPopup, with the page's
		// callback name as its last argument.
		JSONObject chosen = (JSONObject) awaitArgument("WNCBNormalChoiceListPopup");
		assertEquals("p", chosen.getString("selectedVal"));
		assertTrue(lastScript().endsWith(", onFruit)"));

		call("wn2PopupList", "[{\"mode\":\"NORMAL\",\"title\":\"Fruit\",\"list\":" + list + ",\"cancelable\":\"Y\",\"selected\":\"0\",\"callback\":\"onFruit\"}]");
		// The negative button makes the same function get a CANCEL status.
		shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("CANCEL", ((JSONObject) awaitArgument("WNCBNormalChoiceListPopup")).getString("status"));

		// An empty list is refused at once with FAIL, and no dialog is shown.
		JSONObject empty = new JSONObject(call("wn2PopupList", "[{\"mode\":\"NORMAL\",\"title\":\"\",\"list\":[],\"cancelable\":\"Y\"}]"));
		assertEquals("FAIL", empty.getString("status"));
	}

	@Test
	public void aListClosedWithTheBackKeyLetsTheNextListShow() throws Exception {
		String request = "[{\"mode\":\"NORMAL\",\"title\":\"Fruit\",\"list\":[{\"title\":\"Apple\",\"value\":\"a\"}],\"cancelable\":\"Y\",\"selected\":\"0\",\"callback\":\"onFruit\"}]";
		call("wn2PopupList", request);
		AlertDialog first = shownDialog();
		// cancel is what the back key does; the idle lets cancel and dismiss listeners run.
		first.cancel();
		shadowOf(Looper.getMainLooper()).idle();

		call("wn2PopupList", request);
		// The second call must show a new dialog, not leave the cancelled one as the latest.
		assertTrue(shownDialog() != first);
	}

	@Test
	public void multiChoiceListAnswersTheCheckedItems() throws Exception {
		// selected is a JSON array in a string, so item A starts out checked.
		call("wn2PopupList", "[{\"mode\":\"MULTI\",\"title\":\"Pick\",\"cancelable\":\"Y\",\"selected\":\"[0]\","
				+ "\"list\":[{\"title\":\"A\",\"value\":\"1\"},{\"title\":\"B\",\"value\":\"2\"},{\"title\":\"C\",\"value\":\"3\"}],"
				+ "\"buttons\":[{\"title\":\"OK\",\"cbFuncName\":\"onPicked\"}]}]");
		AlertDialog dialog = shownDialog();
		// Checks C; B is never touched, so the OK reply should list A and C only.
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		JSONObject picked = (JSONObject) awaitArgument("WNCBMultiChoicePopup");
		String checked = picked.getJSONArray("selectedListInfo").toString();
		assertTrue(checked, checked.contains("\"value\":\"1\"") && checked.contains("\"value\":\"3\"") && !checked.contains("\"value\":\"2\""));
		assertTrue(lastScript().endsWith(", onPicked)"));
	}

	@Test
	public void spinnerDatePickerAnswersTheChangedDate() throws Exception {
		// The call answers PROCESSING at once; the date comes later through WNResponseDatePicker.
		String sync = call("wn2PopupRequestDatePicker", "[{\"callback\":\"onDate\",\"dateType\":\"YMD\",\"initDate\":\"20240315\","
				+ "\"minDate\":\"20000101\",\"maxDate\":\"20301231\",\"interval\":\"0\",\"mode\":\"spinner\"}]");
		assertEquals("PROCESSING", new JSONObject(sync).getString("status"));
		AlertDialog dialog = shownDialog();
		int day = app.getResources().getIdentifier("day", "id", app.getPackageName());
		int increment = app.getResources().getIdentifier("increment", "id", app.getPackageName());
		// One tap on the day spinner's increment button moves 15 to 16.
		dialog.findViewById(day).findViewById(increment).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		String script = awaitScript("WNResponseDatePicker");
		assertTrue(script, script.startsWith("javascript:WNResponseDatePicker(\"onDate\", "));
		// The reply reads WNResponseDatePicker("onDate", "<json>"), so the JSON arrives as a
		// quoted string after the id.
		JSONObject date = new JSONObject((String) awaitArgumentAfterId(script)).getJSONObject("dateInfo");
		assertEquals("2024", date.getString("yyyy"));
		assertEquals("03", date.getString("MM"));
		assertEquals("16", date.getString("dd"));
	}

	@Test
	public void timePickerAnswersHoursAndMinutes() throws Exception {
		// The older call with type HM24 and initDate 0930 should report 09 and 30 unchanged when
		// confirmed.
		call("wnRequestDatePickerEx", "[{\"callBackFuncName\":\"onTime\",\"type\":\"HM24\",\"initDate\":\"0930\",\"lowdate\":\"\",\"maxdate\":\"\",\"focusType\":\"\"}]");
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		JSONObject time = new JSONObject((String) awaitArgumentAfterId(awaitScript("WNResponseDatePicker"))).getJSONObject("dateInfo");
		assertEquals("09", time.getString("HH"));
		assertEquals("30", time.getString("mm"));
	}

	@Test
	public void calendarAndPlainDatePickerAnswerTheSameWayAsTheSpinner() throws Exception {
		// The object is left unclosed so each call can append its own mode or close it.
		String request = "{\"callback\":\"onDay\",\"dateType\":\"YMD\",\"initDate\":\"20240102\",\"minDate\":\"\",\"maxDate\":\"\",\"interval\":\"0\"";
		call("wn2PopupRequestDatePicker", "[" + request + ",\"mode\":\"calendar\"}]");
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String script = awaitScript("WNResponseDatePicker");
		assertTrue(script, script.startsWith("javascript:WNResponseDatePicker(\"onDay\", "));
		assertEquals("02", new JSONObject((String) awaitArgumentAfterId(script)).getJSONObject("dateInfo").getString("dd"));

		call("wn2PopupRequestDatePicker", "[" + request + ",\"mode\":\"calendar\"}]");
		// Cancelling still calls WNResponseDatePicker for the callback, with text containing
		// "cancel.".
		shownDialog().cancel();
		assertTrue(lastScript().startsWith("javascript:WNResponseDatePicker(\"onDay\", "));
		assertTrue(lastScript().contains("cancel."));

		// wn2PopupDatePicker takes the same request without a mode, and its reply carries month 01
		// from 20240102.
		call("wn2PopupDatePicker", "[" + request + "}]");
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("01", new JSONObject((String) awaitArgumentAfterId(awaitScript("WNResponseDatePicker"))).getJSONObject("dateInfo").getString("MM"));
	}

	@Test
	public void calendarPickerWithoutAnInitialDateOpensOnToday() throws Exception {
		// With an empty initDate the picker opens on today, so only the year is compared.
		call("wn2PopupRequestDatePicker", "[{\"callback\":\"onDay\",\"dateType\":\"YMD\",\"initDate\":\"\",\"minDate\":\"\",\"maxDate\":\"\",\"interval\":\"0\",\"mode\":\"calendar\"}]");
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JSONObject date = new JSONObject((String) awaitArgumentAfterId(awaitScript("WNResponseDatePicker"))).getJSONObject("dateInfo");
		assertEquals(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)), date.getString("yyyy"));
	}

	@Test
	public void instantMessageShowsAToast() throws Exception {
		call("wn2PopupInstance", "[{\"message\":\"Saved\",\"showTime\":\"SHORT\"}]");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	/** The JSON text after the id in WNResponseDatePicker(id, "json"). */
	private static Object awaitArgumentAfterId(String script) throws Exception {
		// Takes the text after the first ", ", which follows the quoted id. JSONTokener then reads
		// only the next quoted string, leaving the closing parenthesis.
		String rest = script.substring(script.indexOf(", ") + 2);
		return new org.json.JSONTokener(rest).nextValue();
	}
}
