/*
 * Tests local notifications scheduled through the wn2PluginPushLocal commands, checked against
 * Robolectric's AlarmManager shadow. schedule adds a message and looks up its messageUID in the
 * scheduled list. localAlarms keeps only alarms whose PendingIntent action is the package name
 * plus .LOCAL_MESSAGE_ARRIVED. Firing one such alarm must deliver onReceiveAndroidNotification
 * carrying that entry's MESSAGE and messageUID.
 */
package kr.co.pelterio.membership.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Local notifications the page schedules: each is an alarm whose broadcast reaches the app's
 * receiver when its time comes.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest extends ReceiveTestBase {

	@Before
	public void noneScheduled() throws Exception {
		// Clears every local notification before each test so counts such as two alarms hold.
		call("wn2PluginPushLocalCancelAll");
	}

	private JSONArray scheduled() throws Exception {
		// The list answer holds its entries under notifications, each with MESSAGE and messageUID
		// keys.
		return new JSONObject(call("wn2PluginPushLocalNotifications", "{}")).getJSONArray("notifications");
	}

	/** Schedules a message and returns the id the list gives it. */
	private String schedule(String message, String wait) throws Exception {
		// Every field is sent as a string, with ext and icon left empty.
		String answer = call("wn2PluginPushLocalSchedule", new JSONObject().put("message", message).put("ext", "")
				.put("wait", wait).put("badge", "1").put("icon", "").toString());
		assertEquals("SUCCESS", new JSONObject(answer).getString("status"));
		JSONArray list = scheduled();
		// Matches on message text, so two entries with the same text would both return the first
		// id listed.
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("MESSAGE").equals(message)) {
				return list.getJSONObject(i).getString("messageUID");
			}
		}
		throw new AssertionError(message + " is not listed");
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));
	}

	/** The local notifications' alarms, earliest first. */
	private List<ShadowAlarmManager.ScheduledAlarm> localAlarms() {
		List<ShadowAlarmManager.ScheduledAlarm> local = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// Alarms without a PendingIntent are skipped before shadowOf is used; filtering by
			// action ignores alarms set for other purposes.
			if (alarm.operation != null && (screen.getPackageName() + ".LOCAL_MESSAGE_ARRIVED").equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				local.add(alarm);
			}
		}
		// A null comparator uses ScheduledAlarm's natural order, so the "60000" wait sorts ahead
		// of "120000".
		local.sort(null);
		return local;
	}

	@Test
	public void eachScheduledNotificationReachesThePageAndTheNotificationsAtItsTime() throws Exception {
		String pill = schedule("약 드실 시간", "60000");
		schedule("산책 시간", "120000");
		List<ShadowAlarmManager.ScheduledAlarm> pending = localAlarms();
		assertEquals(2, pending.size());

		// fireAlarm sends the alarm's broadcast to the app's receiver.
		alarms().fireAlarm(pending.get(0));
		JSONObject first = awaitScript("onReceiveAndroidNotification");
		assertEquals("약 드실 시간", first.getString("MESSAGE"));
		assertEquals(pill, first.getString("messageUID"));
		alarms().fireAlarm(pending.get(1));
		assertEquals("산책 시간", awaitScript("onReceiveAndroidNotification", 2).getString("MESSAGE"));
		List<Notification> shown = notifications();
		assertEquals(2, shown.size());
	}

	@Test
	public void cancelDropsOneAndPresentFiresOneNow() throws Exception {
		String pill = schedule("약 드실 시간", "60000");
		String walk = schedule("산책 시간", "120000");

		// Cancelling walk removes it from both the scheduled list and the alarms.
		call("wn2PluginPushLocalCancel", new JSONObject().put("messageUID", walk).toString());
		assertEquals(1, scheduled().length());
		assertEquals(1, localAlarms().size());

		// Present moves pill's alarm to a time at or before now; once it fires, the scheduled list
		// is empty.
		call("wn2PluginPushLocalPresent", new JSONObject().put("messageUID", pill).toString());
		ShadowAlarmManager.ScheduledAlarm now = localAlarms().get(0);
		assertEquals(true, now.triggerAtTime <= System.currentTimeMillis());
		alarms().fireAlarm(now);
		assertEquals(pill, awaitScript("onReceiveAndroidNotification").getString("messageUID"));
		assertEquals(0, scheduled().length());

		// A second cancel of walk answers FAIL because it is no longer listed.
		assertEquals("FAIL", new JSONObject(call("wn2PluginPushLocalCancel", new JSONObject().put("messageUID", walk).toString())).getString("status"));
	}
}
