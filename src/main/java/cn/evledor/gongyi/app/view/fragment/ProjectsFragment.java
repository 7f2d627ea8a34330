/*
 * Shows charity projects filtered by tags picked in a TagFlowLayout. The first load fetches the
 * tags and adds a "全部" tag with id -1 in front of them, then fetches the projects for the current
 * tag. Results come back through static callbacks that hold the fragment through RefCallback and
 * check that it is still added. Project lists are cached per tag id in a SparseArray, so switching
 * back to a tag shows its list at once. The cache is dropped 30 seconds after the fragment is
 * hidden unless it is shown again first. bLoading keeps pull-to-refresh from starting a second
 * request while one is running.
 */
package cn.evledor.gongyi.app.view.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseFragment;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.manager.ProjectManager;
import cn.evledor.gongyi.app.manager.impl.ProjectManagerImpl;
import cn.evledor.gongyi.app.model.Project;
import cn.evledor.gongyi.app.model.ProjectTag;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.utils.TimeUtils;
import cn.evledor.gongyi.app.utils.log.L;
import cn.evledor.gongyi.app.view.ProjectsView;
import cn.evledor.gongyi.app.view.activity.ProjectDetailActivity;
import cn.evledor.gongyi.app.view.adapter.ProjectAdapter;
import cn.evledor.gongyi.app.view.adapter.ProjectTagAdapter;
import cn.evledor.gongyi.app.widget.xlistview.XListView;

import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.List;

/**
 * Has no presenter (Void); loading and caching happen here through ProjectManagerImpl callbacks.
 */
public class ProjectsFragment extends BaseFragment<Void> implements ProjectsView {

private static final String TAG = "ProjectsFragment";

    private TagFlowLayout tagLayout;
    private XListView lvProjects;
    private ProjectAdapter adapter;
    private TextView tvEmpty;

    @Override
    protected int onInitLayout() {
        return R.layout.fragment_projects;
    }

    @Override
    protected void onInitView(View view, Bundle savedInstanceState) {
        // This local hides the field until it is assigned at the end of the block, and the
        // item-click listener below captures the local.
        XListView lvProjects = (XListView) view.findViewById(R.id.lv_projects);
        lvProjects.setPullRefreshEnable(true);
        lvProjects.setPullLoadEnable(false);
        lvProjects.setXListViewListener(new XListView.SimpleXListViewListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh is ignored while a request is running; if the tags never loaded,
                // it retries the tag request instead of loading projects.
                if (!bLoading) {
                    if (bTagLoaded) {
                        refreshProjects();
                    } else {
                        loadTags();
                    }
                }
            }
        });
        lvProjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                // The adapter index is the list position minus the XListView's header rows.
                Project item = adapter.getItem(position - lvProjects.getHeaderViewsCount());
                args.putParcelable(ProjectDetailActivity.INTENT_PROJECT, item);
                showActivity(ProjectDetailActivity.class, args, false);
            }
        });
        lvProjects.setAdapter(adapter = new ProjectAdapter());
        this.lvProjects = lvProjects;

        tvEmpty = (TextView) view.findViewById(R.id.tv_empty);

        tagLayout = (TagFlowLayout) view.findViewById(R.id.tfl_tags);
        tagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                ProjectTag item = (ProjectTag) tagLayout.getAdapter().getItem(position);
                boolean handled = false;
                // Tapping the tag already selected returns false and does nothing; otherwise the
                // list is cleared and filled from the cache or from a new request.
                if (item.id != currentTagId) {
                    currentTagId = item.id;
                    adapter.setData(null);
                    showCachedProjectsOrLoad();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Set when a tag or project request starts and cleared by either callback, whatever the
     * outcome.
     */
    private boolean bLoading = false;

    private void loadTags() {
        bLoading = true;
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(R.string.loading);
        ProjectManager mgr = new ProjectManagerImpl();
        mgr.getProjectTags(new GetTagsCallback(this));
    }

    private boolean bTagLoaded = false;
    /**
     * -1 is the "全部" tag added in GetTagsCallback, and it selects the all-projects request.
     */
    private int currentTagId = -1;

    private void refreshProjects() {
        bLoading = true;
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(R.string.loading);
        ProjectManager mgr = new ProjectManagerImpl();
        // The callback records the tag id at request time so a late reply can be told apart from
        // the current selection.
        if (currentTagId == -1) {
            mgr.getAllProjects(new GetProjectsCallback(this, currentTagId));
        } else {
            mgr.getProjects(currentTagId, new GetProjectsCallback(this, currentTagId));
        }
    }

    /**
     * Maps tag id to its last project list; created on demand in cacheProjects and set to null by
     * ClearCacheAction.
     */
    private SparseArray<List<Project>> cachedProjects;

    private void showCachedProjectsOrLoad() {
        // Example: tag 5 was fetched earlier, so switching back to 5 shows the cached list with no
        // request; an unfetched tag, or a cache already cleared, calls refreshProjects.
        List<Project> projects = cachedProjects != null ? cachedProjects.get(currentTagId) : null;
        if (projects != null) {
            tvEmpty.setVisibility(View.GONE);
            adapter.setData(projects);
        } else {
            refreshProjects();
        }
    }

    @Override
    protected void onViewDidLoad() {
        loadTags();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding schedules the cache clear 30 seconds later; showing again within that time
        // removes the pending runnable so the cache survives.
        if (hidden) {
            if (clearAction == null) {
                clearAction = new ClearCacheAction();
            }
            getView().postDelayed(clearAction, 30 * 1000);
        } else {
            getView().removeCallbacks(clearAction);
            clearAction = null;
        }
    }

    private Runnable clearAction;

    private class ClearCacheAction implements Runnable {

        @Override
        public void run() {
            if (cachedProjects != null) {
                L.d(TAG, "clear projects cache");
                cachedProjects.clear();
                cachedProjects = null;
            }
        }
    }

    private void cacheProjects(int tagId, List<Project> result) {
        if (cachedProjects == null) {
            // Initial capacity is the tag count, "全部" included. With no tags only "全部" (-1) is cached.
            cachedProjects = new SparseArray<>(tagLayout.getAdapter() != null ? tagLayout.getAdapter().getCount() : 1);
        }
        cachedProjects.put(tagId, result);
    }

    /**
     * Handles the tag list reply; a null sender or a fragment no longer added means the reply is
     * dropped.
     */
    private static class GetTagsCallback extends RefCallback<ProjectsFragment, List<ProjectTag>> {

        public GetTagsCallback(ProjectsFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onCall(ProjectsFragment sender, List<ProjectTag> result, String exception) {
            if (sender != null && sender.isAdded()) {
                sender.bLoading = false;
                if (exception == null) {
                    // An empty tag list leaves no tags and no project request, but still counts as
                    // loaded, so the next pull loads all projects.
                    if (CommonUtils.isEmpty(result)) {
                        sender.lvProjects.stopRefresh();
                        sender.tvEmpty.setText(R.string.empty_as_well);
                    } else {
                        // The synthetic "全部" tag goes at index 0 and is marked selected, matching
                        // the starting currentTagId of -1.
                        ProjectTag all = new ProjectTag();
                        all.id = -1;
                        all.name = "全部";
                        result.add(0, all);
                        ProjectTagAdapter adapter = new ProjectTagAdapter(result);
                        sender.tagLayout.setAdapter(adapter);
                        adapter.setSelectedList(new int[]{0});
                        sender.refreshProjects();
                    }
                    sender.bTagLoaded = true;
                } else {
                    // On failure the flag stays false, so the next pull-to-refresh asks for the
                    // tags again; the error text asks the user to pull to retry.
                    sender.bTagLoaded = false;
                    sender.lvProjects.stopRefresh();
                    sender.lvProjects.setRefreshTime(TimeUtils.formatDateTime2Readable(System.currentTimeMillis()).toString());
                    sender.tvEmpty.setText(String.format("%s，刷新重试", exception));
                }
            }
        }
    }

    /**
     * Handles a project list reply for the tagId it was created with, stopping the refresh spinner
     * whatever the outcome.
     */
    private static class GetProjectsCallback extends RefCallback<ProjectsFragment, List<Project>> {

        private final int tagId;

        public GetProjectsCallback(ProjectsFragment fragment, int tagId) {
            super(fragment);
            this.tagId = tagId;
        }

        @Override
        protected void onCall(ProjectsFragment sender, List<Project> result, String exception) {
            if (sender != null && sender.isAdded()) {
                sender.lvProjects.stopRefresh();
                sender.lvProjects.setRefreshTime(TimeUtils.formatDateTime2Readable(System.currentTimeMillis()).toString());
                sender.bLoading = false;
                //在请求等返回时，tag可能发生了变化，
                //显示最新的请求，缓存一份旧的请求
                if (tagId == sender.currentTagId) {
                    sender.tvEmpty.setVisibility(View.VISIBLE);
                    if (exception == null) {
                        //缓存最新一次列表
                        sender.cacheProjects(tagId, result);
                        sender.adapter.setData(result);
                        if (CommonUtils.isEmpty(result)) {
                            sender.tvEmpty.setText(R.string.empty_as_well);
                        } else {
                            sender.tvEmpty.setVisibility(View.GONE);
                        }
                    } else {
                        sender.tvEmpty.setText(String.format("%s，刷新重试", exception));
                    }
                } else {
                    // Reply for a tag that is no longer selected: while visible it is cached (for
                    // example tag 3 arrives after switching to 5, so tapping 3 later shows it at
                    // once); while hidden the whole cache is emptied.
                    sender.tvEmpty.setVisibility(View.GONE);
                    if (sender.isVisible()) {
                        sender.cacheProjects(tagId, result);
                    } else if (sender.cachedProjects != null) {
                        sender.cachedProjects.clear();
                    }
                }
            }
        }
    }

}
