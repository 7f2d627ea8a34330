// Stand-in for the chat UI kit (EaseUI): the row of extra actions (picture, camera...) under the
// chat input box.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.easeui.utils.EaseCommonUtils;

public class EaseChatExtendMenu extends LinearLayout {

    public EaseChatExtendMenu(Context context) {
        this(context, null);
    }

    public EaseChatExtendMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = EaseCommonUtils.dp(context, 8);
        setPadding(pad, pad, pad, pad);
    }

    /** Adds an item: icon over its name; a tap calls listener.onClick(itemId, view). */
    public void registerMenuItem(int nameRes, int drawableRes, final int itemId,
                                 final EaseChatExtendMenuItemClickListener listener) {
        Context context = getContext();
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        int size = EaseCommonUtils.dp(context, 56);
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawableRes);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item.addView(icon, size, size);
        TextView name = new TextView(context);
        name.setText(nameRes);
        name.setGravity(Gravity.CENTER);
        item.addView(name, size + EaseCommonUtils.dp(context, 16), LayoutParams.WRAP_CONTENT);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(itemId, v);
            }
        });
        // Each item is appended to this stub's single row, so many items run on past the edge
        // instead of wrapping. EaseUI's own extend menu lays its items out in a grid of columns
        // instead.
        addView(item);
    }

    public interface EaseChatExtendMenuItemClickListener {
        void onClick(int itemId, View view);
    }
}
