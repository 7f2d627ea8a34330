/*
 * Shows the user's chat groups in a pull-to-refresh list, with a header button that opens group
 * creation and rows that open a group chat. Cached groups from GroupManagerImpl fill the list at
 * once, then a fetch replaces them. Every load result, cached or fetched, goes through
 * GetMyGroupsCallback, which updates the shared fields bLoading, lastRefreshTime, the adapter and
 * the empty/loading text. Group deletions posted on the default EventBus remove rows while the
 * activity is registered, from onCreate until onDestroy.
 */
package cn.evledor.gongyi.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.event.UIGroupDeleteEvent;
import cn.evledor.gongyi.app.manager.GroupManager;
import cn.evledor.gongyi.app.manager.impl.GroupManagerImpl;
import cn.evledor.gongyi.app.model.SimpleGroup;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.utils.TimeUtils;
import cn.evledor.gongyi.app.view.adapter.GroupAdapter;
import cn.evledor.gongyi.app.widget.Titlebar;
import cn.evledor.gongyi.app.widget.xlistview.XListView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GroupsActivity extends BaseActivity<Void> {

    private static final int REQUEST_CREATE_GROUP   = 1;

    private XListView lvGroups ;
    private TextView tvEmpty ;

    private GroupAdapter adapter ;

    /**
     * Set while a fetch is in flight so refreshGroups starts at most one request at a time; only
     * GetMyGroupsCallback clears it.
     */
    private boolean bLoading = false ;
    /**
     * Starts at construction time, so a pull before any successful fetch shows the activity's
     * start time as the last refresh.
     */
    private long lastRefreshTime = System.currentTimeMillis();

    @Override
    protected int onInitLayout() {
        return R.layout.activity_groups;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.setTitle(R.string.groups);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        final XListView lv = (XListView) findViewById(R.id.lv_groups);
        assert lv != null;
        View v = getLayoutInflater().inflate(R.layout.layout_groups_header, lv, false);
        v.findViewById(R.id.btn_create_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(GroupsActivity.this, CreateGroupActivity.class), REQUEST_CREATE_GROUP);
            }
        });
        lv.addHeaderView(v);
        lv.setAdapter(adapter = new GroupAdapter());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header inflated above takes list position 0, so row positions are shifted
                // down by the header count. With one header, tapping position 3 opens adapter item
                // 2, and tapping the header gives -1 and is ignored.
                position -= lv.getHeaderViewsCount();
                if (position >= 0) {
                    Bundle args = ChatActivity.groupArgs(adapter.getItem(position).getEasemob_group_id() + "");
                    showActivity(ChatActivity.class, args, true);
                }
            }
        });
        lv.setPullRefreshEnable(true);
        lv.setPullLoadEnable(false);
        lv.setXListViewListener(new XListView.SimpleXListViewListener() {
            @Override
            public void onRefresh() {
                // Shows the time of the previous successful refresh while the new one runs; the
                // callback updates it once the fetch succeeds.
                lv.setRefreshTime(TimeUtils.formatDateTime2Readable(lastRefreshTime).toString());
                refreshGroups();
            }
        });

        lvGroups = lv;
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
    }

    @Override
    protected void onViewDidLoad() {
        GroupManager gMgr = new GroupManagerImpl();
        List<SimpleGroup> groupList = gMgr.getLocalCachedGroups();
        // The cached list is handed to the same callback type used for fetched results, with no
        // error, so the rows appear before the network answers. An empty cache would show the
        // empty text until refreshGroups switches it back to the loading text.
        new GetMyGroupsCallback(this).call(groupList, null);
        refreshGroups();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from CreateGroupActivity reloads the list; a cancelled creation
        // leaves it untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CREATE_GROUP:
                    refreshGroups();
                    break;
            }
        }
    }

    private void refreshGroups() {
        // A pull-to-refresh during a running fetch starts nothing new; the running fetch's
        // callback still stops the refresh animation.
        if (!bLoading) {
            bLoading = true;
            // The empty text doubles as the loading indicator and is hidden when a non-empty list
            // arrives or the fetch fails.
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(R.string.loading);
            GroupManager gMgr = new GroupManagerImpl();
            gMgr.getMyGroups(new GetMyGroupsCallback(this));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(UIGroupDeleteEvent event) {
        // Rows are removed locally by their group id without refetching the list.
        adapter.removeGroup(event.emGroupId);
    }

    private static class GetMyGroupsCallback extends RefCallback<GroupsActivity, List<SimpleGroup>> {

        public GetMyGroupsCallback(GroupsActivity activity) {
            super(activity);
        }

        @Override
        protected void onCall(GroupsActivity sender, List<SimpleGroup> result, String exception) {
            // Results can arrive after the activity is gone or closing, so they are dropped
            // instead of touching its views.
            if (sender == null || sender.isFinishing()) {
                return;
            }
            sender.bLoading = false;
            sender.lvGroups.stopRefresh();
            // Any non-null error string counts as failure. In that case the adapter keeps its old
            // rows and only a toast asking the user to refresh and retry is shown.
            if (exception == null) {
                long now = System.currentTimeMillis();
                sender.lvGroups.setRefreshTime(TimeUtils.formatDateTime2Readable(now).toString());
                sender.lastRefreshTime = now;
                sender.adapter.setData(result);
                // An empty result keeps the text visible and swaps the loading message for the
                // empty message.
                if (CommonUtils.isEmpty(result)) {
                    sender.tvEmpty.setText(R.string.empty_as_well);
                } else {
                    sender.tvEmpty.setVisibility(View.GONE);
                }
            } else {
                sender.tvEmpty.setVisibility(View.GONE);
                sender.toast(exception + ", 请刷新重试");
            }
        }
    }
}
