/*
 * Horizontal date picker built from three NumberPickerView wheels of equal width, added in year,
 * month, day order. The view listens to all three wheels and, whenever the year or month changes,
 * limits the day wheel to that month's length. init sets a date, and getCalendar reads one back.
 */
package cn.evledor.gongyi.app.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Date picker of three wheels: year, month and day of the Gregorian calendar (the lunar mode of
 * the name is not used by the app). The day wheel follows the length of the chosen month.
 */
public class GregorianLunarCalendarView extends LinearLayout implements NumberPickerView.OnValueChangeListener {

    /**
     * The year wheel runs from 1900 to 2100 inclusive.
     */
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private final NumberPickerView mYear, mMonth, mDay;

    public GregorianLunarCalendarView(Context context) {
        this(context, null);
    }

    public GregorianLunarCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mYear = addPicker(context, MIN_YEAR, MAX_YEAR, "年");
        mMonth = addPicker(context, 1, 12, "月");
        mDay = addPicker(context, 1, 31, "日");
        // Starts on today's date, and only after all three wheels exist.
        init(Calendar.getInstance());
    }

    private NumberPickerView addPicker(Context context, int min, int max, String suffix) {
        NumberPickerView picker = new NumberPickerView(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setSuffix(suffix);
        picker.setOnValueChangedListener(this);
        // Zero width with weight 1 splits the row equally among the wheels.
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    /**
     * Shows the date of the given calendar.
     */
    public void init(Calendar cal) {
        mYear.setValue(cal.get(Calendar.YEAR));
        mMonth.setValue(cal.get(Calendar.MONTH) + 1);
        // The day range is set from the new year and month before the day value, so the day is
        // checked against the right month length; for example, 29 is valid for February 2024.
        mDay.setMaxValue(daysInMonth());
        mDay.setValue(cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * @return the picked date at midnight
     */
    public Calendar getCalendar() {
        // Picker months run 1 to 12 while Calendar months start at 0, hence the minus one. For
        // example, wheels reading 2024, 3, 15 give 15 March 2024.
        return new GregorianCalendar(mYear.getValue(), mMonth.getValue() - 1, mDay.getValue());
    }

    public View getNumberPickerYear() {
        return mYear;
    }

    public View getNumberPickerMonth() {
        return mMonth;
    }

    public View getNumberPickerDay() {
        return mDay;
    }

    private int daysInMonth() {
        // Finds the chosen month's length from its first day. For example, year 2023 month 2 gives
        // 28, and year 2024 month 2 gives 29.
        return new GregorianCalendar(mYear.getValue(), mMonth.getValue() - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    @Override
    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
        // Changes on the day wheel itself need no update. mDay is null while the constructor is
        // still adding wheels, so an early change on year or month is ignored.
        if (picker != mDay && mDay != null) {
            mDay.setMaxValue(daysInMonth());
        }
    }
}
