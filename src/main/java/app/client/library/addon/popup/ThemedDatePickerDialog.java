/*
 * A DatePickerDialog whose constructors each replace the given context with the one
 * PickerHelper.getTheme returns and pass the theme and date arguments through unchanged.
 * TaggedDateSetListener holds a tag string and has an empty onDateSet, so a subclass must override
 * onDateSet to act on the picked date and can read the package-visible tag to tell dialogs apart.
 */
package app.client.library.addon.popup;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class ThemedDatePickerDialog extends DatePickerDialog
{
	public ThemedDatePickerDialog(Context context)
	{
		super(PickerHelper.getTheme(context));
	}

	public ThemedDatePickerDialog(Context context, int theme)
	{
		super(PickerHelper.getTheme(context), theme);
	}

	public ThemedDatePickerDialog(Context context, int theme, TaggedDateSetListener callBack, int year, int monthOfYear, int dayOfMonth)
	{
		super(PickerHelper.getTheme(context), theme, callBack, year, monthOfYear, dayOfMonth);
	}

	public ThemedDatePickerDialog(Context context, TaggedDateSetListener callBack, int year, int monthOfYear, int dayOfMonth)
	{
		super(PickerHelper.getTheme(context), callBack, year, monthOfYear, dayOfMonth);
	}

	public static class TaggedDateSetListener implements OnDateSetListener
	{
		String tag;

		public TaggedDateSetListener(String tag)
		{
			this.tag = tag;
		}

		public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth)
		{
		}
	}
}
