/*
 * Lets the user pick several local friends from a list and returns their usernames to the caller.
 * The adapter draws each row's check image from the shared checked list, and the item click
 * listener toggles entries in that same list. Image level 0 means checked and level 1 means
 * unchecked. The confirm menu item puts the list into the result under "data_checked_users", and
 * resolveData reads it back out.
 */
package cn.evledor.gongyi.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.manager.impl.ContactManagerImpl;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.widget.Titlebar;

import com.hyphenate.easeui.domain.EaseUser;

import java.util.ArrayList;
import java.util.List;

public class ChooseUserActivity extends BaseActivity<Void> {

    /**
     * Holds usernames in the order they were ticked. Toggling tests contains() first, so no name
     * appears twice.
     */
    private ArrayList<String> checked;

    public ChooseUserActivity() {
        this.checked = new ArrayList<>();
    }

    @Override
    protected int onInitLayout() {
        return R.layout.activity_choose_user;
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
        toolbar.setTitle("选择用户");
        toolbar.inflateMenu(R.menu.menu_confirm);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A result is set only when at least one user is checked. Otherwise the screen
                // just finishes, and the caller gets the default cancelled result.
                if (!CommonUtils.isEmpty(checked)) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("data_checked_users", checked);
                    setResult(RESULT_OK, intent);
                }
                finish();
                return false;
            }
        });
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        final ListView lv = (ListView)findViewById(R.id.lv_user);
        final SelectAdapter adapter = new SelectAdapter();
        assert lv != null;
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final EaseUser user = adapter.getItem(position);
                final ViewGroup vg = (ViewGroup)view;
                // This relies on the row layout putting the check image at child 0, the same
                // position getView uses.
                final ImageView ivCheck = (ImageView)vg.getChildAt(0);
                // A second click on a ticked user removes the name and shows the unchecked level
                // 1. A first click adds the name and shows level 0.
                if (checked.contains(user.getUsername())) {
                    checked.remove(user.getUsername());
                    ivCheck.setImageLevel(1);
                } else {
                    ivCheck.setImageLevel(0);
                    checked.add(user.getUsername());
                }
            }
        });
    }

    public static List<String> resolveData(Intent data) {
        // The intent extra is read under the same key the confirm handler writes. This is meant
        // for intents returned with RESULT_OK.
        return data.getStringArrayListExtra("data_checked_users");
    }

    private class SelectAdapter extends BaseAdapter {

        private List<EaseUser> users;

        public SelectAdapter() {
            ContactManagerImpl contacts = new ContactManagerImpl();
            // The friend list is read once, when the adapter is built, and is not reloaded
            // afterwards.
            users = contacts.getLocalFriendList();
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public EaseUser getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_user, parent, false);
            }
            final ViewGroup view = (ViewGroup)convertView;
            final ImageView ivCheck = (ImageView)view.getChildAt(0);
            final ImageView ivAvatar = (ImageView)view.getChildAt(1);
            final TextView tvName = (TextView)view.getChildAt(2);
            final EaseUser user = getItem(position);
            // Rows are recycled, so each bind recomputes the check level from the checked list
            // instead of keeping the old view state.
            final boolean isUnchecked = !checked.contains(user.getUsername());
            ivCheck.setImageLevel(isUnchecked ? 1 : 0);
            ImageDisplay.showUrlAdjustView(ivAvatar, user.getAvatar());
            tvName.setText(user.getNickname());
            return convertView;
        }
    }
}
