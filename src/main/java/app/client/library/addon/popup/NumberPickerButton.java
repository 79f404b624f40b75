/*
 * An ImageButton that stops a NumberPicker long-press repeat when the press ends. On a touch or
 * trackball up or cancel, and on an Enter or D-pad-centre key up, it compares its own view id with
 * the increment and decrement ids found by name and calls the matching cancel method on the
 * picker. setNumberPicker must have been called before any such event reaches it.
 */
package app.client.library.addon.popup;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class NumberPickerButton extends ImageButton
{
	private NumberPicker picker;
	
	private int incrementId = 0;
	private int decrementId = 0;

	private void cancelRepeat()
	{
		// A button whose id matches neither id cancels nothing.
		if (incrementId == getId())
		{
			picker.cancelIncrement();
		}
		else if (decrementId == getId())
		{
			picker.cancelDecrement();
		}
	}

	private void handleTouchEnd(MotionEvent event)
	{
		if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP))
		{
			cancelRepeat();
		}
	}
	
	private void loadResourceIds(Context context)
	{
		Resources resources = context.getResources();

		incrementId = resources.getIdentifier("increment", "id", context.getPackageName());
		decrementId = resources.getIdentifier("decrement", "id", context.getPackageName());
	}

	public NumberPickerButton(Context context)
	{
		super(context);
		loadResourceIds(context);
	}

	public NumberPickerButton(Context context, AttributeSet atributeSet)
	{
		super(context, atributeSet);
		loadResourceIds(context);
	}

	public NumberPickerButton(Context context, AttributeSet atributeSet, int defStyleAttr)
	{
		super(context, atributeSet, defStyleAttr);
		loadResourceIds(context);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			{
				cancelRepeat();
			}
		}

		// The cancel happens before the default handling, and the event is still passed on to
		// ImageButton.
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		handleTouchEnd(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		handleTouchEnd(event);
		return super.onTrackballEvent(event);
	}
	
	public void setNumberPicker(NumberPicker numberPicker)
	{
		picker = numberPicker;
	}
}
