/*
 * Callbacks for the add-friend screen: search results as a user list, and the outcome of a sent
 * friend request.
 */
package cn.evledor.gongyi.app.view;

import cn.evledor.gongyi.app.base.BaseView;
import cn.evledor.gongyi.app.model.User;

import java.util.List;

public interface AddFriendView extends BaseView {

    void onUsersSearched(List<User> users);

    void onFriendRequestSent(User user, String error);

}
