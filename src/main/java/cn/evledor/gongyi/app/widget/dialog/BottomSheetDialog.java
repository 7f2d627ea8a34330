/*
 * Dialog subclass that configures its own window in the constructor, so callers only set the
 * content and show it.
 */
package cn.evledor.gongyi.app.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog pinned to the bottom of the screen, full width, closed by a tap outside.
 */
public class BottomSheetDialog extends Dialog {

    public BottomSheetDialog(Context context) {
        super(context);
        // Must come before any content is set, because Android rejects window feature requests
        // made after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        // getWindow() may return null; the window setup is then skipped.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // A plain white background replaces the themed dialog background.
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // setContentView may reset the size, so the sheet is made full width again.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
