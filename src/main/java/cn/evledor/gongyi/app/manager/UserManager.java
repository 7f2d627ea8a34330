package cn.evledor.gongyi.app.manager;

import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.model.Member;
import cn.evledor.gongyi.app.model.User;

import java.util.Map;

/**
 * Profile updates are keyed by usernameEm strings, while getUserInfo takes an int user id.
 */
public interface UserManager extends Cleanable {

  void uploadAvatar(String userName, String avatarPath, Callback<String> callback);

  void updateUser(String usernameEm, Map<String, Object> nameValuePairs, Callback<Boolean> callback);

  void getUserInfo(int userId, Callback<Member> callback);

  void getMyInfo(String usernameEm, Callback<User> callback);
}
