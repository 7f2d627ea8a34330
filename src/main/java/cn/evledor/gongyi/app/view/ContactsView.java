/*
 * Callbacks for a contacts screen: unread friend-request and notification counts, a new tweet to
 * show or clear, and the refreshed EaseUI contact list.
 */
package cn.evledor.gongyi.app.view;

import cn.evledor.gongyi.app.base.BaseView;
import cn.evledor.gongyi.app.model.NewTweet;

import com.hyphenate.easeui.domain.EaseUser;

import java.util.List;

public interface ContactsView extends BaseView {

    void onUnreadFriendRequestCountChanged(int count);

    void onUnreadNewNotifiesCountChanged(int count);

    void onNewTweet(NewTweet newTweet);

    void onContactsUpdated(List<EaseUser> contacts);

    void clearNewTweet();
}
