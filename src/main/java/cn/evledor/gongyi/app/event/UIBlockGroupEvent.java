/*
 * An immutable pair holding a group's emGroupId and the block flag for that group.
 */
package cn.evledor.gongyi.app.event;

/**
 * 屏蔽群组事件：
 * <p/>
 * 当且当用户对某个群屏蔽时触发该时间，触发后执行如下操作：
 * <ol>
 * <li>清除和该群组的会话记录</li>
 * <li>通过屏蔽操作来源，决定该UI响应的内容，可能是：返回上级页面，进入上级页面或刷新页面等</li>
 * </ol>
 */
public class UIBlockGroupEvent {
  public final String emGroupId;
  public final boolean block;

  public UIBlockGroupEvent(String emGroupId, boolean block) {
    this.emGroupId = emGroupId;
    this.block = block;
  }
}
