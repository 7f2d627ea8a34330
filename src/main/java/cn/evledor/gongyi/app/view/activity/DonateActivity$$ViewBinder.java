/*
 * Looks up the donate screen's amount field and pay button in the given source and assigns them to
 * the activity's fields; either lookup fails if its view is missing from the layout.
 */
package cn.evledor.gongyi.app.view.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import cn.evledor.gongyi.R;

public class DonateActivity$$ViewBinder<T extends DonateActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_donate_value, "field 'etDonateValue'");
    target.etDonateValue = finder.castView(view, R.id.et_donate_value, "field 'etDonateValue'");
    view = finder.findRequiredView(source, R.id.btn_wechat_pay, "field 'btnWechatPay'");
    target.btnWechatPay = finder.castView(view, R.id.btn_wechat_pay, "field 'btnWechatPay'");
  }

  /**
   * Only the two field references are cleared; the views themselves are left as they are.
   */
  @Override public void unbind(T target) {
    target.etDonateValue = null;
    target.btnWechatPay = null;
  }
}
