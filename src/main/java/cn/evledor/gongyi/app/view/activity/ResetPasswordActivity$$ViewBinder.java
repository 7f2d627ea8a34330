/*
 * Wires ResetPasswordActivity to ButterKnife: bind looks up both password fields and the confirm
 * button by id, failing when any is absent, and routes confirm clicks to target.onClick. unbind
 * clears only the two fields.
 */
package cn.evledor.gongyi.app.view.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.evledor.gongyi.R;

public class ResetPasswordActivity$$ViewBinder<T extends ResetPasswordActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_new_pwd, "field 'tvNewPwd'");
    target.tvNewPwd = finder.castView(view, R.id.tv_new_pwd, "field 'tvNewPwd'");
    view = finder.findRequiredView(source, R.id.tv_new_pwd_again, "field 'tvNewPwdAgain'");
    target.tvNewPwdAgain = finder.castView(view, R.id.tv_new_pwd_again, "field 'tvNewPwdAgain'");
    view = finder.findRequiredView(source, R.id.btn_confirm, "method 'onClick'");
    // The debouncing listener drops extra clicks that arrive before it re-enables itself on the
    // main thread.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.tvNewPwd = null;
    target.tvNewPwdAgain = null;
  }
}
