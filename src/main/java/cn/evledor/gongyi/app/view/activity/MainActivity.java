/*
 * Main screen with five bottom tabs, each backed by one fragment, plus a toolbar menu opening the
 * profile, add-friend and create-project screens. A tab's index among the children of mLlTabs is
 * also its index in mFragments, so the layout's tab order must match that array. MainPresenterImpl
 * runs first-login and profile-completeness checks after the first tab is shown, and calls back
 * through the MainView methods to refresh sessions, prompt for missing profile info, dismiss
 * progress and update the unread badges.
 */
package cn.evledor.gongyi.app.view.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.presenter.MainPresenter;
import cn.evledor.gongyi.app.presenter.impl.MainPresenterImpl;
import cn.evledor.gongyi.app.view.MainView;
import cn.evledor.gongyi.app.view.fragment.ContactsFragment;
import cn.evledor.gongyi.app.view.fragment.GroupbuyingFragment;
import cn.evledor.gongyi.app.view.fragment.ProjectsFragment;
import cn.evledor.gongyi.app.view.fragment.SessionsFragment;
import cn.evledor.gongyi.app.view.fragment.WelfareFragment;
import cn.evledor.gongyi.app.widget.Titlebar;

public class MainActivity extends BaseActivity<MainPresenter> implements MainView, View.OnClickListener {

    /**
     * -1 means no tab is selected yet. onTabClicked uses it to skip restoring an old tab and
     * hiding an old fragment on the first selection.
     */
    private int mCurrTabIndex = -1;
    private LinearLayout mLlTabs;
    private Fragment[] mFragments;

    private TextView tvNewChatMsgCount ;
    private TextView tvNewContactMsgCount ;
    private View vNewContactMsgRedot ;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Passing null instead of the saved state means previously saved fragments are not
        // restored by the framework, so only the fragments created in onInitView get added to the
        // container.
        super.onCreate(null);
    }

    @Override
    protected int onInitLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.setNavigationIcon(null);
        toolbar.setTitle(R.string.app_name);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onMainAction(item.getItemId());
                return true;
            }
        });
    }

    private void onMainAction(int actionId) {
        if (actionId == R.id.action_me) {
            showActivity(ProfileActivity.class, false);
        } else if (actionId == R.id.action_add_friend) {
            showActivity(AddFriendActivity.class, false);
        } else if (actionId == R.id.action_create_project) {
            showActivity(CreateProjectActivity.class, false);
        }
    }

    @Override
    protected MainPresenter onInitPresenter() {
        return new MainPresenterImpl(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        mLlTabs = (LinearLayout) findViewById(R.id.ll_tabs);
        assert mLlTabs != null;
        for (int i = 0; i < mLlTabs.getChildCount(); ++i) {
            TextView tab = (TextView) mLlTabs.getChildAt(i);
            // The top compound drawable (index 1) is the tab icon. mutate() gives this view its
            // own drawable state, so the grey filter does not leak into other users of the same
            // drawable.
            tab.getCompoundDrawables()[1].mutate()
                    .setColorFilter(
                            Color.LTGRAY,
                            PorterDuff.Mode.SRC_IN);
            tab.setTextColor(Color.GRAY);
            tab.setOnClickListener(this);
        }
        // Order fixes the tab mapping: 0 sessions, 1 contacts, 2 welfare, 3 group buying, 4
        // projects. onBackPressed and onFirstLoginDataFetchingOperationFinished rely on indices 3
        // and 0.
        this.mFragments = new Fragment[] {
                new SessionsFragment(), new ContactsFragment(),
                new WelfareFragment(), new GroupbuyingFragment(),
                new ProjectsFragment()};

        tvNewChatMsgCount       = (TextView) findViewById(R.id.tv_new_chat_msg_count);
        tvNewContactMsgCount    = (TextView) findViewById(R.id.tv_new_contact_msg_count);
        vNewContactMsgRedot     = findViewById(R.id.v_new_contact_msg_redot);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onViewDidLoad() {
        onTabClicked((TextView) mLlTabs.getChildAt(0), 0);  // default tab
        // 在数据处理完毕之后，会有回调进行后续操作
        MainPresenter presenter = getPresenter();
        presenter.checkFirstLogin();
        presenter.checkHostInfoFilled();
    }

    @Override
    public void onClick(View v) {
        int index = mLlTabs.indexOfChild(v);
        onTabClicked((TextView) v, index);
    }

    @Override
    public void onBackPressed() {
        // On the group-buying tab, Back first steps back inside that fragment while it can.
        // Otherwise the task is moved to the background instead of finishing this activity.
        if (mCurrTabIndex == 3) {
            GroupbuyingFragment f = (GroupbuyingFragment) mFragments[3];
            if (f.canGoBack()) {
                f.goBack();
                return;
            }
        }
        moveTaskToBack(false);
    }

    /**
     * tab点击切换的主逻辑
     *
     * @param tab tab
     * @param index tab index
     */
    private void onTabClicked(TextView tab, int index) {
        int oldIndex = mCurrTabIndex;
        // Tapping the already selected tab does nothing, which also avoids committing an empty
        // transaction.
        if (index != oldIndex) {
            // reset the new tab UI info
            tab.getCompoundDrawables()[1].mutate().clearColorFilter();
            tab.setTextColor(getResources().getColor(R.color.red_press));

            // reset old tab UI info
            if (oldIndex != -1) {
                TextView oldTab = (TextView) mLlTabs.getChildAt(oldIndex);
                oldTab.getCompoundDrawables()[1].mutate().
                        setColorFilter(
                                Color.LTGRAY,
                                PorterDuff.Mode.SRC_IN);
                oldTab.setTextColor(Color.GRAY);
            }

            // reset main view
            FragmentManager mgr = getSupportFragmentManager();
            FragmentTransaction t = mgr.beginTransaction();
            // Fragments are added on first selection and afterwards only hidden or shown, never
            // removed, so each tab keeps its state across switches. For example, going from tab 0
            // to tab 2 the first time hides sessions and adds welfare; going back to tab 0 only
            // hides welfare and shows sessions.
            if (oldIndex != -1) {
                Fragment oldFragment = mFragments[oldIndex];
                Fragment newFragment = mFragments[index];
                if (oldFragment.isAdded()) {
                    t.hide(oldFragment);
                }
                if (!newFragment.isAdded()) {
                    t.add(R.id.main_container, newFragment);
                }
                t.show(newFragment).commit();
            } else {
                Fragment newFragment = mFragments[index];
                if (!newFragment.isAdded()) {
                    t.add(R.id.main_container, newFragment);
                }
                t.show(newFragment).commit();
            }
            mCurrTabIndex = index;
        }
    }

    @Override
    public void onFirstLoginDataFetchingOperationFinished() {
        SessionsFragment sessionsFragment = (SessionsFragment) mFragments[0];
        // The refresh is skipped when another tab is showing.
        if (sessionsFragment.isVisible()) {
            sessionsFragment.refresh();
        }
    }

    @Override
    public void showInfoNotFilledGuide() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.tips);
        b.setMessage(R.string.unfilled_user_info_tips);
        b.setPositiveButton(R.string.fill_right_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showActivity(ProfileActivity.class, false);
            }
        });
        b.create().show();
    }

    @Override
    public void dismissProgressInMillis(long delay) {
        // Posting through a view runs dismissProgress on the UI thread after the given delay in
        // milliseconds.
        mLlTabs.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        }, delay);
    }

    @Override
    public void onNewContactRedot(boolean newOrClear) {
        vNewContactMsgRedot.setVisibility(newOrClear ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNewContactUnreadCount(int unread) {
        if (unread > 0) {
            // Badges show at most 99: an unread count of 150 displays "99". Zero or a negative
            // count hides the badge.
            unread = unread <= 99 ? unread : 99;
            tvNewContactMsgCount.setVisibility(View.VISIBLE);
            tvNewContactMsgCount.setText(String.valueOf(unread));
        } else {
            tvNewContactMsgCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSessionsUnreadMsgCount(int unread) {
        if (unread > 0) {
            unread = unread <= 99 ? unread : 99;
            tvNewChatMsgCount.setVisibility(View.VISIBLE);
            tvNewChatMsgCount.setText(String.valueOf(unread));
        } else {
            tvNewChatMsgCount.setVisibility(View.GONE);
        }
    }
}
