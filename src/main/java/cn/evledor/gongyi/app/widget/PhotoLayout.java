/*
 * ViewGroup that shows a variable number of images from a DataSource. setDataSource and
 * DataSource.notifyDataSetChanged both run onDataChanged, which adds or removes ImageView children
 * until their count equals the data count. It then lets the source mark each child clickable and
 * fill it. A pluggable LayoutManager measures and places the children; without one the default
 * measure applies and children are never positioned. Clicks go through one shared wrapper that
 * turns the view into its child index, which equals the data position because children stay in
 * data order.
 */
package cn.evledor.gongyi.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.evledor.gongyi.app.utils.ViewUtils;
import cn.evledor.gongyi.app.utils.log.L;

public class PhotoLayout extends ViewGroup {
    private static final String TAG = PhotoLayout.class.getSimpleName();

    public interface ImageViewFactory {
        ImageView createView(Context context);
    }

    public interface LayoutManager {
        class Size {
            public int width;
            public int height;
        }

        Size onMeasure(PhotoLayout view, int widthSpec, int heightSpec);

        void onLayout(PhotoLayout view);
    }

    public interface OnItemClickListener {
        void onItemClick(ImageView view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(ImageView view, int position);
    }

    /**
     * Ignores views the data source marked unclickable; a long press on such a view returns false,
     * so the event is not consumed.
     */
    private class OnImageClickListenerWrapper implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View view) {
            if (mOnItemClickListener != null && view.isClickable()) {
                final int position = indexOfChild(view);
                mOnItemClickListener.onItemClick((ImageView) view, position);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (mOnItemLongClickListener != null && view.isClickable()) {
                final int position = indexOfChild(view);
                return mOnItemLongClickListener.onItemLongClick((ImageView) view, position);
            }
            return false;
        }
    }

    /*
     * Supplies the images of a PhotoLayout and tells clickable
     * from unclickable views.
     * See PhotoLayout.setDataSource() and PhotoLayout.setLayoutManager()
     */
    public static abstract class DataSource {
        /**
         * Back-reference that only setDataSource sets and clears; while it is null,
         * notifyDataSetChanged does nothing.
         */
        private PhotoLayout mPhotoLayout = null;

        public abstract int getCount();

        public abstract void onDisplay(ImageView view, int positionOfData);

        /**
         * Tell whether this item is allow to click.
         *
         * @return false represent item is not allow to click, true otherwise.
         */
        public boolean clickable(int positionOfData) {
            // By default every item is unclickable, so item listeners fire only if a subclass
            // overrides this.
            return false;
        }

        protected ImageView getView(int position) {
            // Requires the source to be attached; child positions match data positions.
            return (ImageView) mPhotoLayout.getChildAt(position);
        }

        public PhotoLayout getLayout() {
            return mPhotoLayout;
        }

        public void notifyDataSetChanged() {
            L.d(TAG, "notifyDataSetChanged");
            if (mPhotoLayout != null) {
                mPhotoLayout.onDataChanged();
            }
        }
    }

    /**
     * Lays out square cells in a fixed number of columns, with gapWidth between cells both ways.
     * onLayout uses the cell size from the last onMeasure, and each call returns the same Size
     * object, overwritten.
     */
    public static class GridLayoutManager implements LayoutManager {
        private final int mColumn;
        private final Size mSize;
        private int mChildWidth;
        private int mChildHeight;
        private final int gapWidth;

        public GridLayoutManager(int col, int gapWidth) {
            mColumn = col;
            mSize = new Size();
            this.gapWidth = gapWidth;
        }

        @Override
        public Size onMeasure(PhotoLayout view, int widthSpec, int heightSpec) {
            L.d(TAG, "onMeasure");
            Size s = mSize;
            s.width = MeasureSpec.getSize(widthSpec);
            // Example: width 400, no padding, 5 columns and gap 8 give (400 - 32) / 5 = 73 px
            // cells after integer division.
            mChildWidth = mChildHeight = (s.width - (gapWidth * (mColumn - 1)) -
                    view.getPaddingLeft() - view.getPaddingRight()) / mColumn;
            final int dataSize = view.getDataSize();
            // row is the last row's index, so 7 items in 5 columns give row 1 and a height of 2 *
            // 73 + 8 = 154 plus vertical padding. Zero items still reserve one row.
            final int row = dataSize == 0 ? 0 : (dataSize - 1) / mColumn;
            s.height = (row + 1) * mChildHeight + gapWidth * row
                    + view.getPaddingTop() + view.getPaddingBottom();
            // Children are limited to one cell in each direction.
            int childSize = MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.AT_MOST);
            for (int i = 0; i < view.getChildCount(); i++) {
                view.getChildAt(i).measure(childSize, childSize);
            }
            return s;
        }

        @Override
        public void onLayout(PhotoLayout view) {
            L.d(TAG, "onLayout");
            final int left = view.getPaddingLeft();
            final int top = view.getPaddingTop();
            final int width = mChildWidth + gapWidth;
            final int height = mChildHeight + gapWidth;
            // Walks the data count and expects a child for each position, which onDataChanged
            // keeps true.
            for (int i = 0; i < view.getDataSize(); i++) {
                // With 73 px cells and gap 8, item 6 in 5 columns lands in column 1, row 1, 81 px
                // from the left and top padding.
                int curLeft = left + width * (i % mColumn);
                int curTop = top + height * (i / mColumn);
                view.getChildAt(i).layout(curLeft, curTop,
                        curLeft + mChildWidth, curTop + mChildHeight);
            }
        }
    }

    private DataSource mDataSource;
    private LayoutManager mLayoutManager;
    private ImageViewFactory mFactory;
    private OnImageClickListenerWrapper mListener;

    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    public PhotoLayout(Context context) {
        super(context);
        init();
    }

    public PhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mListener = new OnImageClickListenerWrapper();
        // In the layout editor preview, shows five grey placeholders in a 5-column grid so the
        // widget is visible at design time.
        if (isInEditMode()) {
            setDataSource(new DataSource() {
                @Override
                public int getCount() {
                    return 5;
                }

                @Override
                public void onDisplay(ImageView view, int position) {
                    view.setImageResource(android.R.color.darker_gray);
                }
            });
            setLayoutManager(new GridLayoutManager(5, 8));
        }
    }

    /**
     * Zero when no source is set, so measuring and rebinding both handle an empty layout.
     */
    public int getDataSize() {
        return mDataSource == null ? 0 : mDataSource.getCount();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mLayoutManager != null) {
            LayoutManager.Size s = mLayoutManager.onMeasure(this, widthSpec, heightSpec);
            setMeasuredDimension(s.width, s.height);
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayoutManager != null) {
            mLayoutManager.onLayout(this);
        }
    }

    // Differentiate clickable and unclickable view.
    private void displayImages() {
        for (int i = 0; i < getDataSize(); i++) {
            ImageView iv = (ImageView) getChildAt(i);
            // Runs after onDataChanged set the click listeners, which mark views clickable, so
            // this call decides the final clickable state.
            iv.setClickable(this.mDataSource.clickable(i));
            // Call onDisplay method of subclass
            mDataSource.onDisplay(iv, i);
        }
    }

    private void onDataChanged() {
        L.d(TAG, "onDataChanged");
        final int childSize = getChildCount();
        final int size = getDataSize();
        // Only missing children are created; existing ones are kept and rebound by displayImages.
        if (childSize < size) {
            int need = size - childSize;
            for (int i = 0; i < need; i++) {
                ImageView view;
                // The factory affects only views created from now on, so it must be set before the
                // first setDataSource to cover every child.
                if (mFactory != null) {
                    view = mFactory.createView(getContext());
                } else {
                    view = new ImageView(getContext());
                }
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setOnClickListener(mListener);
                view.setOnLongClickListener(mListener);
                ViewUtils.addTouchEffect(view);
                addView(view);
            }
        } else if (childSize > size) {
            // Removes from the end downward so remaining indices stay valid and the first size
            // children are kept.
            for (int i = childSize - 1; i >= size; i--) {
                removeViewAt(i);
            }
        }
        displayImages();
    }

    public void setImageViewFactory(ImageViewFactory factory) {
        mFactory = factory;
    }

    public void setDataSource(DataSource dataSource) {
        // Detaches the old source so its notifyDataSetChanged no longer reaches this layout; a
        // null source gives data size 0 and removes every child.
        if (mDataSource != null) {
            mDataSource.mPhotoLayout = null;
        }
        mDataSource = dataSource;
        if (dataSource != null) {
            dataSource.mPhotoLayout = this;
        }
        onDataChanged();
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        // Does not request a layout itself; the new manager takes effect on the next measure pass.
        mLayoutManager = layoutManager;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener l) {
        mOnItemLongClickListener = l;
    }
}
