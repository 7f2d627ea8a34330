package cn.evledor.gongyi.app.event;

/**
 * 当聊天消息的{@link EMMessage.Status}状态变化时触发该事件。<br/>
 * 响应该事件需要根据变化的消息状态刷新对应的UI元素。
 */
public class UIMessageUpdateEvent {
}
