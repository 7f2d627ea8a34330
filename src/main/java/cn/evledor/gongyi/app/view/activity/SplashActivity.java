/*
 * A launch screen that asks its presenter whether a user is already logged in and then follows one
 * of two paths. If a user is logged in, goMainView opens the main screen no sooner than two
 * seconds after loading started. Otherwise showLoginAndRegisterEntry fades in the register and
 * login entry no sooner than one second after. startTime is set in onViewDidLoad before the
 * presenter check and is the shared reference for both delays.
 */
package cn.evledor.gongyi.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.presenter.SplashPresenter;
import cn.evledor.gongyi.app.presenter.impl.SplashPresenterImpl;
import cn.evledor.gongyi.app.view.SplashView;

public class SplashActivity extends BaseActivity<SplashPresenter> implements SplashView, View.OnClickListener {
    private long startTime;
    private View mLlRoot;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_splash;
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        mLlRoot = findViewById(R.id.ll_root);
        assert mLlRoot != null;
        // The panel starts hidden so it can fade in later, and showLoginAndRegisterEntry relies on
        // mLlRoot having been set here.
        mLlRoot.setVisibility(View.GONE);
    }

    @Override
    protected SplashPresenter onInitPresenter() {
        return new SplashPresenterImpl(this);
    }

    @Override
    protected void onViewDidLoad() {
        startTime = System.currentTimeMillis();
        getPresenter().checkLoginedUserState();
    }

    @Override
    public void showLoginAndRegisterEntry() {
        // This is the time left to a one-second minimum: an answer after 300 ms gives 700, while
        // one after 1500 ms gives -500, which is clamped to 0 below.
        long left = 1000 - (System.currentTimeMillis() - startTime);
        mLlRoot.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLlRoot.setVisibility(View.VISIBLE);
                mLlRoot.setAlpha(0f);
                mLlRoot.animate().alpha(1f).setDuration(600).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The click listeners are attached only when the 600 ms fade ends, so the
                        // buttons do nothing while they are still fading in.
                        findViewById(R.id.btn_register).setOnClickListener(SplashActivity.this);
                        findViewById(R.id.tv_already_has_account).setOnClickListener(SplashActivity.this);
                    }
                }).start();
            }
        }, left > 0 ? left : 0);
        findViewById(R.id.tv_company_info).animate().alpha(0f).setDuration(500).start();
    }

    @Override
    public void goMainView() {
        long left = 2000 - (System.currentTimeMillis() - startTime);
        mLlRoot.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing the task means Back from the main screen cannot return to the splash
                // screen.
                showActivity(MainActivity.class,
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, null, true);
            }
        }, left > 0 ? left : 0);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btn_register) {
            showActivity(RegisterActivity.class, false);
        } else if (vId == R.id.tv_already_has_account) {
            showActivity(LoginActivity.class, false);
        }
    }
}
