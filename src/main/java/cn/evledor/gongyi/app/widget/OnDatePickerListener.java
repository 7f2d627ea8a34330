/*
 * Callback that receives the picked date as a Calendar.
 */
package cn.evledor.gongyi.app.widget;

import java.util.Calendar;

public interface OnDatePickerListener {
    void onDatePicked(Calendar cal);
}
