/*
 * Checks the push settings the app loads from its asset: app id, push type, receiver server URL,
 * server policy, device type and guest access. FCM is stored as push type GCM.
 */
package kr.co.pelterio.membership.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.push.PushHandler;
import app.push.PushManager;
import app.push.common.PushConfigInfo;
import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class PushConfigTest {

	@Test
	public void pushConfigIsReadFromTheAsset() throws Exception {
		// Clearing the init flag and the stored config first makes AppHost.start read the settings
		// again.
		PushHandler.isPushInit = false;
		PushHandler.getInstance().removePushConfigInfo();
		BaseActivity screen = AppHost.start();

		assertEquals("kr.co.pelterio.membership", AppHost.nativeOf(screen).wnCommonInterface("wn2PluginGetUpnsAppID"));
		PushConfigInfo config = PushManager.getInstance().getPushConfigInfo(screen);
		assertEquals("FCM is kept as GCM", "GCM", config.getPushType());
		assertEquals("GCM", config.getPropertyPushType());
		assertEquals("http://127.0.0.1:8090/", config.getReceiverServerUrl());
		assertEquals("user", config.getServerPolicy());
		assertEquals("mobile", config.getDeviceType());
		assertTrue(config.getAllowGuest());
	}
}
