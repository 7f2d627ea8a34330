// Stand-in for the chat SDK (com.hyphenate.chat): contact listeners. Friendship lives in the app's REST
// backend; the stand-in chat server queues contact events among the polled messages
// ({"contact":"invited"|"agreed","from":"<user id>","reason":"..."}), which go to the listeners on the
// main thread.
package com.hyphenate.chat;

import com.hyphenate.EMContactListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMContactManager {
    private final List<EMContactListener> listeners = new CopyOnWriteArrayList<>();

    EMContactManager() {
    }

    public void setContactListener(EMContactListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeContactListener(EMContactListener listener) {
        listeners.remove(listener);
    }

    /** The contact events among polled entries (from the poll thread); messages are left alone. */
    void deliver(JSONArray data) {
        for (int i = 0; data != null && i < data.length(); i++) {
            final JSONObject event = data.optJSONObject(i);
            if (event == null || !event.has("contact")) {
                continue;
            }
            EMClient.getInstance().main().post(new Runnable() {
                @Override
                public void run() {
                    String from = event.optString("from");
                    for (EMContactListener listener : listeners) {
                        if ("invited".equals(event.optString("contact"))) {
                            listener.onContactInvited(from, event.optString("reason"));
                        } else if ("agreed".equals(event.optString("contact"))) {
                            listener.onContactAgreed(from);
                        }
                    }
                }
            });
        }
    }
}
