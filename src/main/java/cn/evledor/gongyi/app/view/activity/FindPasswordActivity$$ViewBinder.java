/*
 * Binds the find-password screen's phone and SMS-code panels, inputs, tip text and re-request
 * button to the activity's fields. Clicks from the request, re-request and verify controls all go
 * to the activity's single onClick. Each lookup fails if its view is absent from the layout.
 */
package cn.evledor.gongyi.app.view.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.evledor.gongyi.R;

public class FindPasswordActivity$$ViewBinder<T extends FindPasswordActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_phone, "field 'etPhone'");
    target.etPhone = finder.castView(view, R.id.et_phone, "field 'etPhone'");
    view = finder.findRequiredView(source, R.id.ll_phone_panel, "field 'llPhonePanel'");
    target.llPhonePanel = finder.castView(view, R.id.ll_phone_panel, "field 'llPhonePanel'");
    view = finder.findRequiredView(source, R.id.et_sms_code, "field 'etSmsCode'");
    target.etSmsCode = finder.castView(view, R.id.et_sms_code, "field 'etSmsCode'");
    // The re-request control is both a field and a click source, so one lookup serves both the
    // cast and the listener.
    view = finder.findRequiredView(source, R.id.tv_re_request_sms_code, "field 'btnReRequestSmsCode' and method 'onClick'");
    target.btnReRequestSmsCode = finder.castView(view, R.id.tv_re_request_sms_code, "field 'btnReRequestSmsCode'");
    // DebouncingOnClickListener drops a rapid repeat tap, so a double tap does not call onClick
    // twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tv_sms_code_sent_tips, "field 'tvSmsCodeSentTips'");
    target.tvSmsCodeSentTips = finder.castView(view, R.id.tv_sms_code_sent_tips, "field 'tvSmsCodeSentTips'");
    view = finder.findRequiredView(source, R.id.ll_sms_code_panel, "field 'llSmsCodePanel'");
    target.llSmsCodePanel = finder.castView(view, R.id.ll_sms_code_panel, "field 'llSmsCodePanel'");
    // The request and verify buttons are only click sources, so no field is assigned for them.
    view = finder.findRequiredView(source, R.id.btn_request_sms_code, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_verify_sms_code, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Only the six fields are cleared; the click listeners set in bind stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.etPhone = null;
    target.llPhonePanel = null;
    target.etSmsCode = null;
    target.btnReRequestSmsCode = null;
    target.tvSmsCodeSentTips = null;
    target.llSmsCodePanel = null;
  }
}
