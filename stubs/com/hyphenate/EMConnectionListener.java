// Stand-in for the chat SDK (com.hyphenate): connection to the chat server, called on the main thread.
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    /** error: EMError.USER_LOGIN_ANOTHER_DEVICE, EMError.USER_REMOVED or EMError.NETWORK_ERROR. */
    void onDisconnected(int error);
}
