package cn.evledor.gongyi.app.event;

/**
 * 空事件
 */
public class EmptyEvent {}
