package app.client.library.addon.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.util2.AppUtils;

/**
 * A simple dialog containing an {@link app.client.library.addon.popup.DatePicker}.
 */
public class DatePickerPopup extends AlertDialog implements DialogInterface.OnClickListener,
        DatePicker.OnDateChangedListener {

    /**
     * The picker and the limit fields are static, so every new dialog overwrites them. The static
     * limit checks always act on the most recently constructed dialog's picker and bounds.
     */
    private final DateSetListener listener;
    private final Calendar calendar;
    private static DatePicker picker = null;
    private DatePicker dialogPicker;
    private int year, month;
    private int day;
    static int lowYear;
    static int lowMonth;
    static int lowDay;
    static int maxYear;
    static int maxMonth;
    static int maxDay;
    private Context context;
    private int pickerType;
    private int focusType = 0;
    static boolean reverseFlag;
    private boolean reverseOrder;
    private String langSet = "";

    public interface DateSetListener {
        void onDateSet(DatePicker view, int year, int month, int day, int week_day, boolean isCancel);
    }

    private int layoutId = 0;
    private int pickerId = 0;

    /**
     * Resources are looked up by name in the host package. getIdentifier returns 0 when no
     * resource of that name exists, and inflating id 0 throws. This must run before the layout is
     * inflated in the constructor.
     */
    private void loadResourceIds(Context context) {
        Resources resources = context.getResources();

        layoutId = resources.getIdentifier("addon_popup_date_picker_dialog", "layout", context.getPackageName());
        pickerId = resources.getIdentifier("picker", "id", context.getPackageName());
    }

    /**
     * @param context The context the dialog is to run in.
     * @param callBack How the parent is notified that the date is set.
     * @param pickerType Bit mask of the shown fields: 1 year, 2 month, 4 day.
     * @param year The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth The initial day of the dialog.
     * @param lowYear 조회가능한 최소 년
     * @param lowMonth 조회가능한 최소 월
     * @param lowDay 조회가능한 최소 일
     * @param maxYear 조회가능한 최대 년
     * @param maxMonth 조회가능한 최대 월
     * @param maxDay 조회가능한 최대 일
     * @param reversFlag 일, 월, 연 순으로 보여줄 것 이면 true
     *
     * */
    public DatePickerPopup(Context context, int theme, DateSetListener callBack,
                           int pickerType, int year, int monthOfYear, int dayOfMonth,
                           int lowYear, int lowMonth, int lowDay,
                           int maxYear, int maxMonth, int maxDay,
                           boolean reversFlag) {
        super(context, theme);
        loadResourceIds(context);
        this.context = context;
        listener = callBack;
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        this.reverseFlag = reversFlag;
        this.reverseOrder = reversFlag;
        this.lowYear = lowYear;
        this.lowMonth = lowMonth;
        this.lowDay = lowDay;
        this.maxYear = maxYear;
        this.maxMonth = maxMonth;
        this.maxDay = maxDay;
        this.pickerType = pickerType;
        // calendar, context, pickerType and reverseOrder must all be assigned before updateTitle,
        // because it writes to calendar and reads the other three.
        this.calendar = Calendar.getInstance();

        updateTitle(this.year, this.month, this.day);
        setButton(AppUtils.getResourceString(this.context, "mp_ok"), this);
        setButton2(AppUtils.getResourceString(this.context, "mp_cancel"),  this);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(layoutId, null);
        setView(view);

        // The inflated layout must contain a DatePicker with the id "picker"; the next calls
        // dereference it directly.
        dialogPicker = (DatePicker) view.findViewById(pickerId);
        picker = dialogPicker;
        dialogPicker.setType(pickerType);
        // Registering this dialog as the change listener keeps the title in step with the picker.
        dialogPicker.init(this.year, this.month, this.day, this);
    }

    /**
     * Rebuilds the title from the shown fields. The order is day, month, year when reverseOrder is
     * set, and year, month, day otherwise. The monthOfYear value goes into the zero-based
     * Calendar.MONTH, so 0 is shown as "01". Calendar is lenient by default, so an out-of-range
     * day rolls into the next month instead of throwing.
     */
    private void updateTitle(int year, int monthOfYear, int dayOfMonth) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        StringBuffer buffer = new StringBuffer();
        String monthName;
        String oDay;
        if (this.reverseOrder) {
            if ((pickerType & 4) != 0) {
                buffer.append(new SimpleDateFormat("dd").format(calendar.getTime()) + " ");
                monthName = AppUtils.getResourceString(context, "mp_addon_popup_day");
                buffer.append(monthName);
            }
            if ((pickerType & 2) != 0) {
                if (buffer.length() != 0) {
                    buffer.append(" ");
                }
                buffer.append(new SimpleDateFormat("MM").format(calendar.getTime()) + " ");
                monthName = AppUtils.getResourceString(context, "mp_addon_popup_month");
                buffer.append(monthName);
            }
            if ((pickerType & 1) != 0) {
                if (buffer.length() != 0) {
                    buffer.append(" ");
                }
                buffer.append(new SimpleDateFormat("yyyy").format(calendar.getTime()) + " ");
                monthName = AppUtils.getResourceString(context, "mp_addon_popup_year");
                monthName = monthName + " ";
                buffer.append(monthName);
            }
        } else {
            if ((pickerType & 1) != 0) {
                buffer.append(new SimpleDateFormat("yyyy").format(calendar.getTime()) + " ");
                monthName  = AppUtils.getResourceString(context, "mp_addon_popup_year");
                buffer.append(monthName + " ");
            }
            if ((pickerType & 2) != 0) {
                if (buffer.length() != 0) {
                    buffer.append(" ");
                }
                buffer.append(new SimpleDateFormat("MM").format(calendar.getTime()) + " ");
                monthName = AppUtils.getResourceString(context, "mp_addon_popup_month");
                buffer.append(monthName);
            }
            if ((pickerType & 4) != 0) {
                if (buffer.length() != 0) {
                    buffer.append(" ");
                }
                buffer.append(new SimpleDateFormat("dd").format(calendar.getTime()) + " ");
                monthName = AppUtils.getResourceString(context, "mp_addon_popup_day");
                buffer.append(monthName);
            }
        }

        // The weekday name is appended only when both the month bit (2) and the day bit (4) are
        // set. For example, 6 or 7 shows it and 5 does not. Date.getDay() returns 0 for Sunday
        // through 6 for Saturday, matching week_str.
        if((pickerType & 4) != 0 && (pickerType & 2) != 0){
            oDay = week_str(calendar.getTime().getDay());
            setTitle(buffer.toString() + " " + oDay);
        }else{
            setTitle(buffer.toString());
        }

    }

    /**
     * @param context The context the dialog is to run in.
     * @param callBack How the parent is notified that the date is set.
     * @param year The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth The initial day of the dialog.
     * @param lowYear 조회가능한 최소 년
     * @param lowMonth 조회가능한 최소 월
     * @param lowDay 조회가능한 최소 일
     * @param maxYear 조회가능한 최대 년
     * @param maxMonth 조회가능한 최대 월
     * @param maxDay 조회가능한 최대 일
     * @param reversFlag 일, 월, 연 순으로 보여줄 것 이면 true
     *
     * */
    public DatePickerPopup(Context context, int theme, DateSetListener callBack,
                           int year, int monthOfYear, int dayOfMonth,
                           int lowYear, int lowMonth, int lowDay,
                           int maxYear, int maxMonth, int maxDay,
                           boolean reversFlag) {
        this(context, theme, callBack, 7, year, monthOfYear, dayOfMonth,
                lowYear, lowMonth, lowDay, maxYear, maxMonth, maxDay, reversFlag);
    }

    /**
     * @param context The context the dialog is to run in.
     * @param callBack How the parent is notified that the date is set.
     * @param year The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth The initial day of the dialog.
     * @param lowYear 조회가능한 최소 년
     * @param lowMonth 조회가능한 최소 월
     * @param lowDay 조회가능한 최소 일
     * @param maxYear 조회가능한 최대 년
     * @param maxMonth 조회가능한 최대 월
     * @param maxDay 조회가능한 최대 일
     * @param reversFlag 일, 월, 연 순으로 보여줄 것 이면 true
     *
     * */
    public DatePickerPopup(Context context, DateSetListener callBack,
                           int pickerType,
                           int year, int monthOfYear, int dayOfMonth,
                           int lowYear, int lowMonth, int lowDay,
                           int maxYear, int maxMonth, int maxDay,
                           boolean reversFlag) {
        this(context, PickerHelper.getContextStyle(context), callBack, pickerType,
                year, monthOfYear, dayOfMonth,
                lowYear, lowMonth, lowDay,
                maxYear, maxMonth, maxDay,
                reversFlag);

    }

    public DatePickerPopup(Context context, DateSetListener callBack,
                           int pickerType,
                           int year, int monthOfYear, int dayOfMonth,
                           int lowYear, int lowMonth, int lowDay,
                           int maxYear, int maxMonth, int maxDay,
                           boolean reversFlag, int focusType, String langSet) {
        this(context, PickerHelper.getContextStyle(context), callBack, pickerType,
                year, monthOfYear, dayOfMonth,
                lowYear, lowMonth, lowDay,
                maxYear, maxMonth, maxDay,
                reversFlag);

        this.focusType = focusType;
        this.langSet = langSet;
    }
    /**
     * @param context The context the dialog is to run in.
     * @param callBack How the parent is notified that the date is set.
     * @param year The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth The initial day of the dialog.
     * @param lowYear 조회가능한 최소 년
     * @param lowMonth 조회가능한 최소 월
     * @param lowDay 조회가능한 최소 일
     * @param maxYear 조회가능한 최대 년
     * @param maxMonth 조회가능한 최대 월
     * @param maxDay 조회가능한 최대 일
     * @param reversFlag 일, 월, 연 순으로 보여줄 것 이면 true
     *
     * */
    public DatePickerPopup(Context context, DateSetListener callBack,
                           int year, int monthOfYear, int dayOfMonth,
                           int lowYear, int lowMonth, int lowDay,
                           int maxYear, int maxMonth, int maxDay,
                           boolean reversFlag
    ) {
        this(context, PickerHelper.getContextStyle(context), callBack,7, year, monthOfYear, dayOfMonth,
                lowYear, lowMonth, lowDay, maxYear, maxMonth, maxDay, reversFlag);
    }

    /**
     * Returns true when the given date is on or after the lower bound. If the year equals lowYear
     * but the month or day is earlier, the picker is moved up to the bound and false is returned.
     * A year below lowYear returns false and leaves the picker unchanged.
     */
    public static boolean checklowlimit(int currentYear, int currentMonth, int currentDay) {

        if(lowYear <= currentYear){
            if(lowYear == currentYear) {
                if(lowMonth>currentMonth){
                    picker.updateDate(currentYear, lowMonth, lowDay);
                }else if(lowMonth == currentMonth){
                    if(lowDay>currentDay){
                        picker.updateDate(currentYear, currentMonth, lowDay);
                    }
                    else{
                        return true;
                    }
                }else{
                    return true;
                }
            }else{
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of checklowlimit for the upper bound. It returns true when the date is on or before
     * the bound. An equal year with a later month or day moves the picker down to the bound and
     * returns false. A year above maxYear returns false without moving the picker.
     */
    public static boolean checkmaxlimit(int currentYear, int currentMonth, int currentDay) {
        if(maxYear >= currentYear){
            if(maxYear == currentYear) {
                if(maxMonth<currentMonth){
                    picker.updateDate(currentYear, maxMonth, maxDay);
                }else if(maxMonth == currentMonth){
                    if(maxDay<currentDay){
                        picker.updateDate(currentYear, currentMonth, maxDay);
                    }
                    else{
                        return true;
                    }
                }else{
                    return true;
                }
            }else{
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // clearFocus commits any text still being typed into a field, so the values read
                // below are current.
                dialogPicker.clearFocus();
                //달력을 사용하지 않는경우로 들어오면 ->주말표기 안하도록
                if((pickerType & 4) != 0) {
                    // The weekday comes from calendar, which holds the last date passed to
                    // updateTitle, not from the picker itself.
                    listener.onDateSet(dialogPicker, dialogPicker.getYear(), dialogPicker.getMonth(), dialogPicker.getDayOfMonth(), calendar.getTime().getDay(), false);
                }else{
                    // -1 marks "no weekday" whenever the day field is hidden.
                    listener.onDateSet(dialogPicker, dialogPicker.getYear(), dialogPicker.getMonth(), dialogPicker.getDayOfMonth(),-1,false);
                }
            } else {
                // cancel..
                listener.onDateSet(dialogPicker, dialogPicker.getYear(), dialogPicker.getMonth(), dialogPicker.getDayOfMonth(),-1 ,true);
            }
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        updateTitle(year, month, day);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int year = savedInstanceState.getInt("year");
        int month = savedInstanceState.getInt("month");
        int day = savedInstanceState.getInt("day");
        // Keys must match onSaveInstanceState. Calling init again re-registers this listener, and
        // updateTitle is called directly because init is not relied on to report the change.
        dialogPicker.init(year, month, day, this);
        updateTitle(year, month, day);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("year", dialogPicker.getYear());
        state.putInt("month", dialogPicker.getMonth());
        state.putInt("day", dialogPicker.getDayOfMonth());
        return state;
    }

    @Override
    public void show() {
        super.show();
        // Focus is applied only after super.show(), and only when focusType is positive. The
        // default of 0 leaves focus alone.
        if(this.focusType>0){
            dialogPicker.setFocus(this.focusType);
        }
    }


    /**
     * Sets the current date.
     *
     * @param year The date year.
     * @param monthOfYear The date month.
     * @param dayOfMonth The date day of month.
     */
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        dialogPicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    /**
     * Maps 0 to Sunday through 6 to Saturday. Any other value yields an empty string.
     */
    public String week_str(int day_num){
        String rStr = "";
        switch(day_num){
            case 0 :
                rStr = AppUtils.getResourceString(this.context, "mp_addon_popup_sunday");
                break;
            case 1 :
                rStr = AppUtils.getResourceString(this.context, "mp_addon_popup_monday");
                break;
            case 2 :
                rStr = AppUtils.getResourceString(this.context, "mp_addon_popup_tuesday");
                break;
            case 3 :
                rStr = AppUtils.getResourceString(this.context, "mp_addon_popup_wednesday");
                break;
            case 4 :
                rStr = AppUtils.getResourceString(this.context, "mp_addon_popup_thursday");
                break;
            case 5 :
                rStr = AppUtils.getResourceString(this.context, "mp_addon_popup_friday");
                break;
            case 6 :
                rStr = AppUtils.getResourceString(this.context, "mp_addon_popup_saturday");
                break;
        }
        return rStr;
    }
}
