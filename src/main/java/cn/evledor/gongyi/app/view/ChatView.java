/*
 * Callbacks telling a chat screen its title and chat kind, message changes, and removal of its
 * group or friend.
 */
package cn.evledor.gongyi.app.view;

import cn.evledor.gongyi.app.base.BaseView;

public interface ChatView extends BaseView {

    void onInitTitle(String title, boolean singleChat);

    void onMessageUpdated(boolean scrollToBottom);

    void onMessageReceived();

    void onGroupDeleted();

    void onChatFriendDeleted();
}
