/*
 * Shows the friend list below a header row with three entry buttons and badges for unread friend
 * requests, unread feed notices and the latest tweet's avatar. ContactsPresenterImpl gets this
 * fragment as its view, is asked to load contacts once the view is ready, and calls back through
 * the ContactsView methods to update the list and badges. The list widget keeps the
 * mFriendBeanList instance it was given, so later updates change that list in place and then
 * refresh. Tapping a contact opens that user's info, and the friend-feeds button also clears the
 * new-tweet notice both here and in the presenter.
 */
package cn.evledor.gongyi.app.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseFragment;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.event.UIClearNewTweetRedotEvent;
import cn.evledor.gongyi.app.model.NewTweet;
import cn.evledor.gongyi.app.presenter.ContactsPresenter;
import cn.evledor.gongyi.app.presenter.impl.ContactsPresenterImpl;
import cn.evledor.gongyi.app.view.ContactsView;
import cn.evledor.gongyi.app.view.activity.FriendTweetsActivity;
import cn.evledor.gongyi.app.view.activity.GroupsActivity;
import cn.evledor.gongyi.app.view.activity.NewFriendsActivity;
import cn.evledor.gongyi.app.view.activity.UserInfoActivity;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseContactList;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Works as the passive view for ContactsPresenter and as the click listener for the contact rows,
 * while the header buttons get their own HeaderViewListener.
 */
public class ContactsFragment extends BaseFragment<ContactsPresenter> implements ContactsView, AdapterView.OnItemClickListener {

    /**
     * The same instance is handed to EaseContactList.init, so it must be changed in place, never
     * replaced; onItemClick also uses it to map a row to a user.
     */
    private List<EaseUser> mFriendBeanList;
    private TextView mTvUnreadRequests, mTvUnreadFeedNotifies;
    private ImageView mIvNewTweetAvatar;
    private EaseContactList mContactListView;
    private View mFlNewTweetNotice;

    @Override
    protected int onInitLayout() {
        return R.layout.fragment_contacts;
    }

    @Override
    protected void onInitView(View view, Bundle savedInstanceState) {
        EaseContactList contactList = (EaseContactList) view.findViewById(R.id.contacts_list);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ListView listView = contactList.getListView();
        // The header is inflated against the ListView without attaching, then added as a list row,
        // so every item position is shifted by the header count (handled in onItemClick).
        View header = inflater.inflate(R.layout.layout_contacts_header, listView, false);
        listView.addHeaderView(header);
        listView.setOnItemClickListener(this);
        // Creates the backing list, keeps it in the field and passes that same list to the widget
        // in one step.
        contactList.init(mFriendBeanList = new ArrayList<>());
        mContactListView = contactList;

        //初始化header
        View.OnClickListener listener = new HeaderViewListener();
        header.findViewById(R.id.btn_new_friends).setOnClickListener(listener);
        header.findViewById(R.id.btn_groups).setOnClickListener(listener);
        header.findViewById(R.id.btn_friend_feeds).setOnClickListener(listener);
        mTvUnreadRequests = (TextView) header.findViewById(R.id.tv_unread_requests);
        mTvUnreadFeedNotifies = (TextView) header.findViewById(R.id.tv_unread_feeds_notifies);
        mIvNewTweetAvatar = (ImageView) header.findViewById(R.id.iv_new_tweet_avatar);
        // The avatar's parent is the whole new-tweet notice, shown and hidden as one unit by
        // onNewTweet and clearNewTweet.
        mFlNewTweetNotice = (View) mIvNewTweetAvatar.getParent();
    }

    @Override
    protected ContactsPresenter onInitPresenter() {
        return new ContactsPresenterImpl(this);
    }

    @Override
    protected void onViewDidLoad() {
        getPresenter().loadContacts();
    }

    @Override
    public void onContactsUpdated(List<EaseUser> friendList) {
        // Clearing and refilling keeps the list instance the widget holds; a null friendList
        // leaves an empty list.
        mFriendBeanList.clear();
        if (friendList != null) mFriendBeanList.addAll(friendList);
        mContactListView.refresh();
    }

    @Override
    public void onUnreadFriendRequestCountChanged(int unreadFriendRequestCount) {
        // Zero or negative hides the badge; larger counts are capped for display, so 150 shows
        // "99" and 7 shows "7".
        if (unreadFriendRequestCount <= 0) {
            mTvUnreadRequests.setVisibility(View.GONE);
        } else {
            if (unreadFriendRequestCount > 99) unreadFriendRequestCount = 99;
            mTvUnreadRequests.setVisibility(View.VISIBLE);
            mTvUnreadRequests.setText(String.valueOf(unreadFriendRequestCount));
        }
    }

    @Override
    public void onUnreadNewNotifiesCountChanged(int unreadFriendFeedNotifiesCount) {
        // Same rule as the friend-request badge: hidden at zero or below, capped at 99 otherwise.
        if (unreadFriendFeedNotifiesCount <= 0) {
            mTvUnreadFeedNotifies.setVisibility(View.GONE);
        } else {
            if (unreadFriendFeedNotifiesCount > 99) unreadFriendFeedNotifiesCount = 99;
            mTvUnreadFeedNotifies.setVisibility(View.VISIBLE);
            mTvUnreadFeedNotifies.setText(String.valueOf(unreadFriendFeedNotifiesCount));
        }
    }

    @Override
    public void onNewTweet(NewTweet newTweet) {
        mFlNewTweetNotice.setVisibility(View.VISIBLE);
        // Shows the notice before loading the new tweet's avatar URL into it; newTweet must be
        // non-null.
        ImageDisplay.showUrl(mIvNewTweetAvatar, newTweet.getAvatar());
    }

    @Override
    public void clearNewTweet() {
        // Hides the notice and drops the old avatar image, then tells the presenter so its state
        // matches.
        mFlNewTweetNotice.setVisibility(View.GONE);
        mIvNewTweetAvatar.setImageDrawable(null);
        getPresenter().clearNewTweet();
    }

    private void clearNewTweetRedot() {
        // Posts on the default EventBus so subscribers elsewhere can remove their new-tweet red
        // dot.
        EventBus.getDefault().post(new UIClearNewTweetRedotEvent());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int headerCount = ((ListView) parent).getHeaderViewsCount();
            // With one header, position 0 gives index -1 and is ignored, while position 1 gives
            // index 0, the first friend.
            int index = position - headerCount;
            // clicks on the header row are not contacts
            if (index < 0 || index >= mFriendBeanList.size()) return;
            EaseUser user = mFriendBeanList.get(index);
            UserInfoActivity.view(getActivity(), user.getUsername());
        }
    }

    /**
     * One shared listener for all three header buttons, choosing the target activity by view id.
     */
    private class HeaderViewListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_new_friends:
                    showActivity(NewFriendsActivity.class, false);
                    break;

                case R.id.btn_groups:
                    showActivity(GroupsActivity.class, false);
                    break;

                case R.id.btn_friend_feeds:
                    showActivity(FriendTweetsActivity.class, false);
                    // Opening friend feeds also counts as reading the new tweet, so the local
                    // notice and the red dot held elsewhere are both cleared.
                    clearNewTweet();
                    clearNewTweetRedot();
                    break;
            }
        }
    }
}
