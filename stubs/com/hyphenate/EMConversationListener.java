// Stand-in for the chat SDK (com.hyphenate): conversation list changes, called on the main thread.
package com.hyphenate;

public interface EMConversationListener {
    void onCoversationUpdate();
}
