/*
 * Wraps TimePickerPopup in a DialogFragment. The hour, minute, interval, 24-hour and outside-touch
 * values come from setArguments, and the context and listeners come from the setters.
 * onCreateDialog builds the popup from these fields and applies the interval and outside-touch
 * flag before returning it. Dismissal is logged and forwarded to the optional dismiss listener.
 */
package app.client.library.addon.popup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util2.Logger;

public class TimePickerFragment extends DialogFragment {
    
    private int hour, minute;
    private int interval;
    private boolean is24Hour;
    private boolean canceledOnTouchOutside;
    Context context;
    TimePickerDialog.OnTimeSetListener listener;
    DialogInterface.OnDismissListener dismissListener;

    public TimePickerFragment() {
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimePickerPopup popup;
        if (context == null) {
            // After recreation the setter has not run; the activity is themed as PickerHelper does.
            context = PickerHelper.getTheme(getActivity());
        }
        // In mode 2 the context is wrapped in the Holo light dialog theme without an action bar;
        // any other mode uses the context as it is.
        if (WNInterfacePopup.TIMEPICKER_MODE == 2) {
            popup = new TimePickerPopup(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar), listener, hour, minute, is24Hour);
        } else {
            popup = new TimePickerPopup(context, listener, hour, minute, is24Hour);        	
        }
        // The popup turns an interval of 0 into 1 and ignores the interval outside mode 2, so a
        // missing "interval" argument still gives one-minute steps.
        popup.setTimeInterval(interval);
        popup.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setGravity(Gravity.CENTER);
        return container;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Logger.e("TimePickerFragment", "TimePickerFragment onDismiss");
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);        	
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        this.hour = args.getInt("hh");
        this.minute = args.getInt("mm");
        // Missing keys read as 0 or false, so without "isCanceledOnTouchOutside" a touch outside
        // the dialog does not cancel it.
        this.interval = args.getInt("interval");
        this.is24Hour = args.getBoolean("is24Hour");
        this.canceledOnTouchOutside = args.getBoolean("isCanceledOnTouchOutside");
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }
}
