/*
 * Runs the main screen. onCreate registers EaseUI providers for user profiles, group profiles and
 * notification text, then starts a loop that asks FriendTweetsManagerImpl for new tweets. Each
 * answer schedules the next check 30 seconds later on the main-thread handler. The loop shares the
 * flags willStop, pollingReturned and pollingInFlight with CheckNewTweetCallback, so onPause and
 * onResume can stop and restart it at any point in a cycle. EventBus handlers refresh the unread
 * badges. checkFirstLogin chains a friend-list load, then a group load, and then closes the
 * progress dialog after it has been shown for at least 2 seconds.
 */
package cn.evledor.gongyi.app.presenter.impl;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BasePresenter;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.event.UIClearNewNotifiesCountEvent;
import cn.evledor.gongyi.app.event.UIClearNewTweetRedotEvent;
import cn.evledor.gongyi.app.event.UIClearUnreadFriendRequestEvent;
import cn.evledor.gongyi.app.event.UIMessageReceivedEvent;
import cn.evledor.gongyi.app.event.UINewNotifyEvent;
import cn.evledor.gongyi.app.event.UINewTweetEvent;
import cn.evledor.gongyi.app.event.UINewUnreadFriendRequestEvent;
import cn.evledor.gongyi.app.manager.AuthenticationManager;
import cn.evledor.gongyi.app.manager.ContactManager;
import cn.evledor.gongyi.app.manager.FriendTweetsManager;
import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.manager.impl.ContactManagerImpl;
import cn.evledor.gongyi.app.manager.impl.FriendTweetsManagerImpl;
import cn.evledor.gongyi.app.manager.impl.GroupManagerImpl;
import cn.evledor.gongyi.app.model.SimpleGroup;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.presenter.MainPresenter;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.view.MainView;
import cn.evledor.gongyi.app.view.activity.ChatActivity;
import cn.evledor.gongyi.app.view.activity.NewFriendsActivity;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseNotifier;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class MainPresenterImpl extends BasePresenter<MainView>
        implements MainPresenter {
    
    /**
     * Holds the id of the new-friend-request notification, with -1 meaning none is shown. It is
     * set from onNewInfo and reset only in onDestroy.
     */
    private int newFriendRequestNotifyId = -1;
    /**
     * Bound to the main looper, so polling runs queued with postDelayed run on the UI thread, and
     * removeCallbacks can drop a run that is still waiting.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by stopMainPolling on pause and cleared on create and resume. The tweet-check callback
     * reads it to choose between rescheduling and ending the loop.
     */
    private boolean willStop;
    /**
     * True only when the loop has fully stopped, with no request out and nothing queued. onResume
     * restarts the loop only in that state, so a loop that is still alive is never started twice.
     */
    private boolean pollingReturned;
    private boolean pollingInFlight;    // a check sent and not answered yet
    private final MainPolling mainPolling = new MainPolling();
    /**
     * Overwritten with the pause time in onPause. onResume subtracts it to find how much of the
     * 30-second wait is left.
     */
    private long lastPollingTs = System.currentTimeMillis();
    
    public MainPresenterImpl(MainView baseView) {
        super(baseView);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        
        // 设置EaseUI需要的SDK Provider
        // 1) 设置用户信息
        EaseUI.getInstance().setUserProfileProvider(
            new EaseUI.EaseUserProfileProvider() {
            
                // The host entry is built once, when this provider is created, from User.getHost()
                // at that moment.
                final ContactManager cMgr = new ContactManagerImpl(); 
                final EaseUser host = createHost();
                
                private EaseUser createHost() {
                    User host = User.getHost();
                    EaseUser user = new EaseUser("" + host.getUser_id());
                    user.setAvatar(host.getAvatar());
                    user.setInitialLetter(
                            CommonUtils.getFirstLetter(host.getNickname()));
                    user.setNick(host.getNickname());
                    return user;
                }
                
                @Override
                public EaseUser getUser(String username) {
                    // createHost uses the host's user id as the EaseUser username, so this
                    // compares the requested name against that id. Any other name goes to the
                    // contact manager.
                    return username.equals(host.getUsername())
                            ? host : cMgr.getFriend(username);
                }
            }
        );
        
        // 2) 设置群组信息
        EaseUI.getInstance().setGroupProfileProvider(
            new EaseUI.EaseGroupProfileProvider() {
                
                final ContactManager cMgr = new ContactManagerImpl(); 
                
                @Override
                public EaseGroup getGroup(String groupId) {
                    EaseGroup group;
                    // Looks in two places: first the SDK group from the contact manager, then the
                    // stored SimpleGroup. Created_at and is_official are filled only in the
                    // SimpleGroup path.
                    EMGroup emGroup = cMgr.getGroup(groupId);
                    if (emGroup != null) {
                        group = new EaseGroup();
                        group.setDescription(emGroup.getDescription());
                        group.setId(emGroup.getGroupId());
                        group.setName(emGroup.getGroupName());
                        group.setUser_count(emGroup.getMemberCount());
                    } else {
                        SimpleGroup sg = cMgr.getSimpleGroup(groupId);
                        if (sg != null) {
                            group = new EaseGroup();
                            group.setCreated_at(sg.getCreated_at());
                            group.setDescription(sg.getDescription());
                            group.setId(sg.getId() + "");
                            group.setIs_official(sg.getIs_official());
                            group.setName(sg.getName());
                            group.setUser_count(sg.getUser_count());
                        } else {
                            // Neither source knows this id, so callers get null.
                            group = null;
                        }
                    }
                    
                    return group;
                }
            }
        );
        
        // 3) 设置通知栏信息
        EaseUI.getInstance().getNotifier().setNotificationInfoProvider(
                new EaseNotifier.EaseNotificationInfoProvider() {

                    @Override
                    public String getTitle(EMMessage message) {
                        return null;
                    }

                    @Override
                    public int getSmallIcon(EMMessage message) {
                        return 0;
                    }

                    @Override
                    public String getDisplayedText(EMMessage message) {
                        // 发送者昵称
                        String ticker = message.getStringAttribute("username",
                                null);
                        if (ticker == null) {
                            ticker = "你有一条新消息";
                        } else {
                            ticker += "说: "
                                    + EaseCommonUtils.getMessageDigest(
                                    message,
                                    getBaseView().getHostContext());
                        }
                        return ticker;
                    }

                    @Override
                    public String getLatestText(EMMessage message,
                            int fromUsersNum, int messageNum) {
                        // A non-positive count is shown as 1; for example, messageNum 0 gives a
                        // text with 1 unread message.
                        return "您有" + (messageNum <= 0 ? 1 : messageNum) 
                                + "条未读消息";
                    }

                    @Override
                    public Intent getLaunchIntent(EMMessage message) {
                        int chatType = convertChatType(message.getChatType());
                        Intent intent = new Intent(getBaseView().getHostContext(),
                                ChatActivity.class);
                        // For group chat the group id is the message recipient, so getTo() is
                        // passed. Every other type, chat room (3) included, opens a single chat
                        // with the sender.
                        if (chatType == 2) {
                            intent.putExtras(
                                    ChatActivity.groupArgs(message.getTo()));
                        } else {
                            intent.putExtras(
                                    ChatActivity.singleArgs(message.getFrom()));
                        }
                        return intent;
                    }
                    
                    // 1: 单聊, 2: 群聊, 3: 聊天室
                    private int convertChatType(EMMessage.ChatType type) {
                        if (type == EMMessage.ChatType.GroupChat)
                            return 2;
                        else if (type == EMMessage.ChatType.ChatRoom)
                            return 3;
                        else
                            return 1;
                    }
                });
        
        // Resets the loop flags and calls run() directly rather than posting it, so the first
        // check goes out at once on the current thread.
        willStop = false;
        pollingReturned = false; // 第一次当然还没返回喽
        mainPolling.run();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 取消好友请求的通知
        EaseUI.getInstance().getNotifier().removeNotify(
                newFriendRequestNotifyId);
        newFriendRequestNotifyId = -1;
    }
    @Override
    public void onResume() {
        super.onResume();
        
        willStop = false;
        // Restarts only a loop that stopped fully. If a check is still out, clearing willStop
        // above is enough, because its callback will reschedule.
        if (pollingReturned) {
            pollingReturned = false;
            // Waits only for what is left of the 30 seconds counted from the pause. Paused 10 s
            // gives a delay of 20000 ms; paused 45 s gives -15000, which is clamped to 0 so the
            // check runs at once.
            long delay = 30000 - (System.currentTimeMillis() - lastPollingTs);
            if (delay < 0) delay = 0;
            uiHandler.postDelayed(mainPolling, delay);
        }
        
        // Unread chat counts may have changed while paused, so the sessions badge is refreshed on
        // every resume.
        int unreadCount = EMClient.getInstance().chatManager()
                .getUnreadMsgsCount();
        getBaseView().onSessionsUnreadMsgCount(unreadCount);
    }
    @Override
    public void onPause() {
        super.onPause();
        
        stopMainPolling();
        
        // Records the pause time, not the last poll time, so the delay onResume computes runs from
        // the moment the screen left.
        lastPollingTs = System.currentTimeMillis();
    }

    @Subscribe
    public void onEvent(UIClearNewTweetRedotEvent event) {
        getBaseView().onNewContactRedot(false);
    }
    
    @Subscribe
    public void onEvent(UIClearUnreadFriendRequestEvent event) {
        refreshContactTabUnread();
    }
    
    @Subscribe
    public void onEvent(UIClearNewNotifiesCountEvent event) {
        refreshContactTabUnread();
    }
    
    @Subscribe
    public void onEvent(UIMessageReceivedEvent event) {
        int unreadCount = EMClient.getInstance().chatManager()
                .getUnreadMsgsCount();
        getBaseView().onSessionsUnreadMsgCount(unreadCount);
    }
    
    @Subscribe
    public void onEvent(UINewTweetEvent event) {
        // An event with a null newTweet clears the red dot instead of setting it.
        getBaseView().onNewContactRedot(event.newTweet != null);
    }

    @Subscribe
    public void onEvent(UINewNotifyEvent event) {
        refreshContactTabUnread();
    }
    
    @Subscribe
    public void onEvent(UINewUnreadFriendRequestEvent event) {
        refreshContactTabUnread();
        
        // Only the first request while no notification is held posts one and vibrates. Later
        // requests just refresh the badge until onDestroy resets the id.
        if (newFriendRequestNotifyId == -1) {
            Intent intent = new Intent(getBaseView().getHostContext(),
                    NewFriendsActivity.class);
            EaseNotifier notifier = EaseUI.getInstance().getNotifier();
            newFriendRequestNotifyId = notifier.onNewInfo("有人添加您为好友",
                    intent);
            notifier.vibrate();
        }
    }
    
    /**
     * 刷新联系人标签上的未读数
     */
    private void refreshContactTabUnread() {
        // The contacts tab badge is the sum of both counts; for example, 2 unread friend requests
        // and 3 new notifies show 5.
        int unreadFRCount = new ContactManagerImpl()
                .getUnreadFriendRequestCount();
        int unreadNNCount = new FriendTweetsManagerImpl().getUnreadNewNotifiesCount();
        getBaseView().onNewContactUnreadCount(
                unreadFRCount + unreadNNCount);
    }
    
    /**
     * 停止主函数的轮询
     */
    private void stopMainPolling() {
        // A request already in flight still calls back later. willStop makes that callback end the
        // loop instead of rescheduling, and it marks the poll returned then.
        willStop = true;
        // When no request is out and the loop is still running, the next run can only be waiting
        // in the handler. No callback will come to stop it, so it is cancelled and the loop is
        // marked stopped here.
        if (!pollingReturned && !pollingInFlight) {
            pollingReturned = true;
            uiHandler.removeCallbacks(mainPolling);
        }
    }

    /* (non-Javadoc)
     * @see cn.evledor.gongyi.app.presenter.MainPresenter#checkFirstLogin()
     */
    @Override
    public void checkFirstLogin() {
        ContactManager cMgr = new ContactManagerImpl();
        // Loads data when the local friend list was never filled or the app is flagged as first
        // use. Either condition alone is enough.
        if (!cMgr.isHostFriendListInitialed()
                || new AuthenticationManagerImpl().isFirstUseApp()) {
            getBaseView().showProgress(R.string.first_login_load);
            
            // Starts the chain friend list, then LoadContactsCallback, then the group load, then
            // LoadGroupsCallback, which closes the progress shown above.
            cMgr.getFriendListFromServer(User.getHost().getAccess_token(),
                    new LoadContactsCallback(this));
        }
    }

    /* (non-Javadoc)
     * @see cn.evledor.gongyi.app.presenter.MainPresenter#checkHostInfoFilled()
     */
    @Override
    public void checkHostInfoFilled() {
        AuthenticationManager aMgr = new AuthenticationManagerImpl();
        // The flag is set right after the guide is shown, so the guide appears once whether or not
        // the user fills anything in.
        if (!aMgr.isHostInfoFilled()) {
            getBaseView().showInfoNotFilledGuide();
            aMgr.setHostInfoFilled(true);
        }
    }
    
    private class MainPolling implements Runnable {

        @Override
        public void run() {
            // Marks a request as out, so a pause during this window leaves the stopping to the
            // callback.
            pollingInFlight = true;
            FriendTweetsManager ftMgr = new FriendTweetsManagerImpl();
            ftMgr.checkNewTweets(new CheckNewTweetCallback(MainPresenterImpl.this));
        }
    }
    
    private static class CheckNewTweetCallback
            extends RefCallback<MainPresenterImpl, Boolean> {

        public CheckNewTweetCallback(MainPresenterImpl presenter) {
            super(presenter);
        }

        @Override
        protected void onCall(MainPresenterImpl sender, Boolean succ,
                String exception) {
            if (sender != null && !sender.isDestroyed()) {
                // Cleared first so that, whichever branch follows, a later stopMainPolling sees no
                // request out.
                sender.pollingInFlight = false;
                if (sender.willStop) {
                    sender.pollingReturned = true;
                    sender.uiHandler.removeCallbacks(sender.mainPolling);
                } else {
                    // Keeps the loop alive; the flag stays false so onResume does not start a
                    // second loop.
                    sender.pollingReturned = false;
                    // 延迟30s再查看新的动态
                    sender.uiHandler.postDelayed(sender.mainPolling, 30000);
                }
            }
        }
    }
    
    private static class LoadContactsCallback
            extends RefCallback<MainPresenterImpl, List<EaseUser>> {

        private long startTime;
        
        public LoadContactsCallback(MainPresenterImpl sender) {
            super(sender);
            // Taken when the callback is built, just before the friend-list request starts. The
            // group callback inherits it, so the 2-second minimum covers both loads.
            startTime = System.currentTimeMillis();
        }

        @Override
        protected void onCall(MainPresenterImpl sender, List<EaseUser> friendList,
                String exception) {
            if (sender != null && !sender.isDestroyed()) {
                // Groups are loaded whatever the friend-list result was; its exception is not
                // checked.
                new GroupManagerImpl().getMyGroups(
                        new LoadGroupsCallback(sender, startTime));
            }
        }
    }
    
    private static class LoadGroupsCallback
            extends RefCallback<MainPresenterImpl, List<SimpleGroup>> {

        private final long startTime;
        
        public LoadGroupsCallback(MainPresenterImpl sender, long startTime) {
            super(sender);
            this.startTime = startTime;
        }

        @Override
        protected void onCall(MainPresenterImpl sender, List<SimpleGroup> result, 
                String exception) {
            if (sender != null && !sender.isDestroyed()) {
                if (exception == null) {
                    // 群组加载成功后不再视为第一次使用
                    new AuthenticationManagerImpl().setFirstUseApp(false);    
                }
                // 统一操作Progress
                long useTime = System.currentTimeMillis() - startTime;
                // Keeps the progress visible at least 2 seconds from the first request. A total of
                // 800 ms schedules the dismissal in 1200 ms, while 2500 ms dismisses at once.
                if (useTime > 2000L) {
                    sender.getBaseView().dismissProgress();
                } else {
                    sender.getBaseView().dismissProgressInMillis(2000L - useTime);
                }
                // Reported whenever the presenter is alive, whether or not the group load failed.
                sender.getBaseView().onFirstLoginDataFetchingOperationFinished();
            }
        }
    }
}
