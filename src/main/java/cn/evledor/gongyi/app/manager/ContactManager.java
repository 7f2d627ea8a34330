/*
 * Defines access to the host's friends, friend requests and group lookups. Local reads return
 * directly: the friend list, one friend by emUsername, the unread request count, and an EMGroup or
 * SimpleGroup by emGroupId. Server operations report through a Callback: fetching the friend list
 * with an access token, listing, sending and agreeing to requests, deleting a contact, and
 * searching users.
 */
package cn.evledor.gongyi.app.manager;

import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.model.FriendRequest;
import cn.evledor.gongyi.app.model.SimpleGroup;
import cn.evledor.gongyi.app.model.User;

import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.List;

public interface ContactManager extends Cleanable {
  boolean isHostFriendListInitialed();

  List<EaseUser> getLocalFriendList();

  int getUnreadFriendRequestCount();

  void setUnreadFriendRequestCount(int unreadFriendRequestCount);

  EaseUser getFriend(String emUsername);

  /**
   * This listener receives friend list updates and unread request count changes. It is set through
   * registerContactListener and removed by the argument-less unregisterContactListener.
   */
  interface OnContactsUpdatedListener {
    void onContactsUpdated(List<EaseUser> friends);

    void onUnreadFriendRequestChanged(int unread);
  }

  void registerContactListener(OnContactsUpdatedListener contactListener);

  void unregisterContactListener();

  void getFriendListFromServer(String accessToken, Callback<List<EaseUser>> callback);

  void getAllFriendRequests(Callback<List<FriendRequest>> callback);

  void sendFriendRequest(int userId, Callback<Boolean> callback);

  /**
   * Takes the requester's user id along with the request id.
   */
  void agreeFriendRequest(int requestId, int userId, Callback<Boolean> callback);

  void deleteContact(int contactId, Callback<Void> callback);

  void searchUsers(String userQuery, Callback<List<User>> callback);

  EMGroup getGroup(String emGroupId);

  SimpleGroup getSimpleGroup(String emGroupId);
}
