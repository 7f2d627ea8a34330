/*
 * Runs a two-step password recovery: the user enters a phone number and requests an SMS code, then
 * verifies the code, and the screen hands off to ResetPasswordActivity. Both panels live on one
 * screen, and bInSmsCodePanel records which one is visible so that back returns from the code
 * panel to the phone panel. A countdown on the re-request button starts with each request. It
 * stops when a request fails, when it runs out and when the activity is destroyed.
 */
package cn.evledor.gongyi.app.view.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.manager.AuthenticationManager;
import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.utils.InputUtils;
import cn.evledor.gongyi.app.widget.Titlebar;

public class FindPasswordActivity extends BaseActivity<Void> {
  @Bind(R.id.et_phone) EditText etPhone;
  @Bind(R.id.ll_phone_panel) LinearLayout llPhonePanel;
  @Bind(R.id.et_sms_code) EditText etSmsCode;
  @Bind(R.id.tv_re_request_sms_code) Button btnReRequestSmsCode;
  @Bind(R.id.tv_sms_code_sent_tips) TextView tvSmsCodeSentTips;
  @Bind(R.id.ll_sms_code_panel) LinearLayout llSmsCodePanel;
  /**
   * True while the SMS-code panel is shown; only goPhonePanel and goSmsCodePanel change it.
   */
  private boolean bInSmsCodePanel;


  @Override
  protected int onInitLayout() {
    return R.layout.activity_find_password;
  }

  @Override
  protected void onInitToolbar(@Nullable Titlebar toolbar) {
    assert toolbar != null;
    toolbar.arrowAsBack(this,R.string.find_password);
  }

  @Override
  protected void onInitView(Bundle savedInstanceState) {
    ButterKnife.bind(this);
    goPhonePanel();
  }

  @Override
  public void onBackPressed() {
    if (bInSmsCodePanel){
      goPhonePanel();
    }else{
      super.onBackPressed();
    }
  }

  void goPhonePanel(){
    bInSmsCodePanel = false;
    llPhonePanel.setVisibility(View.VISIBLE);
    llSmsCodePanel.setVisibility(View.GONE);
    // Clearing the code means that going back and requesting again starts with an empty code
    // field.
    etSmsCode.setText(null);
  }

  void goSmsCodePanel(String phone){
    bInSmsCodePanel = true;
    llPhonePanel.setVisibility(View.GONE);
    llSmsCodePanel.setVisibility(View.VISIBLE);
    tvSmsCodeSentTips.setText(getString(R.string.sms_code_sent_holder,phone));
  }

  /**
   * Both request controls share checkAndRequestSmsCode, so the first request and a re-request
   * behave the same.
   */
  @OnClick({R.id.btn_request_sms_code,R.id.tv_re_request_sms_code, R.id.btn_verify_sms_code})
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_request_sms_code:
        checkAndRequestSmsCode();
        break;
      case R.id.tv_re_request_sms_code:
          checkAndRequestSmsCode();
        break;
      case R.id.btn_verify_sms_code:
        checkAndVerifySmsCode();
        break;
    }
  }

  private void checkAndRequestSmsCode(){
    InputUtils.dismissInputMethod(this);
    String phone = etPhone.getText().toString().trim();
    if (!CommonUtils.isValidMobile(phone)){
      toast("不合法的手机号");
    }else{
      showProgress(R.string.operating);
      AuthenticationManager aMgr = new AuthenticationManagerImpl();
      aMgr.requestSmsCode(phone,new RequestSmsCodeCallback(this,phone));
      // The countdown starts as soon as the request is sent, before any reply, and
      // RequestSmsCodeCallback stops it if sending fails.
      startCountdown();
    }
  }

  private void checkAndVerifySmsCode(){
    InputUtils.dismissInputMethod(this);
    String smsCode = etSmsCode.getText().toString().trim();
    // Exactly four characters after trimming are accepted. The phone is read again from the hidden
    // phone panel's field, which keeps its text.
    if (smsCode.length() == 4) {
      String phone = etPhone.getText().toString().trim();
      AuthenticationManager aMgr = new AuthenticationManagerImpl();
      aMgr.verifySmsCode(phone,smsCode, new VerifySmsCodeCallback(FindPasswordActivity.this,phone));
    }else{
      toast("验证码错误");
    }
  }

  private static class VerifySmsCodeCallback extends RefCallback<FindPasswordActivity,Boolean>{
    private String phone;
    public VerifySmsCodeCallback(FindPasswordActivity activity, String phone) {
      super(activity);
      this.phone = phone;
    }

    @Override
    protected void onCall(FindPasswordActivity sender, Boolean result, String exception) {
      if (sender == null || sender.isFinishing()) return;
      sender.dismissProgress();
      if(result){
        sender.toast("验证成功, 请重新设置密码");
        // The verified phone is passed on, and this screen finishes so it does not stay behind the
        // reset screen.
        ResetPasswordActivity.reset(sender, phone);
        sender.finish();
      }else{
        sender.toast(exception);
      }
    }
  }

  private static class RequestSmsCodeCallback extends RefCallback<FindPasswordActivity,Boolean>{
    private String phone;
    public RequestSmsCodeCallback(FindPasswordActivity activity, String phone) {
      super(activity);
      this.phone = phone;
    }

    @Override
    protected void onCall(FindPasswordActivity sender, Boolean result, String exception) {
      if (sender == null) return;
      sender.dismissProgress();
      // On success the code panel opens with the phone in its tip. On failure the countdown is
      // cancelled so the button can be used at once.
      if (result){
        sender.toast("验证码发送成功");
        sender.goSmsCodePanel(phone);
      }else{
        sender.toast("获取验证码失败");
        sender.stopCountdown();
      }
    }
  }

  private void startCountdown() {
    // A countdown still running is stopped first.
    stopCountdown();
    btnReRequestSmsCode.setEnabled(false);
    Runnable countdown = new Runnable() {
      // run decrements before drawing, so the first label shows 59 and the button re-enables when
      // count reaches 0, about 59 seconds after the start.
      private int count = 60;

      @Override
      public void run() {
        Button btnReRequestSmsCode = FindPasswordActivity.this.btnReRequestSmsCode;
        btnReRequestSmsCode.setText(getString(R.string.re_request_sms, --count));
        if (count == 0) {
          stopCountdown();
        } else {
          btnReRequestSmsCode.postDelayed(this, 1000);
        }
      }
    };
    // The first tick runs synchronously, and later ticks are posted to the button every 1000 ms.
    countdown.run();
    // The runnable is kept in the button's tag so that stopCountdown can cancel the pending tick.
    btnReRequestSmsCode.setTag(countdown);
  }

  private void stopCountdown() {
    // A null tag means no countdown is pending. Stopping one re-enables the button and restores
    // its label.
    if (btnReRequestSmsCode.getTag() != null) {
      Runnable countdown = (Runnable) btnReRequestSmsCode.getTag();
      btnReRequestSmsCode.removeCallbacks(countdown);
      btnReRequestSmsCode.setEnabled(true);
      btnReRequestSmsCode.setText(R.string.re_request_sms_code);
      btnReRequestSmsCode.setTag(null);
    }
  }

  @Override
  protected void onDestroy() {
    // Removes a pending tick so it cannot touch the views after the activity is destroyed.
    stopCountdown();
    super.onDestroy();
  }
}
