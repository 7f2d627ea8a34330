/*
 * Read-only Gson model whose field and getter names keep the snake_case keys, so renaming a field
 * breaks parsing unless a SerializedName is added.
 */
package cn.evledor.gongyi.app.model;

/**
 * An unread notification of tweets/notifications: a comment or reply that username (avatar) left on the
 * host's tweet tweet_id. Filled by Gson from the snake_case keys.
 */
public class NewNotify {

	private int tweet_id;
	private String username;
	private String avatar;
	private String content;
	private String time;

	public int getTweet_id() {
		return tweet_id;
	}
	public String getUsername() {
		return username;
	}
	public String getAvatar() {
		return avatar;
	}
	public String getContent() {
		return content;
	}
	public String getTime() {
		return time;
	}

}
