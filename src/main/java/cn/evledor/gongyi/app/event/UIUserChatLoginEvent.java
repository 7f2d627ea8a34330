/*
 * Carries the User from the login broadcast in a final field.
 */
package cn.evledor.gongyi.app.event;

import cn.evledor.gongyi.app.model.User;

/**
 * 当且仅当接收到用户登录的广播后触发此事件。
 * 此时，同平台上的相同用户可以刷新本地联系人信息
 */
public class UIUserChatLoginEvent {
  public final User user;

  public UIUserChatLoginEvent(User user, boolean isKickedOut) {
    this.user = user;
  }
}
