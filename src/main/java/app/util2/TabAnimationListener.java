package app.util2;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.view.MainActivity;

/**
 * Finishes a tab page change of MainActivity's sub view flipper once its animation has run. The
 * mode is what the tab call passed to AppUtils.setTabPageAnimation: 0 a page loaded into a new
 * tab, 1 an open tab brought to the front, 2 back to the previous tab. Going back drops the top
 * tab page (its onDestroyPage is called) and shows the one below as the current page. Every mode
 * then refreshes the stack display.
 */
public class TabAnimationListener implements Animation.AnimationListener {
	private static final int MODE_TAB_BACK = 2;

	private final MainActivity mainActivity;
	private final int mode;

	public TabAnimationListener(MainActivity mainActivity, int mode) {
		this.mainActivity = mainActivity;
		this.mode = mode;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		final ViewFlipper flipper = mainActivity.getSubViewFlipper();
		if (flipper == null) {
			return;
		}
		// The view tree is changed after the current drawing pass, not inside it.
		flipper.post(new Runnable() {
			@Override
			public void run() {
				if (mode == MODE_TAB_BACK) {
					dropTopPage(flipper);
				}
				mainActivity.displayStackInfo();
			}
		});
	}

	private void dropTopPage(ViewFlipper flipper) {
		int last = flipper.getChildCount() - 1;
		if (last < 1) {
			return;
		}
		View leaving = flipper.getChildAt(last);
		if (leaving instanceof MPWebView) {
			((MPWebView) leaving).loadUrl("javascript:if (typeof onDestroyPage === 'function'){ onDestroyPage();}");
		}
		flipper.setInAnimation(null);
		flipper.setOutAnimation(null);
		flipper.removeViewAt(last);
		flipper.setDisplayedChild(last - 1);
		View top = flipper.getChildAt(last - 1);
		if (top instanceof MPWebView) {
			mainActivity.setCurrentMPWebView((MPWebView) top);
		}
	}
}
