package cn.evledor.gongyi.app.manager;

import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.model.Member;
import cn.evledor.gongyi.app.model.User;

import java.util.Map;

/**
 * Profile updates take the access token, while getUserInfo takes an int user id.
 */
public interface UserManager extends Cleanable {

  void uploadAvatar(String accessToken, String avatarPath, Callback<String> callback);

  void updateUser(String accessToken, Map<String, Object> nameValuePairs, Callback<Boolean> callback);

  void getUserInfo(int userId, Callback<Member> callback);

  void getMyInfo(String accessToken, Callback<User> callback);
}
