/*
 * Toolbar subclass used as each screen's title bar. The constructors add a back arrow and the
 * primary color only when the layout attributes or style did not already set them. arrowAsBack
 * wires the arrow to the activity's back handling.
 */
package cn.evledor.gongyi.app.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import cn.evledor.gongyi.R;

/**
 * The app's title bar: a Toolbar that shows a back arrow unless a screen removes it.
 */
public class Titlebar extends Toolbar {

    public Titlebar(Context context) {
        this(context, null);
    }

    public Titlebar(Context context, AttributeSet attrs) {
        // Passes the toolbarStyle theme attribute, so the themed Toolbar look still applies when
        // the bar is inflated from XML.
        this(context, attrs, R.attr.toolbarStyle);
    }

    public Titlebar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getNavigationIcon() == null) {
            setNavigationIcon(R.drawable.ic_arrow_back);
        }
        if (getBackground() == null) {
            setBackgroundResource(R.color.colorPrimary);
        }
        // Title text is always white, whatever the style sets.
        setTitleTextColor(Color.WHITE);
    }

    /**
     * Shows the back arrow and the title; the arrow acts as the back key of the activity.
     */
    public void arrowAsBack(Activity activity, @StringRes int title) {
        arrowAsBack(activity, getContext().getText(title));
    }

    public void arrowAsBack(final Activity activity, CharSequence title) {
        setNavigationIcon(R.drawable.ic_arrow_back);
        setTitle(title);
        setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so any override of it in the activity also runs when
                // the arrow is tapped.
                activity.onBackPressed();
            }
        });
    }
}
