package kr.co.pelterio.membership;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.webview.NavigationStack;
import kr.co.pelterio.membership.implementation.ExtendWNInterface;
import m.client.android.library.core.customview.MPWebView;

/**
 * Plays the host's part for tests: starts the launcher the manifest names, taps the licence
 * notice's confirm button as a person would, and builds the screen the app asked for.
 */
public final class AppHost {

	private AppHost() {
	}

	/** Starts Startup with the given intent (null for a plain launch) and returns the notice it shows. */
	public static AlertDialog launch(Intent intent) {
		// A launch is a new process: no screen of an earlier run stays on the stack, and FileProvider
		// forgets the folders of an earlier run.
		NavigationStack.getInstance().removeAllActivities();
		try {
			Field providerRoots = FileProvider.class.getDeclaredField("sCache");
			providerRoots.setAccessible(true);
			((Map<?, ?>) providerRoots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<Startup> startup = intent == null ? Robolectric.buildActivity(Startup.class) : Robolectric.buildActivity(Startup.class, intent);
		startup.setup();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Confirms the notice and starts the web screen that the app opened in answer. */
	public static ActivityController<BaseActivity> confirmController(AlertDialog notice) {
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(BaseActivity.class, next).setup();
	}

	public static BaseActivity confirm(AlertDialog notice) {
		return confirmController(notice).get();
	}

	/** The whole start: launcher, notice, confirm, web screen. */
	public static BaseActivity start() {
		return confirm(launch(null));
	}

	public static MPWebView webView(BaseActivity activity) {
		return activity.getCurrentMPWebView();
	}

	/** The object the page reaches as `Native`. */
	public static ExtendWNInterface nativeOf(BaseActivity activity) {
		return (ExtendWNInterface) shadowOf(webView(activity)).getJavascriptInterface("Native");
	}
}
