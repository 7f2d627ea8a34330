/*
 * Shows a list of fundraising projects. setData replaces the contents, and a null list leaves the
 * adapter empty. getView reuses rows through a ViewHolder kept in the row tag. The holder finds
 * its views once. update then reads the project at the given position through the adapter's
 * getItem and writes out its thumbnail, tag, texts and formatted totals.
 */
package cn.evledor.gongyi.app.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.model.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProjectAdapter extends BaseAdapter {

  /**
   * Final and owned by the adapter. setData only clears and refills it, so the holders' getItem
   * calls always read the current data.
   */
  private final List<Project> projectList = new ArrayList<>();

  public void setData(List<Project> projectList) {
    this.projectList.clear();
    // A null argument just leaves the list empty, so the view shows no rows without failing.
    if (projectList != null) {
      this.projectList.addAll(projectList);
    }
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return projectList.size();
  }

  @Override
  public Project getItem(int position) {
    return projectList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_project, parent, false);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    holder.update(position);
    return convertView;
  }

  private class ViewHolder {
    private TextView tvTag;
    private TextView tvTitle;
    private TextView tvBrief;
    private TextView tvRaisedAmount;
    private TextView tvCount;
    private TextView tvCompletion;
    private ImageView ivSnapshot;

    public ViewHolder(View convertView) {
      ivSnapshot = (ImageView) convertView.findViewById(R.id.iv_snapshot);
      tvTag = (TextView) convertView.findViewById(R.id.tv_tag);
      // Title, brief, raised amount and count are looked up inside the ll_content container.
      // Snapshot, tag and completion come from the row root.
      View contentV = convertView.findViewById(R.id.ll_content);
      tvTitle = (TextView) contentV.findViewById(R.id.tv_title);
      tvBrief = (TextView) contentV.findViewById(R.id.tv_brief);
      tvRaisedAmount = (TextView) contentV.findViewById(R.id.tv_raised_amount);
      tvCount = (TextView) contentV.findViewById(R.id.tv_count);
      tvCompletion = (TextView) convertView.findViewById(R.id.tv_completion);
    }

    public void update(int position) {
      // The project is fetched at bind time by position, so a recycled holder always shows the
      // current item.
      Project project = getItem(position);
      ImageDisplay.showUrlAdjustView(ivSnapshot, project.thumb);
      tvTag.setText(project.tag_name);
      tvTitle.setText(project.title);
      tvBrief.setText(project.brief);
      // %s prints raised_amount as is. For example, "1200" becomes 已筹金额 ¥1200.
      tvRaisedAmount.setText(String.format("已筹金额 ¥%s", project.raised_amount));
      // %d needs an integer type in support_user_count. The default locale decides how the digits
      // are written.
      tvCount.setText(String.format(Locale.getDefault(), "支持人数 %d", project.support_user_count));
      // rate is printed as is; no percent sign or rounding is added.
      tvCompletion.setText(String.format("达成率 %s", project.rate));
    }
  }
}
