/*
 * Lets the user sign in with a mobile number and password, or go to the find-password or register
 * screens. Input is checked locally before LoginPresenterImpl performs the login. The presenter
 * reports back through the LoginView methods: goMainView on success or onLoginFailed with an error
 * text.
 */
package cn.evledor.gongyi.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.presenter.LoginPresenter;
import cn.evledor.gongyi.app.presenter.impl.LoginPresenterImpl;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.utils.InputUtils;
import cn.evledor.gongyi.app.view.LoginView;
import cn.evledor.gongyi.app.widget.Titlebar;

public class LoginActivity extends BaseActivity<LoginPresenter> implements LoginView, View.OnClickListener {

    private EditText mEtPhone;
    private EditText mEtPassword;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_login;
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
        toolbar.setTitle(R.string.sign_in);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        mEtPhone        = (EditText) findViewById(R.id.et_phone);
        mEtPassword     = (EditText) findViewById(R.id.et_password);
        View v = findViewById(R.id.btn_login);
        assert v != null;
        // One listener, this activity, serves all three buttons, and onClick dispatches on the
        // view id.
        v.setOnClickListener(this);
        v = findViewById(R.id.btn_find_pwd);
        assert v != null;
        v.setOnClickListener(this);
        v = findViewById(R.id.btn_register);
        assert v != null;
        v.setOnClickListener(this);
    }

    @Override
    protected LoginPresenter onInitPresenter() {
        return new LoginPresenterImpl(this);
    }

    @Override
    protected void onViewDidLoad() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                checkAndLogin();
                break;
            case R.id.btn_find_pwd:
                showActivity(FindPasswordActivity.class, true);
                break;
            case R.id.btn_register:
                showActivity(RegisterActivity.class, true);
                break;
        }
    }

    private void checkAndLogin() {
        // The keyboard is closed before validating so the toasts that follow are not hidden behind
        // it.
        InputUtils.dismissInputMethod(this);
        String phone    = mEtPhone.getText().toString();
        String pwd      = mEtPassword.getText().toString();
        // The checks run in order and the first failure wins. A valid number with password "12345"
        // passes the first two checks and is rejected by the length check, so only input passing
        // all three reaches the presenter.
        if (!CommonUtils.isValidMobile(phone)) {
            toast("不合法的手机号");
        } else if (TextUtils.isEmpty(pwd)) {
            toast("密码不能为空");
        } else if (pwd.length() < 6) {
            toast("密码必须是6-18位");
        } else {
            getPresenter().login(phone, pwd);
        }
    }

    @Override
    public void goMainView() {
        // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task and drops the
        // existing back stack, so Back from the main screen cannot return to login.
        showActivity(MainActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, null, true);
    }

    @Override
    public void onLoginFailed(String error) {
        toast(error);
    }
}
