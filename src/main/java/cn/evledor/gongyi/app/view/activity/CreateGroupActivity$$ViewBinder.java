/*
 * Connects CreateGroupActivity's two text fields to the views with ids et_name and et_desc. bind
 * looks each one up in the source and casts it, failing with the quoted field name if the view is
 * absent. unbind clears both references afterwards.
 */
package cn.evledor.gongyi.app.view.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import cn.evledor.gongyi.R;

public class CreateGroupActivity$$ViewBinder<T extends cn.evledor.gongyi.app.view.activity.CreateGroupActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_name, "field 'etName'");
    target.etName = finder.castView(view, R.id.et_name, "field 'etName'");
    view = finder.findRequiredView(source, R.id.et_desc, "field 'etDesc'");
    target.etDesc = finder.castView(view, R.id.et_desc, "field 'etDesc'");
  }

  @Override public void unbind(T target) {
    target.etName = null;
    target.etDesc = null;
  }
}
