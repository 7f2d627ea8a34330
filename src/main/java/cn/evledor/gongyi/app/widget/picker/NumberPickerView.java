/*
 * Shows a vertical wheel of integers from min to max whose state is one pixel offset, mPos, with
 * row i centred when mPos equals i times the row height. A drag changes mPos directly and clamps
 * it to the range. On lift, a Scroller fling takes over, and computeScroll copies its position
 * into mPos each frame. When the fling stops, computeScroll starts a short scroll to the nearest
 * whole row. Only when mPos sits exactly on a row does mValue change and the listener fire;
 * setValue instead jumps straight there and cancels any scroll in progress.
 */
package cn.evledor.gongyi.app.widget.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

/**
 * A vertical wheel of the integers min..max with an optional suffix ("年"). The middle row is the
 * value; a drag moves the wheel, a fling keeps it turning under the set friction, and it always
 * settles on a whole row.
 */
public class NumberPickerView extends View {

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }

    /**
     * The measured height is three rows, so the chosen row sits in the middle with one neighbour
     * above and one below.
     */
    private static final int SHOWN_ROWS = 3;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller mScroller;
    private final int mItemHeight;
    private VelocityTracker mVelocityTracker;
    private OnValueChangeListener mListener;

    private int mMin = 0, mMax = 0, mValue = 0;
    private String mSuffix = "";
    /**
     * Wheel position in pixels: (value - min) * itemHeight when settled.
     */
    private float mPos;
    private float mLastY;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The row height is 2.2 times the text size; for example, a 36 px text gives (int) 79.2 =
        // 79 px rows.
        mItemHeight = (int) (mPaint.getTextSize() * 2.2f);
    }

    public void setFriction(float friction) {
        mScroller.setFriction(friction);
    }

    public void setOnValueChangedListener(OnValueChangeListener l) {
        mListener = l;
    }

    public void setSuffix(String suffix) {
        mSuffix = suffix;
        invalidate();
    }

    /**
     * Each range setter re-clamps the current value, so order matters: setMinValue(1900) while max
     * is still 0 clamps to 1900, and a later setMaxValue(2100) keeps 1900, so set the range before
     * the value.
     */
    public void setMinValue(int min) {
        mMin = min;
        setValue(mValue);
    }

    public void setMaxValue(int max) {
        mMax = max;
        setValue(mValue);
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mScroller.forceFinished(true);
        int v = Math.max(mMin, Math.min(mMax, value));
        mPos = (v - mMin) * mItemHeight;
        changeValue(v);
        invalidate();
    }

    /**
     * Fires the listener only when the value really differs, so repeated settling on the same row
     * stays silent.
     */
    private void changeValue(int v) {
        int old = mValue;
        mValue = v;
        if (old != v && mListener != null) mListener.onValueChange(this, old, v);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for four digits plus the suffix, padded by one row height.
        int w = (int) mPaint.measureText("0000" + mSuffix) + mItemHeight;
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(mItemHeight * SHOWN_ROWS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        // Shifts the baseline so the text is centred vertically on each row's y.
        float textOffset = -(mPaint.descent() + mPaint.ascent()) / 2;
        // Starts one row beyond the half-window above centre, and the loop draws SHOWN_ROWS + 3
        // rows so partly visible rows at both edges are covered; for example, mPos 250 with 50 px
        // rows gives 5 - 1 - 1 = 3, drawing rows 3 to 8.
        int first = (int) Math.floor(mPos / mItemHeight) - SHOWN_ROWS / 2 - 1;
        for (int i = first; i <= first + SHOWN_ROWS + 2; i++) {
            int v = mMin + i;
            if (v < mMin || v > mMax) continue;
            float y = centerY + i * mItemHeight - mPos;
            // A row is highlighted while it is within half a row of the centre line, so the
            // highlight moves mid-drag, before the value itself changes.
            boolean selected = Math.abs(y - centerY) < mItemHeight / 2f;
            mPaint.setColor(selected ? Color.rgb(0xE5, 0x39, 0x35) : Color.GRAY);
            canvas.drawText(v + mSuffix, getWidth() / 2f, y + textOffset, mPaint);
        }
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(0, centerY - mItemHeight / 2f, getWidth(), centerY - mItemHeight / 2f, mPaint);
        canvas.drawLine(0, centerY + mItemHeight / 2f, getWidth(), centerY + mItemHeight / 2f, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastY = event.getY();
                // Keeps the parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger down (positive dy) lowers mPos and so shows smaller values.
                mPos = clampPos(mPos - (event.getY() - mLastY));
                mLastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                int vy = (int) mVelocityTracker.getYVelocity();
                // The tracker is released after each gesture and obtained again on the next event.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // The velocity is negated for the same reason as in the drag, and the fling is
                // bounded to 0 through the full range in pixels.
                mScroller.fling(0, (int) mPos, 0, -vy, 0, 0, 0, (mMax - mMin) * mItemHeight);
                invalidate();
                break;
        }
        return true;
    }

    private float clampPos(float pos) {
        return Math.max(0, Math.min((mMax - mMin) * mItemHeight, pos));
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mPos = mScroller.getCurrY();
            invalidate();
        } else if (mPos % mItemHeight != 0) {
            // Settle on the nearest row.
            int target = Math.round(mPos / mItemHeight) * mItemHeight;
            // For example, mPos 130 with 50 px rows rounds 2.6 to 3, giving target 150 and a
            // scroll of +20.
            mScroller.startScroll(0, (int) mPos, 0, target - (int) mPos);
            // When mPos is off a row by less than a pixel, e.g. 150.4, the scroll distance is zero
            // and could never fix the fraction, so mPos is snapped directly.
            if (target == (int) mPos) mPos = target;
            invalidate();
        } else {
            // The value is read only here, once the wheel rests exactly on a row.
            int v = mMin + (int) (mPos / mItemHeight);
            if (v != mValue) changeValue(v);
        }
    }
}
