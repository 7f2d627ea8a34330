// Stand-in for the chat SDK (com.hyphenate.chat): options given at init.
package com.hyphenate.chat;

public class EMOptions {
    private boolean acceptInvitationAlways = true;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    boolean getAcceptInvitationAlways() {
        return acceptInvitationAlways;
    }
}
