/*
 * Drives geofencing end to end from the page's `Native` bridge: each test starts the app through
 * AppHost, has the page call exWNStartGeofencingService with JSON settings, then builds
 * GeofencingService itself from the intent the app started, because Robolectric only records
 * started services. Fixes are either set as the GPS last known location or delivered with
 * simulateLocation, and the service's timers run when the test idles the main looper for a given
 * span. Every finished Volley request bumps a counter, so awaitFinished can wait for a total
 * before reading what the server recorded in listRequests and pushRequests. setUp must run before
 * each test: it registers that counter and shifts the default time zone, both of which tearDown
 * undoes, along with stopping the server and resetting the static DEBUG_TOAST flag.
 */
package kr.co.pelterio.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.android.volley.RequestQueue;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import app.geofence.util.GeofencePrefs;
import app.geolocation.VolleySingleton;
import geolocation.GeolocationServer;
import kr.co.zenmedor.lib.geofencing.GeofencingService;

/**
 * The page's geofencing service against the geolocation server stand-in on loopback, with fixes
 * given through Robolectric's location manager and the timers run by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

	/**
	 * Every fix in these tests sits at or near this point, and the events are placed by metre
	 * offsets from it.
	 */
	private static final double LAT = 37.5665;
	private static final double LNG = 126.9780;
	/** About one metre of latitude in degrees. */
	private static final double M = 1 / 111195.0;
	/**
	 * Passed to the service in milliseconds; tests idle the looper by sums of these values to
	 * reach its refresh and push timers.
	 */
	private static final int LOCATION_PERIOD = 45_000;
	private static final int PUSH_PERIOD = 60_000;

	private GeolocationServer server;
	private Application app;
	private LocationManager locations;
	private TimeZone zone;
	/**
	 * A fresh test instance starts at zero, so the count covers only the requests of the running
	 * test.
	 */
	private final AtomicInteger finished = new AtomicInteger();
	/**
	 * Registered on the shared singleton queue, so it sees the service's list and push requests
	 * alike.
	 */
	private final RequestQueue.RequestFinishedListener<Object> counter = request -> finished.incrementAndGet();

	@Before
	public void setUp() throws Exception {
		// A new server per test, so its recorded requests and events never carry over.
		server = new GeolocationServer();
		app = RuntimeEnvironment.getApplication();
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Without an enabled GPS provider, neither last known locations nor simulated fixes would
		// reach the service.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		VolleySingleton.getInstance(app).getRequestQueue().addRequestFinishedListener(counter);
		// The event windows are read in local time: run the day at about noon so they don't straddle midnight.
		zone = TimeZone.getDefault();
		// Example: at 03:00 UTC the offset is 9 and the zone becomes "GMT+09:00", so local time
		// reads 12:00; at 20:00 UTC it is -8, giving "GMT-08:00".
		int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
		// %+03d always writes a sign and two digits, e.g. +9 becomes "+09", which is the form the
		// GMT zone ID needs.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	@After
	public void tearDown() {
		// The queue outlives the test, so leaving the listener on it would keep counting into an
		// old instance.
		VolleySingleton.getInstance(app).getRequestQueue().removeRequestFinishedListener(counter);
		server.stop();
		TimeZone.setDefault(zone);
		// A static flag survives between tests in the same JVM, so it is put back to its default
		// here.
		GeofencingService.DEBUG_TOAST = false;
	}

	@Test
	public void pageStartsServiceAfterLocationPermissionReadsItsStateAndStopsIt() throws Exception {
		BaseActivity screen = AppHost.start();
		// Before anything starts, the bridge reports the service as not running.
		assertEquals("false", AppHost.nativeOf(screen).wnCommonInterface("exWNIsGeofencingServiceRunning"));
		// Set first, so the service's first list request can read a fix at once.
		fixAt(LAT, LNG);

		// The page's call waits on its bridge thread while the person answers the location request.
		Thread bridge = new Thread(() -> {
			try {
				AppHost.nativeOf(screen).wnCommonInterface("exWNStartGeofencingService", "[" + params(300, "N") + "]");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		bridge.start();
		// Polls while idling the main looper, since the permission request is raised there.
		ShadowActivity.PermissionsRequest asked = awaitPermissionRequest(screen);
		assertTrue(List.of(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		assertNull("nothing starts before the answer", shadowOf(app).peekNextStartedService());
		// The grant goes to the shadow application first, so later permission checks pass, and
		// then the result is handed to the screen with the same request code.
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		int[] granted = new int[asked.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
		// The timeout keeps a hung bridge call from stalling the suite; the next assertions then
		// fail instead.
		bridge.join(10_000);

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GeofencingService.class.getName(), started.getComponent().getClassName());
		assertEquals(server.url(), started.getStringExtra("serverUrl"));
		// flags 0 and start id 1, as the system would pass for a first start.
		ServiceController<GeofencingService> service = Robolectric.buildService(GeofencingService.class, started).create().startCommand(0, 1);
		Notification shown = shadowOf(service.get()).getLastForegroundNotification();
		assertNotNull(shown);
		assertEquals("CHANNEL_ID_GEOFENCING", shown.getChannelId());
		// The first finished request is the service's event list request for the current fix.
		awaitFinished(1);
		JSONObject asks = server.listRequests().get(0);
		assertEquals("C-1", asks.getString("cuid"));
		assertEquals(LAT, asks.getDouble("lat"), 1e-9);
		assertEquals(LNG, asks.getDouble("lng"), 1e-9);
		assertEquals(300, asks.getInt("radius"));

		// The system lists the running service; the page reads it.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, GeofencingService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		assertEquals("true", AppHost.nativeOf(screen).wnCommonInterface("exWNIsGeofencingServiceRunning"));

		AppHost.nativeOf(screen).wnCommonInterface("exWNStopGeofencingService");
		// The page's stop call issues stopService, which Robolectric records but does not act on.
		assertEquals(GeofencingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// So the test destroys the service itself, as the system would after the stop.
		service.destroy();
		assertTrue("settings blanked", !GeofencePrefs.isServiceStarted(app));
		// Two location periods (90 s) would have run at least one refresh if any timer were still
		// set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2L * LOCATION_PERIOD));
		assertEquals("no refresh after stop", 1, server.listRequests().size());
	}

	@Test
	public void loopPushesOnlyEventsInRadiusDateTimeWindowAndPeriod() throws Exception {
		// from and to put today inside every event's date range except ENDED, whose range ended
		// yesterday.
		long now = System.currentTimeMillis();
		String from = day(now - 86_400_000L), to = day(now + 86_400_000L);
		// 50 m away with a one hour period: pushed once and not again during the test.
		server.addEvent(new GeolocationServer.Event("IN", LAT + 50 * M, LNG, from, to, "09:00", "18:00", 3_600_000));
		// 80 m away with a 1 ms period, so every push check finds it due again.
		server.addEvent(new GeolocationServer.Event("AGAIN", LAT - 80 * M, LNG, from, to, "09:00", "18:00", 1));
		// In radius, but its date range closed a day ago.
		server.addEvent(new GeolocationServer.Event("ENDED", LAT + 30 * M, LNG, day(now - 2 * 86_400_000L), from, "09:00", "18:00", 1));
		// In radius and dates, but its 20:00 to 22:00 hours exclude the noon set up in setUp.
		server.addEvent(new GeolocationServer.Event("EVENING", LAT + 30 * M, LNG, from, to, "20:00", "22:00", 1));
		// 5 km away, well outside the 200 m radius.
		server.addEvent(new GeolocationServer.Event("FAR", LAT + 5000 * M, LNG, from, to, "09:00", "18:00", 1));
		fixAt(LAT, LNG);
		startThroughPage(200);
		// Only the list request has finished; no push is sent at the listing itself.
		awaitFinished(1);
		assertTrue(server.pushRequests().isEmpty());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Three finished requests: the list plus the pushes for IN and AGAIN, the only events
		// passing radius, date, hours and period.
		awaitFinished(3);
		assertEquals(List.of("IN", "AGAIN"), pushedEvents());
		assertEquals("C-1", server.pushRequests().get(0).getString("cuid"));

		// The push timer: a new fix; only the event whose period has passed goes again.
		Thread.sleep(5);
		// This brings looper time to 60 s, one push period, after the 45 s location refresh has
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		shadowOf(locations).simulateLocation(location(LAT, LNG));
		shadowOf(Looper.getMainLooper()).idle();
		// Five in all: the earlier three, a second list request at 45 s, and one more push; IN is
		// held back by its hour.
		awaitFinished(5);
		assertEquals(List.of("IN", "AGAIN", "AGAIN"), pushedEvents());
	}

	@Test
	public void serverErrorLeavesNoListSoNothingIsPushedUntilTheNextRefresh() throws Exception {
		long now = System.currentTimeMillis();
		server.addEvent(new GeolocationServer.Event("IN", LAT + 50 * M, LNG, day(now - 86_400_000L), day(now + 86_400_000L), "09:00", "18:00", 1));
		// The first list request fails, leaving the service without an event list.
		server.setAvailable(false);
		fixAt(LAT, LNG);
		startThroughPage(200);
		awaitFinished(1);
		// Restored straight away, so only the timers decide when the next list request goes out.
		server.setAvailable(true);

		// The push check at 30 s finds no list, so nothing is pushed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(server.pushRequests().isEmpty());

		// 30 s plus 15 s reaches the 45 s location refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LOCATION_PERIOD - 30_000));
		shadowOf(locations).simulateLocation(location(LAT, LNG));
		awaitFinished(2);
		// Two requests finished, yet the server lists one: the failed first request was counted by
		// the listener but not recorded as a list request.
		assertEquals(1, server.listRequests().size());
		// A further 15 s brings looper time to 60 s, the push period.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PUSH_PERIOD - LOCATION_PERIOD));
		shadowOf(locations).simulateLocation(location(LAT, LNG));
		awaitFinished(3);
		assertEquals(List.of("IN"), pushedEvents());
	}

	@Test
	public void noFixNoRequestUntilAFixArrives() throws Exception {
		// No last known location was set here, so the service starts with no fix at all.
		startThroughPage(200);
		shadowOf(Looper.getMainLooper()).idle();
		// Real time for a request to reach the server if one had been sent.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.listRequests().isEmpty());

		// The first fix arrives as a location update, and the list request carries exactly its
		// coordinates.
		shadowOf(locations).simulateLocation(location(LAT + 0.01, LNG - 0.01));
		awaitFinished(1);
		assertEquals(LAT + 0.01, server.listRequests().get(0).getDouble("lat"), 1e-9);
		assertEquals(LNG - 0.01, server.listRequests().get(0).getDouble("lng"), 1e-9);
	}

	@Test
	public void eventListedHereIsNotPushedAfterMovingOutOfItsRadius() throws Exception {
		long now = System.currentTimeMillis();
		server.addEvent(new GeolocationServer.Event("IN", LAT + 50 * M, LNG, day(now - 86_400_000L), day(now + 86_400_000L), "09:00", "18:00", 1));
		fixAt(LAT, LNG);
		startThroughPage(200);
		awaitFinished(1);

		// 1000 m away, far outside the 200 m radius, while the event list from the old position is
		// still held.
		fixAt(LAT + 1000 * M, LNG);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Gives any late network request time to finish before the final idle delivers it.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.pushRequests().isEmpty());
	}

	@Test
	public void serviceStoppedBeforeTheFirstPushCheckPushesNothing() throws Exception {
		long now = System.currentTimeMillis();
		server.addEvent(new GeolocationServer.Event("IN", LAT + 50 * M, LNG, day(now - 86_400_000L), day(now + 86_400_000L), "09:00", "18:00", 1));
		fixAt(LAT, LNG);
		ServiceController<GeofencingService> service = startThroughPage(200);
		awaitFinished(1);

		// Destroyed before the 30 s push check.
		service.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.pushRequests().isEmpty());
	}

	@Test
	public void bootRestartsTheServiceWithTheSavedSettings() throws Exception {
		// No settings have been saved yet in this test.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("never started: nothing restarts", shadowOf(app).peekNextStartedService());

		fixAt(LAT, LNG);
		BaseActivity screen = AppHost.start();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Permissions were granted just above, so this call returns without asking.
		AppHost.nativeOf(screen).wnCommonInterface("exWNStartGeofencingService", "[" + params(250, "Y") + "]");
		Robolectric.buildService(GeofencingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		awaitFinished(1);

		// Reboot: a new process, so the static debug flag is back to its default.
		GeofencingService.DEBUG_TOAST = false;
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent restart = shadowOf(app).getNextStartedService();
		assertNotNull(restart);
		assertEquals(server.url(), restart.getStringExtra("serverUrl"));
		assertEquals("C-1", restart.getStringExtra("cuid"));
		// The radius of 250 and the other extras come back from the settings saved by the earlier
		// start.
		assertEquals(250, restart.getIntExtra("radius", 0));
		assertEquals(LOCATION_PERIOD, restart.getIntExtra("locationPeriod", 0));
		assertEquals(PUSH_PERIOD, restart.getIntExtra("pushPeriod", 0));
		assertEquals("ic_push", restart.getStringExtra("notiIconName"));
		assertEquals("Y", restart.getStringExtra("debugToast"));

		Robolectric.buildService(GeofencingService.class, restart).create().startCommand(0, 1);
		awaitFinished(2);
		assertEquals(250, server.listRequests().get(1).getInt("radius"));
		// The restarted service applied the saved "Y" to the static flag.
		assertTrue(GeofencingService.DEBUG_TOAST);
	}

	/**
	 * Callers wrap this object in brackets, as the bridge takes its arguments as a JSON array.
	 */
	private String params(int radius, String debugToast) throws Exception {
		return new JSONObject().put("serverUrl", server.url()).put("cuid", "C-1").put("radius", radius)
				.put("locationPeriod", LOCATION_PERIOD).put("pushPeriod", PUSH_PERIOD).put("notiIconName", "ic_push")
				.put("debugToast", debugToast).toString();
	}

	/** The page starts the service with location granted; the system then runs the intent it was given. */
	private ServiceController<GeofencingService> startThroughPage(int radius) throws Exception {
		// Permissions are granted before the call, so it starts the service without a permission
		// dialog.
		BaseActivity screen = AppHost.start();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		AppHost.nativeOf(screen).wnCommonInterface("exWNStartGeofencingService", "[" + params(radius, "N") + "]");
		return Robolectric.buildService(GeofencingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	/**
	 * Event ids in the order the server received the pushes.
	 */
	private List<String> pushedEvents() throws Exception {
		List<String> ids = new ArrayList<>();
		for (JSONObject push : server.pushRequests()) {
			ids.add(push.getString("eventId"));
		}
		return ids;
	}

	/**
	 * Only sets what a last known location query returns; it sends no update to listeners, unlike
	 * simulateLocation.
	 */
	private void fixAt(double lat, double lng) {
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lng));
	}

	private static Location location(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// A 5 m accuracy and the current time make this a fresh, precise fix.
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static String day(long millis) {
		// Uses the default time zone that setUp shifted, so the dates match the service's local
		// time reading.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	/** Idles the main looper (Volley delivers there) until n requests have finished. */
	private void awaitFinished(int n) throws InterruptedException {
		// Ten seconds of real time, as the requests travel over a real socket.
		long end = System.currentTimeMillis() + 10_000;
		while (finished.get() < n) {
			if (System.currentTimeMillis() > end) {
				fail("requests finished: " + finished.get() + " of " + n);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A last idle delivers anything just finished, so the exact equality below also fails when
		// more than n requests ran.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, finished.get());
	}

	private static ShadowActivity.PermissionsRequest awaitPermissionRequest(BaseActivity screen) throws InterruptedException {
		// Polls the same way as awaitFinished, for up to ten seconds.
		long end = System.currentTimeMillis() + 10_000;
		while (shadowOf(screen).getLastRequestedPermission() == null) {
			if (System.currentTimeMillis() > end) {
				fail("no permission asked");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return shadowOf(screen).getLastRequestedPermission();
	}
}
