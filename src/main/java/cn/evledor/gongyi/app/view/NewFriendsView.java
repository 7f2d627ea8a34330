/*
 * Receives the friend-request list when the requests' states change.
 */
package cn.evledor.gongyi.app.view;

import cn.evledor.gongyi.app.base.BaseView;
import cn.evledor.gongyi.app.model.FriendRequest;

import java.util.List;

public interface NewFriendsView extends BaseView {

    void onFriendRequestStateChanged(List<FriendRequest> friendRequests);

}
