package cn.evledor.gongyi.app.event;

/**
 * 某条新提醒被点击，角标减一, 更好的实现是重新刷新所有提醒
 */
public class UIClearNewNotifiesCountEvent {}
