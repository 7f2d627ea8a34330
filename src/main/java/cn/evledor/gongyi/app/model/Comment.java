/*
 * Plain mutable model of one tweet comment, with the commenter and replied users held by
 * reference, not copied.
 */
package cn.evledor.gongyi.app.model;

/**
 * A comment on a tweet. replied is the user answered to, null for a plain comment.
 */
public class Comment {

	private int id;
	private String content;
	private User commenter;
	private User replied;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public User getCommenter() {
		return commenter;
	}
	public void setCommenter(User commenter) {
		this.commenter = commenter;
	}
	/**
	 * Null for a plain comment, so callers must check it before use.
	 */
	public User getReplied() {
		return replied;
	}
	public void setReplied(User replied) {
		this.replied = replied;
	}

}
