package kr.co.pelterio.membership.push;

import android.app.Activity;
import android.text.TextUtils;

import app.push3.PushUtils;
import app.util2.AppUtils;
import app.webview.NavigationStack;

import m.client.android.library.core.view.MainActivity;
import m.client.library.plugin.push.WNInterfacePush;

/**
 * Hands the payload of a push notification that opened the app to the page, once the page has
 * loaded (BaseActivity.onPageFinished). Startup keeps the tapped notification's payload in the
 * "payload" variable; while the page has push turned off it stays there, and
 * wn2PluginPushRemoteSetEnabled hands it on when the page turns push on.
 */
public class PushMessageManager {

	public static void checkStartFromPushNotiClick() {
		String payload = AppUtils.getVariable("payload");
		Activity top = NavigationStack.getInstance().getTopActivity();
		if (TextUtils.isEmpty(payload) || !(top instanceof MainActivity)) {
			return;
		}
		if (!PushUtils.getBoolFromStorage("PUSH_ENABLED", top)) {
			return;
		}
		MainActivity screen = (MainActivity) top;
		new WNInterfacePush(screen, screen.getWebView()).fireNotification(payload);
	}
}
