/*
 * Sizes and places the image cells of a tweet's PhotoLayout: one image is scaled to its aspect
 * ratio, and several images form a grid of equal squares separated by a fixed gap. onMeasure
 * stores the child size that onLayout later reads, so layout depends on measure having run first.
 */
package cn.evledor.gongyi.app.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import cn.evledor.gongyi.app.widget.PhotoLayout;

public class TweetPicLayoutManager implements PhotoLayout.LayoutManager {

    /**
     * One Size instance is reused and returned from every onMeasure call.
     */
    private final PhotoLayout.LayoutManager.Size mSize = new PhotoLayout.LayoutManager.Size();
    private final int mSpace;

    private int mChildWidth;
    private int mChildHeight;

    public TweetPicLayoutManager(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Gap between cells; at density 3.0 it is 12 pixels.
        mSpace = (int) (4 * density);
    }

    @Override
    public PhotoLayout.LayoutManager.Size onMeasure(PhotoLayout view, int widthMeasureSpec, int heightMeasureSpec) {
        int selfWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int count = view.getDataSize();
        int selfHorizontalPadding = view.getPaddingLeft() + view.getPaddingRight();
        int selfVerticalPadding = view.getPaddingTop() + view.getPaddingBottom();
        int squareSize;
        // Three squares and two gaps fill the inner width; for a width of 1080, no padding and a
        // 12 pixel gap, each square is (1080 - 24) / 3 = 352.
        mChildHeight = mChildWidth = squareSize = (selfWidth - mSpace * 2 - selfHorizontalPadding) / 3;
        int measureWidth;
        int measureHeight;
        if (count == 1) {

            // 计算控件宽度
            measureWidth = selfWidth - selfHorizontalPadding;
            ImageView imageView = (ImageView) view.getChildAt(0);
            int picWidth;
            int picHeight;
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                picWidth = drawable.getIntrinsicWidth();
                picHeight = drawable.getIntrinsicHeight();
            } else {
                // Without a drawable the ratio becomes 0; a width of 1 avoids dividing by zero.
                picWidth = 1;
                picHeight = 0;
            }
            float rate = picHeight * 1.0F / picWidth;
            // A zero ratio defaults to 0.56. That is above 0.5, so it takes the middle branch: a
            // width of 1080 becomes 878 wide and 491 high.
            if (rate == 0)
                rate = 0.56F;
            // Tall images are capped at ratio 2.5 and one third of the width, for example 360 by
            // 900. Ratios between 0.5 and 2.5 shrink the width by (3 - rate) / 3, so a square
            // image on 1080 becomes 720 by 720. Flatter images keep the full width.
            if (rate > 2.5F) {
                rate = 2.5F;
                measureWidth = measureWidth / 3;
                measureHeight = (int) (measureWidth * rate);
            } else if (rate > 0.5F) {
                measureWidth = (int) (measureWidth / 3F * (3 - rate));
                measureHeight = (int) (measureWidth * rate);
            } else {
                measureHeight = (int) (measureWidth * rate);
            }
            int childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(measureWidth,
                    View.MeasureSpec.EXACTLY);
            int childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(measureHeight,
                    View.MeasureSpec.EXACTLY);
            imageView.measure(childWidthMeasureSpec, childHeightMeasureSpec);

            mChildWidth = imageView.getMeasuredWidth();
            mChildHeight = imageView.getMeasuredHeight();
            measureHeight = mChildHeight + selfVerticalPadding;
        } else {
            // Integer division gives zero extra rows for up to three cells and one for four to
            // six; for seven cells it is 2 rows, so the height is 3 squares plus 2 gaps. A count
            // of zero also yields one row.
            int rows = (count - 1) / 3;
            measureHeight = mChildHeight * (rows + 1) + mSpace * (rows);
            int childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mChildHeight,
                    View.MeasureSpec.AT_MOST);
            // Uses the square height for both limits; width and height are equal here.
            int childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mChildHeight,
                    View.MeasureSpec.AT_MOST);
            for (int i = 0; i < count; i++) {
                View v = view.getChildAt(i);
                v.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
            measureHeight += selfVerticalPadding;
        }
        // The reported width is always the full width from the spec; only the height depends on
        // the images.
        mSize.width = selfWidth;
        mSize.height = measureHeight;
        return mSize;
    }

    @Override
    public void onLayout(PhotoLayout view) {
        int selfLeftPadding = view.getPaddingLeft();
        int selfTopPadding = view.getPaddingTop();

        int count = view.getDataSize();

        int swidth = mChildWidth + mSpace;
        int sheight = mChildHeight + mSpace;
        // One image sits at the top-left padding corner; two or three form one row; four form a 2
        // by 2 grid; five to nine wrap every three. Counts of zero or above nine place no
        // children.
        if (count == 1) {
            View v = view.getChildAt(0);
            int left = selfLeftPadding;
            int top = selfTopPadding;
            v.layout(left, top, left + mChildWidth, top + mChildHeight);
        } else if (count == 2 || count == 3) {
            for (int i = 0; i < count; i++) {
                View v = view.getChildAt(i);
                int left = selfLeftPadding + swidth * i;
                int top = selfTopPadding;

                v.layout(left, top, left + mChildWidth, top + mChildHeight);
            }
        } else if (count == 4 || count == 5 || count == 6) {
            int columns = count == 4 ? 2 : 3;
            for (int i = 0; i < count; i++) {
                View v = view.getChildAt(i);
                int left = selfLeftPadding + swidth * (i % columns);
                int top = selfTopPadding + sheight * (i / columns);

                v.layout(left, top, left + mChildWidth, top + mChildHeight);
            }
        } else if (count == 7 || count == 8 || count == 9) {
            for (int i = 0; i < count; i++) {
                View v = view.getChildAt(i);
                int left = selfLeftPadding + swidth * (i % 3);
                int top = selfTopPadding + sheight * (i / 3);

                v.layout(left, top, left + mChildWidth, top + mChildHeight);
            }
        }
    }
}
