// Stand-in for the chat UI kit (EaseUI): base view of one row in the chat message list.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The kit's EaseChatRow is abstract and also takes a message, a position and an adapter.
 */
public class EaseChatRow extends LinearLayout {

    public EaseChatRow(Context context) {
        super(context);
    }
}
