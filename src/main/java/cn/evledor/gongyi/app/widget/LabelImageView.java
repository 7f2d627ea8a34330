/*
 * ImageView that can draw a translucent strip with centered text along its bottom edge. setLabel
 * and setLabelEnabled act only on a real change and then post the shared Invalidation runnable, so
 * the redraw happens on a later main-loop pass. onDraw paints the strip over the image whenever
 * labels are enabled.
 */
package cn.evledor.gongyi.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可以添加标签的ImageView
 */
public class LabelImageView extends ImageView {
    // 标签文字
    private String label;

    // 是否显示标签
    private boolean labelEnabled;

    // 标签高度
    private int labelHeight;

    private Paint paint;

    private Invalidation invalidation;

    public LabelImageView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled to pixels: at density 2 the strip is 32 px tall and the text 24
        // px.
        labelHeight = (int) (16 * density);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * density);

        invalidation = new Invalidation();
    }

    public LabelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LabelImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (labelEnabled) {
            drawLabel(canvas);
        }
    }

    private void drawLabel(Canvas canvas) {
        int width = getWidth();
        // height is the strip's top edge. On a 200 px view with a 32 px strip it spans 168 to 200,
        // and the text baseline sits at 184 plus the font descent.
        int height = getHeight() - labelHeight;
        paint.setColor(0x88FF2211);
        canvas.drawRect(0, height, width, height + labelHeight, paint);
        if (label != null) {
            paint.setColor(0xFFFFFFFF);
            canvas.drawText(label,
                    width / 2f,
                    height + labelHeight / 2f + paint.descent(),
                    paint);
        }
    }

    public void setLabel(String label) {
        if (!TextUtils.equals(this.label, label)) {
            this.label = label;
            // Removing before posting keeps at most one pending redraw, so several changes in one
            // pass invalidate once.
            removeCallbacks(invalidation);
            post(invalidation);
        }
    }

    public void setLabelEnabled(boolean labelEnabled) {
        if (this.labelEnabled != labelEnabled) {
            this.labelEnabled = labelEnabled;
            removeCallbacks(invalidation);
            post(invalidation);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getHandler().removeCallbacks(invalidation);
    }

    private class Invalidation implements Runnable {
        @Override
        public void run() {
            invalidate();
        }
    }
}
