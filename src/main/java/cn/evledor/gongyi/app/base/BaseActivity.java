/*
 * An abstract activity base that sets up the screen, drives an optional presenter and implements
 * the BaseView helpers for progress dialogs, navigation and toasts. onCreate calls its hooks in a
 * fixed order: layout, keyboard workaround, toolbar lookup, onInitToolbar, onInitView,
 * onInitPresenter, the presenter's onCreate, and finally onViewDidLoad. Presenter lifecycle calls
 * are forwarded only when the presenter is a BasePresenter. While resumed, the activity listens on
 * the default EventBus for a kick-out event; if it is the top activity, it shows a warning dialog,
 * and confirming or cancelling that dialog restarts the app at SplashActivity in a cleared task.
 */
package cn.evledor.gongyi.app.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.event.UIUserKickedOutInSelfPlatformEvent;
import cn.evledor.gongyi.app.utils.AndroidBug5497Workaround;
import cn.evledor.gongyi.app.view.activity.SplashActivity;
import cn.evledor.gongyi.app.widget.Titlebar;

import com.hyphenate.util.EasyUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseActivity<Presenter> extends AppCompatActivity implements BaseView {
    
    /**
     * A single instance is kept because the same object must be passed to both EventBus register
     * in onResume and unregister in onPause.
     */
    private final Object mOnKickOutListener = new OnKickOutListener();

    public class OnKickOutListener {
        /**
         * Runs for every resumed BaseActivity that receives the event, but the class-name check
         * below lets only the top activity build the dialog.
         */
        @Subscribe public void onEvent(UIUserKickedOutInSelfPlatformEvent event) {
            String topActivityName = EasyUtils.getTopActivityName(BaseActivity.this);
            if (TextUtils.equals(topActivityName, BaseActivity.this.getClass().getName())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getHostContext());
                builder.setTitle(R.string.warning);
                builder.setIcon(R.drawable.ease_login_error_icon);
                builder.setMessage("你的帐号异地登录，请检查是否是本人操作");
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // CLEAR_TASK together with NEW_TASK removes every activity in the task
                        // before SplashActivity starts, and finish=true also finishes this one.
                        showActivity(SplashActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, null, true);
                    }
                });
                // Cancelling, for example with back, takes the same route as the confirm button,
                // so closing the dialog still leads to the restart.
                builder.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        showActivity(SplashActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, null, true);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    private ProgressDialog mProgressDialog;
    /**
     * Layout resource id handed to setContentView at the start of onCreate; every subclass must
     * return one.
     */
    protected abstract int onInitLayout();
    
    private Titlebar mToolbar;
    
    /**
     * Stays null unless a subclass overrides onInitPresenter.
     */
    private Presenter mPresenter;
    
    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onInitLayout());
        AndroidBug5497Workaround.assistActivity(this);
        // Null when the layout has no R.id.toolbar view, so onInitToolbar and getToolbar can see
        // null.
        mToolbar = (Titlebar) findViewById(R.id.toolbar);
        onInitToolbar(mToolbar);
        onInitView(savedInstanceState);
        // Views are initialised before the presenter exists, and the presenter's onCreate, which
        // registers it on EventBus, runs before onViewDidLoad.
        mPresenter = onInitPresenter();
        if ((mPresenter != null) && (mPresenter instanceof BasePresenter)) {
            ((BasePresenter) mPresenter).onCreate();
        }
        onViewDidLoad();
    }
    
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        
    }
    
    protected void onInitView(Bundle savedInstanceState) {
        
    }
    
    protected Presenter onInitPresenter() {
        return null;
    }
    
    protected Titlebar getToolbar() {
        return mToolbar;
    }
    
    /**
     *  回调，当Activity生命周期执行完毕了，所有的Presenter已经创建了，View也已经创建了
     */
    protected void onViewDidLoad() {
        
    }

    protected Presenter getPresenter() {
        return mPresenter;
    }

    @Override protected void onDestroy() {
        // Closes any open dialog before the reference is dropped, so no dialog window outlives the
        // activity.
        dismissProgress();
        mProgressDialog = null;
        // BasePresenter.onDestroy also unregisters the presenter from EventBus.
        if ((mPresenter != null) && (mPresenter instanceof BasePresenter)) {
            ((BasePresenter) mPresenter).onDestroy();
        }
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();
        if ((mPresenter != null) && (mPresenter instanceof BasePresenter)) {
            ((BasePresenter) mPresenter).onResume();
        }
        // register
        EventBus.getDefault().register(mOnKickOutListener);
    }

    @Override protected void onPause() {
        super.onPause();
        if ((mPresenter != null) && (mPresenter instanceof BasePresenter)) {
            ((BasePresenter) mPresenter).onPause();
        }
        // unregister
        EventBus.getDefault().unregister(mOnKickOutListener);
    }

    /**
     * One ProgressDialog is created lazily and then reused; each call sets its message and
     * cancelability again before showing it.
     */
    @Override public void showProgress(String msg, boolean cancelable) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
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
    
    @Override public void showProgress(boolean cancelable) {
        showProgress(null, cancelable);
    }
    
    @Override public void showProgress(int msg, boolean cancelable) {
        showProgress(getString(msg), cancelable);
    }
    
    @Override public void showProgress(String msg) {
        showProgress(msg, true);
    }
    
    /**
     * For example, showProgress(R.string.x) goes to showProgress(int, true), then getString, then
     * showProgress(String, true).
     */
    @Override public void showProgress(int msg) {
        showProgress(msg, true);
    }
    
    @Override public void showProgress() {
        showProgress(true);
    }

    /**
     * Does nothing if no dialog was ever shown; the dialog object is kept so it can be reused.
     */
    @Override public void dismissProgress() {
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    /**
     * A flags value of -1 means no flags are set, and a null or empty bundle adds no extras. For
     * example, showActivity(X, -1, null, false) starts X plainly and leaves this activity open.
     */
    @Override public void showActivity(Class<?> target, int flags, Bundle args, boolean finish) {
        Intent intent = new Intent(this, target);
        if (flags != -1) {
            intent.setFlags(flags);
        }
        if ((args != null) && (!args.isEmpty())) {
            intent.putExtras(args);
        }
        startActivity(intent);

        // finish runs only after startActivity has been called.
        if (finish) finish();
    }
    
    @Override public void showActivity(Class<?> target, Bundle args, boolean finish) {
        showActivity(target, -1, args, finish);
    }
    
    @Override public void showActivity(Class<?> target, boolean finish) {
        showActivity(target, null, finish);
    }
    
    /**
     * goActivity(X) becomes showActivity(X, -1, null, true): it starts X with no flags or extras
     * and finishes this activity.
     */
    @Override public void goActivity(Class<?> target) {
        showActivity(target, true);
    }
    
    @Override public void toast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
    
    @Override public void toast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    @Override public void toastLong(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }
    
    @Override public void toastLong(String string) {
        Toast.makeText(this, string, Toast.LENGTH_LONG).show();
    }

    /**
     * The activity is its own context; the kick-out dialog builder gets its context here.
     */
    @Override public Context getHostContext() {
        return this;
    }

}
