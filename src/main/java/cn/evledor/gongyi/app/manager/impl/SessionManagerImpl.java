/*
 * Connects the Hyphenate EMClient chat SDK to app-level listeners. It loads cached groups and
 * conversations, and forwards connection and conversation events. At most one wrapper of each kind
 * is kept in static fields and added to EMClient once. Each register call swaps the wrapper's
 * delegate, so only the latest listener receives events. The wrappers repost each event on the
 * main thread. A disconnect for a removed user or a login on another device also kicks the user
 * out before the delegate is told. clear removes both wrappers.
 */
package cn.evledor.gongyi.app.manager.impl;

import android.os.Handler;
import android.os.Looper;

import cn.evledor.gongyi.app.manager.SessionManager;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMConversationListener;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;

public class SessionManagerImpl implements SessionManager {

    /**
     * Static, so every SessionManagerImpl instance shares the same registered wrappers.
     */
    private static ConnectionListener connectionListener;
    private static SessionListener sessionListener;

    @Override
    public void loadLocalGroupsAndSessions() {
        EMClient.getInstance().groupManager().loadAllGroups();
        EMClient.getInstance().chatManager().loadAllConversations();
    }

    @Override
    public void registerConnectionListener(EMConnectionListener listener) {
        // Only the first registration adds a wrapper to EMClient. Example: registering A and then
        // B leaves one wrapper in EMClient, and events go only to B.
        if (connectionListener == null) {
            ConnectionListener connListener = new ConnectionListener();
            EMClient.getInstance().addConnectionListener(connListener);
            connectionListener = connListener;
        }
        connectionListener.listener = listener;
    }

    @Override
    public void unregisterConnectionListener() {
        if (connectionListener != null) {
            EMClient.getInstance().removeConnectionListener(connectionListener);
            // Nulling the field makes the next registration create and add a fresh wrapper instead
            // of reusing the removed one.
            connectionListener = null;
        }
    }

    @Override
    public void registerSessionListener(EMConversationListener listener) {
        if (sessionListener == null) {
            SessionListener sessListener = new SessionListener();
            EMClient.getInstance().chatManager().addConversationListener(sessListener);
            sessionListener = sessListener;
        }
        sessionListener.listener = listener;
    }

    @Override
    public void unregisterSessionListener() {
        if (sessionListener != null) {
            EMClient.getInstance().chatManager().removeConversationListener(sessionListener);
            sessionListener = null;
        }
    }

    @Override
    public void clear() {
        unregisterSessionListener();
        unregisterConnectionListener();
    }

    private static class SessionListener implements EMConversationListener {

        private EMConversationListener listener;
        /**
         * Bound to the main looper, so the delegate runs on the UI thread whichever thread the SDK
         * calls from.
         */
        private Handler uiHandler = new Handler(Looper.getMainLooper());

        @Override
        public void onCoversationUpdate() {
            if (listener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the listener field when the post runs, not when it was queued, so
                        // it calls whatever delegate is set at that moment.
                        listener.onCoversationUpdate();
                    }
                });
            }
        }
    }

    private static class ConnectionListener implements EMConnectionListener {

        private EMConnectionListener listener;
        private Handler uiHandler = new Handler(Looper.getMainLooper());

        @Override
        public void onConnected() {
            if (listener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the post because the field is read when the
                        // runnable runs.
                        if (listener != null) {
                            listener.onConnected();
                        }
                    }
                });
            }
        }

        @Override
        public void onDisconnected(final int error) {
            if (listener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // These error codes end the session, so the local user is logged out
                            if (error == EMError.USER_REMOVED || error == EMError.USER_LOGIN_ANOTHER_DEVICE) {
                                // The kick-out runs on the main thread before the delegate sees
                                // the disconnect; other error codes are only forwarded.
                                new AuthenticationManagerImpl().onUserKickedOut();
                            }
                            listener.onDisconnected(error);
                        }
                    }
                });
            }
        }
    }
}
