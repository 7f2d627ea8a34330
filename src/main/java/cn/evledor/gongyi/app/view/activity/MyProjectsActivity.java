/*
 * Lists the user's own projects, opens a project's detail screen on tap, and offers a retry button
 * when loading fails. loadProjects shows a progress dialog and asks ProjectManagerImpl for the
 * projects. GetMyProjectsCallback then dismisses the progress, fills the adapter or toasts, and
 * shows or hides the retry button.
 */
package cn.evledor.gongyi.app.view.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.manager.ProjectManager;
import cn.evledor.gongyi.app.manager.impl.ProjectManagerImpl;
import cn.evledor.gongyi.app.model.Project;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.view.adapter.ProjectAdapter;
import cn.evledor.gongyi.app.widget.Titlebar;

import java.util.List;

public class MyProjectsActivity extends BaseActivity<Void> {

    private ProjectAdapter adapter ;
    private View btnRetry ;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_my_projects;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(R.string.my_projects);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        ListView lv = (ListView) findViewById(R.id.lv_projects);
        assert lv != null;
        lv.setAdapter(adapter = new ProjectAdapter());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle b = new Bundle();
                // The list has no header, so the position indexes the adapter directly. The tapped
                // Project is passed as a Parcelable under ProjectDetailActivity.INTENT_PROJECT.
                b.putParcelable(ProjectDetailActivity.INTENT_PROJECT, adapter.getItem(position));
                showActivity(ProjectDetailActivity.class, b, false);
            }
        });
        btnRetry = findViewById(R.id.btn_retry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden before reloading; the callback shows it again only if this
                // attempt fails too.
                btnRetry.setVisibility(View.GONE);
                loadProjects();
            }
        });
    }

    @Override
    protected void onViewDidLoad() {
        loadProjects();
    }

    private void loadProjects() {
        // Every load shows the progress dialog, and each callback that reaches the activity
        // dismisses it.
        showProgress(R.string.loading);
        ProjectManager pMgr = new ProjectManagerImpl();
        pMgr.getMyProjects(new GetMyProjectsCallback(this));
    }

    private static class GetMyProjectsCallback extends RefCallback<MyProjectsActivity, List<Project>> {

        public GetMyProjectsCallback(MyProjectsActivity activity) {
            super(activity);
        }

        @Override
        protected void onCall(MyProjectsActivity sender, List<Project> result, String exception) {
            // A result arriving after the activity is gone or closing is ignored, and the progress
            // is not dismissed in that case.
            if (sender == null || sender.isFinishing()) {
                return;
            }
            sender.dismissProgress();
            if (exception == null) {
                // An empty result only toasts and does not call setData, so rows from an earlier
                // load would stay visible.
                if (CommonUtils.isEmpty(result)) {
                    sender.toast("空空如也");
                } else {
                    sender.adapter.setData(result);
                }
                sender.btnRetry.setVisibility(View.GONE);
            } else {
                sender.toast(exception);
                sender.btnRetry.setVisibility(View.VISIBLE);
            }
        }
    }
}
