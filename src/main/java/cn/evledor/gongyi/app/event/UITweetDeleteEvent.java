/*
 * Carries the Tweet to remove, fixed at construction.
 */
package cn.evledor.gongyi.app.event;

import cn.evledor.gongyi.app.model.Tweet;

/**
 * 删除朋友动态和评论事件
 */
public class UITweetDeleteEvent {
  public final Tweet tweet;

  public UITweetDeleteEvent(Tweet tweet) {
    this.tweet = tweet;
  }
}
