/*
 * Drives one chat screen for a single peer or a group, identified by toChatUsername and chatType,
 * which init sets first. Sends go through ChatManagerImpl only after a friend check and a mute
 * check, then ask ChatView to refresh. For groups, the detailed group loads asynchronously, fills
 * the member map used by getOtherUser, retitles the screen and may start a server check of the
 * host's mute state. Event-bus handlers refresh or notify on new messages, follow mute changes,
 * and react when the open group or friend is deleted.
 */
package cn.evledor.gongyi.app.presenter.impl;

import android.app.Activity;

import cn.evledor.gongyi.app.base.BasePresenter;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.event.UIBlockGroupEvent;
import cn.evledor.gongyi.app.event.UIFriendDeleteEvent;
import cn.evledor.gongyi.app.event.UIGroupDeleteEvent;
import cn.evledor.gongyi.app.event.UIMessageReceivedEvent;
import cn.evledor.gongyi.app.event.UIMessageUpdateEvent;
import cn.evledor.gongyi.app.manager.ChatManager;
import cn.evledor.gongyi.app.manager.ContactManager;
import cn.evledor.gongyi.app.manager.GroupManager;
import cn.evledor.gongyi.app.manager.impl.ChatManagerImpl;
import cn.evledor.gongyi.app.manager.impl.ContactManagerImpl;
import cn.evledor.gongyi.app.manager.impl.GroupManagerImpl;
import cn.evledor.gongyi.app.model.DetailGroup;
import cn.evledor.gongyi.app.model.Member;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.view.ChatView;

import com.hyphenate.chat.EMChatManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class ChatPresenterImpl extends BasePresenter<ChatView>
        implements ChatPresenter {

    /**
     * Shared by every send, resend and delete call, while cttMgr backs the friend check that
     * precedes each send.
     */
    private final ChatManager chatMgr = new ChatManagerImpl();
    private final ContactManager cttMgr = new ContactManagerImpl();

    /**
     * Holds a peer's username or a group id; conversations, member lookups and incoming events are
     * all matched against it as a string.
     */
    private String toChatUsername;
    private int chatType;
    /**
     * 当前用户是否被禁言
     */
    private boolean bBlocked;

    public ChatPresenterImpl(ChatView baseView) {
        super(baseView);
    }

    @Override
    public void init(String toChatUsername, int chatType) {
        this.toChatUsername = toChatUsername;
        this.chatType = chatType; //注意 chatType是需要先于下面代码设置的
        ContactManager cMgr = new ContactManagerImpl();
        // 2：群聊
        if (chatType == 2) {
            // Only chatType 2 takes this branch, while isGroupChat treats every value other than 1
            // as a group, so any other value gets the peer-title path below yet still loads group
            // info.
            GroupManager gMgr = new GroupManagerImpl();
            bBlocked = gMgr.isHostBlockedInGroup(toChatUsername);
            EMGroup group = cMgr.getGroup(toChatUsername);
            if (group != null) {
                getBaseView().onInitTitle(group.getGroupName(), !(isGroupChat()));
            } else {
                // When the contact manager does not yet know the group a placeholder title is
                // shown; onGroupLoaded replaces it once the detailed group arrives.
                getBaseView().onInitTitle("加载中...", !(isGroupChat()));
            }
        } else {
            // Single chats are never muted, so only the friend check can refuse a send.
            bBlocked = false;
            EaseUser friend = cMgr.getFriend(toChatUsername);
            if (friend != null) {
                getBaseView().onInitTitle(friend.getNick(), !(isGroupChat()));
            } else {
                // Fallback title when the peer is not in the friend list.
                getBaseView().onInitTitle("-", !(isGroupChat()));
            }
        }
        // init group info
        if (isGroupChat()) {
            // 加载详情群信息
            loadGroupInfo();
        }

    }     //----------------------------------- init --------------------------------------------------

    /**
     * Asks the group manager for the group, locally or from the network, and lets GetGroupCallback
     * store it on this presenter.
     */
    private void loadGroupInfo() {
        GroupManager gMgr = new GroupManagerImpl();
        gMgr.getGroupLocalOrNet(toChatUsername, new GetGroupCallback(this));
    }

    private static class GetGroupCallback extends RefCallback<ChatPresenterImpl, DetailGroup> {

        public GetGroupCallback(ChatPresenterImpl sender) {
            super(sender);
        }

        @Override
        protected void onCall(ChatPresenterImpl sender, DetailGroup detailGroup, String exception) {
            // Errors and a null group are ignored. Members are keyed by the decimal string of
            // their id, so getOtherUser finds one only when given that string; a group without a
            // member list keeps the previous map, possibly null. Title and message refresh run
            // before the mute check.
            if (null != sender && !sender.isDestroyed()
                    && detailGroup != null) {
                sender.group = detailGroup;
                if (detailGroup.getMembers() != null) {
                    sender.members = new HashMap<String, Member>();
                    for (Member member : detailGroup.getMembers()) {
                        sender.members.put("" + member.getId(), member);
                    }
                }
                sender.onGroupLoaded();
                sender.checkBlockState(detailGroup);
            }
        }
    }

    /**
     * Set only by GetGroupCallback; both stay null until the detailed group arrives, so
     * getOtherUser answers null before then.
     */
    private DetailGroup group;
    private Map<String, Member> members;

    /**
     * 判断是否为群组聊天（1：单聊）
     */
    private boolean isGroupChat() {
        // For example chatType 1 gives false, while 2 or any other value gives true.
        return chatType != 1;
    }

    /**
     * 获取要聊天的用户ID或组ID
     */
    @Override
    public String getToChatUsername() {
        return toChatUsername;
    }

    /**
     * 群聊或对方是好友时返回true
     */
    private boolean isMyFriend() {
        // Group chats always pass; a single chat passes only while the peer is in the contact
        // manager's friend list.
        return isGroupChat() ||
                cttMgr.getFriend(toChatUsername) != null;
    }

    @Override
    public void sendImageMessage(String imagePath) {
        // A refusal has already been toasted inside isValidState, so nothing more happens here.
        if (isValidState()) {
            chatMgr.sendImageMessage(toChatUsername, chatType, imagePath);
            // The view is refreshed right after the message is handed to the manager.
            getBaseView().onMessageUpdated(true);
        }
    }

    @Override
    public void sendLocationMessage(double latitude, double longitude, String locationAddress) {
        if (isValidState()) {
            chatMgr.sendLocationMessage(toChatUsername, chatType, latitude, longitude, locationAddress);
            getBaseView().onMessageUpdated(true);
        }
    }

    @Override
    public void sendTextMessage(String content) {
        if (isValidState()) {
            chatMgr.sendTextMessage(toChatUsername, chatType, content);
            getBaseView().onMessageUpdated(true);
        }
    }

    @Override
    public void sendVoiceMessage(String voiceFilePath, int voiceTimeLength) {
        if (isValidState()) {
            chatMgr.sendAudioMessage(toChatUsername, chatType, voiceFilePath, voiceTimeLength);
            getBaseView().onMessageUpdated(true);
        }
    }

    @Override
    public void resendMessage(String msgId) {
        if (isValidState()) {
            chatMgr.resendMessage(msgId);
            getBaseView().onMessageUpdated(true);
        }
    }

    /**
     * @return true：可以发送消息
     */
    private boolean isValidState() {
        // The friend check runs first, so a non-friend sees only that toast even when muted.
        if (!isMyFriend()) {
            getBaseView().toast("非好友关系无法发送消息");
            return false;
        } else if (bBlocked) {
            getBaseView().toast("您已被禁言，请联系群主");
            return false;
        }
        return true;
    }

    @Override
    public void deleteMessage(EMMessage message) {
        // 根据消息方向获取会话对方
        String conversationId;
        // The conversation is keyed by the other party: the sender for received single-chat
        // messages, the recipient (peer or group) otherwise.
        if (message.direct() == EMMessage.Direct.RECEIVE && message.getChatType() == EMMessage.ChatType.Chat) {
            conversationId = message.getFrom();
        } else {
            conversationId = message.getTo();
        }
        // 删除消息
        chatMgr.deleteMessage(conversationId, message.getMsgId());
        // 更新消息
        getBaseView().onMessageUpdated(true);
    }

    @Override
    public void clearAllSingleChatMsgs() {
        // 删除消息
        EMChatManager cm = EMClient.getInstance().chatManager();
        // Always looks up a single-chat conversation, whatever chatType init was given. With none
        // stored there is nothing to clear.
        EMConversation conv = cm.getConversation(toChatUsername, EMConversation.EMConversationType.Chat);
        if (conv != null) {
            // Messages are marked read before being cleared; the view is refreshed even when no
            // conversation existed.
            conv.markAllMessagesAsRead();
            conv.clearAllMessages();
        }
        // 更新消息
        getBaseView().onMessageUpdated(true);
    }

    @Override
    public Member getOtherUser(String username) {
        // Uses the member id string keyed in GetGroupCallback; null before the group loads or for
        // an unknown id.
        return members == null ? null : members.get(username);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view's host context must be an Activity or the cast throws ClassCastException; this
        // push pairs with the pop in onPause.
        EaseUI.getInstance().pushActivity((Activity) getBaseView().getHostContext());
        getBaseView().onMessageUpdated(false);
        //清除通知
        EaseUI.getInstance().getNotifier().reset();
    }

    @Override
    public void onPause() {
        super.onPause();
        EaseUI.getInstance().popActivity((Activity) getBaseView().getHostContext());
        //清除通知
        EaseUI.getInstance().getNotifier().reset();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EMChatManager cm = EMClient.getInstance().chatManager();
        // Like clearAllSingleChatMsgs, this looks up the single-chat conversation by
        // toChatUsername; if it holds no messages it is deleted, so opening and leaving an empty
        // chat leaves no entry.
        EMConversation conv = cm.getConversation(toChatUsername, EMConversation.EMConversationType.Chat);
        // 删除没有消息的会话
        if (conv != null && conv.getAllMsgCount() <= 0) {
            cm.deleteConversation(conv.getUserName(), true);
        }
    }

    /**
     * 更新消息
     */
    @Subscribe
    public void onEvent(UIMessageUpdateEvent event) {
        getBaseView().onMessageUpdated(false);
    }

    /**
     * 接收到消息--新消息事件
     */
    @Subscribe
    public void onEvent(UIMessageReceivedEvent event) {
        if (event.list != null) {
            for (EMMessage message : event.list) {
                String username;
                // 群组消息
                if (message.getChatType() == EMMessage.ChatType.GroupChat
                        || message.getChatType() == EMMessage.ChatType.ChatRoom) {
                    // Group and chat-room messages are addressed to the group, so the recipient is
                    // the conversation id; single-chat messages use the sender.
                    username = message.getTo();
                } else {
                    // 单聊消息
                    username = message.getFrom();
                }
                // 如果是当前会话的消息，刷新聊天页面
                if (username.equals(getToChatUsername())) {
                    // A message for the open conversation refreshes the screen and plays a tone;
                    // any other message raises a notification instead.
                    getBaseView().onMessageReceived();
                    // 声音提示
                    EaseUI.getInstance().getNotifier().vibrateAndPlayTone(message);
                } else {
                    // 其他会话的消息弹出通知
                    EaseUI.getInstance().getNotifier().onNewMsg(message);
                }
            }
        }
    }

    @Subscribe
    public void onEvent(UIGroupDeleteEvent event) {
        if (event.emGroupId.equals(getToChatUsername())) {
            getBaseView().onGroupDeleted();
        }
    }

    @Subscribe
    public void onEvent(UIBlockGroupEvent event) {
        // 更新当前群聊的禁言状态
        if (event.emGroupId.equals(toChatUsername)) {
            // Only events for this chat's id change the mute flag, which isValidState reads on the
            // next send.
            bBlocked = event.block;
        }
    }

    @Subscribe
    public void onEvent(UIFriendDeleteEvent event) {
        // The numeric userId becomes its decimal string, so this matches only when the chat's
        // username is that id, e.g. userId 42 matches "42".
        if (("" + event.userId).equals(getToChatUsername())) {
            getBaseView().onChatFriendDeleted();
        }
    }

    // ------------------------------ Group ------------------------------------

    private void checkBlockState(DetailGroup detailGroup) {
        // A server check runs only when the host is not already muted and the group manager has no
        // recorded check for this group; the request uses the group's own id and the host's user
        // id, while the callback keeps the chat group id for the block list.
        if (!bBlocked &&
                !hasCheckedBlockState(detailGroup)) {
            GroupManager gMgr = new GroupManagerImpl();
            String emGroupId = detailGroup.getEasemob_group_id();
            int userId = User.getHost().getUser_id();
            gMgr.checkUserBlockStateInGroup(
                    detailGroup.getId(), userId,
                    new CheckBlockStateCallback(
                            this, emGroupId));
        }
    }

    private static class CheckBlockStateCallback extends RefCallback<ChatPresenterImpl, Integer> {
        private final String emGroupId;

        public CheckBlockStateCallback(ChatPresenterImpl sender, String emGroupId) {
            super(sender);
            this.emGroupId = emGroupId;
        }

        @Override
        protected void onCall(ChatPresenterImpl sender, Integer state, String exception) {
            // Errors are dropped. State 0 removes the group id from the manager's block list and 1
            // adds it, neither touching bBlocked here; any other state clears bBlocked directly.
            if (null != sender && !sender.isDestroyed()) {
                if (exception == null) {
                    if (state == 0) {
                        GroupManager gMgr = new GroupManagerImpl();
                        gMgr.removeBlockGroupId(emGroupId);
                    } else if (state == 1) {
                        GroupManager gMgr = new GroupManagerImpl();
                        gMgr.addNewBlockGroupId(emGroupId);
                    } else {
                        sender.bBlocked = false;
                    }
                }
            }
        }
    }

    private boolean hasCheckedBlockState(DetailGroup detailGroup) {
        GroupManager gMgr = new GroupManagerImpl();
        // Keyed by the chat group id, the same id the block list uses.
        return gMgr.hasCheckedBlockState(detailGroup.getEasemob_group_id());
    }

    private void onGroupLoaded() {
        // Replaces the placeholder title from init with the detailed group's name, passing false
        // where init passed !isGroupChat(), which is also false for group chats.
        getBaseView().onInitTitle(group.getName(), false);
        getBaseView().onMessageUpdated(false);
    }
}
