package cn.evledor.gongyi.app.event;

/**
 * 联系人列表变化事件：
 * <p/>
 * 当接收到一个新的聊天用户或部分用户信息变化时，需要触发该UI事件。
 */
public class UIContactListChangedEvent {
}
