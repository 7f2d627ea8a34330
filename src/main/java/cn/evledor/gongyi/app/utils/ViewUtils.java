/*
 * Collects static view helpers: a press tint for ImageViews, system and theme heights in pixels, a
 * center-point finder, a friction setter for the three calendar picker columns, and detaching a
 * view from its parent. One lazily created touch listener is shared by every ImageView passed to
 * addTouchEffect. The status bar height is read once and kept in a static field for the rest of
 * the process.
 */
package cn.evledor.gongyi.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.widget.picker.GregorianLunarCalendarView;
import cn.evledor.gongyi.app.widget.picker.NumberPickerView;

/**
 * View 工具类
 *
 */
public class ViewUtils {

    private static final String INNER_STATUS_BAR_HEIGHT = "status_bar_height";

    /**
     * -1 means not yet read; a lookup that finds nothing stores 0, which is returned from then on
     * without retrying.
     */
    private static int mSystemStatusBarHeight = -1;

    private static View.OnTouchListener mSharedFilter; // 共享 Filter，避免重复创建

    /**
     * 为 ImageView 添加点击效果
     *
     * @param iv 需要添加点击效果的 ImageView
     */
    public static void addTouchEffect(ImageView iv) {
        if (iv == null) return;

        if (mSharedFilter == null) {
            mSharedFilter = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ViewUtils.touchEffect((ImageView) v, event);
                    // Returning false leaves the event unconsumed, so the view's own touch and
                    // click handling still runs after the tint changes.
                    return false;
                }
            };
        }

        iv.setOnTouchListener(mSharedFilter);
    }

    /**
     * 为 ImageView 添加点击效果
     *
     * @param iv      需要添加点击效果的 ImageView
     * @param e MotionEvent 对象
     */
    public static void touchEffect(ImageView iv, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            int effectColor = 0x22000000;
            // The tint goes on the image drawable when there is one, otherwise on the background,
            // and an ImageView with neither gets no effect; release and cancel clear the filter in
            // the same order.
            if (iv.getDrawable() != null) {
                iv.setColorFilter(effectColor);
            } else if (iv.getBackground() != null) {
                iv.getBackground().setColorFilter(effectColor, PorterDuff.Mode.SRC_ATOP);
            }
        } else if (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP) {
            if (iv.getDrawable() != null) {
                iv.clearColorFilter();
            } else if (iv.getBackground() != null) {
                iv.getBackground().clearColorFilter();
            }
        }
    }

    /**
     * A helper method to retrieve the {@link Resources}'s internal dimension size
     *
     * @param res  {@link Resources} to be queried
     * @param name resource name
     * @return 资源尺寸
     */
    public static int getInternalDimensionSize(Resources res, String name) {
        int result = 0;
        // Looks the name up among the platform's dimen resources; getIdentifier gives 0 when no
        // such resource exists, and this method then returns 0 pixels.
        int resourceId = res.getIdentifier(name, "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getSystemStatusBarHeight(Resources res) {
        if (mSystemStatusBarHeight == -1) {
            mSystemStatusBarHeight = getInternalDimensionSize(res, INNER_STATUS_BAR_HEIGHT);
        }
        return mSystemStatusBarHeight;
    }

    public static int getDefaultActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        int actionBarHeight;
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());

            // A size that resolves to zero or less falls through to the 28 dp fallback, e.g.
            // density 3.0 gives 28 × 3.0 = 84 px.
            if (actionBarHeight > 0) {
                return actionBarHeight;
            }
        }

        // 默认返回 28 dp
        return (int) (28 * context.getResources().getDisplayMetrics().density); // 28 * 屏幕密度
    }

    public static void setCalendarPickerFriction(GregorianLunarCalendarView picker, float friction) {
        NumberPickerView pickerYear = (NumberPickerView) picker.getNumberPickerYear();
        NumberPickerView pickerMonth = (NumberPickerView) picker.getNumberPickerMonth();
        NumberPickerView pickerDay = (NumberPickerView) picker.getNumberPickerDay();
        pickerYear.setFriction(friction);
        pickerMonth.setFriction(friction);
        pickerDay.setFriction(friction);
    }


    /**
     * 获取一个 View 的中心点位置
     *
     * @param v   需要被获取中心点的 View
     * @param loc 长度为 2 的数组，存储 View 的中心点坐标
     */
    public static void getViewPosition(View v, int[] loc) {
        Rect rect = new Rect();
        v.getLocationInWindow(loc);
        // loc must hold at least two entries because getLocationInWindow writes both. Half the
        // visible size is then added, e.g. a view at (100, 200) with an 80×40 visible rect gives
        // (140, 220).
        v.getLocalVisibleRect(rect);

        // 获取中心点坐标
        loc[0] += rect.width() / 2;
        loc[1] += rect.height() / 2;
    }


    /**
     * 将 View 从其父布局中移除
     *
     * @param view 需要移除的 View
     */
    public static void removeSelf(View view) {
        if (view == null) return;

        if (view.getParent() != null) {
            // The parent is cast to ViewGroup to reach removeView; a view without a parent is left
            // untouched.
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            viewGroup.removeView(view);
        }
    }

}
