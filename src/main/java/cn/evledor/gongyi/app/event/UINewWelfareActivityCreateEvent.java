package cn.evledor.gongyi.app.event;

/**
 * 创建新的项目事件
 */
public class UINewWelfareActivityCreateEvent {
}
