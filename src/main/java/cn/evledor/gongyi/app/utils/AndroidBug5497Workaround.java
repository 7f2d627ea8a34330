/*
 * Hooks a global-layout listener onto the activity's first content child and, on each layout pass,
 * sizes that child to the visible frame measured from its parent's on-screen top. assistActivity
 * must run after setContentView, because the constructor takes child 0 and does nothing if it is
 * missing.
 */
package cn.evledor.gongyi.app.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Works around Android issue 5497: with a translucent or full-screen status bar,
 * adjustResize does not shrink the content for the soft keyboard. This sets the content
 * child's height to the visible window frame whenever the layout changes.
 */
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private final View mChildOfContent;
    private int usableHeightPrevious;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        if (mChildOfContent == null) return;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int[] top = new int[2];
        ((View) mChildOfContent.getParent()).getLocationOnScreen(top);
        int usableHeightNow = r.bottom - top[1];
        // usableHeightPrevious starts at 0, so the first positive height always applies. The
        // change check also stops a loop: requestLayout causes another global layout, which then
        // sees the same height and returns.
        if (usableHeightNow > 0 && usableHeightNow != usableHeightPrevious) {
            // Example: root height 1920 and top 0 give fullHeight 1920. A visible bottom of 1100
            // hides 820, more than 480, so the child gets 1100. With no keyboard the hidden part
            // is 0 and the child goes back to MATCH_PARENT.
            int fullHeight = mChildOfContent.getRootView().getHeight() - top[1];
            ViewGroup.LayoutParams lp = mChildOfContent.getLayoutParams();
            // Only shrink for a keyboard (more than a quarter of the screen hidden); otherwise fill.
            lp.height = (fullHeight - usableHeightNow > fullHeight / 4) ? usableHeightNow : ViewGroup.LayoutParams.MATCH_PARENT;
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
