/*
 * Declares the chat screen presenter: init must bind a peer or group id and a chat type before
 * messages are sent, resent, deleted or cleared, or group members looked up by id.
 */
package cn.evledor.gongyi.app.presenter.impl;

import cn.evledor.gongyi.app.model.Member;

import com.hyphenate.chat.EMMessage;

public interface ChatPresenter {

    String getToChatUsername();

    void sendImageMessage(String imagePath);

    void sendLocationMessage(double latitude, double longitude, String locationAddress);

    void sendTextMessage(String content);

    void sendVoiceMessage(String voiceFilePath, int voiceTimeLength);

    void resendMessage(String msgId);

    void deleteMessage(EMMessage message);

    void clearAllSingleChatMsgs();

    Member getOtherUser(String username);

    void init(String toChatUsername, int chatType);
}
