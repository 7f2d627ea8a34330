/*
 * Builds and shows app dialogs in one call each, returning the shown Dialog so callers can dismiss
 * it. The bottom sheet and top editor inflate app layouts and wire each button to the caller's
 * listener, and the date picker wraps the calendar view in an AlertDialog. The info dialog
 * attaches to whichever activity the crash handler last tracked. Every method creates and shows
 * views, so all must run on the main thread.
 */
package cn.evledor.gongyi.app.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.ArrayRes;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.utils.customerrhandler.CustomActivityOnCrash;
import cn.evledor.gongyi.app.widget.OnActionListener;
import cn.evledor.gongyi.app.widget.OnDatePickerListener;
import cn.evledor.gongyi.app.widget.OnEditListener;
import cn.evledor.gongyi.app.widget.dialog.BottomSheetDialog;
import cn.evledor.gongyi.app.widget.picker.GregorianLunarCalendarView;

import java.util.Calendar;

/**
 * 对话框工具类
 */
public class DialogUtils {

    /**
     * 底部单项操作对话框，点击该项回调 onAction(view, 0)；取消不回调
     */
    public static Dialog showBottomDialog(Context ctx, String action, OnActionListener l) {
        return showBottomDialog(ctx, new String[]{action}, l);
    }

    /**
     * 底部操作对话框，选项来自 string-array，点击第 i 项回调 onAction(view, i)
     */
    public static Dialog showBottomDialog(Context ctx, @ArrayRes int actions, OnActionListener l) {
        return showBottomDialog(ctx, ctx.getResources().getStringArray(actions), l);
    }

    /**
     * Index i in onAction is the position in actions, and an empty array leaves only the cancel
     * button.
     */
    public static Dialog showBottomDialog(Context ctx, String[] actions, final OnActionListener l) {
        final BottomSheetDialog dialog = new BottomSheetDialog(ctx);
        dialog.setContentView(R.layout.dialog_bottom_actions);
        ViewGroup llActions = (ViewGroup) dialog.findViewById(R.id.ll_actions);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        for (int i = 0; i < actions.length; i++) {
            final int index = i;
            TextView item = (TextView) inflater.inflate(R.layout.item_dialog_action, llActions, false);
            item.setText(actions[i]);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the callback runs, so the sheet is gone whatever the
                    // listener then does.
                    dialog.dismiss();
                    l.onAction(v, index);
                }
            });
            llActions.addView(item);
        }
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses cancel rather than dismiss, so an OnCancelListener the caller set on the
                // returned dialog fires.
                dialog.cancel();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * 顶部编辑对话框（位于软键盘之上）。每次改动经 onEdit(旧值, 新值) 确认，返回 false 则撤销该改动；
     * 确定时先 onCheckValid，通过后 onSubmit。
     */
    public static Dialog showTopEditDialog(Context ctx, String title, String oldValue, String hint, final OnEditListener l) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_top_edit);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // Top gravity plus an always-visible soft input keeps the field above the keyboard
            // from the moment the dialog opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        ((TextView) dialog.findViewById(R.id.tv_title)).setText(title);
        final EditText etValue = (EditText) dialog.findViewById(R.id.et_value);
        etValue.setHint(hint);
        // The text is set before the watcher is added, so the initial value never reaches onEdit.
        etValue.setText(oldValue);
        etValue.setSelection(etValue.length());
        etValue.addTextChangedListener(new TextWatcher() {
            // Last accepted text, which rejected edits are rolled back to.
            private String mLast = etValue.getText().toString();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String now = s.toString();
                // This check also ends the loop a rollback would cause, because replace fires this
                // method again with now equal to mLast.
                if (now.equals(mLast)) return;
                if (l.onEdit(mLast, now)) {
                    mLast = now;
                } else {
                    // Example: with mLast "ab", typing c calls onEdit("ab", "abc"), and a false
                    // result rewrites the field to "ab".
                    s.replace(0, s.length(), mLast);
                }
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = etValue.getText().toString();
                // On failure the dialog stays open with a toast, so the user can correct the
                // value.
                if (l.onCheckValid(value)) {
                    dialog.dismiss();
                    l.onSubmit(value);
                } else {
                    Toast.makeText(v.getContext(), R.string.invalid_input, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * 日期选择对话框，确定时回调所选日期
     */
    public static Dialog showDatePickerDialog(Context ctx, String title, Calendar initial, final OnDatePickerListener l) {
        final GregorianLunarCalendarView calendarView = new GregorianLunarCalendarView(ctx);
        calendarView.init(initial);
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setView(calendarView)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The calendar is read at click time, so it reflects the user's scrolling,
                        // not the initial value.
                        l.onDatePicked(calendarView.getCalendar());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * 在当前界面提示聊天帐号已下线（被移除或在其他设备登录）；没有界面时不提示
     */
    public static void showInfoDialog() {
        // Null when the crash handler was never installed or the tracked activity was destroyed,
        // in which case nothing is shown.
        Activity activity = CustomActivityOnCrash.getLastActivity();
        // Skipping a finishing activity avoids attaching a dialog to a window that is going away.
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(R.string.chat_account_offline_tips)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }
}
