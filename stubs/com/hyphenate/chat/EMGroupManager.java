// Stand-in for the chat SDK (com.hyphenate.chat): the groups the logged-in user belongs to, as the chat
// server lists them (chat/groups: those the REST backend created). Read at login, every few polls, and
// at once when a message comes for an unknown group.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMValueCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMGroupManager {
    private static final String NOT_SUPPORTED = "muting goes through the REST backend";

    private volatile Map<String, EMGroup> groups = Collections.emptyMap();

    EMGroupManager() {
    }

    /** Reads the group list from the server again. */
    public void loadAllGroups() {
        // The SDK loads the saved groups from its local database into memory, but this stub
        // fetches the list from the server on the io thread and returns at once.
        final EMClient client = EMClient.getInstance();
        client.io.execute(new Runnable() {
            @Override
            public void run() {
                String sid = client.session;
                if (sid != null) {
                    fetch(sid);
                }
            }
        });
    }

    /** Null when the user is in no such group. */
    public EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    // The stand-in chat server keeps no mute list of its own (the REST backend does), so these fail.

    public void asyncBlockUser(String groupId, String username, EMCallBack callback) {
        // All three mute calls always fail here with GENERAL_ERROR and never reach a server,
        // whereas the SDK sends them to its server.
        callback.onError(EMError.GENERAL_ERROR, NOT_SUPPORTED);
    }

    public void asyncUnblockUser(String groupId, String username, EMCallBack callback) {
        callback.onError(EMError.GENERAL_ERROR, NOT_SUPPORTED);
    }

    public void asyncGetBlockedUsers(String groupId, EMValueCallBack<List<String>> callback) {
        callback.onError(EMError.GENERAL_ERROR, NOT_SUPPORTED);
    }

    /** GET chat/groups; keeps the old list when it fails. Runs on a worker thread. */
    void fetch(String sid) {
        JSONObject result = EMClient.getInstance().get("groups", sid);
        JSONArray data = result != null && result.optInt("errcode", -1) == 0 ? result.optJSONArray("data") : null;
        if (data == null) {
            return;
        }
        Map<String, EMGroup> fresh = new LinkedHashMap<>();
        for (int i = 0; i < data.length(); i++) {
            EMGroup group = new EMGroup(data.optJSONObject(i));
            fresh.put(group.getGroupId(), group);
        }
        groups = fresh;
    }

    /** True when one of these messages is for a group not in the list. */
    boolean missesGroupOf(JSONArray messages) {
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if ("GroupChat".equals(message.optString("chat_type")) && !groups.containsKey(message.optString("to"))) {
                return true;
            }
        }
        return false;
    }

    void clear() {
        groups = Collections.emptyMap();
    }
}
