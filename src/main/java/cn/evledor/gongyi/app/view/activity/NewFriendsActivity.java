/*
 * Lists incoming friend requests and lets the user accept them, leaving loading and accepting to a
 * NewFriendsPresenter. The presenter is created in onInitPresenter, asked for the list in
 * onViewDidLoad, and given each accept click that FriendRequestAdapter forwards to onAcceptClick.
 * It reports back through onFriendRequestStateChanged with the complete list to show.
 */
package cn.evledor.gongyi.app.view.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.model.FriendRequest;
import cn.evledor.gongyi.app.presenter.NewFriendsPresenter;
import cn.evledor.gongyi.app.presenter.impl.NewFriendsPresenterImpl;
import cn.evledor.gongyi.app.view.NewFriendsView;
import cn.evledor.gongyi.app.view.adapter.FriendRequestAdapter;
import cn.evledor.gongyi.app.widget.Titlebar;

import java.util.List;

public class NewFriendsActivity extends BaseActivity<NewFriendsPresenter>
        implements NewFriendsView, FriendRequestAdapter.OnAcceptClickListener {

    private FriendRequestAdapter _adapter;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_new_friends;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.setTitle(R.string.new_friends);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        ListView lvFriendRequests = (ListView) findViewById(R.id.lv_friend_requests);
        assert lvFriendRequests != null;
        // The activity is passed as the adapter's OnAcceptClickListener, which is how a row's
        // accept button reaches onAcceptClick.
        lvFriendRequests.setAdapter(_adapter = new FriendRequestAdapter(this));
    }

    @Override protected NewFriendsPresenter onInitPresenter() {
        return new NewFriendsPresenterImpl(this);
    }

    @Override
    protected void onViewDidLoad() {
        getPresenter().loadAllFriendRequests();
    }

    @Override
    public void onAcceptClick(FriendRequest request) {
        // Only the request is handed on; the list is redrawn when the presenter calls
        // onFriendRequestStateChanged.
        getPresenter().agreeFriendRequest(request);
    }

    @Override
    public void onFriendRequestStateChanged(List<FriendRequest> result) {
        // The adapter receives the whole list rather than a single changed row.
        _adapter.setData(result);
    }
}
