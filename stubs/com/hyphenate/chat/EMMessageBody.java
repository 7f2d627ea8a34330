// Stand-in for the chat SDK (com.hyphenate.chat): base of the message bodies.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EMMessageBody {
    /** The body as sent on the wire; withLocal adds the local file path for the local store. */
    abstract JSONObject toJson(boolean withLocal) throws JSONException;
}
