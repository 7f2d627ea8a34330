/*
 * Callbacks for a tweet feed: the current user's avatar and name, each refreshed tweet list, the
 * end of paging, and an unread notification count.
 */
package cn.evledor.gongyi.app.view;

import cn.evledor.gongyi.app.base.BaseView;
import cn.evledor.gongyi.app.model.Tweet;
import cn.evledor.gongyi.app.model.User;

import java.util.List;

public interface FriendTweetsView extends BaseView {

    void onSetMyAvatarAndName(User self);

    void onTweetsUpdate(List<Tweet> tweets);

    void onNoMoreTweets();

    void onUnreadNotifiesCountChanged(int count);
}
