// Stand-in for the chat SDK (com.hyphenate.chat): a conversation of the local message store. All
// messages are kept (oldest first); the "memory" part is the tail from index start on, and
// loadMoreMsgFromDB moves start back to page in older messages.
package com.hyphenate.chat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    public enum EMConversationType { Chat, GroupChat, ChatRoom }

    /** Messages in memory when a conversation is read from the store. */
    private static final int MEMORY_PAGE = 20;

    private final String id;
    private final EMConversationType type;
    private final List<EMMessage> messages = new ArrayList<>();
    private int start;
    private int unread;

    EMConversation(String id, EMConversationType type) {
        this.id = id;
        this.type = type;
    }

    /** The peer's username for a single chat, the group id for a group chat. */
    public String getUserName() {
        return id;
    }

    public EMConversationType getType() {
        return type;
    }

    public boolean isGroup() {
        return type == EMConversationType.GroupChat;
    }

    /** Messages in memory, oldest first. */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages.subList(start, messages.size()));
    }

    /** All stored messages. */
    public synchronized int getAllMsgCount() {
        return messages.size();
    }

    /**
     * Loads up to pageSize stored messages older than startMsgId (null: the newest ones) into memory
     * and returns them, oldest first.
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        int end = startMsgId == null ? messages.size() : indexOf(startMsgId);
        if (end < 0) {
            return new ArrayList<>();
        }
        int from = Math.max(0, end - pageSize);
        start = Math.min(start, from);
        return new ArrayList<>(messages.subList(from, end));
    }

    public synchronized int getUnreadMsgCount() {
        return unread;
    }

    public void markAllMessagesAsRead() {
        synchronized (this) {
            unread = 0;
        }
        EMClient.getInstance().chatManager().save();
    }

    public void clearAllMessages() {
        synchronized (this) {
            messages.clear();
            start = 0;
            unread = 0;
        }
        EMClient.getInstance().chatManager().save();
    }

    public void removeMessage(String msgId) {
        synchronized (this) {
            int index = indexOf(msgId);
            if (index < 0) {
                return;
            }
            messages.remove(index);
            if (index < start) {
                start--;
            }
        }
        EMClient.getInstance().chatManager().save();
    }

    /** Null when there is none. */
    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    synchronized EMMessage getMessage(String msgId) {
        int index = indexOf(msgId);
        return index < 0 ? null : messages.get(index);
    }

    /** Appends the message unless it is already stored (a resend). */
    synchronized void add(EMMessage message, boolean unreadMessage) {
        if (indexOf(message.getMsgId()) < 0) {
            messages.add(message);
            if (unreadMessage) {
                unread++;
            }
        }
    }

    private int indexOf(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(msgId)) {
                return i;
            }
        }
        return -1;
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (EMMessage message : messages) {
            array.put(message.toJson(true));
        }
        return new JSONObject().put("id", id).put("type", type.name()).put("unread", unread)
                .put("messages", array);
    }

    static EMConversation fromJson(JSONObject json) throws JSONException {
        EMConversation conversation = new EMConversation(json.getString("id"),
                EMConversationType.valueOf(json.getString("type")));
        JSONArray array = json.getJSONArray("messages");
        for (int i = 0; i < array.length(); i++) {
            EMMessage message = EMMessage.fromJson(array.getJSONObject(i));
            if (message.status() == EMMessage.Status.INPROGRESS) {
                // the app ended while it was being sent
                message.setStatus(EMMessage.Status.FAIL);
            }
            conversation.messages.add(message);
        }
        conversation.unread = json.optInt("unread");
        conversation.start = Math.max(0, conversation.messages.size() - MEMORY_PAGE);
        return conversation;
    }
}
