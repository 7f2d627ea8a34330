/*
 * Runs sign-up as a chain of asynchronous steps, where each callback starts the next step on the
 * presenter it was given. requestSmsCode stores the phone and password, and verifySmsCode and
 * registerUserFinally read them later, so it must be called first. The profile setters only fill a
 * map and send nothing; registerUserFinally sends that map after registration. A registration
 * result fills in user, whose access token the avatar upload and profile update then use. Every
 * callback does nothing when its presenter reference is null.
 */
package cn.evledor.gongyi.app.presenter.impl;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BasePresenter;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.manager.AuthenticationManager;
import cn.evledor.gongyi.app.manager.UserManager;
import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.manager.impl.UserManagerImpl;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.presenter.RegisterPresenter;
import cn.evledor.gongyi.app.view.RegisterView;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives sign-up in order: check that the phone is not registered yet, request SMS code, verify
 * it, collect profile fields, register, upload the avatar if one was set, send the profile, then
 * open the main view.
 */
public class RegisterPresenterImpl extends BasePresenter<RegisterView> implements RegisterPresenter {

    /**
     * Null until requestSmsCode runs; the callbacks read these fields through their sender instead
     * of receiving them as parameters.
     */
    private String phone;
    private String password;
    /**
     * Keys are the field names sent in the profile update, and only keys set by a setter or by the
     * avatar upload are sent.
     */
    private final Map<String, Object> userInfoMap;

    /**
     * Null until RegisterUserCallback gets a non-null user, so uploadUserAvatar and updateUserInfo
     * must only run after that.
     */
    private User user;

    /**
     * Null means no avatar was chosen, and the upload step is skipped.
     */
    private String avatarPath;

    private final AuthenticationManager authManager;
    private final UserManager userManager;

    public RegisterPresenterImpl(RegisterView baseView) {
        super(baseView);
        authManager = new AuthenticationManagerImpl();
        // Four setters write to the map, and the avatar upload adds a fifth key, so the capacity
        // is only an initial size.
        this.userInfoMap = new HashMap<>(4);
        userManager = new UserManagerImpl();
    }

    @Override
    public void requestSmsCode(String phone, String password) {
        // Stored before the async check so that the check and SMS callbacks can read the phone
        // from their sender.
        this.phone = phone;
        this.password = password;
        getBaseView().showProgress(R.string.operating);
        // A phone already registered is turned away before any code is sent.
        authManager.checkPhoneValidation(phone, new CheckPhoneCallback(this));
    }

    @Override
    public void verifySmsCode(String smsCode) {
        getBaseView().showProgress(R.string.operating);
        AuthenticationManager mgr = new AuthenticationManagerImpl();
        // Uses the phone saved by requestSmsCode, not one passed in here.
        mgr.verifySmsCode(phone, smsCode, new VerifySmsCodeCallback(this));
    }

    @Override
    public void setProfileAvatarPath(String path) {
        this.avatarPath = path;
    }

    @Override
    public void setProfileName(String name) {
        userInfoMap.put("username", name);
    }

    @Override
    public void setProfileGender(int gender) {
        int validGender = gender;
        // Any value other than 1 or 2 is stored as 1, so 0 or 3 become 1 while 2 stays 2.
        if (gender != 1 && gender != 2) {
            validGender = 1;
        }
        userInfoMap.put("sex", validGender);
    }

    @Override
    public void setProfileAge(int age) {
        userInfoMap.put("age", age);
    }

    @Override
    public void setProfileSign(String sign) {
        userInfoMap.put("self_intro", sign);
    }

    @Override
    public void registerUserFinally() {
        // A host that is already logged in skips registration and goes straight to the main view.
        if (authManager.isHostLogined()) {
            getBaseView().goMainView();
        } else {
            getBaseView().showProgress(R.string.operating);
            authManager.registerUser(phone, password, new RegisterUserCallback(this));
        }
    }

    private void uploadUserAvatar() {
        // With no avatar the flow moves straight to the profile update, so both branches end in
        // updateUserInfo.
        if (avatarPath != null) {
            getBaseView().showProgress(R.string.images_uploading);
            userManager.uploadAvatar(user.getAccess_token(), avatarPath, new UploadAvatarCallback(this));
        } else {
            updateUserInfo();
        }
    }

    private void updateUserInfo() {
        // An empty map sends no request: with no profile fields and no avatar, the user goes
        // directly to the main view.
        if (userInfoMap.size() > 0) {
            getBaseView().showProgress(R.string.operating);
            userManager.updateUser(user.getAccess_token(), userInfoMap, new UpdateUserInfoCallback(this));
        } else {
            getBaseView().goMainView();
        }
    }

    private static class CheckPhoneCallback extends RefCallback<RegisterPresenterImpl, Boolean> {
        public CheckPhoneCallback(RegisterPresenterImpl presenter) {
            super(presenter);
        }

        @Override
        protected void onCall(RegisterPresenterImpl sender, Boolean result, String exception) {
            if (sender != null) {
                // True lets the code request go ahead. The progress shown by requestSmsCode stays
                // up until RequestSmsCodeCallback dismisses it.
                if (result) {
                    sender.authManager.requestSmsCode(sender.phone, new RequestSmsCodeCallback(sender));
                } else {
                    RegisterView baseView = sender.getBaseView();
                    baseView.dismissProgress();
                    // The check's error text is shown as is, and the view is told the request
                    // failed so it can let the user try again.
                    baseView.toast(exception);
                    baseView.onSmsCodeRequestFailed();
                }
            }
        }
    }

    private static class RequestSmsCodeCallback extends RefCallback<RegisterPresenterImpl, Boolean> {
        public RequestSmsCodeCallback(RegisterPresenterImpl presenter) {
            super(presenter);
        }

        @Override
        protected void onCall(RegisterPresenterImpl sender, Boolean result, String exception) {
            if (sender != null) {
                RegisterView baseView = sender.getBaseView();
                baseView.dismissProgress();
                if (result) {
                    baseView.toast("验证码发送成功");
                    baseView.goSmsCodeView();
                } else {
                    baseView.toast("获取验证码失败");
                    baseView.onSmsCodeRequestFailed();
                }
            }
        }
    }

    private static class VerifySmsCodeCallback extends RefCallback<RegisterPresenterImpl, Boolean> {
        public VerifySmsCodeCallback(RegisterPresenterImpl presenter) {
            super(presenter);
        }

        @Override
        protected void onCall(RegisterPresenterImpl sender, Boolean result, String exception) {
            // Unlike the SMS callbacks, this one also ignores a result that arrives after the
            // presenter is destroyed.
            if (sender != null && !sender.isDestroyed()) {
                RegisterView baseView = sender.getBaseView();
                baseView.dismissProgress();
                if (result) {
                    baseView.toast("验证成功");
                    baseView.goProfileSettingView();
                } else {
                    baseView.toast(exception);
                }
            }
        }
    }

    private static class RegisterUserCallback extends RefCallback<RegisterPresenterImpl, User> {
        public RegisterUserCallback(RegisterPresenterImpl presenter) {
            super(presenter);
        }

        @Override
        protected void onCall(RegisterPresenterImpl sender, User result, String exception) {
            if (sender != null && !sender.isDestroyed()) {
                RegisterView baseView = sender.getBaseView();
                // Progress is dismissed before the next step, which may show its own progress
                // again.
                baseView.dismissProgress();
                if (result != null) {
                    // Must be stored before uploadUserAvatar, which reads its access token.
                    sender.user = result;
                    sender.uploadUserAvatar();
                } else {
                    baseView.onRegisterFailed(exception);
                }
            }
        }
    }

    private static class UploadAvatarCallback extends RefCallback<RegisterPresenterImpl, String> {
        public UploadAvatarCallback(RegisterPresenterImpl presenter) {
            super(presenter);
        }

        @Override
        protected void onCall(RegisterPresenterImpl sender, String avatarUrl, String exception) {
            if (sender != null && !sender.isDestroyed()) {
                sender.getBaseView().dismissProgress();
                // Success is judged by a null exception, not by the URL. On an error only a toast
                // is shown and the profile is not sent.
                if (exception == null) {
                    // Adding the URL to the map sends it together with the other profile fields in
                    // a single update.
                    sender.userInfoMap.put("avatar", avatarUrl);
                    sender.updateUserInfo();
                } else {
                    sender.getBaseView().toast(exception);
                }
            }
        }
    }

    private class UpdateUserInfoCallback extends RefCallback<RegisterPresenterImpl, Boolean> {
        public UpdateUserInfoCallback(RegisterPresenterImpl presenter) {
            super(presenter);
        }

        @Override
        protected void onCall(RegisterPresenterImpl sender, Boolean result, String exception) {
            if (sender != null && !sender.isDestroyed()) {
                RegisterView baseView = sender.getBaseView();
                baseView.dismissProgress();
                // Only the exception decides the outcome; the Boolean result is not read.
                if (exception != null) {
                    baseView.onRegisterFailed(exception);
                } else {
                    // The filled flag is set before navigation, through a fresh manager instance
                    // rather than the presenter's own.
                    new AuthenticationManagerImpl().setHostInfoFilled(true);
                    baseView.goMainView();
                }
            }
        }
    }
}
