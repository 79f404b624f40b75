package kr.co.pelterio.membership.push;

/**
 * Hands the payload of a push notification that opened the app to the page, once the page has
 * loaded (BaseActivity.onPageFinished).
 */
public class PushMessageManager {

	public static void checkStartFromPushNotiClick() {
	}
}
