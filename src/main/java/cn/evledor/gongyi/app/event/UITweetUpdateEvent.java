/*
 * Carries the updated Tweet, fixed at construction.
 */
package cn.evledor.gongyi.app.event;

import cn.evledor.gongyi.app.model.Tweet;

/**
 * 发表朋友动态和评论事件
 */
public class UITweetUpdateEvent {
  public final Tweet tweet;

  public UITweetUpdateEvent(Tweet tweet) {
    this.tweet = tweet;
  }
}
