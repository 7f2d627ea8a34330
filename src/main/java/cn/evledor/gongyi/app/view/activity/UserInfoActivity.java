/*
 * Profile screen for one user, opened through view() with that user's chat username. onInitView
 * parses the username into a numeric id and sets the action buttons from local state, and
 * onViewDidLoad fetches the profile. Three static callbacks each close the progress dialog and
 * apply their result if the screen is still alive. A friend deletion also posts a
 * UIFriendDeleteEvent on the default EventBus.
 */
package cn.evledor.gongyi.app.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.event.UIFriendDeleteEvent;
import cn.evledor.gongyi.app.manager.ContactManager;
import cn.evledor.gongyi.app.manager.impl.ContactManagerImpl;
import cn.evledor.gongyi.app.manager.impl.UserManagerImpl;
import cn.evledor.gongyi.app.model.Member;
import cn.evledor.gongyi.app.model.Profile;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.utils.DialogUtils;
import cn.evledor.gongyi.app.widget.OnActionListener;
import cn.evledor.gongyi.app.widget.Titlebar;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Another user's profile. A friend can be messaged or deleted, a stranger can be asked to be a
 * friend; the host's own profile offers no action.
 */
public class UserInfoActivity extends BaseActivity<Void> implements View.OnClickListener {

    /**
     * Private key, so only view() supplies the username.
     */
    private static final String INTENT_USERNAME = "intent_username";

    /**
     * Chat username as given in the intent; userId holds the same value parsed to an int.
     */
    private String username;
    private int userId;

    private ImageView ivAvatar;
    private TextView tvNickname, tvInfo, tvSign;
    private View btnSendMessage, btnDeleteFriend;
    private TextView btnAddFriend;

    /**
     * @param username the user's chat username, i.e. the user id as text
     */
    public static void view(Context ctx, String username) {
        Intent intent = new Intent(ctx, UserInfoActivity.class);
        intent.putExtra(INTENT_USERNAME, username);
        ctx.startActivity(intent);
    }

    @Override
    protected int onInitLayout() {
        return R.layout.activity_user_info;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.arrowAsBack(this, R.string.user_info);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        username = getIntent().getStringExtra(INTENT_USERNAME);
        // The username must be decimal digits in int range. Otherwise parseInt throws
        // NumberFormatException and setup of the screen fails.
        userId = Integer.parseInt(username);

        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        tvNickname = (TextView) findViewById(R.id.tv_nickname);
        tvInfo = (TextView) findViewById(R.id.tv_info);
        tvSign = (TextView) findViewById(R.id.tv_sign);
        btnSendMessage = findViewById(R.id.btn_send_message);
        btnAddFriend = (TextView) findViewById(R.id.btn_add_friend);
        btnDeleteFriend = findViewById(R.id.btn_delete_friend);
        btnSendMessage.setOnClickListener(this);
        btnAddFriend.setOnClickListener(this);
        btnDeleteFriend.setOnClickListener(this);
        // Decided before the profile loads, from the host id and the local friend list only, so
        // the buttons do not wait for the network.
        updateActions();
    }

    @Override
    protected void onViewDidLoad() {
        // Dismissed by GetUserInfoCallback when the reply arrives and the screen is still open.
        showProgress(R.string.loading);
        new UserManagerImpl().getUserInfo(userId, new GetUserInfoCallback(this));
    }

    /**
     * Friend: send message and delete; stranger: add; the host: nothing.
     */
    private void updateActions() {
        boolean me = userId == User.getHost().getUser_id();
        boolean friend = new ContactManagerImpl().getFriend(username) != null;
        // For example, a friend other than the host shows send and delete and hides add; viewing
        // the host's own id hides all three buttons.
        btnSendMessage.setVisibility(!me && friend ? View.VISIBLE : View.GONE);
        btnDeleteFriend.setVisibility(!me && friend ? View.VISIBLE : View.GONE);
        btnAddFriend.setVisibility(!me && !friend ? View.VISIBLE : View.GONE);
    }

    private void onUserInfoLoaded(Member member) {
        tvNickname.setText(member.getUsername());
        Profile profile = member.getProfile();
        // Without a profile only the nickname changes; the avatar, info and sign keep their layout
        // defaults.
        if (profile != null) {
            ImageDisplay.showUrlAdjustView(ivAvatar, profile.getAvatar());
            // A sex value of 2 shows the female string; any other value shows the male string.
            String gender = getString(profile.getSex() == 2 ? R.string.gender_female : R.string.gender_male);
            // For example, female and age 25 give the gender text, two spaces, then 25, with
            // digits formatted for the default locale.
            tvInfo.setText(String.format(Locale.getDefault(), "%s  %d", gender, profile.getAge()));
            tvSign.setText(profile.getSelf_intro());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_message:
                showActivity(ChatActivity.class, ChatActivity.singleArgs(username), true);
                break;
            case R.id.btn_add_friend:
                // Each network action shows progress that its callback dismisses.
                showProgress(R.string.operating);
                new ContactManagerImpl().sendFriendRequest(userId, new SendRequestCallback(this));
                break;
            case R.id.btn_delete_friend:
                DialogUtils.showBottomDialog(this, getString(R.string.delete_friend), new OnActionListener() {
                    @Override
                    public void onAction(View view, int id) {
                        showProgress(R.string.operating);
                        ContactManager cMgr = new ContactManagerImpl();
                        // The id is stored in the callback itself because the activity may be gone
                        // when the reply arrives.
                        cMgr.deleteContact(userId, new DeleteCallback(UserInfoActivity.this, userId));
                    }
                });
                break;
        }
    }

    private static class GetUserInfoCallback extends RefCallback<UserInfoActivity, Member> {

        public GetUserInfoCallback(UserInfoActivity activity) {
            super(activity);
        }

        @Override
        protected void onCall(UserInfoActivity sender, Member result, String exception) {
            if (sender != null && !sender.isFinishing()) {
                sender.dismissProgress();
                if (result != null) {
                    sender.onUserInfoLoaded(result);
                } else {
                    // A null result means failure, so the exception text is shown instead.
                    sender.toast(exception);
                }
            }
        }
    }

    private static class SendRequestCallback extends RefCallback<UserInfoActivity, Boolean> {

        public SendRequestCallback(UserInfoActivity activity) {
            super(activity);
        }

        @Override
        protected void onCall(UserInfoActivity sender, Boolean result, String exception) {
            if (sender != null && !sender.isFinishing()) {
                sender.dismissProgress();
                if (result) {
                    sender.toast(R.string.friend_request_sent_success);
                    // Disabling the button and changing its text stops a second request from this
                    // screen.
                    sender.btnAddFriend.setEnabled(false);
                    sender.btnAddFriend.setText(R.string.already_request);
                } else {
                    sender.toast(exception);
                }
            }
        }
    }

    /**
     * On success the deletion is announced even when this screen has gone, so the chat and the
     * conversation of that friend are closed and removed.
     */
    private static class DeleteCallback extends RefCallback<UserInfoActivity, Void> {
        /**
         * The callback's own copy of the deleted user's id, needed for the event even when sender
         * is null.
         */
        private final int userId;

        public DeleteCallback(UserInfoActivity activity, int userId) {
            super(activity);
            this.userId = userId;
        }

        @Override
        protected void onCall(UserInfoActivity sender, Void result, String exception) {
            if (exception == null) {
                EventBus.getDefault().post(new UIFriendDeleteEvent(userId));
            }
            if (sender != null && !sender.isFinishing()) {
                sender.dismissProgress();
                if (exception == null) {
                    sender.toast(R.string.friend_deleted);
                    // Closes the profile of a user who is no longer a friend.
                    sender.finish();
                } else {
                    sender.toast(exception);
                }
            }
        }
    }
}
