/*
 * Drives the login screen. login shows progress and asks a new AuthenticationManagerImpl to log in
 * with phone and password. LoginCallback dismisses the progress and then either toasts and opens
 * the main view or passes the error text to onLoginFailed.
 */
package cn.evledor.gongyi.app.presenter.impl;

import cn.evledor.gongyi.app.base.BasePresenter;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.manager.AuthenticationManager;
import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.presenter.LoginPresenter;
import cn.evledor.gongyi.app.view.LoginView;

/**
 * LoginPresenterImpl : 用户登录界面控制主类
 */
public class LoginPresenterImpl extends BasePresenter<LoginView> implements LoginPresenter {

    private static class LoginCallback extends RefCallback<LoginPresenterImpl, User> {
        public LoginCallback(LoginPresenterImpl presenter) {
            super(presenter);
        }

        @Override
        protected void onCall(LoginPresenterImpl sender, User result, String exception) {
            // The reply is dropped when the presenter is null or destroyed, so a late login result
            // never drives a closed screen.
            if (sender == null || sender.isDestroyed()) {
                return;
            }

            LoginView baseView = sender.getBaseView();
            baseView.dismissProgress();
            // Success is judged only by a null exception; the returned User is not read here.
            if (exception == null) {
                baseView.toast("登录成功");
                baseView.goMainView();
            } else {
                baseView.onLoginFailed(exception);
            }
        }
    }

    // Constructor
    public LoginPresenterImpl(LoginView baseView) {
        super(baseView);
    }

    @Override
    public void login(String phone, String pwd) {
        LoginView baseView = getBaseView();
        baseView.showProgress("登录中，请稍后...");

        AuthenticationManager authMgr = new AuthenticationManagerImpl();
        authMgr.loginUser(phone, pwd, new LoginCallback(this));
    }
}
