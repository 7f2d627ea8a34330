/*
 * Lets the splash presenter either show the login and register entry or go straight to the main
 * view.
 */
package cn.evledor.gongyi.app.view;

import cn.evledor.gongyi.app.base.BaseView;

public interface SplashView extends BaseView {

    void showLoginAndRegisterEntry();

    void goMainView();

}
