/*
 * Carries the count of new notifies as a final int.
 */
package cn.evledor.gongyi.app.event;

/**
 * 收到新的提醒事件
 */
public class UINewNotifyEvent {
  public final int size;

  public UINewNotifyEvent(int size) {
    this.size = size;
  }
}
