/*
 * Custom View that dims everything outside a centred scan rectangle and can draw a horizontal
 * guide line through its middle. On each draw, onDraw sizes the rectangle from the canvas size and
 * the factors given to setScale. It then clips that rectangle out and fills the rest with
 * translucent black. getRect returns the rectangle from the last draw, or null before the first
 * one.
 */
package m.client.library.plugin.qr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View {
	protected Paint paint;
	protected Rect rect;
	protected boolean useGuideLine = false;
	protected int lastWidth = 0;
	protected int lastHeight = 0;
	protected float lastScaleX = 1.0f;
	protected float lastScaleY = 1.0f;
	protected float scaleX = 1.0f;
	protected float scaleY = 1.0f;
	
	public ClipView(final Context context) {
		super(context);
		this.paint = new Paint();
		
		this.paint.setColor(Color.GREEN);
		this.paint.setStrokeWidth(10.0F);
	}
	
	public ClipView(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);
		this.paint = new Paint();
		
		this.paint.setColor(Color.GREEN);
		this.paint.setStrokeWidth(10.0F);
	}
	
	public ClipView(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
		this.paint = new Paint();
		
		this.paint.setColor(Color.GREEN);
		this.paint.setStrokeWidth(10.0F);
	}

	public Rect getRect() {
		return rect;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// Each inset is (size/4)·(2 − 1.2·scale). For scale 1 and width 1000: n1 ≈ 0.8, so x ≈ 200
		// after truncation, leaving a window about 600 wide. If n1 is exactly 0, it becomes 2.
		float xscale = 1.2F * scaleX;
		float yscale = 1.2F * scaleY;
		
		float n1 = 2F - xscale;
		n1 = n1 == 0F ? 2F : n1;
		float n2 = 2F - yscale;
		n2 = n2 == 0F ? 2F : n2;
		
		final int w = canvas.getWidth();
		final int h = canvas.getHeight();
		
		// w/4 uses integer division before the float multiply, so widths that are not multiples of
		// 4 lose up to 3 pixels of inset base.
		final int x = (int)((w/4) * (n1));
		final int y = (int)((h/4) * (n2));
		
		if (useGuideLine) {
			// The guide line runs at half height, between the rectangle's left and right edges.
			canvas.drawLine(x, h/2, w-x, h/2, paint);
		}

		// if the region has not yet been computed, compute it now
		// if the size or scale parameters differ, recompute the region
		
		if (this.rect == null) {
			this.rect = new Rect(x, y, w-x, h-y);
		}
		
		// A size or scale change rebuilds the rectangle so it matches the current canvas. The
		// rectangle is then cut out of the clip, and the dim fill covers only the area around it.
		if ( (lastWidth != w)
				||(lastHeight != h)
				||(lastScaleX != scaleX)
				||(lastScaleY != scaleY)
		) {
			// Init rectangle
			this.rect = new Rect(x, y, w-x, h-y);
		}
		
		// Represents the difference between the original region and the specified rectangular region.
		canvas.clipRect(this.rect, android.graphics.Region.Op.DIFFERENCE);
		
		// dim the area outside the rectangle
		canvas.drawColor(Color.argb(0x88, 0x00, 0x00, 0x00));
	}
	
	/**
	 * New factors apply on the next onDraw, because this method does not request a redraw.
	 */
	public void setScale(float x, float y) {
		scaleX = x;
		scaleY = y;
	}

	/**
	 * Like setScale, this takes effect only when the view is next drawn.
	 */
	public void setUseGuideLine(boolean useGuideLine) {
		this.useGuideLine = useGuideLine;
	}
}
