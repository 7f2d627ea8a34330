/*
 * Records a welfare activity from a title, a duration and content. The button handler validates
 * the three fields, parses the duration and calls WelfareManagerImpl.createWelfareActivity with a
 * CreateCallback. On success the callback closes the screen and posts a
 * UINewWelfareActivityCreateEvent on the default EventBus for any subscribers.
 */
package cn.evledor.gongyi.app.view.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.event.UINewWelfareActivityCreateEvent;
import cn.evledor.gongyi.app.manager.WelfareManager;
import cn.evledor.gongyi.app.manager.impl.WelfareManagerImpl;
import cn.evledor.gongyi.app.widget.Titlebar;

import org.greenrobot.eventbus.EventBus;

public class CreateWelfareActivity extends BaseActivity<Void> {
    @Bind(R.id.et_title) EditText etTitle;
    @Bind(R.id.et_duration) EditText etDuration;
    @Bind(R.id.et_content) EditText etContent;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_create_welfare_activity;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.arrowAsBack(this, "记录公益活动");
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btn_create_activity)
    public void onClick() {
        // The checks run in order, each with its own message: the title needs at least 3
        // characters, the duration must be non-empty and the content needs at least 10 characters.
        // Spaces count toward these lengths.
        if (etTitle.length() < 3) {
            toast("名称过短");
        } else if (etDuration.length() == 0) {
            toast("时长不能为空");
        } else if (etContent.length() < 10) {
            toast("内容描述过短");
        } else {
            WelfareManager wMgr = new WelfareManagerImpl();
            String title = etTitle.getText().toString();
            Double duration;
            try {
                // Double.valueOf accepts forms such as 1.5 or 2. Text it cannot parse, such as
                // abc, shows the same message as an empty duration, and nothing is sent.
                duration = Double.valueOf(etDuration.getText().toString());
            } catch (NumberFormatException e) {
                toast("时长不能为空");
                return;
            }
            String content = etContent.getText().toString();
            wMgr.createWelfareActivity(title, duration, content, new CreateCallback(this));
            // Progress is shown after the call is made. The callback closes it only on error,
            // because on success it finishes the activity instead.
            showProgress("正在创建，请稍后...");
        }
    }

    private static class CreateCallback extends RefCallback<CreateWelfareActivity, Void> {

        public CreateCallback(CreateWelfareActivity activity) {
            super(activity);
        }

        @Override
        protected void onCall(CreateWelfareActivity sender, Void result, String exception) {
            if (sender != null && !sender.isFinishing()) {
                if (exception == null) {
                    sender.toast("创建成功");
                    sender.finish();
                } else {
                    sender.dismissProgress();
                    sender.toast(exception);
                }
            }
            // The event is posted outside the sender check, so subscribers learn of a successful
            // creation even when this screen has already gone away.
            if (exception == null) {
                EventBus.getDefault().post(new UINewWelfareActivityCreateEvent());
            }
        }
    }
}
