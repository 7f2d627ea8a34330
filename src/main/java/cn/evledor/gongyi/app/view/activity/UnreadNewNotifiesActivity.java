/*
 * Shows the host's unread tweet notifications. onViewDidLoad starts the fetch, GetNotifiesCallback
 * either fills NotifyAdapter or writes a status into tvEmpty, and tapping a row opens the matching
 * tweet. tvEmpty serves as the loading, error and empty-state line and is hidden only once rows
 * arrive.
 */
package cn.evledor.gongyi.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.manager.impl.FriendTweetsManagerImpl;
import cn.evledor.gongyi.app.model.NewNotify;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.widget.Titlebar;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the unread comments and replies on the host's tweets. Tapping one opens its tweet in
 * TweetDetailActivity.
 */
public class UnreadNewNotifiesActivity extends BaseActivity<Void> {

    private TextView tvEmpty;
    private NotifyAdapter adapter;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_unread_new_notifies;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.arrowAsBack(this, "新消息");
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        ListView lv = (ListView) findViewById(R.id.lv_notifies);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        lv.setAdapter(adapter = new NotifyAdapter());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(UnreadNewNotifiesActivity.this, TweetDetailActivity.class);
                // The list position indexes the adapter's own copy directly, because getItemId
                // returns the position and the list adds no header rows.
                intent.putExtra(TweetDetailActivity.INTENT_TWEET_ID, adapter.getItem(position).getTweet_id());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onViewDidLoad() {
        // Stays visible until the callback replaces the text or hides the view.
        tvEmpty.setText(R.string.loading);
        new FriendTweetsManagerImpl().getUnreadNewNotifies(new GetNotifiesCallback(this));
    }

    /**
     * Static, so it keeps no implicit link to the activity. RefCallback hands the activity back as
     * sender.
     */
    private static class GetNotifiesCallback extends RefCallback<UnreadNewNotifiesActivity, List<NewNotify>> {

        public GetNotifiesCallback(UnreadNewNotifiesActivity activity) {
            super(activity);
        }

        @Override
        protected void onCall(UnreadNewNotifiesActivity sender, List<NewNotify> result, String exception) {
            // Sender is null or finishing when the screen went away before the reply; the result
            // is then dropped.
            if (sender == null || sender.isFinishing()) {
                return;
            }
            // Errors are checked first: the message text replaces the status line and the list
            // stays empty.
            if (exception != null) {
                sender.tvEmpty.setText(exception);
            } else if (CommonUtils.isEmpty(result)) {
                sender.tvEmpty.setText(R.string.empty_as_well);
            } else {
                sender.tvEmpty.setVisibility(View.GONE);
                sender.adapter.setData(result);
            }
        }
    }

    private static class NotifyAdapter extends BaseAdapter {

        private final List<NewNotify> notifies = new ArrayList<>();

        /**
         * Copies the items, so later changes to the caller's list do not reach the adapter. data
         * must not be null, since addAll is called on it directly.
         */
        void setData(List<NewNotify> data) {
            notifies.clear();
            notifies.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return notifies.size();
        }

        @Override
        public NewNotify getItem(int position) {
            return notifies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set each time; otherwise a reused row
            // could show a previous notification.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_new_notify, parent, false);
            }
            NewNotify notify = notifies.get(position);
            ImageDisplay.showUrl((ImageView) convertView.findViewById(R.id.iv_avatar), notify.getAvatar());
            ((TextView) convertView.findViewById(R.id.tv_nickname)).setText(notify.getUsername());
            ((TextView) convertView.findViewById(R.id.tv_content)).setText(notify.getContent());
            ((TextView) convertView.findViewById(R.id.tv_post_time)).setText(notify.getTime());
            return convertView;
        }
    }
}
