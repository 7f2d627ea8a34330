// Stand-in for the chat SDK (com.hyphenate.chat): command (CMD) message body; CMD messages are never stored.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class EMCmdMessageBody extends EMMessageBody {
    private final String action;

    public EMCmdMessageBody(String action) {
        this.action = action;
    }

    public String action() {
        return action;
    }

    @Override
    JSONObject toJson(boolean withLocal) throws JSONException {
        return new JSONObject().put("action", action);
    }
}
