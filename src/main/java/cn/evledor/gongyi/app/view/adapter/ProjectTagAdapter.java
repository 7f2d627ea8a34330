/*
 * Builds one TextView per project tag for a flow layout. The selector background and text color
 * give the tag a different look when selected. Padding is converted from dp to pixels using the
 * screen density.
 */
package cn.evledor.gongyi.app.view.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.model.ProjectTag;

import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import java.util.List;

public class ProjectTagAdapter extends TagAdapter<ProjectTag> {

  public ProjectTagAdapter(List<ProjectTag> data) {
    super(data);
  }

  @Override
  public View getView(FlowLayout parent, int position, ProjectTag projectTag) {
    Context context = parent.getContext();
    float density = context.getResources().getDisplayMetrics().density;
    // The cast truncates. For example, density 1.5 gives 9 px and 15 px, and density 2.0 gives 12
    // px and 20 px.
    int dp6 = (int) (6 * density);
    int dp10 = (int) (10 * density);
    TextView tagView = new TextView(context);
    tagView.setBackgroundResource(R.drawable.project_tag_selector);
    tagView.setPadding(dp10, dp6, dp10, dp6);
    tagView.setTextColor(context.getResources().getColorStateList(R.color.selector_project_tag_color));
    // With no unit given, 12 is read as scaled pixels (sp), so it follows the user's font size
    // setting.
    tagView.setTextSize(12);
    tagView.setText(getItem(position).name);
    return tagView;
  }
}
