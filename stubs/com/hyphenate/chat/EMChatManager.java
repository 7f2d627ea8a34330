// Stand-in for the chat SDK (com.hyphenate.chat): the local conversations (kept per user in the app's
// SharedPreferences), sending through the chat server, and delivery of polled messages to the
// listeners on the main thread.
package com.hyphenate.chat;

import android.content.SharedPreferences;

import com.hyphenate.EMConversationListener;
import com.hyphenate.EMMessageListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final Map<String, EMConversation> conversations = new LinkedHashMap<>();
    private final List<EMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final List<EMConversationListener> conversationListeners = new CopyOnWriteArrayList<>();
    private SharedPreferences prefs;
    /** The user whose conversations are in memory. */
    private String loadedFor;

    EMChatManager() {
    }

    /**
     * Sends on a worker thread. A normal message is stored first in the conversation keyed by getTo()
     * (once, also when resent); CMD messages are not stored. Image and voice files are uploaded
     * first. The status goes INPROGRESS, then SUCCESS or FAIL with onMessageChanged(msg, "status").
     */
    public void sendMessage(final EMMessage message) {
        final EMClient client = EMClient.getInstance();
        message.setSent(client.currentUser, System.currentTimeMillis());
        message.setStatus(EMMessage.Status.INPROGRESS);
        final boolean stored = message.getType() != EMMessage.Type.CMD;
        if (stored) {
            boolean created;
            synchronized (this) {
                loadAllConversations();
                EMConversation conversation = conversations.get(message.getTo());
                created = conversation == null;
                if (created) {
                    conversation = new EMConversation(message.getTo(), typeOf(message.getChatType()));
                    conversations.put(message.getTo(), conversation);
                }
                conversation.add(message, false);
            }
            save();
            if (created) {
                conversationsChanged();
            }
        }
        client.io.execute(new Runnable() {
            @Override
            public void run() {
                final boolean sent = transmit(client, message);
                client.main().post(new Runnable() {
                    @Override
                    public void run() {
                        message.setStatus(sent ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL);
                        if (stored) {
                            save();
                            for (EMMessageListener listener : messageListeners) {
                                listener.onMessageChanged(message, "status");
                            }
                        }
                    }
                });
            }
        });
    }

    private boolean transmit(EMClient client, EMMessage message) {
        String sid = client.session;
        if (sid == null) {
            return false;
        }
        if (message.getBody() instanceof EMFileMessageBody) {
            EMFileMessageBody body = (EMFileMessageBody) message.getBody();
            if (body.remoteUrl == null) {
                JSONObject result = client.upload(sid, new File(body.localUrl));
                if (result == null || result.optInt("errcode", -1) != 0) {
                    return false;
                }
                body.remoteUrl = result.optJSONObject("data").optString("url");
            }
        }
        try {
            JSONObject result = client.post("send", "session", sid, "message", message.toJson(false).toString());
            return result != null && result.optInt("errcode", -1) == 0;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Searches all conversations; null when not found. */
    public synchronized EMMessage getMessage(String msgId) {
        for (EMConversation conversation : conversations.values()) {
            EMMessage message = conversation.getMessage(msgId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /** The conversation, or null when there is none. */
    public synchronized EMConversation getConversation(String id) {
        return conversations.get(id);
    }

    /** The conversation of this id whatever its type, or null when there is none. */
    public EMConversation getConversation(String id, EMConversation.EMConversationType type) {
        return getConversation(id);
    }

    /** The conversation; created empty when absent and createIfNotExists. */
    public synchronized EMConversation getConversation(String id, EMConversation.EMConversationType type,
                                                       boolean createIfNotExists) {
        EMConversation conversation = conversations.get(id);
        if (conversation == null && createIfNotExists) {
            conversation = new EMConversation(id, type);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    /**
     * The deleteMessages flag is ignored in this stub: the conversation is removed from memory
     * and, through save(), from the local store either way. The Hyphenate SDK instead uses the
     * flag to decide whether the stored messages are deleted as well.
     */
    public boolean deleteConversation(String id, boolean deleteMessages) {
        EMConversation removed;
        synchronized (this) {
            removed = conversations.remove(id);
        }
        save();
        return removed != null;
    }

    /** A copy: conversation id to conversation. */
    public synchronized Map<String, EMConversation> getAllConversations() {
        return new HashMap<>(conversations);
    }

    /** Reads the current user's conversations from the local store, unless they are in memory. */
    public synchronized void loadAllConversations() {
        String user = EMClient.getInstance().currentUser;
        if (user == null || user.equals(loadedFor) || prefs == null) {
            return;
        }
        conversations.clear();
        loadedFor = user;
        try {
            JSONArray array = new JSONArray(prefs.getString("conversations_" + user, "[]"));
            for (int i = 0; i < array.length(); i++) {
                EMConversation conversation = EMConversation.fromJson(array.getJSONObject(i));
                conversations.put(conversation.getUserName(), conversation);
            }
        } catch (JSONException e) {
            conversations.clear();
        }
    }

    /** Unread messages of all conversations. */
    public synchronized int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : conversations.values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        messageListeners.remove(listener);
    }

    public void addConversationListener(EMConversationListener listener) {
        if (!conversationListeners.contains(listener)) {
            conversationListeners.add(listener);
        }
    }

    public void removeConversationListener(EMConversationListener listener) {
        conversationListeners.remove(listener);
    }

    /**
     * Polled messages (from the poll thread) for this user. On the main thread: normal messages are
     * stored (unread) and then given to onMessageReceived, CMD messages to onCmdMessageReceived, in
     * runs that keep their order; new conversations give onCoversationUpdate.
     */
    void deliver(JSONArray data, final String user) {
        final List<EMMessage> received = new ArrayList<>();
        for (int i = 0; data != null && i < data.length(); i++) {
            try {
                received.add(EMMessage.fromJson(data.getJSONObject(i)));
            } catch (JSONException | IllegalArgumentException e) {
                // not a message this client knows: skipped
            }
        }
        if (received.isEmpty()) {
            return;
        }
        EMClient.getInstance().main().post(new Runnable() {
            @Override
            public void run() {
                if (!user.equals(EMClient.getInstance().currentUser)) {
                    return;
                }
                boolean created = false;
                List<EMMessage> run = new ArrayList<>();
                boolean runOfCmd = false;
                for (EMMessage message : received) {
                    boolean cmd = message.getType() == EMMessage.Type.CMD;
                    if (!run.isEmpty() && cmd != runOfCmd) {
                        dispatch(run, runOfCmd);
                        run = new ArrayList<>();
                    }
                    runOfCmd = cmd;
                    run.add(message);
                    if (!cmd) {
                        created |= store(message);
                    }
                }
                save();
                dispatch(run, runOfCmd);
                if (created) {
                    conversationsChanged();
                }
            }
        });
    }

    /** Adds a received message as unread; true when its conversation is new. */
    private synchronized boolean store(EMMessage message) {
        loadAllConversations();
        String id = message.conversationId();
        EMConversation conversation = conversations.get(id);
        boolean created = conversation == null;
        if (created) {
            conversation = new EMConversation(id, typeOf(message.getChatType()));
            conversations.put(id, conversation);
        }
        conversation.add(message, true);
        return created;
    }

    private void dispatch(List<EMMessage> messages, boolean cmd) {
        for (EMMessageListener listener : messageListeners) {
            if (cmd) {
                listener.onCmdMessageReceived(messages);
            } else {
                listener.onMessageReceived(messages);
            }
        }
    }

    private void conversationsChanged() {
        for (EMConversationListener listener : conversationListeners) {
            listener.onCoversationUpdate();
        }
    }

    private static EMConversation.EMConversationType typeOf(EMMessage.ChatType chatType) {
        return EMConversation.EMConversationType.valueOf(chatType.name());
    }

    /** Writes the conversations in memory to the local store of their user. */
    void save() {
        JSONArray array = new JSONArray();
        String user;
        synchronized (this) {
            user = loadedFor;
            if (user == null) {
                return;
            }
            try {
                for (EMConversation conversation : conversations.values()) {
                    array.put(conversation.toJson());
                }
            } catch (JSONException e) {
                return;
            }
        }
        prefs.edit().putString("conversations_" + user, array.toString()).apply();
    }

    void init(SharedPreferences prefs) {
        this.prefs = prefs;
        clearMemory();
    }

    synchronized void clearMemory() {
        conversations.clear();
        loadedFor = null;
    }
}
