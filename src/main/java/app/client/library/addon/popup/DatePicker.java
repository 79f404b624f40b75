/*
 * A compound view of three NumberPickers for year, month and day, inflated from a layout looked up
 * by name at runtime. The date lives in the year, month and day fields, with month zero-based as
 * in Calendar while the month picker shows 1 to 12. Each picker's listener keeps a new value only
 * when both DatePickerPopup limit checks pass and otherwise puts the picker back; after a year or
 * month change the day is clamped and the day range rebuilt. updatePickers copies the fields into
 * the pickers, and arrangePickers orders them after the locale's date pattern.
 */
package app.client.library.addon.popup;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePicker extends FrameLayout
{
    /**
     * Bit flags for setType, combined with |; the values 1, 2 and 4 give each picker its own bit.
     */
    public static final int MONTH = 2;
    public static final int YEAR = 1;
    public static final int DAY = 4;

    private int type;

    private int	day;
    private int month;
    private int year;

    private   OnDateChangedListener listener;
    /**
     * Filled by loadResourceIds; getIdentifier gives 0 for a name it can't find.
     */
    private   int layoutId			= 0;
    private   int dayId				= 0;
    private   int monthId			= 0;
    private   int yearId			= 0;
    private   int parentId			= 0;

    private   	final NumberPicker	dayPicker;
    private   	final NumberPicker	monthPicker;
    private   	final NumberPicker	yearPicker;


    public DatePicker(Context context)
    {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Must come before inflate, which needs layoutId.
        loadResourceIds(context);

        LayoutInflater layoutinflater = (LayoutInflater)context.getSystemService("layout_inflater");
        layoutinflater.inflate(layoutId, this, true);

        dayPicker = (NumberPicker)findViewById(dayId);
        dayPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
        dayPicker.setMaxLength(2);
        dayPicker.setSpeed(100);
        // A rejected day puts the picker back to oldVal without telling the listener.
        dayPicker.setOnChangeListener(new NumberPicker.ChangeListener() {
            public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                if (DatePickerPopup.checklowlimit(year, month, newVal) && DatePickerPopup.checkmaxlimit(year, month, newVal)) {
                    day = newVal;
                    if (listener != null)
                        listener.onDateChanged(DatePicker.this, year, month, day);
                } else
                    dayPicker.setCurrent(oldVal);
            }
        });

        monthPicker = (NumberPicker)findViewById(monthId);
        monthPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);

        DateFormatSymbols dfs = new DateFormatSymbols();
        String shortMonths[] = dfs.getShortMonths();
        monthPicker.setRange(1, 12);
        monthPicker.setMaxLength(2);
        monthPicker.setSpeed(200);
        monthPicker.setOnChangeListener(new NumberPicker.ChangeListener() {
            public void onChanged(NumberPicker picker, int oldVal, int newVal){
                // The picker shows 1 to 12, so the value is made zero-based before checking; e.g.
                // picker value 3 is checked as Calendar month 2, March.
                newVal -= 1;

                if (DatePickerPopup.checklowlimit(year, newVal, day) && DatePickerPopup.checkmaxlimit(year, newVal, day)) {
                    month = newVal;

                    // Clamping comes before the listener call so it never gets a day past the
                    // month's end; updateDayRange then fits the day picker to the new month.
                    clampDay();

                    if (listener != null)
                        listener.onDateChanged(DatePicker.this, year, month, day);
                    new StringBuilder().append("mMonthPicker mDay: ").append(day);

                    updateDayRange();
                } else {
                    // On rejection the listener still hears the unchanged date, and the picker
                    // goes back to month + 1.
                    if (listener != null)
                        listener.onDateChanged(DatePicker.this, year, month, day);
                    monthPicker.setCurrent(month + 1);
                }
            }
        });

        yearPicker = (NumberPicker)findViewById(yearId);
        yearPicker.setMaxLength(4);
        yearPicker.setSpeed(100);
        yearPicker.setOnChangeListener(new NumberPicker.ChangeListener() {
            public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                if (DatePickerPopup.checklowlimit(newVal, month, day) && DatePickerPopup.checkmaxlimit(newVal, month, day)) {
                    year = newVal;

                    clampDay();

                    if (listener != null)
                        listener.onDateChanged(DatePicker.this, year, month, day);

                    updateDayRange();
                } else {
                    if (listener != null)
                        listener.onDateChanged(DatePicker.this, year, month, day);
                    yearPicker.setCurrent(year);
                }
            }
        });

        // Called with all three bits, so every picker stays visible.
        setType(YEAR | MONTH | DAY);
        yearPicker.setRange(1900, 2100);

        Calendar calendar = Calendar.getInstance();
        // Starts at today's date with no listener; a caller attaches one by calling init again.
        init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        arrangePickers(shortMonths);

        // isEnabled already holds the state set up by the super constructor; setEnabled(false)
        // passes it on to the three pickers.
        if(!isEnabled()) {
            setEnabled(false);
        }
    }

    /**
     * Restores this view's own state but skips the children, so the pickers' saved states are not
     * applied; onRestoreInstanceState sets them again from the restored fields.
     */
    protected void dispatchRestoreInstanceState(SparseArray container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * Sets each day from the least maximum up to the maximum in a lenient calendar and returns the
     * last day that doesn't roll into the next month. For February 2024, least maximum 28 and
     * maximum 31: 28 and 29 hold, 30 rolls over to March 1, so the result is 29. It returns early
     * only for a calendar whose months all have the same length.
     */
    public int getCustomActualMaximum(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);

        int min = calendar.getLeastMaximum(Calendar.DAY_OF_MONTH);
        int max = calendar.getMaximum(Calendar.DAY_OF_MONTH);

        if (min == max) {
            return min;
        }

        calendar = (Calendar) calendar.clone();
        calendar.setLenient(true);

        // 다음 달로 넘어가지 않는 마지막 날짜를 찾는다
        int result = min;
        for (int i = min; i <= max; i++) {
            calendar.set(Calendar.DAY_OF_MONTH, i);
            if (calendar.get(Calendar.DAY_OF_MONTH) != i) {
                return result;
            }
            result = i;
        }
        return result;
    }

    public int getDayOfMonth()
    {
        return day;
    }

    public int getMonth()
    {
        return month;
    }

    public int getYear()
    {
        return year;
    }

    /**
     * Sets the fields without checking them and without calling the listener.
     */
    public void init(int year, int month, int day, OnDateChangedListener listener)
    {
        this.year		= year;
        this.month		= month;
        this.day		= day;
        this.listener	= listener;

        updatePickers();
    }

    protected void onRestoreInstanceState(Parcelable state)
    {
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        year		= ss.getYear();
        month		= ss.getMonth();
        day			= ss.getDay();
        updatePickers();
    }

    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, year, month, day);
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        dayPicker.setEnabled(enabled);
        monthPicker.setEnabled(enabled);
        yearPicker.setEnabled(enabled);
    }

    public void setFocus(int focus)
    {
        yearPicker.setFocus(focus);
    }

    /**
     * Only hides: a picker whose bit is missing is set to GONE, but a later call with that bit set
     * does not show it again.
     */
    public void setType(int type)
    {
        this.type = type;

        if ((type & YEAR) == 0) {
            yearPicker.setVisibility(View.GONE);
        }
        if ((type & MONTH) == 0) {
            monthPicker.setVisibility(View.GONE);
        }
        if ((type & DAY) == 0) {
            dayPicker.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike init, this also rebuilds the picker order; the listener is not called.
     */
    public void updateDate(int year, int month, int day)
    {
        this.year	= year;
        this.month	= month;
        this.day	= day;

        updatePickers();
        DateFormatSymbols dfs = new DateFormatSymbols();
        String shortMonths[] = dfs.getShortMonths();
        arrangePickers(shortMonths);
    }

    private void arrangePickers(String shortMonths[])
    {
        java.text.DateFormat formatDate;
        char order[];
        boolean dayFlag	= false;
        boolean monthFlag	= false;
        boolean yearFlag	= false;

        // A first short month name that begins with "1" means the month names are numeric, so the
        // short numeric date format is used; otherwise the medium format, which spells the month.
        if(shortMonths[0].startsWith("1")) {
            formatDate	= android.text.format.DateFormat.getDateFormat(getContext());
        } else {
            formatDate	= android.text.format.DateFormat.getMediumDateFormat(getContext());
        }

        if (formatDate instanceof SimpleDateFormat) {
            order	= ((SimpleDateFormat)formatDate).toPattern().toCharArray();
        } else {
            // getDateFormatOrder gives the field letters directly, e.g. d, M and y in locale
            // order.
            order	= new String(android.text.format.DateFormat.getDateFormatOrder(getContext())).toCharArray();
        }

        LinearLayout ll = (LinearLayout)findViewById(parentId);
        // The pickers are removed first so that each is added back exactly once, in pattern order.
        ll.removeAllViews();

        boolean bQuoted	= false;

        // The DatePickerPopup flag reverses the walk, so a pattern such as yyyy.MM.dd gives day,
        // month, year.
        if(DatePickerPopup.reverseFlag) {
            for(int i = order.length - 1; i >= 0; i--) { //yyyy년 mm월 dd일, dd/mm/yyyy
                // 'yyyy'년 M'월' dd'일' 처리
                if(order[i] == '\'') {
                    // Letters inside quotes are literal text and are skipped; in a pattern such as
                    // d 'de' MMMM 'de' y, the "d" of "de" would otherwise be taken for the day,
                    // which matters on the reversed walk because it is reached before the real d.
                    bQuoted = !bQuoted;
                }

                if(bQuoted) continue;

                // The flags make a repeated letter such as dd or yyyy add its picker only once.
                if(order[i] == 'd' && !dayFlag) {		//dd/mm/yyyy
                    ll.addView(dayPicker); dayFlag = true;
                } else if((order[i] == 'M' || order[i] == 'L') && !monthFlag) {
                    ll.addView(monthPicker); monthFlag = true;
                } else if(order[i] == 'y' && !yearFlag) {
                    ll.addView(yearPicker);
                    yearFlag = true;
                }
            }
        } else{

            for(int i = 0; i < order.length; i++) {
                // 'yyyy'년 M'월' dd'일' 처리
                if(order[i] == '\'') {
                    bQuoted = !bQuoted;
                }

                if(bQuoted) continue;

                if(order[i] == 'd' && !dayFlag) {		//dd/mm/yyyy
                    ll.addView(dayPicker); dayFlag = true;
                } else if((order[i] == 'M' || order[i] == 'L') && !monthFlag) {
                    ll.addView(monthPicker); monthFlag = true;
                } else if(order[i] == 'y' && !yearFlag) {
                    ll.addView(yearPicker); yearFlag = true;
                }
            }
        }
        // Any field the pattern lacked is added at the end, in month, day, year order, so all
        // three pickers are always present.
        if(!monthFlag)	ll.addView(monthPicker);
        if(!dayFlag)	ll.addView(dayPicker);
        if(!yearFlag)	ll.addView(yearPicker);
    }

    private void clampDay() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        Date date = null;

        try {
            // Parses the first day of the selected month, with month made one-based for the
            // pattern, so getActualMaximum gives that month's length; e.g. day 31 with a switch to
            // April becomes 30.
            date = fmt.parse(String.format("%04d%02d%02d", new Object[] {Integer.valueOf(year), Integer.valueOf(month + 1), Integer.valueOf(1)}));
        }
        catch(ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        if (day > maxDay) {
            day = maxDay;
        }
    }

    private void loadResourceIds(Context context) {
        Resources res = context.getResources();

        // Looked up by name in the app's own package rather than through compiled R fields.
        layoutId	= res.getIdentifier("addon_popup_date_picker", "layout", context.getPackageName());
        parentId	= res.getIdentifier("parent", "id", context.getPackageName());

        dayId		= res.getIdentifier("day", "id", context.getPackageName());
        monthId		= res.getIdentifier("month", "id", context.getPackageName());
        yearId		= res.getIdentifier("year", "id", context.getPackageName());

    }

    private void updateDayRange()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        int maxDay = getCustomActualMaximum(year, month);

        // The range is set before the current value so that the day is shown within the new
        // bounds.
        dayPicker.setRange(1, maxDay);
        dayPicker.setCurrent(day);

    }

    private void updatePickers()
    {
        // The day range goes first because it depends on year and month, which are already in the
        // fields.
        updateDayRange();
        yearPicker.setCurrent(year);
        monthPicker.setCurrent(month + 1);
    }

    public static abstract interface OnDateChangedListener
    {
        /**
         * month is zero-based, as in Calendar.
         */
        public abstract void onDateChanged(DatePicker datepicker, int year, int month, int day);
    }

    /**
     * writeToParcel and the Parcel constructor must keep the same year, month, day order, or the
     * restored values swap.
     */
    private static class SavedState extends View.BaseSavedState
    {
        public static final android.os.Parcelable.Creator CREATOR = new android.os.Parcelable.Creator() {

            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }

        };
        private final int year;
        private final int month;
        private final int day;

        public int getDay()
        {
            return day;
        }

        public int getMonth()
        {
            return month;
        }

        public int getYear()
        {
            return year;
        }

        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(year);
            dest.writeInt(month);
            dest.writeInt(day);
        }

        private SavedState(Parcel in)
        {
            super(in);
            year = in.readInt();
            month = in.readInt();
            day = in.readInt();
        }

        private SavedState(Parcelable superState, int year, int month, int day)
        {
            super(superState);
            this.year = year;
            this.month = month;
            this.day = day;
        }

    }

}
