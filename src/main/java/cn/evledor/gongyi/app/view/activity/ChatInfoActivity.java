/*
 * Single-chat info screen. onInitView reads the peer's chat username from the intent, looks it up
 * in the local friend list to fill the nickname and avatar, and wires two buttons. Clearing
 * history goes through a bottom confirm dialog, then a presenter built with this activity as its
 * ChatView. Of the ChatView callbacks, only the one for updated messages does anything here.
 */
package cn.evledor.gongyi.app.view.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.manager.impl.ContactManagerImpl;
import cn.evledor.gongyi.app.presenter.impl.ChatPresenter;
import cn.evledor.gongyi.app.presenter.impl.ChatPresenterImpl;
import cn.evledor.gongyi.app.utils.DialogUtils;
import cn.evledor.gongyi.app.view.ChatView;
import cn.evledor.gongyi.app.widget.OnActionListener;
import cn.evledor.gongyi.app.widget.Titlebar;

import com.hyphenate.easeui.domain.EaseUser;

/**
 * Info of a single chat, started by ChatActivity with the peer's chat username: shows the peer,
 * opens the peer's profile and clears the chat history. The presenter is used only for its
 * single-chat actions, so it is not tied to this screen's lifecycle.
 */
public class ChatInfoActivity extends BaseActivity<Void> implements ChatView, View.OnClickListener {

    /**
     * Intent extra key. The value must be the peer's chat username, the same string later passed
     * to UserInfoActivity.view.
     */
    public static final String INTENT_USER_ID = "intent_user_id";

    private String userId;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_chat_info;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.arrowAsBack(this, R.string.chat_info);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        userId = getIntent().getStringExtra(INTENT_USER_ID);
        // Null when the user is not in the local friend list. The nickname then falls back to the
        // raw username, and the avatar keeps its layout default.
        EaseUser friend = new ContactManagerImpl().getFriend(userId);
        TextView tvNickname = (TextView) findViewById(R.id.tv_nickname);
        tvNickname.setText(friend != null ? friend.getNick() : userId);
        if (friend != null) {
            ImageDisplay.showUrlAdjustView((ImageView) findViewById(R.id.iv_avatar), friend.getAvatar());
        }
        findViewById(R.id.btn_user_info).setOnClickListener(this);
        findViewById(R.id.btn_clear_message).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons carry this listener, so any other id is the clear-history button.
        if (v.getId() == R.id.btn_user_info) {
            UserInfoActivity.view(this, userId);
        } else {
            DialogUtils.showBottomDialog(this, "确定清空记录", new OnActionListener() {
                @Override
                public void onAction(View view, int id) {
                    // A fresh presenter is built per confirmation. init hands it the peer's
                    // username before clearAllSingleChatMsgs is called, so the order of these two
                    // calls matters.
                    ChatPresenter presenter = new ChatPresenterImpl(ChatInfoActivity.this);
                    presenter.init(userId, 1);
                    presenter.clearAllSingleChatMsgs();
                }
            });
        }
    }

    @Override
    public void onInitTitle(String title, boolean singleChat) {
    }

    /**
     * Called by the presenter once the history is cleared.
     */
    @Override
    public void onMessageUpdated(boolean scrollToBottom) {
        toast(R.string.chat_history_cleared);
    }

    /**
     * No-op: this screen shows no message list, group or friend state that would need refreshing.
     */
    @Override
    public void onMessageReceived() {
    }

    @Override
    public void onGroupDeleted() {
    }

    @Override
    public void onChatFriendDeleted() {
    }
}
