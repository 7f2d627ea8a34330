/*
 * Turns a pull on the list's top into a refresh by resizing a header view, whose layout height is
 * the whole pull state. While the list is at its top, moves grow or shrink the header by half the
 * finger's travel. On lift, a header taller than its content height enters refreshing, stays at
 * that height and calls onRefresh. A shorter header folds to zero. mRefreshing blocks further
 * pulls until stopRefresh or disabling refresh clears it. The footer is added or removed by
 * setPullLoadEnable, and a tap on it calls onLoadMore.
 */
package cn.evledor.gongyi.app.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.R;

/**
 * A ListView with a pull-to-refresh header (always its first header view) and an optional
 * "load more" footer.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Does nothing; override what is needed.
     */
    public static class SimpleXListViewListener implements IXListViewListener {
        @Override
        public void onRefresh() {
        }

        @Override
        public void onLoadMore() {
        }
    }

    /**
     * Pulls move the header by this fraction of the finger's travel.
     */
    private static final float PULL_RATIO = 0.5f;

    private final View mHeader;
    private final TextView mTvHint;
    private final TextView mTvTime;
    private final int mHeaderContentHeight;
    private final TextView mFooter;

    private IXListViewListener mListener;
    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled;
    private boolean mRefreshing;
    private float mLastY = -1;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderContentHeight = getResources().getDimensionPixelSize(R.dimen.xlistview_header_height);
        mHeader = LayoutInflater.from(context).inflate(R.layout.xlistview_header, this, false);
        mTvHint = (TextView) mHeader.findViewById(R.id.tv_xlistview_header_hint);
        mTvTime = (TextView) mHeader.findViewById(R.id.tv_xlistview_header_time);
        // The header is added first and is not selectable, so position 0 is the header and
        // getFirstVisiblePosition() == 0 means the top of the list is showing.
        addHeaderView(mHeader, null, false);
        // A zero height keeps the header hidden until a pull.
        setHeaderHeight(0);

        mFooter = (TextView) LayoutInflater.from(context).inflate(R.layout.xlistview_footer, this, false);
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onLoadMore();
            }
        });
    }

    public void setXListViewListener(IXListViewListener l) {
        mListener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnabled = enable;
        if (!enable) {
            mRefreshing = false;
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        // Returns early on an unchanged value so the footer is never added twice or removed when
        // absent.
        if (enable == mPullLoadEnabled) return;
        mPullLoadEnabled = enable;
        if (enable) {
            addFooterView(mFooter, null, false);
        } else {
            removeFooterView(mFooter);
        }
    }

    public void setRefreshTime(String time) {
        mTvTime.setText(getContext().getString(R.string.xlistview_header_last_time, time));
    }

    /**
     * Ends a refresh: the header folds away.
     */
    public void stopRefresh() {
        mRefreshing = false;
        mTvHint.setText(R.string.xlistview_header_hint_normal);
        setHeaderHeight(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mPullRefreshEnabled) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // -1 means no DOWN was seen here, so the first move starts from its own position
                // with a zero delta instead of a jump.
                if (mLastY == -1) mLastY = ev.getRawY();
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                int visible = mHeader.getLayoutParams().height;
                // The pull applies when not refreshing and at the top, either pulling down or with
                // the header already open, so pushing up shrinks it; for example, an open height
                // of 40 and a 20 px upward move give 40 + (int)(-20 * 0.5) = 30.
                if (!mRefreshing && getFirstVisiblePosition() == 0 && (deltaY > 0 || visible > 0)) {
                    setHeaderHeight(visible + (int) (deltaY * PULL_RATIO));
                    mTvHint.setText(mHeader.getLayoutParams().height > mHeaderContentHeight
                            ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
                    // Pins the list to its top while the header resizes, and returning true keeps
                    // ListView from also scrolling.
                    setSelection(0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // A lift with the header open either commits to a refresh or folds back; mLastY is
                // reset first so the next gesture starts fresh.
                if (!mRefreshing && mHeader.getLayoutParams().height > 0) {
                    if (mHeader.getLayoutParams().height > mHeaderContentHeight) {
                        mRefreshing = true;
                        mTvHint.setText(R.string.xlistview_header_hint_loading);
                        setHeaderHeight(mHeaderContentHeight);
                        if (mListener != null) mListener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        // Lifts and moves not used for the pull still reach ListView for normal scrolling and
        // clicks.
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
        if (lp == null) {
            lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
        // Negative heights from pushing past closed are clamped to zero.
        lp.height = Math.max(0, height);
        mHeader.setLayoutParams(lp);
    }
}
