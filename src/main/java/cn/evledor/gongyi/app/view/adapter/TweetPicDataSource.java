/*
 * Feeds a PhotoLayout the image paths of one tweet and loads each into its cell. The count is zero
 * when no array is set, and every cell is clickable.
 */
package cn.evledor.gongyi.app.view.adapter;

import android.widget.ImageView;

import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.widget.PhotoLayout;

public class TweetPicDataSource extends PhotoLayout.DataSource {

    private String[] _aPicUrls;

    public void setData(String[] data) {
        // Compares by reference, so passing the same array instance again does not trigger a
        // refresh.
        if (_aPicUrls != data) {
            _aPicUrls = data;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return _aPicUrls == null ? 0 : _aPicUrls.length;
    }

    @Override
    public boolean clickable(int position) {
        return true;
    }

    @Override
    public void onDisplay(ImageView imageView, int position) {
        String picUrl = _aPicUrls[position];
        // Paths not starting with http are treated as local files; only remote URLs get the
        // thumbnail query.
        if (!picUrl.startsWith("http"))
            picUrl = "file://" + picUrl;
        else
            picUrl += "?imageView2/1/w/150/h/150/q/100";
        ImageDisplay.showUrlAdjustView(imageView, picUrl);
    }

}
