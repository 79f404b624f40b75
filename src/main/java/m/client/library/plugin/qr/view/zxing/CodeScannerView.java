package m.client.library.plugin.qr.view.zxing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import m.client.library.plugin.qr.view.ClipView;

/**
 * The scanner's screen: the camera preview that CodeScanner puts in, under a ClipView that dims all
 * but the scanning frame and may draw a guide line across it.
 */
public class CodeScannerView extends FrameLayout {
	private final ClipView clipView;
	private float frameWidth = 1.0f;
	private float frameHeight = 1.0f;

	public CodeScannerView(Context context) {
		this(context, null);
	}

	public CodeScannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		clipView = new ClipView(context);
		addView(clipView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Scale of the frame's width; 1.0 is the standard frame. */
	public void setFrameAspectRatioWidth(float width) {
		frameWidth = width;
		clipView.setScale(frameWidth, frameHeight);
		clipView.invalidate();
	}

	/** Scale of the frame's height; 1.0 is the standard frame. */
	public void setFrameAspectRatioHeight(float height) {
		frameHeight = height;
		clipView.setScale(frameWidth, frameHeight);
		clipView.invalidate();
	}

	public void setFrameGuideLine(boolean useGuideLine) {
		clipView.setUseGuideLine(useGuideLine);
		clipView.invalidate();
	}

	/** Puts the camera preview under the frame. */
	void setPreview(View preview) {
		addView(preview, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
