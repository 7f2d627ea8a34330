/*
 * Mutable model of one feed tweet, built by Gson or through setters. The last three methods return
 * the server-tweet defaults and are the points a subclass overrides, so callers should ask them
 * rather than inspect fields.
 */
package cn.evledor.gongyi.app.model;

import java.util.List;

/**
 * A tweet of the friends' feed as the server gives it. Server tweets are never local and have
 * publish state NONE; LocalTweet overrides these for tweets still held on the device.
 */
public class Tweet {

	/**
	 * Upload lifecycle of a local tweet, where NONE is what every server tweet reports.
	 */
	public enum PublishState {
		NONE, CREATED, UPLOADING, SUCCESS, FAILED
	}

	private int id;
	/* milliseconds */
	private long time;
	private String content;
	/* urls, or local paths while a LocalTweet is unpublished */
	private String[] images;
	private User poster;
	private List<Comment> comments;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String[] getImages() {
		return images;
	}
	public void setImages(String[] images) {
		this.images = images;
	}
	public User getPoster() {
		return poster;
	}
	public void setPoster(User poster) {
		this.poster = poster;
	}
	/**
	 * Returns the list itself, so adding to it changes this tweet.
	 */
	public List<Comment> getComments() {
		return comments;
	}
	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}
	public boolean isLocalTweet() {
		return false;
	}
	/**
	 * 0 for a server tweet, which has no local id.
	 */
	public int getLocalId() {
		return 0;
	}
	public PublishState getPublishState() {
		return PublishState.NONE;
	}

}
