/*
 * Form for creating a project from a title, target amount, brief, description, one tag and a cover
 * image. Tags are fetched when the view loads; tapping an image view opens the picker, and the
 * chosen file is shown as a preview. Submitting validates the form, uploads the cover through
 * UserManagerImpl.uploadAvatar to get its URL, and then calls ProjectManagerImpl.createProject.
 * The bLoading and thumbUrl fields carry state between these asynchronous steps, so a repeated
 * submit neither starts a second request nor uploads again an image already sent.
 */
package cn.evledor.gongyi.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.content.imagepicker.ImagePickerActivity;
import cn.evledor.gongyi.app.manager.ProjectManager;
import cn.evledor.gongyi.app.manager.UserManager;
import cn.evledor.gongyi.app.manager.impl.ProjectManagerImpl;
import cn.evledor.gongyi.app.manager.impl.UserManagerImpl;
import cn.evledor.gongyi.app.model.ProjectTag;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.utils.DialogUtils;
import cn.evledor.gongyi.app.utils.InputUtils;
import cn.evledor.gongyi.app.view.adapter.ProjectTagAdapter;
import cn.evledor.gongyi.app.widget.OnActionListener;
import cn.evledor.gongyi.app.widget.Titlebar;

import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.List;

public class CreateProjectActivity extends BaseActivity<Void> {
    @Bind(R.id.et_title) EditText etTitle;
    @Bind(R.id.et_target_amount) EditText etTargetAmount;
    @Bind(R.id.et_brief) EditText etBrief;
    @Bind(R.id.et_desc) EditText etDesc;
    @Bind(R.id.tag_layout) TagFlowLayout tagLayout;
    @Bind(R.id.iv_add_post) ImageView ivAddPost;
    @Bind(R.id.iv_post) ImageView ivPost;

    /**
     * Local file path of the chosen cover; it stays null until an image is picked, and checkInput
     * requires it.
     */
    private String thumbPath;
    /**
     * URL returned by the cover upload. It is reset to null whenever a different image is picked,
     * and kept after a failed create, so a retry skips the upload.
     */
    private String thumbUrl = null;
    /**
     * Id of the selected tag, where -1 means none; checkInput rejects -1.
     */
    private int currentTagId = -1;
    /**
     * True while an upload or create request is in flight; the callbacks clear it when the create
     * completes or the upload fails.
     */
    private boolean bLoading = false;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_create_project;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.setTitle(R.string.create_project);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showBackOptions();
            }
        });
        toolbar.inflateMenu(R.menu.menu_submit);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                uploadThumbThenCreateProject();
                return true;
            }
        });
    }

    /**
     * Leaves at once when the title is empty. Otherwise it shows the publish_options bottom sheet
     * and finishes only for action index 1; any other choice keeps the form.
     */
    private void showBackOptions() {
        if (etTitle.getText().length() == 0) {
            finish();
        } else {
            DialogUtils.showBottomDialog(this, R.array.publish_options, new OnActionListener() {
                @Override public void onAction(View v, int actionIndex) {
                    if (actionIndex == 1) {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        ButterKnife.bind(this);
        tagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                boolean result = false;
                // Tapping the tag that is already selected returns false and changes nothing; a
                // different tag replaces currentTagId and returns true, so only one tag is
                // remembered.
                ProjectTag item = (ProjectTag) tagLayout.getAdapter().getItem(position);
                if (item.id != currentTagId) {
                    currentTagId = item.id;
                    result = true;
                }
                return result;
            }
        });
    }

    @Override
    protected void onViewDidLoad() {
        // Tags are requested on each view load, and the tag layout stays empty until
        // GetTagsCallback delivers them.
        ProjectManager pMgr = new ProjectManagerImpl();
        pMgr.getProjectTags(new GetTagsCallback(this));
    }

    @OnClick({R.id.iv_add_post, R.id.iv_post})
    public void onClick() {
        // Request code 1 must match the check in onActivityResult.
        ImagePickerActivity.pickSingleImage(this, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                List<String> resolve = ImagePickerActivity.resolveData(data);
                // Only the first returned path is used, matching the single-image pick.
                String newPath = resolve.get(0);
                // Picking the same file again keeps the existing thumbUrl, so an upload already
                // done is not repeated. A new file clears thumbUrl and swaps the add button for
                // the preview.
                if (thumbPath == null || !thumbPath.equals(newPath)) {
                    thumbUrl = null;
                    thumbPath = newPath;
                    ivPost.setVisibility(View.VISIBLE);
                    ImageDisplay.showUrl(ivPost, "file://" + thumbPath);
                    ivAddPost.setVisibility(View.GONE);
                }
            }
        }
    }

    public void uploadThumbThenCreateProject() {
        InputUtils.dismissInputMethod(this);
        if (bLoading) {
            // a request is still running, only bring the progress back
            showProgress(R.string.operating);
        } else {
            if (checkInput()) {
                bLoading = true;
                // With no uploaded URL yet, the cover goes up first and UploadCallback continues
                // into createProject; a URL kept from an earlier attempt goes straight to
                // creation. Example: the upload succeeds, the create fails, and the user taps
                // submit again; thumbUrl is set, so only createProject runs.
                if (thumbUrl == null) {
                    UserManager uMgr = new UserManagerImpl();
                    uMgr.uploadAvatar(User.getHost().getAccess_token(), thumbPath, new UploadCallback(this));
                    showProgress(R.string.images_uploading);
                } else {
                    createProject();
                }
            } else {
                // Validation failed. bLoading is already false on this branch, and dismissProgress
                // closes any dialog left showing.
                bLoading = false;
                dismissProgress();
            }
        }
    }

    /**
     * Checks the fields in a fixed order and toasts only the first problem found; it returns true
     * only when every check passes.
     */
    private boolean checkInput() {
        boolean result = false;
        String title = etTitle.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            toast("标题太短");
        } else {
            int amount = -1;
            try {
                // A blank entry, a non-numeric entry or one outside int range throws and leaves
                // amount at -1. It then fails the amount <= 0 check just as 0 or a negative value
                // would; for example, abc gives -1 and is rejected.
                amount = Integer.valueOf(etTargetAmount.getText().toString().trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (amount <= 0) {
                toast("目标筹集金额不正确");
            } else {
                String brief = etBrief.getText().toString().trim();
                if (TextUtils.isEmpty(brief)) {
                    toast("简介字符数太短");
                } else {
                    String desc = etDesc.getText().toString().trim();
                    if (TextUtils.isEmpty(desc)) {
                        toast("描述字符数太短");
                    } else if (currentTagId == -1) {
                        toast("请选择一个标签");
                    } else if (thumbPath == null) {
                        toast("请先选择项目封面图片");
                    } else {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    private void createProject() {
        String title = etTitle.getText().toString().trim();
        // Re-parses the amount from the same text that checkInput accepted before the upload
        // started.
        int amount = Integer.valueOf(etTargetAmount.getText().toString().trim());
        String brief = etBrief.getText().toString().trim();
        String desc = etDesc.getText().toString().trim();
        bLoading = true;
        showProgress("正在创建项目...");
        ProjectManager pMgr = new ProjectManagerImpl();
        pMgr.createProject(title, currentTagId, amount, thumbUrl, brief, desc, new CreateCallback(this));
    }

    private void onTagObtained(List<ProjectTag> tagList) {
        tagLayout.setAdapter(new ProjectTagAdapter(tagList));
    }

    /**
     * Delivers the tag list. An empty list or an error only shows a message, which leaves the tag
     * layout without an adapter, so no tag can be chosen and checkInput keeps rejecting the form.
     */
    private static class GetTagsCallback extends RefCallback<CreateProjectActivity,
            List<ProjectTag>> {

        public GetTagsCallback(CreateProjectActivity activity) {
            super(activity);
        }

        @Override
        protected void onCall(CreateProjectActivity sender, List<ProjectTag> result,
                              String exception) {
            if (sender == null || sender.isFinishing()) {
                return;
            }
            if (exception == null) {
                if (CommonUtils.isEmpty(result)) {
                    sender.toast("暂无可用的标签");
                } else {
                    sender.onTagObtained(result);
                }
            } else {
                sender.toast(exception + "，请稍候重试");
            }
        }
    }

    private static class CreateCallback extends RefCallback<CreateProjectActivity, Boolean> {

        public CreateCallback(CreateProjectActivity activity) {
            super(activity);
        }

        @Override
        protected void onCall(CreateProjectActivity sender, Boolean result, String exception) {
            if (sender == null || sender.isFinishing()) {
                return;
            }
            sender.dismissProgress();
            // Cleared on both outcomes, so a failed create can be retried with the same thumbUrl.
            sender.bLoading = false;
            if (result) {
                sender.toast("创建成功，请耐心等待管理员审核");
                sender.setResult(RESULT_OK);
                sender.finish();
            } else {
                sender.toast(exception + "，请稍候重试");
            }
        }
    }

    private static class UploadCallback extends RefCallback<CreateProjectActivity, String> {

        public UploadCallback(CreateProjectActivity activity) {
            super(activity);
        }

        @Override
        protected void onCall(CreateProjectActivity sender, String result, String exception) {
            if (sender == null || sender.isFinishing()) {
                return;
            }
            if (exception == null) {
                // The URL is stored before creating, so if the create fails a resubmit skips the
                // upload.
                sender.thumbUrl = result;
                sender.createProject();
            } else {
                // No create will follow an upload failure, so progress is closed and bLoading is
                // cleared; thumbUrl stays null, so the next submit uploads again.
                sender.bLoading = false;
                sender.dismissProgress();
                sender.toast(exception + "，请稍候重试");
            }
        }
    }
}
