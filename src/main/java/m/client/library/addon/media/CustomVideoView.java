/*
 * A VideoView that sizes itself in onMeasure according to one of three display modes, with
 * setDisplayMode switching the mode and requesting a new layout so the change takes effect.
 * KEEP_ASPECT_RATIO and FULL_SCREEN both record the incoming measure-spec sizes in viewWidth and
 * viewHeight, which setDisplayMode later applies as the fixed surface size.
 */
package m.client.library.addon.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.VideoView;

import app.util2.Logger;

public class CustomVideoView extends VideoView {
	
	public enum DisplayMode {
		ORIGINAL, KEEP_ASPECT_RATIO, FULL_SCREEN
	}
	
	private int viewWidth;
	private int viewHeight;
	/**
	 * Default mode until setDisplayMode changes it.
	 */
	private DisplayMode displayMode = DisplayMode.KEEP_ASPECT_RATIO;

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Only this constructor seeds the stored size with the screen's pixel size; the other two
		// leave it at 0 until the first measure.
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		this.viewWidth = dm.widthPixels;
		this.viewHeight = dm.heightPixels;
	}

	/**
	 * Fixes the surface buffer to the given size, then relayouts and redraws.
	 */
	public void changeVideoSize(int width, int height) {
		getHolder().setFixedSize(width, height);
		requestLayout();
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Logger.d("View", "media player onMeasure");
		switch(this.displayMode) {
		case ORIGINAL:
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			break;
		case KEEP_ASPECT_RATIO:
			this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
			this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
			// Both pairs come from the same spec sizes, so the cross products below compare equal
			// and the final branch sets the size; the first two branches would shrink one side to
			// keep the stored ratio.
			int width =  getDefaultSize(viewWidth, widthMeasureSpec);
			int height = getDefaultSize(viewHeight, heightMeasureSpec);

			if (viewWidth > 0 && viewHeight > 0) {
				if ( viewWidth * height  > width * viewHeight ) 
				{
					setMeasuredDimension( width , viewHeight * width / viewWidth ) ;
				} 
				else if ( viewWidth * height  < width * viewHeight ) 
				{
					setMeasuredDimension( viewWidth * height / viewHeight, height ) ;
				} 
				else 
				{
					float aspectRatio = 16.0f/9;
					
					int x_ = (int)Math.ceil((float)viewWidth);
					int y_ = (int)Math.ceil((float)viewWidth / aspectRatio);
					
					// Takes the full spec size: a 1080 by 1920 spec is measured as 1080 by 1920.
					setMeasuredDimension(viewWidth,viewHeight);
				}
			}
			break;
		case FULL_SCREEN:
			this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
			this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
			width =  getDefaultSize(viewWidth, widthMeasureSpec);
			height = getDefaultSize(viewHeight, heightMeasureSpec);
			if (viewWidth > 0 && viewHeight > 0) {
			if ( viewWidth * height  > width * viewHeight ) 
			{
			    setMeasuredDimension( width , viewHeight * width / viewWidth ) ;
			
			} else if ( viewWidth * height  < width * viewHeight ) 
			{
			    setMeasuredDimension( viewWidth * height / viewHeight, height ) ;
			} else 
			{
			    // Height is width plus 200, capped at the available height: 1080 by 1920 gives
			    // 1080 by 1280, while 1920 by 1080 gives 2120, capped to 1080.
			    int x_ = (int) Math.ceil((float)viewWidth);
			    int y_ = (int) Math.ceil((float)viewWidth + 200);
			    if ( y_ > viewHeight ) y_ = viewHeight;
			    setMeasuredDimension(x_, y_) ;
			}
			}								
			break;
		}
	}
	
	public void setDisplayMode(DisplayMode mode) {
		if (this.displayMode.equals(mode) == false) {
			this.displayMode = mode;
			// Applies the size stored at the last measure, then requestLayout reruns onMeasure
			// under the new mode.
			getHolder().setFixedSize(viewWidth, viewHeight);
			requestLayout();
			invalidate();
		}
	}
}
