/*
 * Attaches CreateProjectActivity's four text fields, tag layout and two image views to their
 * layout views by id, failing with the quoted name when a view is missing. Both image views also
 * get a debouncing click listener that calls the activity's no-argument onClick, so tapping either
 * one opens the image picker. unbind nulls the seven view fields but leaves the listeners on the
 * views.
 */
package cn.evledor.gongyi.app.view.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.evledor.gongyi.R;

import com.zhy.view.flowlayout.TagFlowLayout;

public class CreateProjectActivity$$ViewBinder<T extends cn.evledor.gongyi.app.view.activity.CreateProjectActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_title, "field 'etTitle'");
    target.etTitle = finder.castView(view, R.id.et_title, "field 'etTitle'");
    view = finder.findRequiredView(source, R.id.et_target_amount, "field 'etTargetAmount'");
    target.etTargetAmount = finder.castView(view, R.id.et_target_amount, "field 'etTargetAmount'");
    view = finder.findRequiredView(source, R.id.et_brief, "field 'etBrief'");
    target.etBrief = finder.castView(view, R.id.et_brief, "field 'etBrief'");
    view = finder.findRequiredView(source, R.id.et_desc, "field 'etDesc'");
    target.etDesc = finder.castView(view, R.id.et_desc, "field 'etDesc'");
    view = finder.findRequiredView(source, R.id.tag_layout, "field 'tagLayout'");
    target.tagLayout = finder.castView(view, R.id.tag_layout, "field 'tagLayout'");
    view = finder.findRequiredView(source, R.id.iv_add_post, "field 'ivAddPost' and method 'onClick'");
    target.ivAddPost = finder.castView(view, R.id.iv_add_post, "field 'ivAddPost'");
    // The debouncing listener ignores a repeat click that arrives right after another one, so a
    // double tap does not call onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick();
      }
    });
    // The same handler goes on the preview image, so tapping a cover that is already chosen lets
    // the user pick a replacement.
    view = finder.findRequiredView(source, R.id.iv_post, "field 'ivPost' and method 'onClick'");
    target.ivPost = finder.castView(view, R.id.iv_post, "field 'ivPost'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.etTitle = null;
    target.etTargetAmount = null;
    target.etBrief = null;
    target.etDesc = null;
    target.tagLayout = null;
    target.ivAddPost = null;
    target.ivPost = null;
  }
}
