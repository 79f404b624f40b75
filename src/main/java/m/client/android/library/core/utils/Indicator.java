/*
 * Shows a spinner over the window. show adds a new centered ProgressBar and makes the overlay
 * visible. dismiss removes it and hides the overlay again. The shown flag makes repeated calls to
 * either do nothing.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Full-window overlay added to the activity's content as soon as it is built in code, hidden at
 * first. The context must then be an Activity; when inflated from a layout, the layout holds it.
 */
public class Indicator extends RelativeLayout {

	private boolean shown = false;
	private Context context = null;

	/**
	 * Layout for the spinner, 100 by 100 pixels and centered by default. setSize changes it, and
	 * show reads it when building the bar.
	 */
	private LayoutParams layoutParams = null;

	public Indicator(Context context) {
		super(context);

		attachToActivity(context);
	}

	private void attachToActivity(Context context) {
		this.context = (Activity) context;

		layoutParams = new LayoutParams(100, 100);

		layoutParams.addRule(CENTER_IN_PARENT);

		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.setVisibility(View.GONE);

		((Activity) this.context).getWindow().addContentView(this, this.getLayoutParams());
	}

	public Indicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		layoutParams = new LayoutParams(100, 100);
		layoutParams.addRule(CENTER_IN_PARENT);
		this.setVisibility(View.GONE);
	}

	public Indicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		attachToActivity(context);
	}

	/**
	 * Removing every child here is why show must create a new ProgressBar each time.
	 */
	public void dismiss() {

		if (shown) {
			this.removeAllViewsInLayout();
			invalidate();
			this.setVisibility(View.GONE);

			shown = false;
		}
	}

	/**
	 * Alpha from 0 to 255 on the background drawable. A background must be set first, for example
	 * with setBackgroundColor, or getBackground returns null.
	 */
	public void setAlpha(int alpha) {
		this.getBackground().setAlpha(alpha);
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
	}

	@Override
	public void setClickable(boolean flag) {
		super.setClickable(flag);
	}

	public void setSize(int barWidth, int barHeight) {
		layoutParams.height = barHeight;
		layoutParams.width = barWidth;
	}

	public void show() {
		if (!shown) {
			ProgressBar pbar = new ProgressBar(context);

			pbar.setLayoutParams(layoutParams);

			addView(pbar);

			this.setVisibility(View.VISIBLE);

			shown = true;
		}
	}
}
