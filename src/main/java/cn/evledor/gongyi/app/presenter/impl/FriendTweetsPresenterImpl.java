/*
 * Keeps a timeline of friends' tweets on a FriendTweetsView in step with server pages, locally
 * created tweets and EventBus events. Every tweet is merged into _tweetsMap, keyed by server id,
 * or by local id while a local tweet is unpublished. distinctAndSortTweets then rebuilds the whole
 * map into _tweetArray, which is the list handed to the view. Manager requests answer through the
 * static RefCallback subclasses, which return early when the presenter is null or destroyed and
 * otherwise edit both collections directly. fetchNewTweets requests page 1, while loadMoreTweets
 * walks _iPage forward from 2, guarded by _bLoadingMore and _bNoMoreTweets.
 */
package cn.evledor.gongyi.app.presenter.impl;

import android.util.SparseArray;
import android.widget.Toast;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.App;
import cn.evledor.gongyi.app.base.BasePresenter;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.event.UIClearNewNotifiesCountEvent;
import cn.evledor.gongyi.app.event.UILocalTweetCreatedEvent;
import cn.evledor.gongyi.app.event.UILocalTweetPublishedEvent;
import cn.evledor.gongyi.app.event.UINewNotifyEvent;
import cn.evledor.gongyi.app.event.UITweetDeleteEvent;
import cn.evledor.gongyi.app.event.UITweetUpdateEvent;
import cn.evledor.gongyi.app.manager.AuthenticationManager;
import cn.evledor.gongyi.app.manager.FriendTweetsManager;
import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.manager.impl.FriendTweetsManagerImpl;
import cn.evledor.gongyi.app.model.Comment;
import cn.evledor.gongyi.app.model.LocalTweet;
import cn.evledor.gongyi.app.model.Tweet;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.presenter.FriendTweetsPresenter;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.view.FriendTweetsView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * FriendTweetsPresenterImpl: 动态界面主控类
 */
public class FriendTweetsPresenterImpl extends BasePresenter<FriendTweetsView> implements FriendTweetsPresenter {

    /**
     * Reports a tweet deletion. On success the tweet leaves the displayed list and _tweetsMap, so
     * no later merge brings it back; on failure the error text is toasted.
     */
    private static class DeleteTweetCallback extends RefCallback<FriendTweetsPresenterImpl, Boolean> {
        // Member
        private final Tweet tweet;

        // Constructor
        public DeleteTweetCallback(FriendTweetsPresenterImpl presenter, Tweet tweet) {
            super(presenter);
            this.tweet = tweet;
        }

        @Override
        protected void onCall(FriendTweetsPresenterImpl sender, Boolean success, String exception) {
            // A reply that arrives after the presenter is gone or destroyed is dropped, so it
            // never touches a torn-down view.
            if (sender == null || sender.isDestroyed()) {
                return;
            }

            FriendTweetsView baseView = sender.getBaseView();
            baseView.dismissProgress();

            if (success) {
                List<Tweet> array = sender._tweetArray;
                if (array != null) {
                    array.remove(tweet);
                }
                sender._tweetsMap.remove(tweet.getId());

                baseView.onTweetsUpdate(array);
            } else {
                baseView.toast(exception);
            }
        }
    }

    /**
     * Handles the result of deleteComment: on success the comment is removed from the tweet
     * object's own comment list in place, so every holder of that same object sees it gone.
     */
    private static class DeleteCommentCallback extends RefCallback<FriendTweetsPresenterImpl, Boolean> {
        // Member
        private final Tweet tweet;
        private final Comment comment;

        // Constructor
        public DeleteCommentCallback(FriendTweetsPresenterImpl presenter, Tweet tweet, Comment comment) {
            super(presenter);
            this.tweet = tweet;
            this.comment = comment;
        }

        @Override
        protected void onCall(FriendTweetsPresenterImpl sender, Boolean success, String exception) {
            if (sender == null || sender.isDestroyed()) {
                return;
            }

            FriendTweetsView baseView = sender.getBaseView();
            baseView.dismissProgress();

            if (success) {
                List<Tweet> array = sender._tweetArray;
                // The check skips the edit when the tweet has already left the displayed list, for
                // example after it was deleted, so a late reply changes nothing that is shown.
                if (array != null && array.contains(tweet)) {
                    tweet.getComments().remove(comment);

                    baseView.onTweetsUpdate(array);
                }
            } else {
                baseView.toast(exception);
            }
        }
    }

    /**
     * Shared by postComment and replyComment: the server answers with the whole updated tweet,
     * which replaces the old one in the map by id and in the list at the old object's position.
     */
    private static class DoCommentCallback extends RefCallback<FriendTweetsPresenterImpl, Tweet> {
        // Member
        private final Tweet tweet;

        // Constructor
        public DoCommentCallback(FriendTweetsPresenterImpl presenter, Tweet tweet) {
            super(presenter);
            this.tweet = tweet;
        }

        @Override
        protected void onCall(FriendTweetsPresenterImpl sender, Tweet updatedTweet, String exception) {
            if (sender == null || sender.isDestroyed()) {
                return;
            }

            FriendTweetsView baseView = sender.getBaseView();
            baseView.dismissProgress();

            if (updatedTweet != null) {
                sender._tweetsMap.put(updatedTweet.getId(), updatedTweet);

                List<Tweet> array = sender._tweetArray;
                // The lookup uses the tweet given at call time; if it has been replaced since
                // then, location is -1 and the list stays as it is, but the map already holds the
                // new copy for the next merge.
                int location = array.indexOf(tweet);
                if (location >= 0) {
                    array.set(location, updatedTweet);
                }

                baseView.onTweetsUpdate(array);
            } else {
                baseView.toast(exception);
            }
        }
    }

    /**
     * fetchNewTop is true for the page-1 refresh and false for load-more, and only the load-more
     * branch touches the paging fields.
     */
    private static class GetMyTweetsCallback extends RefCallback<FriendTweetsPresenterImpl, List<Tweet>> {
        // Member
        private final boolean fetchNewTop;

        // Constructor
        public GetMyTweetsCallback(FriendTweetsPresenterImpl presenter, boolean fetchNewTop) {
            super(presenter);
            this.fetchNewTop = fetchNewTop;
        }

        @Override
        protected void onCall(FriendTweetsPresenterImpl sender, List<Tweet> tweets, String exception) {
            if (sender == null || sender.isDestroyed()) {
                return;
            }

            FriendTweetsView baseView = sender.getBaseView();
            if (fetchNewTop) {
                if (exception != null) {
                    baseView.toast(exception);
                } else {
                    // An empty refresh toasts and calls onNoMoreTweets, but it leaves _iPage and
                    // _bNoMoreTweets unchanged.
                    if (CommonUtils.isEmpty(tweets)) {
                        baseView.toast(R.string.empty_as_well);
                        baseView.onNoMoreTweets();
                    } else {
                        sender.distinctAndSortTweets(tweets);

                        baseView.onTweetsUpdate(sender._tweetArray);
                    }
                }
            } else {
                // This is cleared on every load-more reply, including a failed one with null
                // tweets, where _iPage is left unchanged, so the next loadMoreTweets asks for the
                // same page again.
                sender._bLoadingMore = false;
                if (tweets != null) {
                    int count = tweets.size();
                    // A page of 20 counts as full. With _iPage at 2, a page of 20 moves it to 3,
                    // while a page of 7 sets it to -1 and sets _bNoMoreTweets, after which
                    // canLoadTweets returns false.
                    if (count >= 20) {
                        sender._iPage = sender._iPage + 1;                        // go next page
                    } else {
                        sender._iPage = -1;                                    // finished
                        sender._bNoMoreTweets = true;
                    }

                    sender.distinctAndSortTweets(tweets);

                    baseView.onTweetsUpdate(sender._tweetArray);
                } else if (exception != null) {
                    baseView.toast(exception);
                }
            }
        }
    }

    /**
     * Reports the result of a republish with toasts on the application context; the sender and
     * view are not used, so the toast appears even when the screen is gone.
     */
    private static class RePublishCallback extends RefCallback<FriendTweetsPresenterImpl, Boolean> {
        public RePublishCallback(FriendTweetsPresenterImpl sender) {
            super(sender);
        }

        @Override
        protected void onCall(FriendTweetsPresenterImpl sender, Boolean success, String exception) {
            if (success) {
                Toast.makeText(App.getInstance(), "动态发表成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(App.getInstance(), "动态发表失败, " + exception, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Members
    private int _iPage = 2;    // page 1 comes from fetchNewTweets
    /**
     * Set while a load-more request is in flight, so a second scroll trigger does not send a
     * duplicate request for the same page.
     */
    private boolean _bLoadingMore = false;
    private boolean _bNoMoreTweets = false;

    private final FriendTweetsManager ffMgr = new FriendTweetsManagerImpl();

    /**
     * Null until the first merge or the first locally created tweet; after that the same list
     * object is cleared and refilled, so the view's reference to it stays valid.
     */
    private List<Tweet> _tweetArray;    // 此arrayList来自于_tweetsMap的排序
    /**
     * Server ids and local ids share this one key space; a later put under the same key replaces
     * the earlier tweet, which is how duplicates are removed.
     */
    private SparseArray<Tweet> _tweetsMap = new SparseArray<>();    //（增量）
    // Constructor
    public FriendTweetsPresenterImpl(FriendTweetsView baseView) {
        super(baseView);
    }

    @Override
    public int getHostUserId() {
        AuthenticationManager mgr = new AuthenticationManagerImpl();
        return mgr.getHostUserId();
    }

    @Override
    public void loadMyInfo() {
        User host = User.getHost();
        getBaseView().onSetMyAvatarAndName(host);
    }

    @Override
    public void fetchNewTweets() {
        // Always page 1, and _iPage and _bNoMoreTweets are not reset, so a refresh only merges
        // newer tweets into what is already shown.
        ffMgr.getMyTweets(1, new GetMyTweetsCallback(this, true));
    }

    @Override
    public void loadMoreTweets() {
        if (canLoadTweets()) {
            // Set before the request so that canLoadTweets blocks overlapping calls until
            // GetMyTweetsCallback clears it.
            _bLoadingMore = true;

            ffMgr.getMyTweets(_iPage, new GetMyTweetsCallback(this, false));
        }
    }

    @Override
    public boolean canLoadTweets() {
        return !_bLoadingMore && !_bNoMoreTweets;
    }

    @Override
    public void deleteTweet(Tweet tweet) {
        FriendTweetsView baseView = getBaseView();
        // The progress shown here is dismissed by DeleteTweetCallback on both success and failure.
        baseView.showProgress(R.string.deleting_);

        ffMgr.deleteTweet(tweet.getId(), new DeleteTweetCallback(this, tweet));
    }

    @Override
    public void postComment(Tweet tweet, String commentContent) {
        getBaseView().showProgress(R.string.operating);
        ffMgr.postComment(tweet.getId(), commentContent, new DoCommentCallback(this, tweet));
    }

    @Override
    public void replyComment(Tweet beCommentingTweet, Comment beReplyComment, String replyContent) {
        getBaseView().showProgress(R.string.operating);
        DoCommentCallback callback = new DoCommentCallback(this, beCommentingTweet);

        ffMgr.replyComment(beCommentingTweet.getId(), beReplyComment.getId(), replyContent, callback);
    }

    @Override
    public void deleteComment(Tweet tweet, Comment comment) {
        getBaseView().showProgress(R.string.deleting_);
        ffMgr.deleteComment(comment.getId(), new DeleteCommentCallback(this, tweet, comment));
    }

    @Override
    public void clearUnreadNewNotifiesCount() {
        // The count is cleared at the manager, then set to 0 on this view, then the event is
        // posted so that other subscribers can clear their own count.
        ffMgr.clearUnreadNewNotifiesCount();

        getBaseView().onUnreadNotifiesCountChanged(0);

        EventBus.getDefault().post(new UIClearNewNotifiesCountEvent());
    }

    @Override
    public void rePublishTweet(Tweet tweet) {
        // Only local tweets are sent again, and the cast relies on this check; the view is redrawn
        // at once, without waiting for RePublishCallback.
        if (tweet.isLocalTweet()) {
            LocalTweet lc = (LocalTweet) tweet;
            ffMgr.rePublishTweet(lc, new RePublishCallback(this));
            // 控制界面刷新
            getBaseView().onTweetsUpdate(_tweetArray);
        }
    }

    @Subscribe
    public void onEvent(UILocalTweetCreatedEvent e) {
        Tweet tempTweet = e.tempTweet;

        // No server id exists yet, so the tweet is keyed by its local id and put at index 0
        // without sorting.
        _tweetsMap.put(tempTweet.getLocalId(), tempTweet);
        if (_tweetArray == null) {
            _tweetArray = new ArrayList<>();
        }
        _tweetArray.add(0, tempTweet);

        getBaseView().onTweetsUpdate(_tweetArray);
    }

    @Subscribe
    public void onEvent(UILocalTweetPublishedEvent e) {
        if (e.tweet.getPublishState() == Tweet.PublishState.SUCCESS) {
            Tweet tweet = e.tweet;
            // The key moves from the local id to the server id, so that when a server page later
            // holds the same tweet, the merge replaces the entry instead of adding a second one.
            _tweetsMap.remove(tweet.getLocalId());
            _tweetsMap.put(tweet.getId(), tweet);

            getBaseView().onTweetsUpdate(_tweetArray);
        } else {
            getBaseView().onTweetsUpdate(_tweetArray);
        }
    }

    @Subscribe
    public void onEvent(UITweetUpdateEvent e) {
        Tweet tweet = e.tweet;
        // The stored object is read before the put, because indexOf needs the exact object that is
        // in the list.
        Tweet oldTweet = _tweetsMap.get(tweet.getId());

        _tweetsMap.put(tweet.getId(), tweet);

        List<Tweet> array = _tweetArray;
        // Before the first merge there is no list yet; the map alone takes the tweet.
        int location = array != null ? array.indexOf(oldTweet) : -1;
        if (location >= 0) {
            array.set(location, tweet);
        }

        getBaseView().onTweetsUpdate(array);
    }

    @Subscribe
    public void onEvent(UITweetDeleteEvent e) {
        int id = e.tweet.getId();
        // The lookup comes before the removal, because removing from the list needs the stored
        // object.
        Tweet oldTweet = _tweetsMap.get(id);
        // The deleted tweet leaves both the map and the list.
        _tweetsMap.remove(id);

        List<Tweet> array = _tweetArray;
        if (array != null) {
            array.remove(oldTweet);
        }

        getBaseView().onTweetsUpdate(array);
    }

    @Subscribe
    public void onEvent(UINewNotifyEvent event) {
        getBaseView().onUnreadNotifiesCountChanged(event.size);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 设置未读新通知数
        getBaseView().onUnreadNotifiesCountChanged(ffMgr.getUnreadNewNotifiesCount());
    }

    /**
     * Merges a page into the map, then rebuilds the list from the whole map, newest first. With
     * map ids 5 and 6 and a page holding 6 and 7, the map ends with 5, 6 and 7, the copy of 6 from
     * the page replaces the old one, and the list is re-sorted from all three.
     */
    private void distinctAndSortTweets(List<Tweet> tweetArray) {
        for (Tweet tweet : tweetArray) {
            // Local tweets that are not yet published keep their local-id key, matching the key
            // used when they were created.
            if (tweet.isLocalTweet() && tweet.getPublishState() != Tweet.PublishState.SUCCESS) {
                _tweetsMap.put(tweet.getLocalId(), tweet);
            } else {
                _tweetsMap.put(tweet.getId(), tweet);
            }
        }

        SortedSet<Tweet> set = new TreeSet<>(new Comparator<Tweet>() {
            @Override
            public int compare(Tweet lhs, Tweet rhs) {
                if (lhs == rhs) {
                    return 0;
                }

                // Larger time sorts first, and equal times fall back to larger id first. For times
                // 200 and 100 with lhs 200, the result is negative, so lhs comes first. Two tweets
                // with equal time and id compare 0, and the set keeps only the first added.
                int diff = Long.compare(rhs.getTime(), lhs.getTime());
                if (diff == 0) {
                    return rhs.getId() - lhs.getId();
                } else {
                    return diff;
                }
            }
        });

        // Every entry in the map is added, not only the new page, so tweets already shown keep
        // their place in the order.
        for (int i = 0; i < _tweetsMap.size(); i++) {
            set.add(_tweetsMap.valueAt(i));
        }

        if (_tweetArray == null) {
            _tweetArray = new ArrayList<>(set);
        } else {
            List<Tweet> array = _tweetArray;
            array.clear();
            array.addAll(set);
        }
    }
}
