/*
 * Backs a ListView of the host's groups with its own copy of SimpleGroup items. setData replaces
 * the copy and removeGroup drops entries by chat group id; both then notify the list so it
 * redraws.
 */
package cn.evledor.gongyi.app.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.model.SimpleGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * List adapter for the host's groups: name, member count and description per row.
 */
public class GroupAdapter extends BaseAdapter {

  private final List<SimpleGroup> _lGroups = new ArrayList<>();

  /**
   * Copies into its own list; null means no groups.
   */
  public void setData(List<SimpleGroup> groups) {
    _lGroups.clear();
    if (groups != null) {
      _lGroups.addAll(groups);
    }
    notifyDataSetChanged();
  }

  /**
   * Removes the rows of the group with this chat group id.
   */
  public void removeGroup(String emGroupId) {
    // Iterator.remove lets entries be removed during the loop without a
    // ConcurrentModificationException. Every entry with a matching id is removed, and the list is
    // notified even when nothing matched.
    Iterator<SimpleGroup> it = _lGroups.iterator();
    while (it.hasNext()) {
      // emGroupId must not be null, since equals is called on it. An entry whose own group id is
      // null simply never matches.
      if (emGroupId.equals(it.next().getEasemob_group_id())) {
        it.remove();
      }
    }
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return _lGroups.size();
  }

  @Override
  public SimpleGroup getItem(int position) {
    return _lGroups.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.adapter_group, parent, false);
    }
    // Every field is rewritten because convertView may be a recycled row. The member count shows
    // in parentheses; for example, 12 members gives "(12)".
    SimpleGroup group = getItem(position);
    ((TextView) convertView.findViewById(R.id.tv_name)).setText(group.getName());
    ((TextView) convertView.findViewById(R.id.tv_members))
        .setText(String.format(Locale.getDefault(), "(%d)", group.getUser_count()));
    ((TextView) convertView.findViewById(R.id.tv_description)).setText(group.getDescription());
    return convertView;
  }
}
