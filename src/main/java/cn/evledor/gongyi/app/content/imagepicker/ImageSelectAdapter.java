/*
 * Grid adapter that shows one ImageFolder's images and toggles a pick when an image is tapped, so
 * it must be set as both the adapter and the item click listener. Picks are stored in the folder's
 * own selected list, so switching folders with setData keeps each folder's picks. Subclasses
 * override isSelectable to veto additions and onSelectChanged to learn of each change.
 */
package cn.evledor.gongyi.app.content.imagepicker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.content.ImageDisplay;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择适配器
 */
public class ImageSelectAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * Null until setData is called, which makes getCount return 0.
     */
    private ImageFolder mFolder;

    @Override
    public int getCount() {
        return mFolder != null && mFolder.getImagePaths() != null ? mFolder.getImagePaths().length
                : 0;
    }

    @Override
    public Object getItem(int position) {
        return mFolder.getImagePaths()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_image_select, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Recycled views are rebound here, re-reading the pick state for the new path each time.
        holder.update(mFolder.getImagePaths()[position]);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String clicked = mFolder.getImagePaths()[position];
        // The tag is the holder set in getView, since this adapter inflated every cell.
        ViewHolder holder = (ViewHolder) view.getTag();
        List<String> selectedInThisFolder = mFolder.getSelectedInThisFolder();
        // A folder with no picks yet gets its list here on the first tap.
        if(selectedInThisFolder == null) {
            selectedInThisFolder = new ArrayList<>();
            mFolder.setSelectedInThisFolder(selectedInThisFolder);
        }
        // Deselecting is always allowed; isSelectable is consulted only for additions.
        if (selectedInThisFolder.contains(clicked)) {
            selectedInThisFolder.remove(clicked);
            holder.setSelected(false);
            onSelectChanged(false, clicked);
        } else if (isSelectable(mFolder, clicked)) {
            selectedInThisFolder.add(clicked);
            holder.setSelected(true);
            onSelectChanged(true, clicked);
        }
    }

    /**
     * By default there is no limit.
     */
    protected boolean isSelectable(ImageFolder folder, String clickedPath) {
        return true;
    }

    protected void onSelectChanged(boolean add, String changedPath) {
    }

    public void setData(ImageFolder data) {
        // Passing the folder already shown does nothing, so the grid is not refreshed.
        if (mFolder != data) {
            mFolder = data;
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        private final ImageView ivPhoto, ivSelector;

        public ViewHolder(View convertView) {
            ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
            ivSelector = (ImageView) convertView.findViewById(R.id.iv_selector);
        }

        public void setSelected(boolean selected) {
            if (selected) {
                // A picked image is tinted and shows the selector mark; unpicking clears both.
                ivPhoto.setColorFilter(ivPhoto.getResources().getColor(R.color.Cb_23));
                ivSelector.setVisibility(View.VISIBLE);
            } else {
                ivPhoto.clearColorFilter();
                ivSelector.setVisibility(View.GONE);
            }
        }

        public void update(String path) {
            ImageDisplay.showPath(ivPhoto, path);
            List<String> selectedInThisFolder = mFolder.getSelectedInThisFolder();
            if (selectedInThisFolder != null && selectedInThisFolder.contains(path)) {
                setSelected(true);
            } else {
                setSelected(false);
            }
        }
    }
}
