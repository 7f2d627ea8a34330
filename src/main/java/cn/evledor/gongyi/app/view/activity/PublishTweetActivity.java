/*
 * Lets the user compose a post from text and up to nine picked images, then hands both to the
 * presenter for publishing. The photo grid is fed by a PublishTweetPicSource: tapping its add cell
 * opens the image picker, whose result returns through onActivityResult and is appended to that
 * source. Tapping an image opens a viewer over all picked files, and a long press offers deletion.
 * The toolbar's back action and confirm menu both check whether anything was entered. Leaving with
 * content asks first, and publishing with none only shows a toast. The presenter's
 * onTweetPublished callback closes the screen.
 */
package cn.evledor.gongyi.app.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.content.imagepicker.ImagePickerActivity;
import cn.evledor.gongyi.app.content.imageviewer.ImageViewerActivity;
import cn.evledor.gongyi.app.presenter.PublishTweetPresenter;
import cn.evledor.gongyi.app.presenter.impl.PublishTweetPresenterImpl;
import cn.evledor.gongyi.app.utils.DialogUtils;
import cn.evledor.gongyi.app.utils.InputUtils;
import cn.evledor.gongyi.app.view.PublishTweetView;
import cn.evledor.gongyi.app.view.adapter.PublishTweetPicSource;
import cn.evledor.gongyi.app.widget.OnActionListener;
import cn.evledor.gongyi.app.widget.PhotoLayout;
import cn.evledor.gongyi.app.widget.Titlebar;

import java.util.List;

public class PublishTweetActivity extends BaseActivity<PublishTweetPresenter>
        implements PublishTweetView, PhotoLayout.OnItemClickListener, PhotoLayout.OnItemLongClickListener {

    /**
     * Request code matched in onActivityResult to tell the image picker's result apart from any
     * other.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    private EditText _etContent;
    private PublishTweetPicSource _picSource;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_publish_tweet;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.setTitle("发布动态");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuitOptions();
            }
        });
        toolbar.inflateMenu(R.menu.menu_confirm);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                checkTweetAndPublish();
                return true;
            }
        });
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        // Converts 8dp to pixels for the grid spacing; at density 1.5 this gives 12 px, and the
        // cast truncates any fraction.
        int spaceSize = (int) (8 * getResources().getDisplayMetrics().density);
        PhotoLayout photoLayout = (PhotoLayout) findViewById(R.id.photo_layout);
        assert photoLayout != null;
        photoLayout.setLayoutManager(new PhotoLayout.GridLayoutManager(4, spaceSize));
        // The same source object is kept in _picSource so the click handlers and result handling
        // read and change what the grid shows.
        photoLayout.setDataSource(_picSource = new PublishTweetPicSource());
        photoLayout.setOnItemClickListener(this);
        photoLayout.setOnItemLongClickListener(this);

        _etContent = (EditText) findViewById(R.id.et_content);
    }

    @Override
    protected PublishTweetPresenter onInitPresenter() {
        return new PublishTweetPresenterImpl(this);
    }

    private void showQuitOptions() {
        Editable editable = _etContent.getText();
        List<String> paths = _picSource.getPaths();
        // With no text and no picked image there is nothing to lose, so the screen closes without
        // asking.
        if (editable.length() <= 0 && paths.size() <= 0) {
            finish();
        } else {
            DialogUtils.showBottomDialog(this, R.array.publish_options, new OnActionListener() {
                @Override
                public void onAction(View v, int actionIndex) {
                    // Only option index 1 of the publish_options array closes the screen; any
                    // other choice keeps the draft open.
                    if (actionIndex == 1) {
                        finish();
                    }
                }
            });
        }
    }

    private void checkTweetAndPublish() {
        Editable editable = _etContent.getText();
        List<String> paths = _picSource.getPaths();
        // The text is not trimmed, so text made only of spaces still counts as content and is
        // published.
        if (editable.length() <= 0 && paths.size() <= 0) {
            toast("空空如也");
        } else {
            getPresenter().publishTweet(editable.toString(), paths);
            // The keyboard is hidden after the publish request is handed to the presenter; the
            // screen stays open until onTweetPublished.
            InputUtils.dismissInputMethod(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PICK_IMAGE) {
            List<String> newImages = ImagePickerActivity.resolveData(data);
            // A null list from the picker is ignored, so nothing is added.
            if (newImages != null) {
                _picSource.addData(newImages);
            }
        }
    }

    @Override
    public void onTweetPublished() {
        finish();
    }

    @Override
    public void onItemClick(ImageView child, int position) {
        PublishTweetPicSource pds = _picSource;
        if (pds.isAddIcon(position)) {
            // The picker is asked for only the remaining allowance, e.g. with 3 images picked it
            // may return up to 6.
            ImagePickerActivity.pickImage(this, 9 - pds.getPickedCount(), REQUEST_PICK_IMAGE);
        } else {
            // Builds file URIs for every picked path so the viewer can page through all of them,
            // starting at the tapped position.
            String[] imageUrls = new String[pds.getPickedCount()];
            List<String> paths = pds.getPaths();
            for (int i = 0; i < imageUrls.length; i++) {
                imageUrls[i] = "file://" + paths.get(i);
            }
            ImageViewerActivity.viewImage(this, imageUrls, position);
        }
    }

    @Override
    public boolean onItemLongClick(ImageView child, int position) {
        // Long press on the add cell returns false so the event is not consumed; on an image it is
        // consumed and deletion is offered.
        if (!_picSource.isAddIcon(position)) {
            showDeleteImageOptions(position);
            return true;
        }
        return false;
    }

    private void showDeleteImageOptions(final int position) {
        DialogUtils.showBottomDialog(this, getString(R.string.delete_), new OnActionListener() {
            @Override
            public void onAction(View v, int actionIndex) {
                // Every action of this single-entry dialog deletes the image at the position
                // captured when the long press happened.
                _picSource.delete(position);
            }
        });
    }
}
