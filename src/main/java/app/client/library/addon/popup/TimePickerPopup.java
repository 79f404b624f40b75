/*
 * Extends the platform time dialog so the minute wheel moves in fixed steps. When TIMEPICKER_MODE
 * is 2 and the SDK is below 26, the constructor swaps the picker's internal delegate for the
 * spinner one by reflection. setTimeInterval stores the step, which only mode 2 keeps, and
 * onAttachedToWindow then shrinks the minute spinner to one entry per step. The spinner then holds
 * a step index, so onTimeChanged and onClick multiply it by the interval to report real minutes.
 * setTimeInterval has to be called before the dialog is attached to its window for the steps to
 * apply.
 */
package app.client.library.addon.popup;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.util2.Logger;

/**
 * A dialog that prompts the user for the time of day using a {@link TimePicker}.
 */
public class TimePickerPopup extends TimePickerDialog {
	
    /**
     * The callback interface used to indicate the user is done filling in
     * the time (they clicked on the 'OK' button).
     */
    private final OnTimeSetListener listener;

    /**
     * Set in onAttachedToWindow; until it is set, onClick sends nothing.
     */
    private TimePicker picker;
    /**
     * The initial minute, used to select the starting entry of the stepped minute spinner.
     */
    private int minute;
    private int timeInterval = 1;
	
	/**
	 * Returns the declared field with the expected name, else the first field declared on that
	 * class with the given type, else null. Superclass fields are not searched, and whichever
	 * field is found is made accessible.
	 */
	private static Field findField(Class objectClass, Class fieldClass, String expectedName) {
        try {
            Field field = objectClass.getDeclaredField(expectedName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
        } // ignore
        // search for it if it wasn't found under the expected ivar name
        for (Field searchField : objectClass.getDeclaredFields()) {
            if (searchField.getType() == fieldClass) {
                searchField.setAccessible(true);
                return searchField;
            }
        }
        return null;
    }

	/**
	 * Reads the picker mode attribute through the internal styleable arrays. In mode 2 it replaces
	 * a non-spinner delegate with a new spinner delegate, then reapplies the 24-hour flag, the
	 * start time and this dialog as listener to the picker. Any reflection failure is rethrown
	 * unchecked, so construction fails.
	 */
	private void applyTimePickerMode(Context context, int initHour, int initMinute, boolean is24HourView) {
		try {
			int timePickerMode = WNInterfacePopup.TIMEPICKER_MODE;
			Class<?> styleableClass = Class.forName("com.android.internal.R$styleable");
			Field timePickerStyleableField = styleableClass.getField("TimePicker");
			int[] timePickerStyleable = (int[]) timePickerStyleableField.get(null);
			final TypedArray a = context.obtainStyledAttributes(null, timePickerStyleable,
					android.R.attr.timePickerStyle, 0);
			Field timePickerModeStyleableField = styleableClass.getField("TimePicker_timePickerMode");
			final int timePickerModeStyleable = timePickerModeStyleableField.getInt(null);
			a.getInt(timePickerModeStyleable, timePickerMode);

			a.recycle();

			if (WNInterfacePopup.TIMEPICKER_MODE == 2) {
				TimePicker mTimePicker = (TimePicker) findField(TimePickerDialog.class, TimePicker.class, "mTimePicker")
						.get(this);

				//TimePickerDelegate
				Field mDelegate = findField(TimePicker.class, Class.forName("android.widget.TimePicker$TimePickerDelegate")
						, "mDelegate");

				Object delegate = mDelegate.get(mTimePicker);

				Class<?> spinner_cls = Class.forName("android.widget.TimePickerSpinnerDelegate");
				if (delegate.getClass() != spinner_cls) {
					mDelegate.set(mTimePicker, null); // throw out the TimePickerClockDelegate!
					mTimePicker.removeAllViews(); // remove the .AmPm view etc
					Constructor spinnerConstructor = spinner_cls.getConstructor(TimePicker.class, Context.class, AttributeSet.class, int.class, int.class);
					spinnerConstructor.setAccessible(true);
					Object spinnerDelegate = spinnerConstructor.newInstance(mTimePicker,
							context, null, android.R.attr.timePickerStyle, 0);
					mDelegate.set(mTimePicker, spinnerDelegate);
					mTimePicker.setIs24HourView(is24HourView);
					mTimePicker.setCurrentHour(initHour);
					mTimePicker.setCurrentMinute(initMinute);

					mTimePicker.setOnTimeChangedListener(this);
				}
			}


		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
    /**
     * @param context Parent.
     * @param callBack How parent is notified.
     * @param hourOfDay The initial hour.
     * @param minute The initial minute.
     * @param is24HourView Whether this is a 24 hour view, or AM/PM.
     */
    public TimePickerPopup(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
            boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
        listener = callBack;
        this.minute = minute;
        // Only mode 2 below SDK 26 gets the delegate swap; otherwise the platform picker is left
        // as built.
        if (WNInterfacePopup.TIMEPICKER_MODE == 2 && Build.VERSION.SDK_INT < 26)
        	applyTimePickerMode(context, hourOfDay, minute, is24HourView);
    }
    
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
        try {
            Class<?> idClass = Class.forName("com.android.internal.R$id");
            // The internal id lookup is tried first; if it throws, the picker is read from the
            // dialog's field instead.
            try {
            	Field timePickerField = idClass.getField("timePicker");
                picker = (TimePicker) findViewById(timePickerField.getInt(null));
                picker.setLayoutMode(TimePicker.LAYOUT_MODE_OPTICAL_BOUNDS);
			} catch (Exception e) {
				picker = (TimePicker) findField(TimePickerDialog.class, TimePicker.class, "mTimePicker").get(this);
				picker.setLayoutMode(TimePicker.LAYOUT_MODE_OPTICAL_BOUNDS);
			}


            android.widget.NumberPicker mMinuteSpinner;
            try{
				Field minuteField = idClass.getField("minute");
				mMinuteSpinner = (android.widget.NumberPicker) picker.findViewById(minuteField.getInt(null));
			}catch (Exception e){
				// Fallback resolves the platform's "minute" id by name when the internal id class
				// has no such field.
				mMinuteSpinner = (android.widget.NumberPicker) picker.findViewById(Resources.getSystem().getIdentifier("minute","id","android"));
			}

			if(mMinuteSpinner != null) {
				mMinuteSpinner.setMinValue(0);
				// One spinner value per step: with an interval of 15 the range is 0 to 3, and the
				// labels built below are "00", "15", "30", "45".
				mMinuteSpinner.setMaxValue((60 / timeInterval) - 1);
			}
			List<String> displayedValues = new ArrayList<String>();
			List<Integer> displayedMinuteValues = new ArrayList<Integer>();
            for (int i = 0; i < 60; i += timeInterval) {
                displayedValues.add(String.format("%02d", i));
				displayedMinuteValues.add(i);
            }
			if(mMinuteSpinner != null) {
				mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));

				for (int i = 0; i < mMinuteSpinner.getChildCount(); i++) {
					View child = mMinuteSpinner.getChildAt(i);
					//timepicker minute textview 만 inputType 변경
					((android.widget.TextView) child).setInputType(InputType.TYPE_CLASS_NUMBER);
				}

				Logger.d("getTimePicker", "getTimePicker3 initMinute: " + minute);
				String displayedMinute = "00";
				// The label is zero-padded to match the spinner labels, so a minute of 5 is looked
				// up as "05".
				if (minute > 9) displayedMinute = String.valueOf(minute);
				else displayedMinute = "0" + minute;

				// indexOf returns -1 when the initial minute is not a multiple of the interval,
				// so the nearest lower step is used instead.
				int minuteIndex = displayedValues.indexOf(displayedMinute);
				// With an interval of 15 and a start minute of 20, "20" is not listed, so index 20
				// / 15 = 1 selects "15".
				if (minuteIndex < 0) minuteIndex = minute / timeInterval;
				mMinuteSpinner.setValue(minuteIndex);
				Logger.d("getTimePicker", "getTimePicker3 displayedValues.indexOf: " + displayedValues.indexOf(displayedMinute));
			}
        }catch (Exception e){
            // Failures are printed and swallowed, so the dialog still shows.
            e.printStackTrace();
		}
    }
    
    /**
     * Called by the Dialog framework when a dialog button is clicked.
     */
	@Override
    public void onClick(DialogInterface dialog, int which) {
    	// Buttons other than the positive one send no callback.
    	if (listener != null && picker != null) {
    		picker.clearFocus();
    		Logger.d("aaaaaa","which: "+ which);
			if(which == DialogInterface.BUTTON_POSITIVE) {
				// The minute read back is a step index, so index 2 with an interval of 15 reports
				// 30.
				listener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute() * timeInterval);
			}
    	}
    }
    
    /**
     * Left empty; the super implementation is not called.
     */
	@Override
	protected void onStop() {
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Converts the step index to minutes before the base dialog handles the change; for
		// example, index 3 at an interval of 10 becomes 30.
		super.onTimeChanged(view, hourOfDay, (minute * timeInterval));
	}

	public void setTimeInterval(int interval) {

		if (interval == 0) interval = 1;

		// Outside mode 2 the step is forced to 1, so the spinner keeps 60 entries from "00" to
		// "59" and its index equals the minute.
		timeInterval = WNInterfacePopup.TIMEPICKER_MODE == 2 ? interval : 1;
	}
}
