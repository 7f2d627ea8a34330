/*
 * Declares the add-friend actions: searching users by name, adding a User, and returning the
 * current friends as chat UI users.
 */
package cn.evledor.gongyi.app.presenter;

import cn.evledor.gongyi.app.model.User;

import com.hyphenate.easeui.domain.EaseUser;

import java.util.List;

public interface AddFriendPresenter {

    void searchUsers(String username);
    void addUser(User user);
    List<EaseUser> getMyFriends();

}
