/*
 * Declares loading and refreshing chat sessions, and deleting one EMConversation.
 */
package cn.evledor.gongyi.app.presenter;

import com.hyphenate.chat.EMConversation;

public interface SessionsPresenter {
	
	public void loadSessions();
	public void refreshSessions();
	public void deleteSession(EMConversation emc);
	
}
