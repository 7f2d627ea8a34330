// Stand-in for the chat UI kit (EaseUI): the list of chat conversations with name, last message,
// time and unread count. It shows the list instance handed to init.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.util.List;

public class EaseConversationList extends ListView {

    private List<EMConversation> conversations;
    private final ConversationAdapter adapter = new ConversationAdapter();

    public EaseConversationList(Context context) {
        this(context, null);
    }

    public EaseConversationList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(List<EMConversation> conversationList) {
        conversations = conversationList;
        setAdapter(adapter);
    }

    public EMConversation getItem(int position) {
        return conversations.get(position);
    }

    /**
     * This calls notifyDataSetChanged at once, so it has to run on the main thread, while the
     * kit's list posts the refresh through its own Handler and merges repeated calls.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    private class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversations == null ? 0 : conversations.size();
        }

        @Override
        public EMConversation getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : new Row(parent.getContext());
            row.bind(getItem(position));
            return row;
        }
    }

    private static class Row extends LinearLayout {

        final ImageView ivAvatar;
        final TextView tvName, tvMessage, tvTime, tvUnread;

        Row(Context context) {
            super(context);
            int pad = EaseCommonUtils.dp(context, 10);
            setPadding(pad, pad, pad, pad);
            setGravity(Gravity.CENTER_VERTICAL);
            int size = EaseCommonUtils.dp(context, 48);
            ivAvatar = new ImageView(context);
            ivAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(ivAvatar, size, size);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            texts.setPadding(pad, 0, pad, 0);
            tvName = new TextView(context);
            tvName.setTextSize(16);
            tvName.setTextColor(Color.BLACK);
            tvName.setSingleLine();
            texts.addView(tvName);
            tvMessage = new TextView(context);
            tvMessage.setTextColor(Color.GRAY);
            tvMessage.setSingleLine();
            tvMessage.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(tvMessage);
            addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            LinearLayout side = new LinearLayout(context);
            side.setOrientation(VERTICAL);
            side.setGravity(Gravity.END);
            tvTime = new TextView(context);
            tvTime.setTextSize(12);
            tvTime.setTextColor(Color.GRAY);
            side.addView(tvTime);
            tvUnread = new TextView(context);
            tvUnread.setTextSize(12);
            tvUnread.setTextColor(Color.WHITE);
            tvUnread.setBackgroundColor(0xFFE53935);
            tvUnread.setGravity(Gravity.CENTER);
            tvUnread.setMinWidth(EaseCommonUtils.dp(context, 18));
            side.addView(tvUnread);
            addView(side);
        }

        void bind(EMConversation conversation) {
            String id = conversation.getUserName();
            EMMessage last = conversation.getLastMessage();
            String name = null, avatar = null;
            // Group names come from the EaseUI group profile provider here, while the kit's
            // adapter reads the group from the SDK's group manager and shows a fixed group icon.
            if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
                EaseUI.EaseGroupProfileProvider provider = EaseUI.getInstance().getGroupProfileProvider();
                EaseGroup group = provider == null ? null : provider.getGroup(id);
                if (group != null) name = group.getName();
            } else {
                EMMessage received = last != null && last.direct() == EMMessage.Direct.RECEIVE ? last : null;
                name = EaseCommonUtils.getNick(id, received);
                avatar = EaseCommonUtils.getAvatar(id, received);
            }
            tvName.setText(TextUtils.isEmpty(name) ? id : name);
            EaseCommonUtils.showImage(ivAvatar, avatar);
            tvMessage.setText(last == null ? "" : EaseCommonUtils.getMessageDigest(last, getContext()));
            tvTime.setText(last == null ? "" : EaseCommonUtils.formatTime(last.getMsgTime()));
            int unread = conversation.getUnreadMsgCount();
            tvUnread.setVisibility(unread > 0 ? VISIBLE : GONE);
            tvUnread.setText(unread > 99 ? "99+" : String.valueOf(unread));
        }
    }
}
