/*
 * Add-friend screen: the toolbar search action reads the text field and asks the presenter for
 * matching users, whose results fill a FriendSearchAdapter seeded with the current friends.
 * Tapping add in a result row goes back through the presenter, and its reply either marks that
 * user as added in the adapter or shows the error message. Layout and presenter come from
 * BaseActivity hooks, and onViewDidLoad must run before any search or callback, since it sets the
 * text field and adapter they use.
 */
package cn.evledor.gongyi.app.view.activity;

import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.presenter.AddFriendPresenter;
import cn.evledor.gongyi.app.presenter.impl.AddFriendPresenterImpl;
import cn.evledor.gongyi.app.utils.InputUtils;
import cn.evledor.gongyi.app.view.AddFriendView;
import cn.evledor.gongyi.app.view.adapter.FriendSearchAdapter;
import cn.evledor.gongyi.app.widget.Titlebar;

import com.hyphenate.easeui.domain.EaseUser;

import java.util.List;

public class AddFriendActivity extends BaseActivity<AddFriendPresenter> implements AddFriendView, FriendSearchAdapter.OnDoAddClickListener {

    private EditText _etSearch;
    private FriendSearchAdapter _adapter;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_add_friend;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.setTitle(R.string.add_friend);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_search);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every menu item triggers search, which always returns true, so each click counts
                // as handled.
                return search();
            }
        });
    }

    private boolean search() {
        String phoneLiked = _etSearch.getText().toString();
        // Empty text only shows a toast and sends no request; otherwise the keyboard is hidden
        // before the presenter searches.
        if (TextUtils.isEmpty(phoneLiked))
            toast(R.string.search_can_be_empty);
        else {
            InputUtils.dismissInputMethod(AddFriendActivity.this);
            getPresenter().searchUsers(phoneLiked);
        }
        return true;
    }

    @Override
    protected AddFriendPresenter onInitPresenter() {
        return new AddFriendPresenterImpl(this);
    }

    @Override
    protected void onViewDidLoad() {
        _etSearch = (EditText) findViewById(R.id.et_search);
        ListView lvSearchResult = (ListView) findViewById(R.id.lv_search_result);
        assert lvSearchResult != null;
        List<EaseUser> myFriends = getPresenter().getMyFriends();
        // The adapter gets the current friend list when created; _adapter is kept so search
        // results and added-state updates reach the same list.
        lvSearchResult.setAdapter(_adapter = new FriendSearchAdapter(this, myFriends));
    }

    @Override
    public void onDoAddClick(User user) {
        getPresenter().addUser(user);
    }

    @Override
    public void onUsersSearched(List<User> users) {
        _adapter.setData(users);
    }

    @Override
    public void onFriendRequestSent(User user, String errorMessage) {
        // A null message means success: a confirmation toast is shown and the adapter marks the
        // user as added; otherwise the message itself is toasted.
        if (errorMessage == null) {
            toast(R.string.friend_request_sent_success);
            _adapter.setUserAdded(user);
        } else
            toast(errorMessage);
    }
}
