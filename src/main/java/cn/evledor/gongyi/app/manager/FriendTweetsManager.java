/*
 * Defines the friends' tweet feed: checking for and clearing the latest NewTweet and the unread
 * notify count, paging the host's own tweets, and loading one tweet. It also covers commenting and
 * replying, publishing content with image paths or republishing a LocalTweet, and deleting tweets
 * or comments. Comment calls return the updated Tweet through the callback, and the unread count
 * can also be read directly.
 */
package cn.evledor.gongyi.app.manager;

import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.model.LocalTweet;
import cn.evledor.gongyi.app.model.NewNotify;
import cn.evledor.gongyi.app.model.NewTweet;
import cn.evledor.gongyi.app.model.Tweet;

import java.util.List;

public interface FriendTweetsManager extends Cleanable {
  void checkNewTweets(Callback<Boolean> callback);

  void clearUnreadNewNotifiesCount();

  void clearLatestNewTweet();

  NewTweet getLatestNewTweet();

  void getMyTweets(int page, Callback<List<Tweet>> callback);

  void getTweetDetail(int tweetId, Callback<Tweet> callback);

  void postComment(int tweetId, String content, Callback<Tweet> callback);

  void replyComment(int tweetId, int replyCommentId, String content, Callback<Tweet> callback);

  void publishTweet(String content, List<String> imagePaths, Callback<Boolean> callback);

  void rePublishTweet(LocalTweet localTweet, Callback<Boolean> callback);

  void deleteTweet(int tweetId, Callback<Boolean> callback);

  void deleteComment(int commentId, Callback<Boolean> callback);

  void getUnreadNewNotifies(Callback<List<NewNotify>> callback);

  int getUnreadNewNotifiesCount();
}
