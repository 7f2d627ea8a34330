/*
 * Callbacks for the session list: refreshed Hyphenate conversation lists, removal or kick-out of
 * the signed-in chat user, and chat network connect and disconnect.
 */
package cn.evledor.gongyi.app.view;

import cn.evledor.gongyi.app.base.BaseView;

import com.hyphenate.chat.EMConversation;

import java.util.List;

public interface SessionsView extends BaseView {

    void onSessionsUpdated(List<EMConversation> sessions);

    void onHostChatUserRemoved();

    void onHostChatKickedOut();

    void onChatNetConnected();

    void onChatNetDisconnected();

}
