/*
 * Wires the five views of WelfareFragment from its layout: bind looks up each id in the source and
 * casts it into the matching field, and unbind clears those fields again.
 */
package cn.evledor.gongyi.app.view.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import cn.evledor.gongyi.R;

public class WelfareFragment$$ViewBinder<T extends WelfareFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    // findRequiredView fails with the given field description when an id is absent, and castView
    // converts to the field's declared type, so a missing view fails at bind time.
    View view;
    view = finder.findRequiredView(source, R.id.ll_found1, "field 'llFound1'");
    target.llFound1 = finder.castView(view, R.id.ll_found1, "field 'llFound1'");
    view = finder.findRequiredView(source, R.id.ll_found2, "field 'llFound2'");
    target.llFound2 = finder.castView(view, R.id.ll_found2, "field 'llFound2'");
    view = finder.findRequiredView(source, R.id.ll_wish1, "field 'llWish1'");
    target.llWish1 = finder.castView(view, R.id.ll_wish1, "field 'llWish1'");
    view = finder.findRequiredView(source, R.id.ll_wish2, "field 'llWish2'");
    target.llWish2 = finder.castView(view, R.id.ll_wish2, "field 'llWish2'");
    view = finder.findRequiredView(source, R.id.vp_images, "field 'vpImages'");
    target.vpImages = finder.castView(view, R.id.vp_images, "field 'vpImages'");
  }

  @Override
  public void unbind(T target) {
    // Nulls every bound field, so code using these fields afterwards must run before unbind.
    target.llFound1 = null;
    target.llFound2 = null;
    target.llWish1 = null;
    target.llWish2 = null;
    target.vpImages = null;
  }
}
