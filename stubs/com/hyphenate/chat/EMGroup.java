// Stand-in for the chat SDK (com.hyphenate.chat): a chat group, as the chat server lists it (chat/groups).
package com.hyphenate.chat;

import org.json.JSONObject;

public class EMGroup {
    private final String groupId;
    private final String groupName;
    private final String description;
    private final int memberCount;

    EMGroup(JSONObject json) {
        groupId = json.optString("group_id");
        groupName = json.optString("name");
        description = json.optString("description");
        memberCount = json.optJSONArray("members") != null ? json.optJSONArray("members").length() : 0;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDescription() {
        return description;
    }

    public int getMemberCount() {
        return memberCount;
    }
}
