/*
 * Backs a ListView of WelfareActivity items held in the adapter's own list. setData replaces that
 * list and notifies the view, and getView fills each row with the title, duration, content and
 * creation time.
 */
package cn.evledor.gongyi.app.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.model.WelfareActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the host user's volunteer activities.
 */
public class WelfareActivityAdapter extends BaseAdapter {

    private final List<WelfareActivity> activityList = new ArrayList<>();

    /**
     * Null clears the list instead of failing.
     */
    public void setData(List<WelfareActivity> activityList) {
        // Cleared first, so the new items replace the old ones rather than extend them. The
        // caller's list is copied, so later changes to it are not seen here.
        this.activityList.clear();
        if (activityList != null) {
            this.activityList.addAll(activityList);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return activityList.size();
    }

    @Override
    public WelfareActivity getItem(int position) {
        return activityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_welfare_activity, parent, false);
        }
        // Rows may be recycled, so all four fields are set every time. The duration gets the 小时
        // suffix; for example, a duration of 3 shows "3小时".
        WelfareActivity activity = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(activity.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_duration))
                .setText(String.format("%s小时", activity.getDuration()));
        ((TextView) convertView.findViewById(R.id.tv_content)).setText(activity.getContent());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(activity.getCreated_at());
        return convertView;
    }
}
