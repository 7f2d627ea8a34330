/*
 * Wraps the received EMMessage list. The list reference is held as given, not copied.
 */
package cn.evledor.gongyi.app.event;

import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * 所有接收消息后执行的共同操作:
 * [WARNING]不适用于CMD消息
 */
public class UIMessageReceivedEvent {
  public final List<EMMessage> list;

  public UIMessageReceivedEvent(List<EMMessage> list) {
    this.list = list;
  }
}
