/*
 * Looks up each view that WelfareItemDetailActivity needs by resource id, casts it and stores it
 * in the matching field of the target, then routes donate-button taps to the activity's onClick.
 * unbind clears the same seven fields, so the activity stops holding the views.
 */
package cn.evledor.gongyi.app.view.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.evledor.gongyi.R;

public class WelfareItemDetailActivity$$ViewBinder<T extends WelfareItemDetailActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error that quotes this description if the layout has no view
    // with this id, so a renamed id shows up as soon as the screen opens.
    view = (View) finder.findRequiredView(source, R.id.tv_title, "field 'tvTitle'");
    target.tvTitle = (TextView) finder.castView(view, R.id.tv_title, "field 'tvTitle'");
    view = (View) finder.findRequiredView(source, R.id.tv_time, "field 'tvTime'");
    target.tvTime = (TextView) finder.castView(view, R.id.tv_time, "field 'tvTime'");
    view = (View) finder.findRequiredView(source, R.id.tv_brief, "field 'tvBrief'");
    target.tvBrief = (TextView) finder.castView(view, R.id.tv_brief, "field 'tvBrief'");
    view = (View) finder.findRequiredView(source, R.id.tv_usage, "field 'tvUsage'");
    target.tvUsage = (TextView) finder.castView(view, R.id.tv_usage, "field 'tvUsage'");
    view = (View) finder.findRequiredView(source, R.id.tv_usage_label, "field 'tvUsageLabel'");
    target.tvUsageLabel = (TextView) finder.castView(view, R.id.tv_usage_label, "field 'tvUsageLabel'");
    view = (View) finder.findRequiredView(source, R.id.web_description, "field 'webDescription'");
    target.webDescription = (WebView) finder.castView(view, R.id.web_description, "field 'webDescription'");
    // The description names both the field and the method because this one donate view is stored
    // and also gets the click handler.
    view = (View) finder.findRequiredView(source, R.id.btn_donate, "field 'btnDonate' and method 'onClick'");
    target.btnDonate = (Button) finder.castView(view, R.id.btn_donate, "field 'btnDonate'");
    // The debouncing listener drops rapid repeat taps, so one burst of taps calls onClick only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // unbind nulls exactly the fields that bind set; a new bound view needs a line in both
    // methods.
    target.tvTitle = null;
    target.tvTime = null;
    target.tvBrief = null;
    target.tvUsage = null;
    target.tvUsageLabel = null;
    target.webDescription = null;
    target.btnDonate = null;
  }
}
