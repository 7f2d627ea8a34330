/*
 * Immutable value built by its constructor rather than by Gson, with both fields final and set
 * once.
 */
package cn.evledor.gongyi.app.model;

/**
 * The latest friend's tweet reported by the new-tweets poll: who posted it and their avatar.
 */
public class NewTweet {

	private final int userId;
	private final String avatar;

	public NewTweet(int userId, String avatar) {
		this.userId = userId;
		this.avatar = avatar;
	}
	public String getAvatar() {
		return avatar;
	}

}
