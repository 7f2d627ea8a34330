/*
 * Lets a login presenter open the main view or report failure by error key.
 */
package cn.evledor.gongyi.app.view;

import cn.evledor.gongyi.app.base.BaseView;

public interface LoginView extends BaseView {

    void goMainView();

    void onLoginFailed(String errorKey);
}
