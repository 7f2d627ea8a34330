/*
 * Carries the NewTweet that arrived, in a final field.
 */
package cn.evledor.gongyi.app.event;

import cn.evledor.gongyi.app.model.NewTweet;

/**
 * 收到朋友圈新动态事件
 */
public class UINewTweetEvent {
  public final NewTweet newTweet;

  public UINewTweetEvent(NewTweet newTweet) {
    this.newTweet = newTweet;
  }
}
