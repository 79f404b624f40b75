/*
 * Fits the bitmap into the view centred and keeping its aspect ratio, with the frame first
 * covering the whole picture; fit runs when the image is set and whenever the view's size changes,
 * and each run resets the frame. A down event picks the mode, each move event changes the frame by
 * the distance since the previous event, and any other action ends the drag. getCropRect turns the
 * on-screen frame into bitmap pixels for CropImageActivity.
 */
package m.client.library.addon.media.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted into the view with a frame over it. Dragging inside the frame moves it;
 * dragging near a corner moves that corner. The frame stays on the picture.
 */
public class CropView extends View {

	/**
	 * MOVE and the four corner modes decide which edges drag changes; in NONE, moves are ignored.
	 */
	private static final int NONE = 0, MOVE = 1, LEFT_TOP = 2, RIGHT_TOP = 3, LEFT_BOTTOM = 4, RIGHT_BOTTOM = 5;

	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dimPaint = new Paint();
	private final RectF imageRect = new RectF();
	private final RectF frame = new RectF();
	/**
	 * Both are dp turned into pixels: a touch within 24 dp of a corner grabs it, and 32 dp is the
	 * smallest side a resize leaves.
	 */
	private final float handle;
	private final float minSize;
	private Bitmap bitmap;
	private int mode = NONE;
	private float lastX, lastY;

	public CropView(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		handle = 24 * density;
		minSize = 32 * density;
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * density);
		framePaint.setColor(Color.WHITE);
		// Semi-transparent black laid over the picture outside the frame.
		dimPaint.setColor(0x99000000);
	}

	public void setImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		// Before layout the size is 0 and fit returns early; onSizeChanged fits the picture once
		// the view is measured.
		fit(getWidth(), getHeight());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit(w, h);
	}

	private void fit(int w, int h) {
		if (bitmap == null || w == 0 || h == 0) {
			return;
		}
		// A 2000x1000 picture in a 1000x1000 view gives scale 0.5 and an on-screen area 1000x500,
		// from y=250 to y=750.
		float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		float iw = bitmap.getWidth() * scale, ih = bitmap.getHeight() * scale;
		imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
		frame.set(imageRect);
	}

	/** The picture's on-screen area. */
	public RectF getImageRect() {
		return new RectF(imageRect);
	}

	/** The frame in the picture's pixels. */
	public Rect getCropRect() {
		// One factor serves both axes because fit kept the ratio; in the example above it is 2, so
		// a frame from x=100 to x=600 becomes columns 200 to 1200.
		float scale = bitmap.getWidth() / imageRect.width();
		int left = Math.max(0, Math.round((frame.left - imageRect.left) * scale));
		int top = Math.max(0, Math.round((frame.top - imageRect.top) * scale));
		int right = Math.min(bitmap.getWidth(), Math.round((frame.right - imageRect.left) * scale));
		int bottom = Math.min(bitmap.getHeight(), Math.round((frame.bottom - imageRect.top) * scale));
		// Rounded values are clamped to the bitmap, and the rectangle is kept at least one pixel
		// wide and high.
		return new Rect(left, top, Math.max(right, left + 1), Math.max(bottom, top + 1));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		canvas.drawBitmap(bitmap, null, imageRect, null);
		// Four bands dim the picture above, below, left and right of the frame before the outline
		// is drawn.
		canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, dimPaint);
		canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, dimPaint);
		canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, dimPaint);
		canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, dimPaint);
		canvas.drawRect(frame, framePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Corners are tested before the inside, in the order left-top, right-top,
				// left-bottom, right-bottom, so a touch near two corners of a small frame takes
				// the first; a touch outside the frame and away from the corners gives NONE.
				mode = near(x, frame.left) && near(y, frame.top) ? LEFT_TOP
						: near(x, frame.right) && near(y, frame.top) ? RIGHT_TOP
						: near(x, frame.left) && near(y, frame.bottom) ? LEFT_BOTTOM
						: near(x, frame.right) && near(y, frame.bottom) ? RIGHT_BOTTOM
						: frame.contains(x, y) ? MOVE : NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				drag(x - lastX, y - lastY);
				invalidate();
				break;
			default:
				mode = NONE;
				break;
		}
		// Stored on every event, including the down event, so the first move is measured from
		// where the finger landed.
		lastX = x;
		lastY = y;
		// Always consumes the event so the view keeps receiving the move and up events of the
		// gesture.
		return true;
	}

	private boolean near(float a, float b) {
		return Math.abs(a - b) <= handle;
	}

	private void drag(float dx, float dy) {
		if (mode == MOVE) {
			// The step is clamped so the frame stops at the picture's edges instead of shrinking.
			dx = Math.max(imageRect.left - frame.left, Math.min(imageRect.right - frame.right, dx));
			dy = Math.max(imageRect.top - frame.top, Math.min(imageRect.bottom - frame.bottom, dy));
			frame.offset(dx, dy);
			return;
		}
		if (mode == LEFT_TOP || mode == LEFT_BOTTOM) {
			// Each edge stays between the picture's edge and minSize from the opposite edge; a
			// corner mode moves one horizontal and one vertical edge.
			frame.left = Math.max(imageRect.left, Math.min(frame.right - minSize, frame.left + dx));
		}
		if (mode == RIGHT_TOP || mode == RIGHT_BOTTOM) {
			frame.right = Math.min(imageRect.right, Math.max(frame.left + minSize, frame.right + dx));
		}
		if (mode == LEFT_TOP || mode == RIGHT_TOP) {
			frame.top = Math.max(imageRect.top, Math.min(frame.bottom - minSize, frame.top + dy));
		}
		if (mode == LEFT_BOTTOM || mode == RIGHT_BOTTOM) {
			frame.bottom = Math.min(imageRect.bottom, Math.max(frame.top + minSize, frame.bottom + dy));
		}
	}
}
