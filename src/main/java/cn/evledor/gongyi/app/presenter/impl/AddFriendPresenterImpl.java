/*
 * Runs the add-friend screen's two remote actions, user search and sending a friend request, each
 * through a new ContactManagerImpl, and answers getMyFriends synchronously with the locally stored
 * friend list. Results come back through static nested callbacks that receive the presenter from
 * RefCallback and, before touching AddFriendView, check that it is non-null and not destroyed.
 */
package cn.evledor.gongyi.app.presenter.impl;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BasePresenter;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.manager.ContactManager;
import cn.evledor.gongyi.app.manager.impl.ContactManagerImpl;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.presenter.AddFriendPresenter;
import cn.evledor.gongyi.app.view.AddFriendView;

import com.hyphenate.easeui.domain.EaseUser;

import java.util.List;

public class AddFriendPresenterImpl extends BasePresenter<AddFriendView>
        implements AddFriendPresenter {
    public AddFriendPresenterImpl(AddFriendView baseView) {
        super(baseView);
    }

    @Override
    public void searchUsers(String phoneLiked) {
        ContactManager mgr = new ContactManagerImpl();
        mgr.searchUsers(phoneLiked, new SearchUsersCallback(this));
    }

    /**
     * Static, so its only route to the presenter is the one handed to RefCallback; on error only a
     * toast is shown, otherwise the result list goes to the view as received.
     */
    private static class SearchUsersCallback extends RefCallback<AddFriendPresenterImpl, List<User>> {

        public SearchUsersCallback(AddFriendPresenterImpl addFriendPresenter) {
            super(addFriendPresenter);
        }

        @Override
        protected void onCall(AddFriendPresenterImpl sender, List<User> result, String errorMsg) {
            if (null != sender && !sender.isDestroyed()) {
                AddFriendView baseView = sender.getBaseView();
                baseView.dismissProgress();
                if (errorMsg == null) {
                    baseView.onUsersSearched(result);
                } else {
                    baseView.toast(errorMsg);
                }
            }
        }
    }

    @Override
    public void addUser(final User user) {
        // Progress is shown before the request and dismissed only in the callback, and only while
        // the presenter is still alive.
        getBaseView().showProgress(R.string.operating);
        ContactManager mgr = new ContactManagerImpl();
        mgr.sendFriendRequest(user.getUser_id(),
                new SendFriendRequestCallback(this, user));
    }

    /**
     * Keeps the requested user because the callback result is just a Boolean; that Boolean is
     * ignored and the view judges the outcome from errorMsg.
     */
    private static class SendFriendRequestCallback extends RefCallback<AddFriendPresenterImpl, Boolean> {
        private final User user;

        public SendFriendRequestCallback(AddFriendPresenterImpl sender, User user) {
            super(sender);
            this.user = user;
        }

        @Override
        protected void onCall(AddFriendPresenterImpl sender, Boolean isSuccess, String errorMsg) {
            if (null != sender && !sender.isDestroyed()) {
                AddFriendView target = sender.getBaseView();
                target.dismissProgress();
                target.onFriendRequestSent(user, errorMsg);
            }
        }
    }

    @Override
    public List<EaseUser> getMyFriends() {
        ContactManager mgr = new ContactManagerImpl();
        return mgr.getLocalFriendList();
    }

}
