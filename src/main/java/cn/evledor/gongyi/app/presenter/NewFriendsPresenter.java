/*
 * Declares loading every friend request and agreeing to one FriendRequest.
 */
package cn.evledor.gongyi.app.presenter;

import cn.evledor.gongyi.app.model.FriendRequest;

public interface NewFriendsPresenter {

    void loadAllFriendRequests();
    void agreeFriendRequest(FriendRequest request);

}
