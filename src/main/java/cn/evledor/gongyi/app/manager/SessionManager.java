/*
 * Loads local groups and sessions and registers conversation and connection listeners. Both
 * unregister calls take no argument.
 */
package cn.evledor.gongyi.app.manager;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMConversationListener;

public interface SessionManager extends Cleanable {
  void loadLocalGroupsAndSessions();

  void registerSessionListener(EMConversationListener listener);

  void unregisterSessionListener();

  void registerConnectionListener(EMConnectionListener listener);

  void unregisterConnectionListener();
}
