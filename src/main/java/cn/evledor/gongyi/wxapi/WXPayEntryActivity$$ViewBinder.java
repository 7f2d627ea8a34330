/*
 * Wires the payment result activity's icon and text fields to their layout views by id, and clears
 * both fields again on unbind.
 */
package cn.evledor.gongyi.wxapi;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.evledor.gongyi.R;

@SuppressWarnings({"unchecked", "ConstantConditions"})
public class WXPayEntryActivity$$ViewBinder<T extends WXPayEntryActivity> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the id is missing from the
    // source, so both views must exist in the layout.
    view = finder.findRequiredView(source, R.id.iv_pay_complete, "field 'ivPayComplete'");
    target.ivPayComplete = finder.castView(view, R.id.iv_pay_complete, "field 'ivPayComplete'");
    view = finder.findRequiredView(source, R.id.tv_pay_result, "field 'tvPayResult'");
    target.tvPayResult = finder.castView(view, R.id.tv_pay_result, "field 'tvPayResult'");
  }

  @Override public void unbind(T target) {
    target.ivPayComplete = null;
    target.tvPayResult = null;
  }
}
