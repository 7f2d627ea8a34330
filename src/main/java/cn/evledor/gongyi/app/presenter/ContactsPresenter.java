/*
 * Declares two actions: loading contacts and clearing the new-tweet marker.
 */
package cn.evledor.gongyi.app.presenter;

public interface ContactsPresenter {
	
	public void loadContacts();
	public void clearNewTweet();
	
}
