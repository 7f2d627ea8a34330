/*
 * Defines the host account's behaviour. Login state and the first-use and info-filled flags are
 * read synchronously. Registration, password reset, phone checks, SMS code request and
 * verification, login and token-expiry checks report through a Callback. The host's id, User and
 * access token can be read directly, and logoutUser returns nothing.
 */
package cn.evledor.gongyi.app.manager;

import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.model.User;

public interface AuthenticationManager {
  boolean isHostLogined();

  boolean isHostInfoFilled();

  void setHostInfoFilled(boolean infoFilled);

  boolean isFirstUseApp();

  void setFirstUseApp(boolean isFirst);

  void registerUser(String phone, String password, Callback<User> callback);

  void resetPassword(String phone, String password, Callback<Boolean> callback);

  /**
   * Reports through the callback whether the phone is still free to register.
   */
  void checkPhoneValidation(String phone, Callback<Boolean> callback);

  void requestSmsCode(String phone, Callback<Boolean> callback);

  void verifySmsCode(String phone, String code, Callback<Boolean> callback);

  void loginUser(String phone, String password, Callback<User> callback);

  void logoutUser();

  void checkHostAccessTokenExpired(Callback<Boolean> callback);

  int getHostUserId();

  User getHostUser();

  String getHostAccessToken();
}
