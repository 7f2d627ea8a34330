// Stand-in for the chat SDK (com.hyphenate): message events, called on the main thread.
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

public interface EMMessageListener {
    /** Normal messages, already stored in their conversation. */
    void onMessageReceived(List<EMMessage> messages);

    /** CMD messages; they are never stored. */
    void onCmdMessageReceived(List<EMMessage> messages);

    void onMessageReadAckReceived(List<EMMessage> messages);

    void onMessageDeliveryAckReceived(List<EMMessage> messages);

    /** A stored message changed, e.g. change "status" when a sent message succeeded or failed. */
    void onMessageChanged(EMMessage message, Object change);
}
