package cn.evledor.gongyi.app.event;

/**
 * 群解散事件：
 * <p/>
 * 当Host群组列表执行解散群操作后或者删除群操作后，触发该事件或接收到群解散消息，触发该事件执行如下操作：
 * <ol>
 * <li>清除和该群组的会话记录</li>
 * <li>退出对应的会话页面</li>
 * </ol>
 */
public class UIGroupDeleteEvent {
  /**
   * String id of the dissolved or deleted group whose session is cleared.
   */
  public final String emGroupId;

  public UIGroupDeleteEvent(String emGroupId) {
    this.emGroupId = emGroupId;
  }
}
