package cn.evledor.gongyi.app.event;

/**
 * 好友删除事件：
 * <p/>
 * 当Host好友列表执行删除好友操作后，触发该事件或接收到删除好友消息，触发该事件执行如下操作：
 * <ol>
 * <li>清除和该好友的会话记录</li>
 * <li>退出对应的会话页面</li>
 * </ol>
 */
public class UIFriendDeleteEvent {
  /**
   * Numeric id of the removed friend, used to clear that conversation.
   */
  public final int userId;

  public UIFriendDeleteEvent(int userId) {
    this.userId = userId;
  }
}
