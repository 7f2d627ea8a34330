/*
 * Presents the contacts tab: the friend list, unread friend-request and notification badges, and
 * the latest friend tweet. A ContactManager listener registered in onCreate and removed in
 * onDestroy pushes list and badge changes, while onResume re-reads counts and the latest tweet
 * from the managers. loadContacts shows the stored friend list at once, then replaces it with the
 * server list. Event-bus handlers update badges and tweets, reload from the server when the
 * contact list changes, and fall back to the stored list after a friend is deleted.
 */
package cn.evledor.gongyi.app.presenter.impl;

import cn.evledor.gongyi.app.base.BasePresenter;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.event.UIClearNewNotifiesCountEvent;
import cn.evledor.gongyi.app.event.UIClearUnreadFriendRequestEvent;
import cn.evledor.gongyi.app.event.UIContactListChangedEvent;
import cn.evledor.gongyi.app.event.UIFriendDeleteEvent;
import cn.evledor.gongyi.app.event.UINewNotifyEvent;
import cn.evledor.gongyi.app.event.UINewTweetEvent;
import cn.evledor.gongyi.app.event.UINewUnreadFriendRequestEvent;
import cn.evledor.gongyi.app.manager.ContactManager;
import cn.evledor.gongyi.app.manager.FriendTweetsManager;
import cn.evledor.gongyi.app.manager.impl.ContactManagerImpl;
import cn.evledor.gongyi.app.manager.impl.FriendTweetsManagerImpl;
import cn.evledor.gongyi.app.model.NewTweet;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.presenter.ContactsPresenter;
import cn.evledor.gongyi.app.view.ContactsView;

import com.hyphenate.easeui.domain.EaseUser;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class ContactsPresenterImpl extends BasePresenter<ContactsView>
        implements ContactsPresenter {

    /**
     * One instance for the presenter's life, so unregisterContactListener in onDestroy acts on the
     * same manager that registered the listener in onCreate.
     */
    private final ContactManager cMgr = new ContactManagerImpl();

    public ContactsPresenterImpl(ContactsView baseView) {
        super(baseView);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        cMgr.registerContactListener(new ContactListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cMgr.unregisterContactListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        //setBadgeNumber
        ContactsView baseView = getBaseView();
        // Counts are read from the managers on each resume, so the badges show stored values and
        // not only those carried by events.
        baseView.onUnreadFriendRequestCountChanged(cMgr.getUnreadFriendRequestCount());

        FriendTweetsManager ffMgr = new FriendTweetsManagerImpl();
        baseView.onUnreadNewNotifiesCountChanged(ffMgr.getUnreadNewNotifiesCount());

        NewTweet latestNewTweet = ffMgr.getLatestNewTweet();
        // With no stored tweet the view is reset to its default rather than left showing an old
        // one.
        if (latestNewTweet != null) {
            // 更新最新消息
            getBaseView().onNewTweet(latestNewTweet);
        } else {
            // 设置默认
            getBaseView().clearNewTweet();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void loadContacts() {
        // The host user must be set, since its access token is read before anything is shown.
        String access_token = User.getHost().getAccess_token();
        // 加载本地好友
        getBaseView().onContactsUpdated(cMgr.getLocalFriendList());
        //显示本地好友列表后，再从服务器加载
        cMgr.getFriendListFromServer(access_token, new LoadContactsCallback(this));
    }

    /**
     * Shared by loadContacts and the contact-list-changed event; on failure only a toast is shown,
     * so the list already on screen stays.
     */
    private static class LoadContactsCallback extends RefCallback<ContactsPresenterImpl, List<EaseUser>> {
        public LoadContactsCallback(ContactsPresenterImpl presenter) {
            super(presenter);
        }

        @Override
        protected void onCall(ContactsPresenterImpl sender, List<EaseUser> friendList, String exception) {
            if (null != sender && !sender.isDestroyed()) {
                ContactsView baseView = sender.getBaseView();
                if (exception == null) {
                    baseView.onContactsUpdated(friendList);
                } else {
                    baseView.toast(exception);
                }
            }
        }
    }

    /**
     * 清除最新推文
     */
    @Override
    public void clearNewTweet() {
        FriendTweetsManager ffMgr = new FriendTweetsManagerImpl();
        // Clears only the stored tweet; the view is not told here.
        ffMgr.clearLatestNewTweet();
    }

    /**
     * An inner class, so it reaches the view through this presenter with no destroyed check,
     * relying on the unregister in onDestroy.
     */
    private class ContactListener implements ContactManager.OnContactsUpdatedListener {
        @Override
        public void onContactsUpdated(List<EaseUser> friendList) {
            getBaseView().onContactsUpdated(friendList);
        }

        @Override
        public void onUnreadFriendRequestChanged(int count) {
            getBaseView().onUnreadFriendRequestCountChanged(count);
        }
    }

    @Subscribe
    public void onEvent(UINewTweetEvent event) {
        // A null tweet is ignored, leaving whatever the view already shows.
        if (event.newTweet != null) {
            getBaseView().onNewTweet(event.newTweet);
        }
    }

    @Subscribe
    public void onEvent(UINewNotifyEvent event) {
        getBaseView().onUnreadNewNotifiesCountChanged(event.size);
    }

    @Subscribe
    public void onEvent(UINewUnreadFriendRequestEvent event) {
        // 更新好友请求角标
        getBaseView().onUnreadFriendRequestCountChanged(event.unreadCount);
    }

    @Subscribe
    public void onEvent(UIClearUnreadFriendRequestEvent event) {
        // 清除好友请求角标
        getBaseView().onUnreadFriendRequestCountChanged(0);
    }

    @Subscribe
    public void onEvent(UIClearNewNotifiesCountEvent event) {
        // 清除通知角标
        getBaseView().onUnreadNewNotifiesCountChanged(0);
    }

    @Subscribe
    public void onEvent(UIContactListChangedEvent event) {
        // Refetches from the server without first showing the stored list.
        String access_token = User.getHost().getAccess_token();
        cMgr.getFriendListFromServer(access_token,
                new LoadContactsCallback(this));
    }

    @Subscribe
    public void onEvent(UIFriendDeleteEvent event) {
        // Redraws from the stored friend list alone, with no server request.
        getBaseView().onContactsUpdated(cMgr.getLocalFriendList());
    }
}
