package cn.evledor.gongyi.app.event;

/**
 * 被自己的其他客户端踢出事件
 */
public class UIUserKickedOutInSelfPlatformEvent {}
