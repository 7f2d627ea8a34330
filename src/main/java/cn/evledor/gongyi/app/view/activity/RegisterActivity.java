/*
 * Runs a three-step sign-up on one screen by toggling three panels: phone and password, SMS code,
 * then profile details. mStep records the visible panel, and backSpace, used by both the toolbar
 * and the system back key, steps back one panel or closes at the first. The checks here validate
 * input locally before calling the presenter. Moving forward happens through the public
 * goSmsCodeView and goProfileSettingView methods. Each profile dialog shows its value on screen,
 * keeps it to prefill the next opening and pushes it to the presenter, and the register button
 * then asks the presenter to finish. Requesting a code starts a 60-tick countdown on the
 * re-request button, and its Runnable is kept in the button's tag so it can be cancelled.
 */
package cn.evledor.gongyi.app.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.content.imagepicker.ImagePickerActivity;
import cn.evledor.gongyi.app.presenter.RegisterPresenter;
import cn.evledor.gongyi.app.presenter.impl.RegisterPresenterImpl;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.utils.DialogUtils;
import cn.evledor.gongyi.app.utils.InputUtils;
import cn.evledor.gongyi.app.utils.UserUtils;
import cn.evledor.gongyi.app.view.RegisterView;
import cn.evledor.gongyi.app.widget.OnActionListener;
import cn.evledor.gongyi.app.widget.OnDatePickerListener;
import cn.evledor.gongyi.app.widget.OnEditAdaptor;
import cn.evledor.gongyi.app.widget.Titlebar;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity<RegisterPresenter> implements RegisterView, View.OnClickListener {

    /**
     * Request code checked in onActivityResult to recognise the avatar picker's result.
     */
    private static final int REQUEST_PICK_AVATAR = 0x01;
    private static final int REQUEST_CUT_AVATAR = 0x02;

    private View mLlPhoneAndPwdPanel, mLlSmsCodePanel, mLlProfileSettingPanel;

    private EditText mEtPhone, mEtPassword, mEtSmsCode;
    private TextView mBtnReReqSmsCode;

    private ImageView mIvAvatar;
    private TextView mTvName, mTvGender, mTvBirthdate, mTvSign;

    /**
     * Last values the user submitted, used to prefill the name, sign and birthdate dialogs; null
     * until the first submit.
     */
    private Calendar mOldBirthdate;
    private String mOldName, mOldSign;

    /**
     * 0 shows the phone and password panel, 1 the SMS code panel and 2 the profile panel;
     * backSpace reads it to choose where back goes.
     */
    private int mStep = 0;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_register;
    }

    @Override
    protected RegisterPresenter onInitPresenter() {
        return new RegisterPresenterImpl(this);
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.setTitle(R.string.register);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backSpace();
            }
        });
    }

    private void backSpace() {
        // Step 0 closes the screen, step 1 returns to phone and password, step 2 returns to the
        // SMS code panel.
        if (mStep == 0) {
            finish();
        } else if (mStep == 1) {
            goUserNameAndPwdView();
        } else if (mStep == 2) {
            goSmsCodeView();
        }
    }

    @Override
    public void onBackPressed() {
        // Routed through backSpace so the system back key steps back one panel instead of leaving
        // the whole flow.
        backSpace();
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        mLlPhoneAndPwdPanel = findViewById(R.id.ll_pwd_and_phone_panel);
        mLlSmsCodePanel = findViewById(R.id.ll_sms_code_panel);
        mLlProfileSettingPanel = findViewById(R.id.ll_profile_setting_panel);

        // user name & pwd
        mEtPhone = (EditText) mLlPhoneAndPwdPanel.findViewById(R.id.et_phone);
        mEtPassword = (EditText) mLlPhoneAndPwdPanel.findViewById(R.id.et_password);
        View btnReqSmsCode = mLlPhoneAndPwdPanel.findViewById(R.id.btn_request_sms_code);
        btnReqSmsCode.setOnClickListener(this);

        // sms code
        mEtSmsCode = (EditText) mLlSmsCodePanel.findViewById(R.id.et_sms_code);
        mBtnReReqSmsCode = (TextView) mLlSmsCodePanel.findViewById(R.id.tv_re_request_sms_code);
        View btnVerifySmsCode = mLlSmsCodePanel.findViewById(R.id.btn_verify_sms_code);
        mBtnReReqSmsCode.setOnClickListener(this);
        btnVerifySmsCode.setOnClickListener(this);

        // user profile
        mIvAvatar = (ImageView) mLlProfileSettingPanel.findViewById(R.id.iv_avatar);
        View llName = mLlProfileSettingPanel.findViewById(R.id.ll_name);
        mTvName = (TextView) llName.findViewById(R.id.tv_name);
        View llGender = mLlProfileSettingPanel.findViewById(R.id.ll_gender);
        mTvGender = (TextView) llGender.findViewById(R.id.tv_gender);
        View llBirthdate = mLlProfileSettingPanel.findViewById(R.id.ll_birthdate);
        mTvBirthdate = (TextView) llBirthdate.findViewById(R.id.tv_birthdate);
        View llSign = mLlProfileSettingPanel.findViewById(R.id.ll_sign);
        mTvSign = (TextView) llSign.findViewById(R.id.tv_sign);
        View btnRegister = mLlProfileSettingPanel.findViewById(R.id.btn_register);

        mIvAvatar.setOnClickListener(this);
        llName.setOnClickListener(this);
        llGender.setOnClickListener(this);
        llBirthdate.setOnClickListener(this);
        llSign.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btn_request_sms_code) { // step 1 user name & pwd
            checkAndRequestSmsCode();
        } else if (vId == R.id.tv_re_request_sms_code) {
            // Re-requesting runs the same validation as the first request, so the phone and
            // password from step one must still be valid.
            checkAndRequestSmsCode();
        } else if (vId == R.id.btn_verify_sms_code) { // step 2 sms code
            checkAndVerifySmsCode();
        } else if (vId == R.id.iv_avatar) { // step 3 profile setting
            ImagePickerActivity.pickSingleImage(this, REQUEST_PICK_AVATAR);
        } else if (vId == R.id.ll_name) {
            showNameInput();
        } else if (vId == R.id.ll_gender) {
            showGenderPicker();
        } else if (vId == R.id.ll_birthdate) {
            showBirthdatePicker();
        } else if (vId == R.id.ll_sign) {
            showSignInput();
        } else if (vId == R.id.btn_register) {
            InputUtils.dismissInputMethod(this);
            getPresenter().registerUserFinally();
        }
    }

    private void checkAndRequestSmsCode() {
        InputUtils.dismissInputMethod(this);
        String phone = mEtPhone.getText().toString();
        String password = mEtPassword.getText().toString();
        // Checks run in order and stop at the first failure: phone format, empty password, then
        // length below 6, e.g. "12345" is rejected.
        if (!CommonUtils.isValidMobile(phone)) {
            toast("不合法的手机号");
        } else if (TextUtils.isEmpty(password)) {
            toast("密码不能为空");
        } else if (password.length() < 6) {
            toast("密码必须是6-18位");
        } else {
            getPresenter().requestSmsCode(phone, password);
            // The countdown starts as soon as the request is handed to the presenter;
            // onSmsCodeRequestFailed stops it again so the user can retry at once.
            startCountdown();
        }
    }

    private void checkAndVerifySmsCode() {
        InputUtils.dismissInputMethod(this);
        // A code of any other length, e.g. "123", is rejected here without calling the presenter.
        if (mEtSmsCode.getText().length() == 4) { // 4位验证码
            getPresenter().verifySmsCode(mEtSmsCode.getText().toString());
        } else {
            toast("验证码错误");
        }
    }

    private void showSignInput() {
        DialogUtils.showTopEditDialog(this, "签名", mOldSign, "140字以内", new OnEditAdaptor() {
            @Override
            public boolean onEdit(String oldStr, String newStr) {
                // Accepts the edited text only while it is at most 140 characters long.
                return newStr.length() <= 140;
            }

            @Override
            public void onSubmit(String value) {
                mTvSign.setText(value);
                mOldSign = value;
                // The presenter receives the sign text as submitted, with no trimming.
                getPresenter().setProfileSign(value);
            }
        });
    }

    private void showBirthdatePicker() {
        Calendar initCal = mOldBirthdate;
        // Without an earlier pick, the dialog opens 22 years before today.
        if (initCal == null) {
            initCal = Calendar.getInstance();
            initCal.add(Calendar.YEAR, -22);
        }
        DialogUtils.showDatePickerDialog(this, "选择生日", initCal, new OnDatePickerListener() {
            @Override
            public void onDatePicked(Calendar pickedCal) {
                Date pickedCalTime = pickedCal.getTime();
                // Only the computed age reaches the presenter and the label; the full Calendar is
                // kept just to reopen the picker at the same date.
                int age = UserUtils.getAge(pickedCalTime);
                mTvBirthdate.setText(String.format(Locale.getDefault(), "%d岁", age));
                mOldBirthdate = pickedCal;
                getPresenter().setProfileAge(age);
            }
        });
    }

    private void showGenderPicker() {
        DialogUtils.showBottomDialog(this, R.array.gender_options, new OnActionListener() {
            @Override
            public void onAction(View v, int actionIndex) {
                // Index 0 shows the male label and any other index shows female; the presenter
                // receives index plus one, so 0 becomes 1 and 1 becomes 2.
                mTvGender.setText(actionIndex == 0 ? R.string.gender_male : R.string.gender_female);
                getPresenter().setProfileGender(actionIndex + 1);
            }
        });
    }

    private void showNameInput() {
        DialogUtils.showTopEditDialog(this, "姓名", mOldName, "未设置", new OnEditAdaptor() {
            @Override
            public boolean onEdit(String oldStr, String newStr) {
                // A name may not contain a line break and may be at most 18 characters long.
                return !newStr.contains("\n") && newStr.length() <= 18;
            }

            @Override
            public void onSubmit(String value) {
                mTvName.setText(value);
                mOldName = value;
                getPresenter().setProfileName(value);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_PICK_AVATAR) {
            // Only the first returned path is used, since the single-image picker was requested.
            String avatarPath = ImagePickerActivity.resolveData(data).get(0);
            getPresenter().setProfileAvatarPath(avatarPath);
            // The presenter receives the local path; the preview is loaded from the same path.
            ImageDisplay.showPath(mIvAvatar, avatarPath);
        }
    }

    @Override
    protected void onViewDidLoad() {
        // Every fresh load starts at step 0 with only the phone and password panel visible.
        goUserNameAndPwdView();
    }

    @Override
    public void goSmsCodeView() {
        mLlPhoneAndPwdPanel.setVisibility(View.GONE);
        mLlSmsCodePanel.setVisibility(View.VISIBLE);
        mLlProfileSettingPanel.setVisibility(View.GONE);

        // The step is updated after the panels so that a later back press returns to the phone and
        // password panel.
        mStep = 1;
    }

    @Override
    public void goProfileSettingView() {
        mLlPhoneAndPwdPanel.setVisibility(View.GONE);
        mLlSmsCodePanel.setVisibility(View.GONE);
        mLlProfileSettingPanel.setVisibility(View.VISIBLE);

        // From step 2, back returns to the SMS code panel.
        mStep = 2;
    }

    /* private method */

    private void startCountdown() {
        // A countdown still running is stopped first. The button stays disabled until the
        // countdown reaches zero.
        stopCountdown();
        mBtnReReqSmsCode.setEnabled(false);
        Runnable countdown = new Runnable() {
            // Each Runnable has its own counter; because it is decremented before display, the
            // labels run from 59 down to 0, about 59 seconds in total.
            private int count = 60;

            @Override
            public void run() {
                mBtnReReqSmsCode.setText(getString(R.string.re_request_sms, --count));
                // At zero the countdown stops, which re-enables the button, restores its label and
                // clears the tag. Otherwise the next tick is posted 1000ms later.
                if (count == 0) {
                    stopCountdown();
                } else {
                    mBtnReReqSmsCode.postDelayed(this, 1000);
                }
            }
        };
        // The first tick runs at once and shows 59; starting at 60 it cannot reach zero in this
        // call, so stopCountdown is not reached before the tag below is set.
        countdown.run();
        // The Runnable is stored in the button's tag so that stopCountdown can remove its pending
        // tick.
        mBtnReReqSmsCode.setTag(countdown);
    }

    private void stopCountdown() {
        // The pending tick is removed, and the button is re-enabled with its label restored.
        if (mBtnReReqSmsCode.getTag() != null) {
            Runnable countdown = (Runnable) mBtnReReqSmsCode.getTag();
            mBtnReReqSmsCode.removeCallbacks(countdown);
            mBtnReReqSmsCode.setEnabled(true);
            mBtnReReqSmsCode.setText(R.string.re_request_sms_code);
            mBtnReReqSmsCode.setTag(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes any pending tick so the Runnable stops posting to this activity's button after
        // it is destroyed.
        stopCountdown();
        super.onDestroy();
    }

    @Override
    public void onSmsCodeRequestFailed() {
        stopCountdown();
    }

    @Override
    public void onSmsCodeVerifyFailed() {
        toast("验证码错误");
    }

    @Override
    public void onRegisterFailed(String errorInfo) {
        toast(errorInfo);
    }

    @Override
    public void goMainView() {
        // NEW_TASK with CLEAR_TASK makes MainActivity the root of a fresh task, removing this
        // screen and everything under it from the back stack.
        showActivity(MainActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, null, true);
    }

    private void goUserNameAndPwdView() {
        mLlPhoneAndPwdPanel.setVisibility(View.VISIBLE);
        mLlSmsCodePanel.setVisibility(View.GONE);
        mLlProfileSettingPanel.setVisibility(View.GONE);

        mStep = 0;
    }
}
