// Stand-in for the chat UI kit (EaseUI): the message list of a chat screen, a ListView inside a
// SwipeRefreshLayout, with default rows for text, image, voice and location messages.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EaseChatMessageList extends FrameLayout {

    private static final long TIME_GAP = 5 * 60 * 1000;
    private final SwipeRefreshLayout swipeRefreshLayout;
    private final ListView listView;
    private EMConversation conversation;
    private MessageAdapter adapter;
    private MessageListItemClickListener itemClickListener;
    private boolean showUserNick;
    private MediaPlayer player;
    private String playingMsgId;

    public EaseChatMessageList(Context context) {
        this(context, null);
    }

    public EaseChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        listView = new ListView(context);
        listView.setDivider(null);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        swipeRefreshLayout.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(swipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** chatType: 1 single chat, 2 group chat, 3 chat room. */
    public void init(String toChatUsername, int chatType, EaseCustomChatRowProvider provider) {
        EMConversation.EMConversationType type = chatType == 2 ? EMConversation.EMConversationType.GroupChat
                : chatType == 3 ? EMConversation.EMConversationType.ChatRoom : EMConversation.EMConversationType.Chat;
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername, type, true);
        adapter = new MessageAdapter(provider);
        listView.setAdapter(adapter);
        refreshSelectLast();
    }

    public void setItemClickListener(MessageListItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setShowUserNick(boolean showUserNick) {
        this.showUserNick = showUserNick;
    }

    public ListView getListView() {
        return listView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public EMConversation getConversation() {
        return conversation;
    }

    public EMMessage getItem(int position) {
        return adapter.messages.get(position);
    }

    /** Re-reads the conversation's messages. */
    public void refresh() {
        if (adapter == null) return;
        adapter.messages = new ArrayList<>(conversation.getAllMessages());
        adapter.notifyDataSetChanged();
    }

    public void refreshSelectLast() {
        refresh();
        if (adapter != null && adapter.getCount() > 0) listView.setSelection(adapter.getCount() - 1);
    }

    public void refreshSeekTo(int position) {
        refresh();
        listView.setSelection(position);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopVoice();
    }

    /** Default bubble action for voice messages: play, or stop when it is the one playing. */
    private void toggleVoice(EMMessage message) {
        boolean same = message.getMsgId().equals(playingMsgId);
        stopVoice();
        if (same) return;
        EMVoiceMessageBody body = (EMVoiceMessageBody) message.getBody();
        String local = body.getLocalUrl();
        String source = local != null && new File(local).exists() ? local : body.getRemoteUrl();
        try {
            player = new MediaPlayer();
            player.setDataSource(source);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopVoice();
                }
            });
            player.prepare();
            player.start();
            playingMsgId = message.getMsgId();
        } catch (Exception e) {
            stopVoice();
            Toast.makeText(getContext(), "无法播放语音", Toast.LENGTH_SHORT).show();
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void stopVoice() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (playingMsgId != null) {
            playingMsgId = null;
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    private class MessageAdapter extends BaseAdapter {

        private final EaseCustomChatRowProvider provider;
        private List<EMMessage> messages = new ArrayList<>();

        MessageAdapter(EaseCustomChatRowProvider provider) {
            this.provider = provider;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public EMMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2 + (provider != null ? provider.getCustomChatRowTypeCount() : 0);
        }

        @Override
        public int getItemViewType(int position) {
            EMMessage message = messages.get(position);
            int custom = provider != null ? provider.getCustomChatRowType(message) : 0;
            if (custom > 0) return 1 + custom;
            return message.direct() == EMMessage.Direct.SEND ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EMMessage message = messages.get(position);
            if (provider != null) {
                EaseChatRow row = provider.getCustomChatRow(message, position, this);
                if (row != null) return row;
            }
            boolean send = message.direct() == EMMessage.Direct.SEND;
            MessageRow row = convertView instanceof MessageRow && ((MessageRow) convertView).send == send
                    ? (MessageRow) convertView : new MessageRow(parent.getContext(), send);
            row.bind(message, position == 0 ? null : messages.get(position - 1));
            return row;
        }
    }

    /** Default row: time, avatar, optional nick, bubble, and for sent messages progress or resend. */
    private class MessageRow extends EaseChatRow implements View.OnClickListener, View.OnLongClickListener {

        final boolean send;
        final TextView tvTime, tvNick, tvText, tvResend;
        final ImageView ivAvatar, ivImage;
        final ProgressBar progress;
        EMMessage message;

        MessageRow(Context context, boolean send) {
            super(context);
            this.send = send;
            int pad = EaseCommonUtils.dp(context, 8);
            setOrientation(VERTICAL);
            setPadding(pad, pad / 2, pad, pad / 2);
            tvTime = new TextView(context);
            tvTime.setTextSize(12);
            tvTime.setTextColor(Color.GRAY);
            tvTime.setGravity(Gravity.CENTER);
            addView(tvTime, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            LinearLayout line = new LinearLayout(context);
            line.setGravity(send ? Gravity.END | Gravity.TOP : Gravity.START | Gravity.TOP);
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            int avatarSize = EaseCommonUtils.dp(context, 40);
            ivAvatar = new ImageView(context);
            ivAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ivAvatar.setOnClickListener(this);
            ivAvatar.setOnLongClickListener(this);

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(VERTICAL);
            content.setGravity(send ? Gravity.END : Gravity.START);
            content.setPadding(pad, 0, pad, 0);
            tvNick = new TextView(context);
            tvNick.setTextSize(12);
            tvNick.setTextColor(Color.GRAY);
            content.addView(tvNick);
            FrameLayout bubble = new FrameLayout(context);
            bubble.setBackgroundColor(send ? 0xFFB2EBF2 : 0xFFFFFFFF);
            bubble.setPadding(pad, pad, pad, pad);
            bubble.setOnClickListener(this);
            bubble.setOnLongClickListener(this);
            tvText = new TextView(context);
            tvText.setTextSize(16);
            tvText.setTextColor(Color.BLACK);
            tvText.setMaxWidth(EaseCommonUtils.dp(context, 220));
            bubble.addView(tvText);
            ivImage = new ImageView(context);
            ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int imageSize = EaseCommonUtils.dp(context, 120);
            bubble.addView(ivImage, new FrameLayout.LayoutParams(imageSize, imageSize));
            content.addView(bubble);

            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            tvResend = new TextView(context);
            tvResend.setText("!");
            tvResend.setTextColor(Color.WHITE);
            tvResend.setBackgroundColor(0xFFE53935);
            tvResend.setGravity(Gravity.CENTER);
            tvResend.setOnClickListener(this);
            int statusSize = EaseCommonUtils.dp(context, 24);
            LayoutParams statusParams = new LayoutParams(statusSize, statusSize);
            statusParams.gravity = Gravity.CENTER_VERTICAL;
            LayoutParams contentParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            if (send) {
                line.addView(progress, statusParams);
                line.addView(tvResend, new LayoutParams(statusParams));
                line.addView(content, contentParams);
                line.addView(ivAvatar, avatarSize, avatarSize);
            } else {
                line.addView(ivAvatar, avatarSize, avatarSize);
                line.addView(content, contentParams);
            }
        }

        void bind(EMMessage message, EMMessage previous) {
            this.message = message;
            boolean showTime = previous == null || message.getMsgTime() - previous.getMsgTime() > TIME_GAP;
            tvTime.setVisibility(showTime ? VISIBLE : GONE);
            tvTime.setText(EaseCommonUtils.formatTime(message.getMsgTime()));
            String from = message.getFrom();
            EaseCommonUtils.showImage(ivAvatar, EaseCommonUtils.getAvatar(from, message));
            tvNick.setVisibility(showUserNick && !send ? VISIBLE : GONE);
            tvNick.setText(EaseCommonUtils.getNick(from, message));

            boolean image = message.getType() == EMMessage.Type.IMAGE;
            ivImage.setVisibility(image ? VISIBLE : GONE);
            tvText.setVisibility(image ? GONE : VISIBLE);
            if (image) {
                EMImageMessageBody body = (EMImageMessageBody) message.getBody();
                String local = body.getLocalUrl();
                EaseCommonUtils.showImage(ivImage, local != null && new File(local).exists() ? local : body.getRemoteUrl());
            } else if (message.getType() == EMMessage.Type.TXT) {
                tvText.setText(((EMTextMessageBody) message.getBody()).getMessage());
            } else if (message.getType() == EMMessage.Type.VOICE) {
                boolean playing = message.getMsgId().equals(playingMsgId);
                tvText.setText((playing ? "■ " : "▶ ") + ((EMVoiceMessageBody) message.getBody()).getLength() + "''");
            } else {
                // Location, video and file messages show only their digest text here, such as
                // "[位置]", while EaseUI gives them their own rows with the address or the file
                // details.
                tvText.setText(EaseCommonUtils.getMessageDigest(message, getContext()));
            }

            if (send) {
                EMMessage.Status status = message.status();
                progress.setVisibility(status == EMMessage.Status.INPROGRESS || status == EMMessage.Status.CREATE
                        ? VISIBLE : GONE);
                tvResend.setVisibility(status == EMMessage.Status.FAIL ? VISIBLE : GONE);
            }
        }

        @Override
        public void onClick(View v) {
            if (v == ivAvatar) {
                if (itemClickListener != null) itemClickListener.onUserAvatarClick(message.getFrom());
            } else if (v == tvResend) {
                if (itemClickListener != null) itemClickListener.onResendClick(message);
            } else if ((itemClickListener == null || !itemClickListener.onBubbleClick(message))
                    && message.getType() == EMMessage.Type.VOICE) {
                toggleVoice(message);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemClickListener == null) return false;
            if (v == ivAvatar) {
                itemClickListener.onUserAvatarLongClick(message.getFrom());
            } else {
                itemClickListener.onBubbleLongClick(message);
            }
            return true;
        }
    }

    public interface MessageListItemClickListener {
        void onResendClick(EMMessage message);

        /** True when the app handled the click; otherwise the list's default action runs. */
        boolean onBubbleClick(EMMessage message);

        void onBubbleLongClick(EMMessage message);

        void onUserAvatarClick(String username);

        void onUserAvatarLongClick(String username);
    }
}
