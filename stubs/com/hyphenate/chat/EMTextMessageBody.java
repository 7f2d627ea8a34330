// Stand-in for the chat SDK (com.hyphenate.chat): text message body.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class EMTextMessageBody extends EMMessageBody {
    private final String message;

    public EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    JSONObject toJson(boolean withLocal) throws JSONException {
        return new JSONObject().put("text", message);
    }
}
