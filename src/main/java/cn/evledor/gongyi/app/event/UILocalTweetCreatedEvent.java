/*
 * Carries the locally created tempTweet in a final field.
 */
package cn.evledor.gongyi.app.event;

import cn.evledor.gongyi.app.model.Tweet;

/**
 * 本地动态创建成功事件，刷新朋友圈页面
 */
public class UILocalTweetCreatedEvent {
  public final Tweet tempTweet;

  public UILocalTweetCreatedEvent(Tweet tempTweet) {
    this.tempTweet = tempTweet;
  }
}
