/*
 * Registration callbacks: failed SMS code request, SMS code check or registration, and moves to
 * the SMS code, main or profile-setting screen.
 */
package cn.evledor.gongyi.app.view;

import cn.evledor.gongyi.app.base.BaseView;

public interface RegisterView extends BaseView {

    void onSmsCodeRequestFailed();

    void onSmsCodeVerifyFailed();

    void onRegisterFailed(String errorKey);

    void goSmsCodeView();

    void goMainView();

    void goProfileSettingView();
}
