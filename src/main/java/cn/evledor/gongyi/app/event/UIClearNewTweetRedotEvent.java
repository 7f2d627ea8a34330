package cn.evledor.gongyi.app.event;

/**
 * 清除朋友圈页面小红点
 */
public class UIClearNewTweetRedotEvent {}
