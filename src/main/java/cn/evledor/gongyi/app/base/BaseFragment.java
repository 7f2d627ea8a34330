/*
 * The fragment counterpart of the activity base. onCreateView inflates the subclass layout, looks
 * up an optional toolbar and runs onInitToolbar and then onInitView. The presenter is created
 * later, in onActivityCreated, and create, resume, pause and destroy are forwarded to it when it
 * is a BasePresenter. Progress calls go to the host's dialog when the host is a BaseActivity, and
 * otherwise to a dialog owned by the fragment. Navigation and toasts use the fragment's context. A
 * navigation that finishes closes the host activity. This class has no kick-out listener.
 */
package cn.evledor.gongyi.app.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.widget.Titlebar;

public abstract class BaseFragment<Presenter> extends Fragment implements BaseView {

    private ProgressDialog mProgressDialog;
    protected abstract int onInitLayout();
    
    private Titlebar mToolbar;
    
    public Titlebar getToolbar() {
        return mToolbar;
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(onInitLayout(), container, false);
        // Null when the layout has no R.id.toolbar view.
        mToolbar = (Titlebar) layout.findViewById(R.id.toolbar);
        onInitToolbar(mToolbar);
        onInitView(layout, savedInstanceState);
        return layout;
    }

    /**
     * Assigned in onActivityCreated, so getPresenter returns null during onCreateView,
     * onInitToolbar and onInitView.
     */
    private Presenter mPresenter;
    
    /**
     * Runs after onCreateView, so by the time onViewDidLoad is called, both the views and the
     * presenter exist.
     */
    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPresenter = onInitPresenter();
        if ((mPresenter != null) && (mPresenter instanceof BasePresenter)) {
            ((BasePresenter) mPresenter).onCreate();
        }
        onViewDidLoad();
    }

    @Override public void onDestroy() {
        // When the host is a BaseActivity, this closes the host's shared dialog, not one owned by
        // the fragment.
        dismissProgress();
        mProgressDialog = null;
        if ((mPresenter != null) && (mPresenter instanceof BasePresenter)) {
            ((BasePresenter) mPresenter).onDestroy();
        }
        super.onDestroy();
    }

    @Override public void onResume() {
        super.onResume();
        if ((mPresenter != null) && (mPresenter instanceof BasePresenter)) {
            ((BasePresenter) mPresenter).onResume();
        }
    }

    @Override public void onPause() {
        super.onPause();
        if ((mPresenter != null) && (mPresenter instanceof BasePresenter)) {
            ((BasePresenter) mPresenter).onPause();
        }
    }

    protected Presenter onInitPresenter() {
        return null;
    }
    
    public Presenter getPresenter() {
        return mPresenter;
    }
    
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        
    }
    
    protected void onInitView(View view, Bundle savedInstanceState) {
        
    }
    
    /**
     *  回调，当Activity生命周期执行完毕了，所有的Presenter已经创建了，View也已经创建了
     */
    protected void onViewDidLoad() {
        
    }

    @Override public void showProgress(String msg, boolean cancelable) {
        FragmentActivity activity = getActivity();
        // Delegating keeps one dialog per BaseActivity host, shared by the activity and its
        // fragments; mProgressDialog is created only for other hosts.
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            baseActivity.showProgress(msg, cancelable);
        } else {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(getContext());
                // 设置该对话框显示一个进度不明确的进度条
                mProgressDialog.setIndeterminate(true);
                // 强制使用反色背景
                mProgressDialog.setInverseBackgroundForced(true);
            }
            mProgressDialog.setMessage(msg);
            mProgressDialog.setCanceledOnTouchOutside(cancelable);
            mProgressDialog.setCancelable(cancelable);
            mProgressDialog.show();
        }
    }

    @Override public void showProgress(boolean cancelable) {
        showProgress(null, cancelable);
    }

    @Override public void showProgress(int msg, boolean cancelable) {
        showProgress(getString(msg), cancelable);
    }

    @Override public void showProgress(String msg) {
        showProgress(msg, true);
    }

    @Override public void showProgress(int msg) {
        // For example, showProgress(R.string.x) goes to getString, then showProgress(String), then
        // showProgress(String, true).
        showProgress(getString(msg));
    }

    @Override public void showProgress() {
        showProgress(true);
    }

    @Override public void dismissProgress() {
        // The same host check as in showProgress decides where the dialog is closed, so dismissing
        // reaches the dialog that was shown.
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            baseActivity.dismissProgress();
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Uses the same rules as the activity: -1 means no flags, and a null or empty bundle adds no
     * extras. Finishing goes through getActivity(), so the fragment must be attached.
     */
    @Override public void showActivity(Class<?> target, int flags, Bundle args, boolean finish) {
        Intent intent = new Intent(getContext(), target);
        if (flags != -1) {
            intent.setFlags(flags);
        }
        if ((args != null) && (!args.isEmpty())) {
            intent.putExtras(args);
        }
        startActivity(intent);

        if (finish) {
            getActivity().finish();
        }
    }

    @Override public void showActivity(Class<?> target, Bundle args, boolean finish) {
        showActivity(target, -1, args, finish);
    }

    @Override public void showActivity(Class<?> target, boolean finish) {
        showActivity(target, null, finish);
    }

    @Override public void goActivity(Class<?> target) {
        showActivity(target, true);
    }

    @Override public void toast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override public void toast(String string) {
        Toast.makeText(getContext(), string, Toast.LENGTH_SHORT).show();
    }

    @Override public void toastLong(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_LONG).show();
    }

    @Override public void toastLong(String string) {
        Toast.makeText(getContext(), string, Toast.LENGTH_LONG).show();
    }

    /**
     * getContext returns null while the fragment is not attached to a host.
     */
    @Override public Context getHostContext() {
        return getContext();
    }

}
