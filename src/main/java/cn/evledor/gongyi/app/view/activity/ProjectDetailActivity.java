/*
 * Shows one charity project passed in through the INTENT_PROJECT extra, refreshes it through
 * ProjectManagerImpl, and lets the user donate from the toolbar menu. The project field is shared
 * state: it is read from the intent in onInitView, replaced by each successful fetch, and supplies
 * the id for both the refresh request and the donation screen. A donation that returns RESULT_OK
 * under REQUEST_DONATE triggers another fetch, so the raised amount shown is current.
 */
package cn.evledor.gongyi.app.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.manager.ProjectManager;
import cn.evledor.gongyi.app.manager.impl.ProjectManagerImpl;
import cn.evledor.gongyi.app.model.Project;
import cn.evledor.gongyi.app.widget.Titlebar;

public class ProjectDetailActivity extends BaseActivity<Void> {

    /**
     * Extra key under which callers put a Parcelable Project before starting this activity.
     */
    public static final String INTENT_PROJECT = "intent_project";

    private static final int REQUEST_DONATE = 1;

    private Project project;

    @Bind(R.id.iv_thumb) ImageView ivThumb;
    @Bind(R.id.tv_title) TextView tvTitle;
    @Bind(R.id.tv_target_amount) TextView tvTargetAmount;
    @Bind(R.id.tv_raised_amount) TextView tvRaisedAmount;
    @Bind(R.id.tv_description) TextView tvDescription;
    @Bind(R.id.tv_brief) TextView tvBrief;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_project_detail;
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
        toolbar.setTitle(R.string.project_info);
        toolbar.inflateMenu(R.menu.menu_join);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The project field is read at click time, so the id passed is the one from the
                // latest successful fetch.
                DonateActivity.donateProject(ProjectDetailActivity.this, project.id, REQUEST_DONATE);
                return true;
            }
        });
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        ButterKnife.bind(this);
        project = getIntent().getParcelableExtra(INTENT_PROJECT);
        // The copy from the intent is drawn at once so the screen is filled while the refresh is
        // pending.
        onProjectUpdated(project);
        refreshProject();
    }

    private void onProjectUpdated(Project project) {
        ImageDisplay.showUrl(ivThumb, project.thumb);
        tvTitle.setText(project.title);
        // Amounts are inserted with %s, so a target_amount of 5000 shows as "目标筹集资金: ¥5000".
        tvTargetAmount.setText(String.format("目标筹集资金: ¥%s", project.target_amount));
        tvRaisedAmount.setText(String.format("已筹集资金: ¥%s", project.raised_amount));
        tvBrief.setText(project.brief);
        tvDescription.setText(project.description);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled donations and other request codes do not trigger a refresh.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_DONATE) {
            refreshProject();
        }
    }

    private void refreshProject() {
        ProjectManager pMgr = new ProjectManagerImpl();
        // The reply goes to GetProjectCallback, which updates both the field and the views.
        pMgr.getProject(project.id, new GetProjectCallback(this));
    }

    private static class GetProjectCallback extends RefCallback<ProjectDetailActivity, Project> {

        public GetProjectCallback(ProjectDetailActivity activity) {
            super(activity);
        }

        @Override
        protected void onCall(ProjectDetailActivity sender, Project result, String exception) {
            if (sender == null || sender.isFinishing()) return;
            // A null result is treated as failure and its exception text is toasted; the project
            // already on screen stays.
            if (result != null) {
                sender.project = result;
                sender.onProjectUpdated(result);
            } else {
                sender.toast(exception);
            }
        }
    }
}
