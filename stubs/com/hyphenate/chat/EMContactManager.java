// Stand-in for the chat SDK (com.hyphenate.chat): contact listeners. Friendship lives in the app's REST
// backend, and the stand-in chat server pushes no contact events, so registered listeners are kept
// but not called.
package com.hyphenate.chat;

import com.hyphenate.EMContactListener;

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
}
