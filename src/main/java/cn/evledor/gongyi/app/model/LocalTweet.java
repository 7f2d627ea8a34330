/*
 * Extends Tweet with a local-only flag, a local id and a publish state, and overrides the three
 * matching Tweet getters to return these fields.
 */
package cn.evledor.gongyi.app.model;

public class LocalTweet extends Tweet {

	private boolean localTweet;
	/**
	 * Stays zero until setLocalId runs.
	 */
	private int localId;
	private PublishState publishState;
	
	public void setLocalTweet(boolean localTweet) {
		this.localTweet = localTweet;
	}
	@Override
	public boolean isLocalTweet() {
		return localTweet;
	}
	
	@Override
	public int getLocalId() {
		return localId;
	}
	public void setPublishState(PublishState publishState) {
		this.publishState = publishState;
	}
	@Override
	public PublishState getPublishState() {
		return this.publishState;
	}
	public void setLocalId(int localId) {
		this.localId = localId;
	}
	
}
