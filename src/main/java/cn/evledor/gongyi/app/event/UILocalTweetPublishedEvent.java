/*
 * Carries the published Tweet in a final field set at construction.
 */
package cn.evledor.gongyi.app.event;

import cn.evledor.gongyi.app.model.Tweet;

/**
 * 个人中心动态发送成功事件
 */
public class UILocalTweetPublishedEvent {
  public final Tweet tweet;

  public UILocalTweetPublishedEvent(Tweet tweet) {
    this.tweet = tweet;
  }
}
