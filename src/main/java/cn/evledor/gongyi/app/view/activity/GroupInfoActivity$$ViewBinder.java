/*
 * Butter Knife binder for GroupInfoActivity. bind finds each view by id in source, casts it and
 * assigns it to a package-private field of the target. It also attaches debounced click listeners
 * that forward both button clicks to target.onClick. unbind nulls the same six fields.
 */
package cn.evledor.gongyi.app.view.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.widget.PhotoLayout;

public class GroupInfoActivity$$ViewBinder<T extends GroupInfoActivity> implements ButterKnife.ViewBinder<T>
{

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source)
  {
    View view;
    // findRequiredView fails when the id is missing from source; the quoted text names the field
    // or method in that error.
    view = (View) finder.findRequiredView(source, R.id.tv_group_id, "field 'tvGroupId'");
    target.tvGroupId = (TextView) finder.castView(view, R.id.tv_group_id, "field 'tvGroupId'");
    view = (View) finder.findRequiredView(source, R.id.tv_members, "field 'tvMembers'");
    target.tvMembers = (TextView) finder.castView(view, R.id.tv_members, "field 'tvMembers'");
    view = (View) finder.findRequiredView(source, R.id.tv_name, "field 'tvName'");
    target.tvName = (TextView) finder.castView(view, R.id.tv_name, "field 'tvName'");
    view = (View) finder.findRequiredView(source, R.id.tv_description, "field 'tvDescription'");
    target.tvDescription = (TextView) finder.castView(view, R.id.tv_description, "field 'tvDescription'");
    view = (View) finder.findRequiredView(source, R.id.photo_layout, "field 'photoLayout'");
    target.photoLayout = (PhotoLayout) finder.castView(view, R.id.photo_layout, "field 'photoLayout'");
    view = (View) finder.findRequiredView(source, R.id.btn_quit, "field 'btnQuit' and method 'onClick'");
    target.btnQuit = (Button) finder.castView(view, R.id.btn_quit, "field 'btnQuit'");
    // Both listeners call the same onClick, which tells the buttons apart by view id.
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.onClick(v);
      }
    });
    // btn_clear_message has no field, only a click handler, so unbind has nothing to null for it.
    view = (View) finder.findRequiredView(source, R.id.btn_clear_message, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind(T target)
  {
    // Only the field references are cleared; the listeners set in bind stay on the views.
    target.tvGroupId = null;
    target.tvMembers = null;
    target.tvName = null;
    target.tvDescription = null;
    target.photoLayout = null;
    target.btnQuit = null;
  }
}
