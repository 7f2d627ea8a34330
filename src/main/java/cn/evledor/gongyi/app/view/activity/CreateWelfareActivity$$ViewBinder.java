/*
 * Attaches CreateWelfareActivity's title, duration and content fields to their layout views by id,
 * and wires the btn_create_activity button to the activity's onClick through a debouncing
 * listener. The button is looked up only to set the listener. The activity holds no field for it,
 * and unbind clears just the three text fields.
 */
package cn.evledor.gongyi.app.view.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.evledor.gongyi.R;

public class CreateWelfareActivity$$ViewBinder<T extends cn.evledor.gongyi.app.view.activity.CreateWelfareActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_title, "field 'etTitle'");
    target.etTitle = finder.castView(view, R.id.et_title, "field 'etTitle'");
    view = finder.findRequiredView(source, R.id.et_duration, "field 'etDuration'");
    target.etDuration = finder.castView(view, R.id.et_duration, "field 'etDuration'");
    view = finder.findRequiredView(source, R.id.et_content, "field 'etContent'");
    target.etContent = finder.castView(view, R.id.et_content, "field 'etContent'");
    // A missing button fails binding with the quoted method name.
    view = finder.findRequiredView(source, R.id.btn_create_activity, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.etTitle = null;
    target.etDuration = null;
    target.etContent = null;
  }
}
