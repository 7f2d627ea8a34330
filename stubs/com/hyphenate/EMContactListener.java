// Stand-in for the chat SDK (com.hyphenate): contact events (the stand-in chat server pushes
// invited and agreed).
package com.hyphenate;

public interface EMContactListener {
    void onContactAdded(String username);

    void onContactDeleted(String username);

    void onContactInvited(String username, String reason);

    void onContactAgreed(String username);

    void onContactRefused(String username);
}
