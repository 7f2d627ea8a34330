/*
 * Declares the friend-feed operations. These cover loading more tweets and fetching new ones,
 * posting, replying to and deleting comments, and deleting or republishing a tweet. They also
 * cover clearing unread notify counts, loading the host's info and reading the host user id.
 */
package cn.evledor.gongyi.app.presenter;

import cn.evledor.gongyi.app.model.Comment;
import cn.evledor.gongyi.app.model.Tweet;

public interface FriendTweetsPresenter {
	
	public boolean canLoadTweets();
	public int getHostUserId();
	public void loadMoreTweets();
	public void replyComment(Tweet tweet, Comment comment, String text);
	public void postComment(Tweet tweet, String text);
	public void deleteComment(Tweet tweet, Comment comment);
	public void deleteTweet(Tweet tweet);
    public void clearUnreadNewNotifiesCount();
    public void loadMyInfo();
    public void fetchNewTweets();
    public void rePublishTweet(Tweet tweet);

}
