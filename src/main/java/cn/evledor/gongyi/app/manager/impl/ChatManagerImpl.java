/*
 * Wraps the EMClient chat manager to send text, voice, image, location and command messages, and
 * relays incoming events to a single app listener on the main thread. Every ordinary outgoing
 * message passes through sendMessage, which sets its chat type and attaches the host's nickname
 * and avatar as attributes. One static MessageListener is added to the SDK only once, and later
 * registrations just swap its proxy target. Incoming command messages are sent by action to
 * contact and group bookkeeping before the proxy receives them.
 */
package cn.evledor.gongyi.app.manager.impl;

import android.os.Handler;
import android.os.Looper;

import cn.evledor.gongyi.app.manager.ChatManager;
import cn.evledor.gongyi.app.model.Member;
import cn.evledor.gongyi.app.model.User;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * 聊天管理
 */
public class ChatManagerImpl implements ChatManager{

    private static final String TAG = "ChatManagerImpl";

    /**在整个App生命周期中只保留一份
     * <MessageListener>
     */
    private static MessageListener messageListener;

    @Override
    public void sendTextMessage(String toChatUsername, int chatType, String content) {
        EMMessage msg = EMMessage.createTxtSendMessage(content, toChatUsername);
        sendMessage(msg, chatType);
    }

    @Override
    public void sendAudioMessage(String toChatUsername, int chatType, String audioPath, int audioDuration) {
        EMMessage msg = EMMessage.createVoiceSendMessage(audioPath, audioDuration, toChatUsername);
        sendMessage(msg, chatType);
    }

    @Override
    public void sendImageMessage(String toChatUsername, int chatType, String fullImagePath) {
        EMMessage msg = EMMessage.createImageSendMessage(fullImagePath, false, toChatUsername);
        sendMessage(msg, chatType);
    }


    @Override
    public void sendLocationMessage(String toChatUsername, int chatType, double latitude, double longitude, String locationAddress) {
        EMMessage message = EMMessage.createLocationSendMessage(latitude, longitude, locationAddress, toChatUsername);
        sendMessage(message, chatType);
    }


    @Override
    public void resendMessage(String msgId) {
        // The message is looked up by id in the SDK store. Resetting its status to CREATE lets it
        // be sent again. Its stored ChatType is converted back to the int code that sendMessage
        // expects, so the chat type stays the same across the round trip.
        EMMessage message = EMClient.getInstance().chatManager().getMessage(msgId);
        message.setStatus(EMMessage.Status.CREATE);
        sendMessage(message, convertChatType(message.getChatType()));
    }

    @Override
    public void deleteMessage(String convId, String msgId) {
        EMClient.getInstance().chatManager().getConversation(convId).removeMessage(msgId);
    }

    /**
     * 真正发送消息
     */
    private void sendMessage(EMMessage message, int chatType) {
        // A null message is skipped without error. The host user's nickname and avatar are
        // attached to every message sent through this method.
        if(message != null){
            User host = User.getHost();
            message.setChatType(convertChatType(chatType));
            message.setAttribute("username", host.getNickname());
            message.setAttribute("avatar", host.getAvatar());

            //发送消息
            EMClient.getInstance().chatManager().sendMessage(message);
        }
    }

    @Override
    public void registerMessageListener(EMMessageListener chatMessageListener) {
        // Because the field is static, the listener is created and added to the SDK only once per
        // process. Later calls only replace proxyListener, so only the most recent caller receives
        // events.
        if(ChatManagerImpl.messageListener == null){
            messageListener = new MessageListener();
            EMClient.getInstance().chatManager().addMessageListener(messageListener);
        }
        messageListener.proxyListener = chatMessageListener;
    }

    @Override
    public void unregisterMessageListener() {
        // Removing the listener and setting the field to null means the next
        // registerMessageListener call creates and adds a new listener.
        if(messageListener != null){
            EMClient.getInstance().chatManager().removeMessageListener(messageListener);
            messageListener = null;
        }
    }

    @Override
    public void notifyTheBeingBlockedUser(String emGroupId, int userId, boolean forbidden) {
        //创建一条cmd消息对象
        EMMessage blockCMDMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
        blockCMDMsg.setChatType(EMMessage.ChatType.Chat);//消息类型为聊天消息
        //创建cmd消息体将action设置为：block
        EMCmdMessageBody cmdBody = new EMCmdMessageBody("block");

        // The user id is sent as its decimal string and used as the receiver, so userId 42 becomes
        // "42". The block attribute is 0 when forbidding and 1 when lifting the ban, which are the
        // two values onBlockCmdMsgReceived acts on.
        final String toUsername = "" + userId;
        //最后将消息接收人 和 消息体设置给消息对象即可
        blockCMDMsg.setReceipt(toUsername);
        //群组的id，你的被禁言或者解除禁言与它相关
        blockCMDMsg.setAttribute("em_group_id", emGroupId);
        //如果是禁言，往消息里面塞一个属性值：0 ,如果是解除禁言则为1
        blockCMDMsg.setAttribute("block", (forbidden ? 0 : 1));
        blockCMDMsg.addBody(cmdBody);
        //发送消息
        EMClient.getInstance().chatManager().sendMessage(blockCMDMsg);
    }

    @Override
    public void broadcastUserBeenBlockedTipsInGroup(String emGroupId, Member user, boolean forbidden) {
        EMMessage tipsMsg;

        if(forbidden){
            tipsMsg = EMMessage.createTxtSendMessage(user.getUsername()+" 已被群主禁言", emGroupId);
        }
        else{
            tipsMsg = EMMessage.createTxtSendMessage(user.getUsername()+" 已被群主解除禁言", emGroupId);
        }
        // Adds the extMsgType_ attribute with value 1. The recipient is the group id, so the chat
        // type is set to GroupChat for the text to reach the group.
        tipsMsg.setAttribute("extMsgType_", 1);
        tipsMsg.setChatType(EMMessage.ChatType.GroupChat);
        //发送消息
        EMClient.getInstance().chatManager().sendMessage(tipsMsg);
    }

    private static void parseNewCmdMsg(EMMessage msg){
        // The cast assumes a command body, which is what messages delivered through
        // onCmdMessageReceived carry. Actions other than the three listed are ignored.
        EMCmdMessageBody cmdBody = (EMCmdMessageBody)msg.getBody();
        String action = cmdBody.action();

        if("block".equals(action)){
            onBlockCmdMsgReceived(msg);
        }else if("delete_friend".equals(action)){
            onFriendDeleteCmdReceived(msg);
        }
        else if("add_friend".equals(action)){
            onFriendAddedCmdReceived(msg);
        }
    }

    private static void onFriendAddedCmdReceived(EMMessage msg){
        new ContactManagerImpl().onFriendshipAdded();
    }

    private static void onFriendDeleteCmdReceived(EMMessage msg){
        // The sender's username is parsed as the friend's numeric user id. A sender name that is
        // not numeric throws NumberFormatException.
        int friendUserId = Integer.parseInt(msg.getFrom());
        new ContactManagerImpl().onFriendshipRemoved(friendUserId);
    }

    private static void onBlockCmdMsgReceived(EMMessage msg) {
        String emGroupId = msg.getStringAttribute("em_group_id", null);
        // -1 is returned when the attribute is missing, so a message without a group id or a block
        // value is ignored. A value of 0 adds the group to the blocked set, 1 removes it, and any
        // other value does nothing.
        int block = msg.getIntAttribute("block", -1);

        if(emGroupId != null && block != -1) {
            if(block == 0){//群组内某个成员被禁言
                new GroupManagerImpl().addNewBlockGroupId(emGroupId);
            }
            else if(block == 1){//群组内某个成员被取消禁言
               new GroupManagerImpl().removeBlockGroupId(emGroupId);
            }
        }
    }

    // 2 = 群聊, 3 = 聊天室, 其余为单聊
    private EMMessage.ChatType convertChatType(int chatType){
        // For example, 2 gives GroupChat, 3 gives ChatRoom, and 1, 0 or any other value gives
        // Chat.
        return chatType == 2 ? EMMessage.ChatType.GroupChat
                : (chatType == 3 ? EMMessage.ChatType.ChatRoom : EMMessage.ChatType.Chat);
    }

    private int convertChatType(EMMessage.ChatType chatType){
        // Inverse of the int mapping: GroupChat gives 2, ChatRoom gives 3, and Chat or anything
        // else gives 1, which the int mapping turns back into Chat.
        return chatType == EMMessage.ChatType.GroupChat ? 2
                : (chatType == EMMessage.ChatType.ChatRoom ? 3 : 1);
    }

    @Override
    public void clear() {
        // Clearing only detaches the shared listener from the SDK.
        unregisterMessageListener();
    }

    private static class MessageListener implements EMMessageListener {

        private EMMessageListener proxyListener;
        /**
         * Bound to the main looper, so every SDK callback posted through it runs on the main
         * thread before the proxy sees it.
         */
        private Handler uiHandler = new Handler(Looper.getMainLooper());

        @Override
        public void onMessageReceived(final List<EMMessage> list) {
            // Callbacks that arrive while no proxy is set are dropped, not queued.
            if(proxyListener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        proxyListener.onMessageReceived(list);
                    }
                });
            }
        }

        @Override
        public void onCmdMessageReceived(final List<EMMessage> list) {
            // The command bookkeeping runs inside the posted task on the main thread, and only
            // when a proxy is set. Each message is parsed before the proxy receives the whole
            // list.
            if(proxyListener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (EMMessage msg : list) {
                            parseNewCmdMsg(msg);
                        }
                        proxyListener.onCmdMessageReceived(list);
                    }
                });
            }
        }

        @Override
        public void onMessageReadAckReceived(final List<EMMessage> list) {
            if(proxyListener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        proxyListener.onMessageReadAckReceived(list);
                    }
                });
            }
        }

        @Override
        public void onMessageDeliveryAckReceived(final List<EMMessage> list) {
            if(proxyListener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        proxyListener.onMessageDeliveryAckReceived(list);
                    }
                });
            }
        }

        @Override
        public void onMessageChanged(final EMMessage emMessage, final Object o) {
            if(proxyListener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        proxyListener.onMessageChanged(emMessage, o);
                    }
                });
            }
        }
    }
}
