/*
 * Shows the signed-in user's accumulated hours and a list of that user's welfare activities, with
 * a button that opens CreateWelfareActivity. On load it first shows the cached hours from
 * User.getHost(), then asks UserManagerImpl for fresh user info and WelfareManagerImpl for the
 * activity list. Both replies arrive through static RefCallback subclasses that write back into
 * this activity. It stays registered on the default EventBus from onCreate to onDestroy and
 * repeats both requests whenever a UINewWelfareActivityCreateEvent is posted.
 */
package cn.evledor.gongyi.app.view.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.event.UINewWelfareActivityCreateEvent;
import cn.evledor.gongyi.app.manager.UserManager;
import cn.evledor.gongyi.app.manager.WelfareManager;
import cn.evledor.gongyi.app.manager.impl.UserManagerImpl;
import cn.evledor.gongyi.app.manager.impl.WelfareManagerImpl;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.model.WelfareActivity;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.view.adapter.WelfareActivityAdapter;
import cn.evledor.gongyi.app.widget.Titlebar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MyWelfareDurationActivity extends BaseActivity<Void> {

    /**
     * Created in onInitView and filled only by GetCallback, whose setData call replaces the whole
     * list each time.
     */
    private WelfareActivityAdapter adapter;

    /**
     * Assigned by ButterKnife.bind in onInitView through the matching view binder, so these fields
     * are null before that call.
     */
    @Bind(R.id.tv_duration) TextView tvDuration;
    @Bind(R.id.lv_welfare_presences) ListView lvWelfarePresences;
    @Bind(R.id.btn_record) Button btnRecord;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_my_welfare_duration;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.arrowAsBack(this, "公益时长");
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        // Must run before btnRecord and lvWelfarePresences are used below, since they are unset
        // until binding.
        ButterKnife.bind(this);
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActivity(CreateWelfareActivity.class, false);
            }
        });
        lvWelfarePresences.setAdapter(adapter = new WelfareActivityAdapter());
    }

    @Override
    protected void onViewDidLoad() {
        // Cached hours are shown at once so the text is filled while the fresh user info request
        // is still running.
        fillDuration(User.getHost().getHours());
        UserManager uMgr = new UserManagerImpl();
        uMgr.getMyInfo(User.getHost().getAccess_token(), new UserCallback(this));
        WelfareManager wMgr = new WelfareManagerImpl();
        wMgr.getMyWelfareActivities(new GetCallback(this));
    }

    private void fillDuration(String hours) {
        // Null hours render as "0.0小时"; a value of "3.5" renders as "3.5小时".
        String s = hours == null ? "0.0" : hours;
        tvDuration.setText(String.format("%s小时", s));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy ties event delivery to the activity's
        // lifetime; without the unregister the bus would keep this destroyed activity as a
        // subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The hours and the whole list are fetched again instead of inserting the new item locally.
     */
    @Subscribe public void onEvent(UINewWelfareActivityCreateEvent event) {
        new UserManagerImpl().getMyInfo(User.getHost().getAccess_token(), new UserCallback(this));
        WelfareManager wMgr = new WelfareManagerImpl();
        wMgr.getMyWelfareActivities(new GetCallback(this));
    }

    /**
     * Being a static class, it carries no implicit reference to the activity; the activity goes to
     * RefCallback's constructor and comes back as sender in onCall.
     */
    private static class UserCallback extends RefCallback<MyWelfareDurationActivity, User> {
        public UserCallback(MyWelfareDurationActivity activity) {
            super(activity);
        }

        @Override
        protected void onCall(
                MyWelfareDurationActivity sender, User result, String exception) {
            // Replies that arrive after the activity is gone or finishing are dropped. On error
            // the displayed hours stay as they were and nothing is shown to the user.
            if (sender == null || sender.isFinishing()) return;
            if (exception == null) {
                sender.fillDuration(result.getHours());
            }
        }
    }

    private static class GetCallback extends RefCallback<MyWelfareDurationActivity, List<WelfareActivity>> {
        public GetCallback(MyWelfareDurationActivity activity) {
            super(activity);
        }

        @Override
        protected void onCall(MyWelfareDurationActivity sender, List<WelfareActivity> result, String exception) {
            if (sender == null || sender.isFinishing()) return;
            if (exception == null) {
                // An empty or null result shows a toast but is still passed to setData, so earlier
                // rows are replaced.
                if (CommonUtils.isEmpty(result)) sender.toast(R.string.empty_as_well);
                sender.adapter.setData(result);
            } else {
                // On error the existing list stays in place and only the message is shown.
                sender.toast(exception);
            }
        }
    }
}
