/*
 * Shows the host's friend requests and accepts them. Opening the screen zeroes the stored unread
 * request count and posts an event, which MainPresenterImpl uses to refresh its contacts badge. A
 * successful accept updates the request in place, re-sends the loaded list to the view, and later
 * sends a greeting message to the requester. When the screen closes, a contact-list-changed event
 * is posted only if at least one accept succeeded.
 */
package cn.evledor.gongyi.app.presenter.impl;

import android.os.Handler;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BasePresenter;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.event.UIClearUnreadFriendRequestEvent;
import cn.evledor.gongyi.app.event.UIContactListChangedEvent;
import cn.evledor.gongyi.app.manager.ChatManager;
import cn.evledor.gongyi.app.manager.ContactManager;
import cn.evledor.gongyi.app.manager.impl.ChatManagerImpl;
import cn.evledor.gongyi.app.manager.impl.ContactManagerImpl;
import cn.evledor.gongyi.app.model.FriendRequest;
import cn.evledor.gongyi.app.presenter.NewFriendsPresenter;
import cn.evledor.gongyi.app.view.NewFriendsView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NewFriendsPresenterImpl
        extends BasePresenter<NewFriendsView>
        implements NewFriendsPresenter {

    private final ContactManager cMgr = new ContactManagerImpl();
    /**
     * Set by a successful accept and read in onDestroy to decide whether the contact list needs a
     * refresh.
     */
    private boolean contactListChanged = false;
    /**
     * The list from the last successful load. Accept callbacks pass it back to the view after
     * editing one of its requests.
     */
    private List<FriendRequest> _lFriendRequests;
    
    
    public NewFriendsPresenterImpl(NewFriendsView baseView) {
        super(baseView);
    }
    
    @Override
    public void loadAllFriendRequests() {
        getBaseView().showProgress(R.string.loading);
        cMgr.getAllFriendRequests(new GetAllFriendRequestsCallback(this));
    }
    
    @Override
    public void agreeFriendRequest(FriendRequest request) {
        getBaseView().showProgress(R.string.operating);
        
        cMgr.agreeFriendRequest(request.getId(),
                request.getFromerId(),
                new AgreeFriendRequestCallback(this, request));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Opening this screen counts as reading every request, so the count is zeroed before the
        // main screen is told to refresh.
        cMgr.setUnreadFriendRequestCount(0);
        
        // 清除主页上的数字
        EventBus.getDefault().post(new UIClearUnreadFriendRequestEvent());
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contactListChanged) {
            // 刷新通讯录页面
            EventBus.getDefault().post(new UIContactListChangedEvent());
        }
    }

    /**
     * {@link #loadAllFriendRequests()}
     */
    private static class GetAllFriendRequestsCallback
            extends RefCallback<NewFriendsPresenterImpl, List<FriendRequest>> {
        public GetAllFriendRequestsCallback(NewFriendsPresenterImpl sender) {
            super(sender);
        }

        @Override
        protected void onCall(NewFriendsPresenterImpl sender, List<FriendRequest> result,
                String exception) {
            if (sender != null && !sender.isDestroyed()) {
                NewFriendsView baseView = sender.getBaseView();
                baseView.dismissProgress();
                if (exception == null) { // success
                    // Cached so later accepts can hand the same list back to the view.
                    sender._lFriendRequests = result;
                    baseView.onFriendRequestStateChanged(result);
                } else { // failed
                    baseView.toast(exception);
                }
            }
        }
    }
    /**
     * {@link #agreeFriendRequest(FriendRequest)}
     */
    private static class AgreeFriendRequestCallback
            extends RefCallback<NewFriendsPresenterImpl, Boolean> {
        private final FriendRequest request;
        public AgreeFriendRequestCallback(NewFriendsPresenterImpl sender,
                FriendRequest request) {
            super(sender);
            this.request = request;
        }
        @Override
        protected void onCall(NewFriendsPresenterImpl sender, Boolean result,
                String exception) {
            if (sender != null && !sender.isDestroyed()) {
                NewFriendsView baseView = sender.getBaseView();
                baseView.dismissProgress();
                if (result == true) { // success
                    // 2: 已同意
                    request.setStatus(2);
                    baseView.onFriendRequestStateChanged(sender._lFriendRequests);
                    sender.contactListChanged = true;
                } else { // failed
                    baseView.toast(exception);
                }
            }
            // 延迟发送一条消息给好友
            if (result == true) {
                final int fromerId = request.getFromerId();
                // new Handler() binds to the looper of the thread running this callback. The
                // message goes out 1000 ms after the accept result arrives.
                new Handler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        // 尝试发送一条消息
                        ChatManager cMgr = new ChatManagerImpl();
                        String content = "我已同意你的好友请求，"
                                + "现在可以聊天了";
                        // 1: 单聊
                        cMgr.sendTextMessage("" + fromerId,
                                1, content);
                    }
                }, 1000); // 延迟1秒
            }
        }
    }
}
