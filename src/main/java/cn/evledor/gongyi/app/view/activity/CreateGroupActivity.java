/*
 * Collects a group name and description, sends the user to ChooseUserActivity to pick members, and
 * then asks GroupManagerImpl to create the group. The confirm menu item starts the chooser only
 * when both fields are non-empty. onActivityResult passes the chosen ids to createGroup, which
 * shows progress and hands the outcome to a CreateCallback. The callback reaches the activity
 * through RefCallback and drops the result once the activity is missing or finishing.
 */
package cn.evledor.gongyi.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.manager.GroupManager;
import cn.evledor.gongyi.app.manager.impl.GroupManagerImpl;
import cn.evledor.gongyi.app.widget.Titlebar;

import java.util.List;

public class CreateGroupActivity extends BaseActivity<Void> {
    /**
     * Request code that ties the ChooseUserActivity result in onActivityResult back to the menu
     * click that started it.
     */
    private static final int REQUEST_CHOOSE_USERS = 1;
    @Bind(R.id.et_name) EditText etName;
    @Bind(R.id.et_desc) EditText etDesc;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_create_group;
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
        toolbar.setTitle(R.string.create_group);
        toolbar.inflateMenu(R.menu.menu_confirm);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The length checks count raw characters, so a field holding only spaces passes.
                if (etName.getText().length() > 0 && etDesc.getText().length() > 0) {
                    Intent i = new Intent(CreateGroupActivity.this, ChooseUserActivity.class);
                    startActivityForResult(i, REQUEST_CHOOSE_USERS);
                } else {
                    toast("不能为空");
                }
                return true;
            }
        });
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        ButterKnife.bind(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser, meaning any result other than RESULT_OK, creates nothing and leaves
        // the form as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CHOOSE_USERS) {
                createGroup(ChooseUserActivity.resolveData(data));
            }
        }
    }

    private void createGroup(List<String> list) {
        showProgress(R.string.operating);
        GroupManager gMgr = new GroupManagerImpl();
        // Copies the chosen ids into an array in list order; an empty list yields a zero-length
        // array.
        String[] memberIds = new String[list.size()];
        for (int i = 0; i < memberIds.length; ++i) {
            memberIds[i] = list.get(i);
        }
        gMgr.createGroup(etName.getText().toString(), memberIds, etDesc.getText().toString(),
                new CreateCallback(this));
    }

    private static class CreateCallback extends RefCallback<CreateGroupActivity, Boolean> {

        public CreateCallback(CreateGroupActivity activity) {
            super(activity);
        }

        @Override
        protected void onCall(CreateGroupActivity sender, Boolean result, String exception) {
            // A null or finishing sender means there is no live screen to update, so the result is
            // dropped and no progress or toast is touched.
            if (sender == null || sender.isFinishing()) {
                return;
            }
            sender.dismissProgress();
            if (result) {
                sender.toast("创建群组成功");
                // RESULT_OK lets a caller that started this screen for a result know that a group
                // was created.
                sender.setResult(RESULT_OK);
                sender.finish();
            } else {
                sender.toast(exception);
            }
        }
    }
}
