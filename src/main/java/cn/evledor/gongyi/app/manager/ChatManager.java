/*
 * Defines sending text, image, audio and location messages to a username with an int chatType. It
 * also covers deleting or resending messages by id, notices about blocked group members, and
 * registering an EMMessageListener. unregisterMessageListener takes no argument, and clear() comes
 * from Cleanable.
 */
package cn.evledor.gongyi.app.manager;

import cn.evledor.gongyi.app.model.Member;

import com.hyphenate.EMMessageListener;

public interface ChatManager extends Cleanable {
  void sendTextMessage(String toChatUsername, int chatType, String content);

  void sendImageMessage(String toChatUsername, int chatType, String filePath);

  void sendAudioMessage(String toChatUsername, int chatType, String filePath, int audioDuration);

  void sendLocationMessage(String toChatUsername, int chatType,
      double latitude, double longitude, String locationName);

  void deleteMessage(String conversationId, String msgId);

  void resendMessage(String msgId);

  void notifyTheBeingBlockedUser(String groupId, int userId, boolean isBlocked);

  void broadcastUserBeenBlockedTipsInGroup(String groupId, Member blockedUser, boolean isBlocked);

  void registerMessageListener(EMMessageListener listener);

  void unregisterMessageListener();
}
