package cn.evledor.gongyi.app.event;

/**
 * 收到新的好友请求申请
 * <p/>
 * 响应该事件的UI操作如下：
 * <ol>
 * <li>好友请求列表开启新的请求入口小红点</li>
 * <li>UI页面应该获取最新的{@link #unreadCount}并显示</li>
 * </ol>
 */
public class UINewUnreadFriendRequestEvent {
  /**
   * Unread friend-request count that the UI should display.
   */
  public final int unreadCount;

  public UINewUnreadFriendRequestEvent(int unreadCount) {
    this.unreadCount = unreadCount;
  }
}
