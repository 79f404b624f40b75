/*
 * A numeric spinner made of an EditText between increment and decrement buttons, inflated from a
 * layout that is looked up by name at runtime. The value is kept in current within [minValue,
 * maxValue]. Button clicks and long-press repeats go through setValue, which wraps past either
 * end. Typed text is committed on focus loss or on a button click, through parseValue and
 * commitInput, which ignore out-of-range input. With displayedValues set, the field shows labels
 * and accepts a case-insensitive label prefix as input. setValue and commitInput notify the
 * ChangeListener; setCurrent and setRange do not.
 */
package app.client.library.addon.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Formatter;

public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener
{
	/**
	 * @see NumberPicker#setFormatter(NumberPicker.NumberFormatter)
	 */
	public interface NumberFormatter
	{
		/**
		 * Convert a value to a string.
		 * 
		 * @param value
		 *            The value to convert.
		 * @return The string representation of the value.
		 */
		String toString(int value);
	}
	
	/**
	 * Formatter that pads the number to at least two digits.
	 * The value 5 will appear "05".
	 */
	public static final NumberFormatter TWO_DIGIT_FORMATTER = new NumberFormatter()
	{
		// One StringBuilder and Formatter are reused across calls. The builder is emptied before
		// each format, and because the Formatter writes into it, formatter.toString() returns only
		// the latest result: 5 gives "05" and 123 gives "123".
		final StringBuilder builder = new StringBuilder();
		final Formatter formatter = new Formatter(builder);
		final Object[] args = new Object[1];
		
		/**
		 * @return the representation of the value.
		 */
		public String toString(int value)
		{
			args[0] = value;
			builder.delete(0, builder.length());
			formatter.format("%02d", args);
			return formatter.toString();
		}
	};
	
	private static final char[] DIGITS = new char[] {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
	};

	/**
	 * Interface to listen for changes of the current value
	 */
	public interface ChangeListener
	{
		/**
		 * Notify the listener of the change of the current of the number picker.
		 *
		 * @param picker
		 *            the number picker for which the value has changed.
		 * @param previous
		 *            the previous value
		 * @param current
		 *            the current value.
		 */
		void onChanged(NumberPicker picker, int previous, int current);
	}

	private String[] displayedValues;
	/**
	 * previous holds the value from before the most recent setValue or committed input, and both
	 * are passed to the ChangeListener.
	 */
	protected int current;
	protected int previous;
	private final EditText editText;
	private ChangeListener changeListener;
	private NumberPicker.NumberFormatter formatter;
	private boolean incrementing;
	private final InputFilter numberKeyListener;
	private boolean decrementing;
	/**
	 * These stay 0 until loadResourceIds runs; getIdentifier also returns 0 when a name is not
	 * found.
	 */
	private int layoutId = 0;
	private int incrementId = 0;
	private int decrementId = 0;
	private int inputId = 0;

	private final Handler handler;
	private NumberPickerButton incrementButton;
	private NumberPickerButton decrementButton;

	/**
	 * Steps once per run and posts itself again every speed ms until cancelIncrement and
	 * cancelDecrement clear both flags. If both flags are set, incrementing wins.
	 */
	private final Runnable repeatRunnable = new Runnable()
	{

		public void run()
		{
			if (incrementing)
			{
				setValue(current + 1);
			}
			else if (decrementing)
			{
				setValue(current - 1);
			}
			else
			{
				return;
			}
			handler.postDelayed(this, speed);
		}

	};

	protected int minValue;
	protected int maxValue;
	/**
	 * A value of 0 means RangeKeyListener applies no length limit.
	 */
	protected int maxLength = 0;
	/**
	 * Delay in milliseconds between repeated steps during a long press.
	 */
	private long speed = 300;

	public NumberPicker(Context context)
	{
		this(PickerHelper.getTheme(context), null);
	}

	private String formatValue(int value)
	{
		return (formatter != null) ? formatter.toString(value) : String.valueOf(value);
	}

	/**
	 * Without labels this is plain Integer.parseInt, which throws on non-numeric text. With labels
	 * it returns minValue plus the index of the first label that starts with the text, ignoring
	 * case; for labels {"Jan","Feb","Mar"} with minValue 1, the text "m" returns 3. If no label
	 * matches, it tries an integer and falls back to minValue.
	 */
	private int parseValue(String value)
	{
		if (displayedValues == null)
		{
			return Integer.parseInt(value);
		}
		else
		{
			for (int i = 0; i < displayedValues.length; i++)
			{
				value = value.toLowerCase();
				if (displayedValues[i].toLowerCase().startsWith(value))
				{
					return minValue + i;
				}
			}
			try
			{
				return Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				return minValue;
			}
		}
	}

	private void loadResourceIds(Context context)
	{
		Resources resources = context.getResources();

		layoutId = resources.getIdentifier("addon_popup_number_picker", "layout", context.getPackageName());

		incrementId = resources.getIdentifier("increment", "id", context.getPackageName());
		decrementId = resources.getIdentifier("decrement", "id", context.getPackageName());
		inputId = resources.getIdentifier("picker_input", "id", context.getPackageName());
	}

	private void commitInput(CharSequence trimText)
	{
		int input = parseValue(trimText.toString());

		// Out-of-range input is dropped without notice, and updateText then puts the current value
		// back into the field. Input equal to current is not notified.
		if ((input >= minValue) && (input <= maxValue))
		{
			if (current != input)
			{
				previous = current;
				current = input;
				notifyChanged();
			}
		}

		updateText();
	}

	private void commitFromView(View view)
	{
		String text = String.valueOf(((TextView) view).getText());
		// Empty text restores the current value instead of parsing, which would throw.
		boolean blankString = "".equals(text);

		if (blankString)
		{
			updateText();
		}
		else
		{
			commitInput(text);
		}
	}

	protected void setValue(int input)
	{
		// The value wraps at both ends: with range 0..59, 60 becomes 0 and -1 becomes 59. The
		// listener is notified even if the result equals the old value.
		if (input > maxValue)
		{
			input = minValue;
		}
		else if (input < minValue)
		{
			input = maxValue;
		}

		previous = current;
		current = input;

		notifyChanged();
		updateText();
	}

	protected void notifyChanged()
	{
		if (changeListener != null)
			changeListener.onChanged(this, previous, current);
	}

	protected void updateText()
	{
		if (displayedValues == null)
		{
			editText.setText(formatValue(current));
		}
		else
		{
			// The index current - minValue must fall inside displayedValues, so the labels have to
			// cover every value from minValue to maxValue.
			editText.setText(displayedValues[current - minValue]);
		}

		// The caret moves to the end of the new text before focus is cleared.
		editText.setSelection(editText.getText().length());
		editText.clearFocus();
	}

	public void setRange(int minimumValue, int maximumValue)
	{
		minValue = minimumValue;
		maxValue = maximumValue;
		// Resets the value to the minimum without notifying the listener.
		current = minValue;

		updateText();
	}

	public NumberPicker(Context context, AttributeSet atributeSet)
	{
		this(PickerHelper.getTheme(context), atributeSet, 0);
	}

	/**
	 * values needs maxValue - minValue + 1 entries for updateText to index it safely.
	 */
	public void setRange(int minimumValue, int maximumValue, String[] values)
	{
		displayedValues = values;
		minValue = minimumValue;
		maxValue = maximumValue;
		current = minValue;

		updateText();
	}

	/**
	 * The layout must contain NumberPickerButtons with ids named increment and decrement and an
	 * EditText named picker_input; otherwise findViewById or the casts fail. The inflater comes
	 * from the given context, while the LinearLayout itself gets the context returned by
	 * PickerHelper.getTheme.
	 */
	public NumberPicker(Context context, AttributeSet atributeSet, int defStyleAttr)
	{
		super(PickerHelper.getTheme(context), atributeSet);

		loadResourceIds(context);

		setOrientation(LinearLayout.VERTICAL);

		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(layoutId, this, true);
		
		handler = new Handler();
		InputFilter inputFilter = new NumberPicker.PrefixInputFilter();
		// Not installed on the field directly; PrefixInputFilter hands input to it when there are
		// no labels.
		numberKeyListener = new NumberPicker.RangeKeyListener();

		incrementButton = (NumberPickerButton)findViewById(incrementId);
		incrementButton.setOnClickListener(this);
		incrementButton.setOnLongClickListener(this);
		incrementButton.setNumberPicker(this);

		decrementButton = (NumberPickerButton)findViewById(decrementId);
		decrementButton.setOnClickListener(this);
		decrementButton.setOnLongClickListener(this);
		decrementButton.setNumberPicker(this);

		editText = (EditText)findViewById(inputId);
		editText.setOnFocusChangeListener(this);
		editText.setFilters(new InputFilter[] { inputFilter });
		editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		// Called only when the view is already disabled, to pass that state down to the child
		// views, which exist by this point.
		if (!isEnabled())
		{
			setEnabled(false);
		}

		// The default range is 0..200, but the field text is not filled here; setRange or
		// setCurrent fills it.
		minValue = 0;
		maxValue = 200;
	}

	public void cancelDecrement()
	{
		decrementing = false;
	}

	public void cancelIncrement()
	{
		incrementing = false;
	}

	public int getCurrent()
	{
		return current;
	}

	public int getDecrementResourcesId()
	{
		return decrementId;
	}

	public int getIncrementResourcesId()
	{
		return incrementId;
	}

	public int getPickerInputResourcesId()
	{
		return inputId;
	}

	public void onClick(View view)
	{
		// Typed text is committed first, so the step applies to it: typing 7 and then pressing
		// increment gives 8.
		commitFromView(editText);

		if (!editText.hasFocus())
		{
			editText.requestFocus();
		}

		if (incrementId == view.getId())
		{
			setValue(current + 1);
		}
		else if (decrementId == view.getId())
		{
			setValue(current - 1);
		}
	}

	public void onFocusChange(View view, boolean hasFocus)
	{
		if (!hasFocus)
		{
			commitFromView(view);
		}
	}

	public boolean onLongClick(View view)
	{
		// Clearing focus fires onFocusChange, which commits any typed text before the repeat
		// starts.
		editText.clearFocus();

		if (incrementId == view.getId())
		{
			incrementing = true;
		}
		else if (decrementId == view.getId())
		{
			decrementing = true;
		}
		else
		{
			return true;
		}

		// The first step runs as soon as the post is handled, and further steps follow every speed
		// ms.
		handler.post(repeatRunnable);

		return true;
	}

	public void setCurrent(int current)
	{
		// Sets the value with no wrapping and no notification. With labels, the value must stay
		// within [minValue, maxValue] for updateText's index.
		this.current = current;
		updateText();
	}

	@Override
	public void setEnabled(boolean isEnabled)
	{
		super.setEnabled(isEnabled);

		incrementButton.setEnabled(isEnabled);
		decrementButton.setEnabled(isEnabled);
		editText.setEnabled(isEnabled);
	}

	/**
	 * Focus the input field after a short delay.
	 * 
	 * @param focusType
	 *            1 = request focus and show the soft keyboard, 2 = simulate a touch on the input field
	 */
	public void setFocus(final int focusType)
	{
		if ((editText != null) && (!editText.hasFocus()))
		{
			// Runs after 200 ms on a Handler bound to the calling thread's looper. Any focusType
			// other than 1 or 2 does nothing.
			new Handler().postDelayed(new Runnable()
			{
				@SuppressLint("Recycle")
				public void run()
				{
					if (focusType == 2)
					{
						long startTime = SystemClock.uptimeMillis();
						int width = editText.getWidth();
						int height = editText.getHeight();
						// Dispatches only an ACTION_DOWN at the centre of the field.
						MotionEvent motionEvent = MotionEvent.obtain(startTime, startTime + 1000, MotionEvent.ACTION_DOWN, width / 2, height / 2, 0);
						editText.dispatchTouchEvent(motionEvent);
					}
					else if (focusType == 1)
					{
						editText.requestFocus();

						InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			}, 200);
		}
	}

	public void setFormatter(NumberPicker.NumberFormatter formatter)
	{
		this.formatter = formatter;
	}

	/**
	 * The limit applies to the length of the whole text after an edit, not to each inserted chunk.
	 */
	public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}

	public void setOnChangeListener(ChangeListener listener)
	{
		changeListener = listener;
	}

	public void setSpeed(long period)
	{
		speed = period;
	}

	/**
	 * With labels, an edit is accepted only if the resulting text is a case-insensitive prefix of
	 * some label, and "" is returned to reject it; with labels {"Jan","Feb"}, "fe" passes but "fx"
	 * is rejected. Without labels the check goes to RangeKeyListener.
	 */
	private class PrefixInputFilter implements InputFilter
	{
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			if (displayedValues == null)
			{
				return numberKeyListener.filter(source, start, end, dest, dstart, dend);
			}
			else
			{
				String sourceText = String.valueOf(source.subSequence(start, end));
				// Builds the text as it would read after dest[dstart, dend) is replaced with the
				// inserted source.
				String destinationText = "" + dest.subSequence(0, dstart) + sourceText + dest.subSequence(dend, dest.length());
				destinationText = String.valueOf(destinationText).toLowerCase();
				for (String number : displayedValues)
				{
					if (number.toLowerCase().startsWith(destinationText))
					{
						return sourceText;
					}
				}
				return "";
			}
		}
	}

	private class RangeKeyListener extends NumberKeyListener
	{
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// The superclass removes non-digit characters and returns null when it removed
			// nothing, so null means the source is kept as it is.
			CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);

			if (filtered == null)
			{
				filtered = source.subSequence(start, end);
			}

			String result = "" + dest.subSequence(0, dstart) + filtered + dest.subSequence(dend, dest.length());

			// An empty result is allowed so the user can clear the field; commitFromView then
			// restores the value.
			if ("".equals(result))
			{
				return result;
			}

			if ((maxLength != 0) && (result.length() > maxLength))
			{
				return "";
			}

			int input;
			try
			{
				input = parseValue(result);
			}
			catch (NumberFormatException e)
			{
				// Digits only, so text an int cannot hold is above maxValue.
				return "";
			}

			// Only the upper bound is checked while typing. With range 10..59, "1" is below 10 but
			// must be allowed so that "15" can follow; commitInput enforces the lower bound.
			if (input > maxValue)
			{
				return "";
			}

			return filtered;
		}

		@Override
		protected char[] getAcceptedChars()
		{
			return DIGITS;
		}

		@Override
		public int getInputType()
		{
			return InputType.TYPE_CLASS_NUMBER;
		}
	}
}
