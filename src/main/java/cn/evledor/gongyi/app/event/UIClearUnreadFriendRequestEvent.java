package cn.evledor.gongyi.app.event;

/**
 * 应用bar角标清除事件
 */
public class UIClearUnreadFriendRequestEvent {
}
