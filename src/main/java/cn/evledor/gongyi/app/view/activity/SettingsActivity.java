/*
 * A settings screen that shows the logged-in user's phone number and offers three actions: change
 * the password, open an about page in a web view, or log out. Clicks from all three buttons reach
 * the single onClick, which dispatches on the view id. Logging out asks for confirmation first,
 * calls logoutUser, and then restarts the app at the splash screen as a fresh task.
 */
package cn.evledor.gongyi.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.manager.AuthenticationManager;
import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.utils.DialogUtils;
import cn.evledor.gongyi.app.widget.OnActionListener;
import cn.evledor.gongyi.app.widget.Titlebar;

public class SettingsActivity extends BaseActivity<Void> implements View.OnClickListener {
    /**
     * Read once, when the class loads, from a system property, with the built-in address used when
     * the property is unset.
     */
    private static final String URL_ABOUT = System.getProperty("gongyi.about.url", "http://about.example/privacy_zh.html");

    @Override
    protected int onInitLayout() {
        return R.layout.activity_settings;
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
        toolbar.setTitle(R.string.settings);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        findViewById(R.id.btn_password).setOnClickListener(this);
        findViewById(R.id.btn_about).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_account))
                .setText(User.getHost().getPhone());
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btn_password) {
            ResetPasswordActivity.reset(
                    this, User.getHost().getPhone());
        } else if (vId == R.id.btn_about) {
            WebViewActivity.showUrl(this, URL_ABOUT);
        } else if (vId == R.id.btn_logout) {
            logout();
        }
    }

    private void logout() {
        // The listener runs only once the confirmation action is chosen, and it logs out before it
        // starts the splash screen.
        DialogUtils.showBottomDialog(this, "确认退出", new OnActionListener() {
            @Override
            public void onAction(View v, int actionIndex) {
                AuthenticationManager mgr = new AuthenticationManagerImpl();
                mgr.logoutUser();
                // NEW_TASK together with CLEAR_TASK drops every activity of the current task, so
                // Back from the splash screen cannot return to settings after logout.
                showActivity(SplashActivity.class,
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, null, true);
            }
        });
    }
}
