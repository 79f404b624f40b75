/*
 * Hosts a DatePickerPopup inside a DialogFragment. The date, the allowed range, the shown fields,
 * the title order, and the focus and language values arrive through setArguments; the context and
 * listeners arrive through the setters. All of these must be in place before the dialog is
 * created. onCreateDialog then passes the fields unchanged to the DatePickerPopup constructor that
 * takes a focus type and language, and cancel events are forwarded to the cancel listener.
 */
package app.client.library.addon.popup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DatePickerFragment extends DialogFragment {
    
    private int year, month, day; 
    /**
     * Defaults for the selectable range, kept only while setArguments has not run, since
     * setArguments overwrites every one of them.
     */
    private int lowYear = 1901, lowMonth = 1, lowDay = 1; 
    private int maxYear = 2037, maxMonth = 12, maxDay = 31; 
    /**
     * Bit mask of shown fields as DatePickerPopup reads it: 1 year, 2 month, 4 day, so 7 shows all
     * three, and the title also gets the weekday because both the month and day bits are set.
     */
    private int pickerType = 7;
    /**
     * Passed to the popup, which moves focus to that field in show only when the value is above
     * zero.
     */
    private int focusType;
    private boolean reverseFlag = false;
    private String langSet = "";
    Context context;

    DialogInterface.OnCancelListener cancelListener;
    DatePickerPopup.DateSetListener listener;

    public DatePickerFragment() {
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The framework's cancel handling runs first; the extra listener is optional.
        if (cancelListener != null) cancelListener.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity, themed as PickerHelper does, stands in for the context and date
        // listener when the setters have not been called, as after recreation. The dialog is
        // rebuilt from these fields on every call.
        if (context == null) context = PickerHelper.getTheme(getActivity());
        Object host = getActivity();
        if (this.listener == null && host instanceof DatePickerPopup.DateSetListener) {
            this.listener = (DatePickerPopup.DateSetListener) host;
        }
        return new DatePickerPopup(context, this.listener, pickerType,
                year, month, day,
                lowYear, lowMonth, lowDay,
                maxYear, maxMonth, maxDay,
                reverseFlag, focusType, langSet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Centres the dialog window; getDialog() returns the popup that onCreateDialog has already
        // built by the time this runs.
        getDialog().getWindow().setGravity(Gravity.CENTER);
        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Keys are read with no fallback, so a missing int key yields 0 and replaces the field
        // default: a bundle without "max_yy" gives maxYear 0, and a missing "langSet" gives null.
        // args must not be null.
        this.year = args.getInt("yy");
        this.month = args.getInt("mm");
        this.day = args.getInt("dd");
        this.lowYear = args.getInt("low_yy");
        this.lowMonth = args.getInt("low_mm");
        this.lowDay = args.getInt("low_dd");
        this.maxYear = args.getInt("max_yy");
        this.maxMonth = args.getInt("max_mm");
        this.maxDay = args.getInt("max_dd");
        this.pickerType = args.getInt("pickerType");
        this.focusType = args.getInt("focusType");
        this.reverseFlag = args.getBoolean("reverseFlag");
        this.langSet = args.getString("langSet");
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setOnDateSetListener(DatePickerPopup.DateSetListener listener) {
        this.listener = listener;
    }

}
