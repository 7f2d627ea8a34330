/*
 * Sets a new password for a phone number passed in by reset(). On confirm, the two fields are
 * trimmed, checked for length and compared, then AuthenticationManagerImpl.resetPassword is
 * called. The result comes back through a static RefCallback: success sends the user to the splash
 * screen in a cleared task, while failure shows the error and allows another try. bProcessing
 * stops further requests while one is outstanding.
 */
package cn.evledor.gongyi.app.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.manager.AuthenticationManager;
import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.widget.Titlebar;

public class ResetPasswordActivity extends BaseActivity<Void> {

    private String phone;
    /**
     * Set when a reset request is sent and cleared only on failure, so a second request cannot
     * start while the first is pending.
     */
    private boolean bProcessing = false;
    @Bind(R.id.tv_new_pwd)
    EditText tvNewPwd;
    @Bind(R.id.tv_new_pwd_again)
    EditText tvNewPwdAgain;

    public static void reset(Activity ctx, String phone) {
        Intent intent = new Intent(ctx, ResetPasswordActivity.class);
        // The extra key must match the one read in onInitView.
        intent.putExtra("intent_phone", phone);
        ctx.startActivity(intent);
    }

    @Override
    protected int onInitLayout() {
        return R.layout.activity_reset_password;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle("更改密码");
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        phone = getIntent().getStringExtra("intent_phone");
        // Starting this screen without the phone extra throws, so it must be opened through reset.
        if (phone == null) {
            throw new NullPointerException("phone is null");
        }
        // Binding happens after the extra is read; the two EditText fields stay null until this
        // call.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btn_confirm)
    public void onClick() {
        // A click while a request is pending only shows the progress indicator again and returns.
        if (bProcessing) {
            showProgress(R.string.operating);
            return;
        }
        // Trimmed before checking, so "  abc  " counts as 3 characters and is rejected as too
        // short.
        String newPwd = tvNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            toast("密码不能为空");
            return;
        }
        if (newPwd.length() < 6) {
            toast("密码长度过短");
            return;
        }
        String newPwdAgain = tvNewPwdAgain.getText().toString().trim();
        if (newPwd.equals(newPwdAgain)) { // okay
            // reset password
            bProcessing = true;
            showProgress(R.string.operating);
            AuthenticationManager aMgr = new AuthenticationManagerImpl();
            aMgr.resetPassword(phone, newPwd, new ResetPwdCallback(this));
        } else { // error
            toast("密码不一致");
            // Only the confirmation field is cleared on a mismatch; the first entry is kept.
            tvNewPwdAgain.setText(null);
        }
    }

    private void clearThenGoSplash() {
        showActivity(SplashActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, null, true);
    }

    /**
     * Static, so it holds no implicit reference to the activity; the activity arrives in onCall as
     * sender and may be null there.
     */
    private static class ResetPwdCallback extends RefCallback<ResetPasswordActivity, Boolean> {

        public ResetPwdCallback(ResetPasswordActivity activity) {
            super(activity);
        }

        @Override
        protected void onCall(ResetPasswordActivity sender, Boolean result, String exception) {
            // When the screen is gone or finishing, nothing on screen is updated, but a successful
            // reset still calls onUserKickedOut.
            if (sender == null || sender.isFinishing()) {
                if (result) {
                    new AuthenticationManagerImpl().onUserKickedOut();
                }
                return;
            }
            sender.dismissProgress();
            if (result) {
                sender.toast("密码更新成功, 请重新登录");
                // Clears the task and restarts at the splash screen after a successful reset.
                sender.clearThenGoSplash();
            } else {
                // allow another attempt after a failure
                sender.bProcessing = false;
                sender.toast(exception + ", 请稍候重试");
            }
        }
    }
}
