/*
 * Shows or hides the soft keyboard through InputMethodManager, using a view's window token to hide
 * it and a focused EditText to show it.
 */
package cn.evledor.gongyi.app.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 软键盘工具类
 */
public class InputUtils {

    /**
     * 隐藏当前窗口的软键盘
     */
    public static void dismissInputMethod(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Hiding needs a window token, so the decor view is used when no view has focus.
        if (focus == null) focus = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * 让输入框获得焦点并弹出软键盘
     */
    public static void showInputMethod(Activity activity, EditText et) {
        // Focus comes first, since the keyboard is shown only for the view that has it.
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }
}
