/*
 * Keeps the conversation list view in step with the chat SDK. onCreate registers listeners for
 * connection, message and conversation changes, and onDestroy removes them. Almost every change,
 * and the EventBus events for chat login, group deletion and friend deletion, lead to
 * refreshSessions. That call reads all SDK conversations, deletes those whose friend or group is
 * unknown, sorts the rest by newest message and hands them to the view. The connected flag, set by
 * the connection listener, decides whether a reload happens at all.
 */
package cn.evledor.gongyi.app.presenter.impl;

import cn.evledor.gongyi.app.base.BasePresenter;
import cn.evledor.gongyi.app.event.UIFriendDeleteEvent;
import cn.evledor.gongyi.app.event.UIGroupDeleteEvent;
import cn.evledor.gongyi.app.event.UIMessageReceivedEvent;
import cn.evledor.gongyi.app.event.UIMessageUpdateEvent;
import cn.evledor.gongyi.app.event.UIUserChatLoginEvent;
import cn.evledor.gongyi.app.manager.ChatManager;
import cn.evledor.gongyi.app.manager.ContactManager;
import cn.evledor.gongyi.app.manager.GroupManager;
import cn.evledor.gongyi.app.manager.SessionManager;
import cn.evledor.gongyi.app.manager.impl.ChatManagerImpl;
import cn.evledor.gongyi.app.manager.impl.ContactManagerImpl;
import cn.evledor.gongyi.app.manager.impl.GroupManagerImpl;
import cn.evledor.gongyi.app.manager.impl.SessionManagerImpl;
import cn.evledor.gongyi.app.model.SimpleGroup;
import cn.evledor.gongyi.app.presenter.SessionsPresenter;
import cn.evledor.gongyi.app.view.SessionsView;
import cn.evledor.gongyi.app.view.activity.ChatActivity;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMConversationListener;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SessionsPresenterImpl extends BasePresenter<SessionsView> implements SessionsPresenter {

    private final SessionManager sMgr;
    private final ChatManager cMgr;

    /**
     * Starts true so the first resume loads before any connection callback arrives; while false,
     * loadSessions leaves the view's last list untouched.
     */
    private boolean connected = true;

    public SessionsPresenterImpl(SessionsView baseView) {
        super(baseView);
        sMgr = new SessionManagerImpl();
        cMgr = new ChatManagerImpl();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the connection listener holds the presenter weakly and checks isDestroyed; the
        // message and conversation listeners are inner classes that call refreshSessions directly.
        sMgr.registerConnectionListener(new MyConnectionListener(this));
        cMgr.registerMessageListener(new MyMessageListener());
        sMgr.registerSessionListener(new MySessionListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sMgr.unregisterConnectionListener();
        cMgr.unregisterMessageListener();
        sMgr.unregisterSessionListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground reloads the list, which covers changes skipped while the
        // view was paused.
        refreshSessions();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void loadSessions() {
        if (connected) {
            Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
            List<EMConversation> sortedSessions;
            // The SDK's map object is locked while its values are copied, filtered and sorted.
            synchronized (conversations) {
                Collection<EMConversation> values = conversations.values();
                // When the values collection is already a List it is filtered and sorted in place,
                // with no copy; otherwise a new ArrayList is built.
                if (values instanceof List) {
                    sortedSessions = (List<EMConversation>) values;
                } else {
                    sortedSessions = new ArrayList<>(values);
                }
                filterInvalidSessions(sortedSessions);
                sortSessionsByLastChatTime(sortedSessions);
            }
            // The view is updated after the lock is released.
            getBaseView().onSessionsUpdated(sortedSessions);
        }
    }

    @Override
    public void refreshSessions() {
        loadSessions();
    }

    @Override
    public void deleteSession(EMConversation conv) {
        // The conversation id is its user name (a group id for group chats), and the true flag
        // also removes its stored messages.
        EMClient.getInstance().chatManager().deleteConversation(conv.getUserName(), true);
        // Resets the notifier so alerts for the deleted conversation are cleared.
        EaseUI.getInstance().getNotifier().reset();
    }

    @Subscribe
    public void onEvent(UIUserChatLoginEvent ignored) {
        refreshSessions();
    }

    @Subscribe
    public void onEvent(UIGroupDeleteEvent event) {
        EMClient.getInstance().chatManager().deleteConversation(event.emGroupId, true);
        refreshSessions();
        EaseUI.getInstance().getNotifier().reset();
    }

    @Subscribe
    public void onEvent(UIFriendDeleteEvent event) {
        // The numeric user id is turned into the string id that conversations use.
        EMClient.getInstance().chatManager().deleteConversation(event.userId + "", true);
        refreshSessions();
        EaseUI.getInstance().getNotifier().reset();
    }

    private static class MyConnectionListener implements EMConnectionListener {

        /**
         * Held weakly so the SDK's listener does not keep a destroyed presenter alive.
         */
        private WeakReference<SessionsPresenterImpl> mRef;

        public MyConnectionListener(SessionsPresenterImpl presenter) {
            this.mRef = new WeakReference<>(presenter);
        }

        @Override
        public void onConnected() {
            SessionsPresenterImpl presenter = mRef.get();
            if (presenter != null && !presenter.isDestroyed()) {
                presenter.connected = true;
                // While paused no reload happens here, because onResume reloads anyway.
                if (!presenter.isPaused()) {
                    // 已当前可见
                    presenter.refreshSessions();
                }
                // The view is told about reconnection even while paused.
                presenter.getBaseView().onChatNetConnected();
            }
        }

        @Override
        public void onDisconnected(int error) {
            SessionsPresenterImpl presenter = mRef.get();
            if (presenter != null && !presenter.isDestroyed()) {
                // The flag changes even when paused, but the view is told about the disconnect
                // only while visible.
                presenter.connected = false;
                if (!presenter.isPaused()) {
                    // 已当前可见
                    if (error == EMError.USER_REMOVED) {
                        presenter.getBaseView().onHostChatUserRemoved();
                    } else if (error == EMError.USER_LOGIN_ANOTHER_DEVICE) {
                        presenter.getBaseView().onHostChatKickedOut();
                    } else {
                        presenter.getBaseView().onChatNetDisconnected();
                    }
                }
            }
        }
    }

    private class MyMessageListener implements EMMessageListener {
        @Override
        public void onMessageReceived(List<EMMessage> list) {
            refreshSessions();
            // Read before posting the event. A system notification is raised only when no chat
            // screen instance is open.
            int chatInstance = ChatActivity.getInstanceCount();
            EventBus.getDefault().post(new UIMessageReceivedEvent(list));
            if (chatInstance <= 0) {
                EaseUI.getInstance().getNotifier().onNewMesg(list);
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> list) {

        }

        @Override
        public void onMessageReadAckReceived(List<EMMessage> list) {
            refreshSessions();
            EventBus.getDefault().post(new UIMessageUpdateEvent());
        }

        @Override
        public void onMessageDeliveryAckReceived(List<EMMessage> list) {
            refreshSessions();
            EventBus.getDefault().post(new UIMessageUpdateEvent());
        }

        @Override
        public void onMessageChanged(EMMessage emMessage, Object o) {
            refreshSessions();
            EventBus.getDefault().post(new UIMessageUpdateEvent());
        }
    }

    private class MySessionListener implements EMConversationListener {
        @Override
        public void onCoversationUpdate() {
            refreshSessions();
            // Posts the event with a null list, since a conversation update carries no messages.
            EventBus.getDefault().post(new UIMessageReceivedEvent(null));
        }
    }

    /**
     * Newest last message first: msg times 200 and 100 sort as 200, then 100. When lhs has no last
     * message it is ordered after rhs, or equal to it when rhs has none either.
     */
    private void sortSessionsByLastChatTime(List<EMConversation> sessionList) {
        Collections.sort(sessionList, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation lhs, EMConversation rhs) {
                int order;
                // The same conversation compared with itself always gives 0.
                if (lhs == rhs) {
                    order = 0;
                } else {
                    EMMessage lMsg = lhs.getLastMessage();
                    if (lMsg == null) {
                        order = rhs.getLastMessage() == null ? 0 : 1;
                    } else {
                        EMMessage rMsg = rhs.getLastMessage();
                        // Arguments are swapped (rhs time first) to get descending order; a
                        // conversation with a last message comes before one without.
                        order = rMsg == null ? -1 : Long.compare(rMsg.getMsgTime(), lMsg.getMsgTime());
                    }
                }
                return order;
            }
        });
    }

    /**
     * Drops conversations that have no matching contact. A group conversation stays if the contact
     * manager or the local group cache knows its id; a single chat stays only if a friend with
     * that user name exists. Each dropped one is deleted in the SDK and removed from the list
     * through the iterator.
     */
    private void filterInvalidSessions(List<EMConversation> sessionList) {
        Iterator<EMConversation> iter = sessionList.iterator();
        ContactManager cMgr = new ContactManagerImpl();
        while (iter.hasNext()) {
            EMConversation next = iter.next();
            if (next.isGroup()) {
                // A new group manager is created for each group conversation, but it is only used
                // when the contact manager has no such group.
                GroupManager gMgr = new GroupManagerImpl();
                String groupId = next.getUserName();
                EMGroup group = cMgr.getGroup(groupId);
                if (group == null) {
                    SimpleGroup localGroup = gMgr.getLocalCachedGroup(groupId);
                    if (localGroup == null) {
                        deleteSession(next);
                        iter.remove();
                    }
                }
            } else {
                EaseUser friend = cMgr.getFriend(next.getUserName());
                if (friend == null) {
                    deleteSession(next);
                    iter.remove();
                }
            }
        }
    }
}
