/*
 * Supplies a photo grid with up to nine cells. Each cell is a picked image path or, while fewer
 * than nine are picked, one trailing add icon. Every change to the paths calls
 * notifyDataSetChanged so the grid redraws.
 */
package cn.evledor.gongyi.app.view.adapter;

import android.widget.ImageView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.widget.PhotoLayout;

import java.util.ArrayList;
import java.util.List;

public class PublishTweetPicSource extends PhotoLayout.DataSource {

  private List<String> mPaths = new ArrayList<>();

  public void addData(List<String> paths) {
    mPaths.addAll(paths);
    notifyDataSetChanged();
  }

  public void addData(String path) {
    mPaths.add(path);
    notifyDataSetChanged();
  }

  public void delete(int position) {
    mPaths.remove(position);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    int size = mPaths.size();
    // For example, 3 paths give 4 cells, the last being the add icon. With 9 or more paths there
    // are exactly 9 cells and no add icon.
    return size < 9 ? size + 1 : 9;
  }

  public int getPickedCount() {
    int size = mPaths.size();
    // Paths beyond nine stay in the list but are not counted or shown.
    return size < 9 ? size : 9;
  }

  @Override
  public boolean clickable(int position) {
    return true;
  }

  @Override
  public void onDisplay(ImageView view, int position) {
    if (isAddIcon(position)) {
      view.setImageResource(R.drawable.img_add_img);
      return;
    }
    ImageDisplay.showPath(view, mPaths.get(position));
  }

  public boolean isAddIcon(int position) {
    int size = mPaths.size();
    // Only the cell just after the last path is the add icon, and only while fewer than nine are
    // picked.
    return size < 9 && position == size;
  }

  public List<String> getPaths() {
    // Returns the live list, not a copy. Changes made through it skip notifyDataSetChanged.
    return mPaths;
  }
}
