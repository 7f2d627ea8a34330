/*
 * Decides where the app goes after the splash screen: it asks the authentication manager whether
 * the stored host token is still valid, then opens the main view or shows the login and register
 * entry.
 */
package cn.evledor.gongyi.app.presenter.impl;

import cn.evledor.gongyi.app.base.BasePresenter;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.manager.AuthenticationManager;
import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.presenter.SplashPresenter;
import cn.evledor.gongyi.app.view.SplashView;

public class SplashPresenterImpl extends BasePresenter<SplashView> implements SplashPresenter {

    public SplashPresenterImpl(SplashView baseView) {
        super(baseView);
    }

    @Override
    public void checkLoginedUserState() {
        AuthenticationManager mgr = new AuthenticationManagerImpl();
        // The result arrives asynchronously through a callback that holds this presenter by
        // weak reference.
        mgr.checkHostAccessTokenExpired(new CheckLoginStateCallback(this));
    }

    private static class CheckLoginStateCallback extends RefCallback<SplashPresenterImpl, Boolean> {
        public CheckLoginStateCallback(SplashPresenterImpl presenter) {
            super(presenter);
        }

        @Override
        protected void onCall(SplashPresenterImpl sender, Boolean result, String exception) {
            if (sender != null) {
                SplashView baseView = sender.getBaseView();
                // True means the token is still valid, so login is skipped.
                if (result) {
                    baseView.goMainView();
                } else {
                    // Every error text except one fixed message is shown as a toast; the login and
                    // register entry is shown in every failure case.
                    if (!"未登录".equals(exception)) {
                        baseView.toast(exception);
                    }
                    baseView.showLoginAndRegisterEntry();
                }
            }
        }
    }
}
