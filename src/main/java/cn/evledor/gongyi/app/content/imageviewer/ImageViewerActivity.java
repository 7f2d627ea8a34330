/*
 * A full-screen, swipeable image viewer. The static viewImage methods put a URL array and a start
 * index into the launching intent. onInitView reads them back and builds a ViewPager, whose
 * adapter creates or reuses zoomable photo views. A "current/total" indicator follows the selected
 * page. Each page view sends taps to the activity, which closes it. Long presses open a bottom
 * dialog that saves the shown bitmap as a JPEG in the album directory, named from the URL kept as
 * the view's tag.
 */
package cn.evledor.gongyi.app.content.imageviewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.content.LocalResource;
import cn.evledor.gongyi.app.utils.BitmapUtils;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.utils.DialogUtils;
import cn.evledor.gongyi.app.utils.FileUtils;
import cn.evledor.gongyi.app.widget.OnActionListener;

import com.hyphenate.easeui.widget.photoview.EasePhotoView;
import com.hyphenate.easeui.widget.photoview.PhotoViewAttacher;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class ImageViewerActivity extends BaseActivity implements PhotoViewAttacher.OnPhotoTapListener,
    View.OnLongClickListener {
  /**
   * Extra keys written by viewImage and read back in onInitView.
   */
  private static final String INTENT_IMAGE_URLS = "intent_image_urls";
  private static final String INTENT_POSITION = "intent_position";

  /**
   * The single-URL form returns silently when the URL or context is null. Otherwise it wraps the
   * URL in a one-element array opened at index 0.
   */
  public static void viewImage(Context context, String imageUrl) {
    if (imageUrl == null || context == null) return;
    viewImage(context, new String[] {imageUrl}, 0);
  }

  /**
   * Nothing is checked here. imageUrls must be non-null because onInitView reads its length, and
   * position should lie in 0..length-1.
   */
  public static void viewImage(Context context, String[] imageUrls, int position) {
    Intent intent = new Intent(context, ImageViewerActivity.class);
    intent.putExtra(INTENT_IMAGE_URLS, imageUrls);
    intent.putExtra(INTENT_POSITION, position);
    context.startActivity(intent);
  }

  @Override protected int onInitLayout() {
    return R.layout.activity_image_viewer;
  }

  @Override protected void onInitView(Bundle savedInstanceState) {
    final String[] imageUrls = getIntent().getStringArrayExtra(INTENT_IMAGE_URLS);
    int position = getIntent().getIntExtra(INTENT_POSITION, 0);
    final TextView tvIndicator = (TextView) findViewById(R.id.tv_indicator);
    assert tvIndicator != null;
    // The indicator is one-based: start position 0 in a three-image array shows "1/3".
    tvIndicator.setText(
        String.format(Locale.getDefault(), "%d/%d", position + 1, imageUrls.length));
    ViewPager vpImages = (ViewPager) findViewById(R.id.vp_images);
    assert vpImages != null;
    vpImages.setAdapter(new ImageAdapter(imageUrls));
    // Passing false jumps to the page without a scroll animation. The listener is attached only
    // afterwards, which is why the indicator was set by hand above.
    vpImages.setCurrentItem(position, false);
    vpImages.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override public void onPageSelected(int position) {
        tvIndicator.setText(
            String.format(Locale.getDefault(), "%d/%d", position + 1, imageUrls.length));
      }
    });
  }

  @Override public void onPhotoTap(View view, float x, float y) {
    // Any single tap on a photo closes the viewer.
    finish();
  }

  @Override public boolean onLongClick(final View photoView) {
    if (photoView instanceof ImageView) {
      DialogUtils.showBottomDialog(this, "保存到本地", new OnActionListener() {
        @Override public void onAction(View v, int actionIndex) {
          if (LocalResource.hasSDCard()) {
            Drawable drawable = ((ImageView) photoView).getDrawable();
            // Only a BitmapDrawable can be saved. With any other drawable, or none, the action
            // does nothing and shows no toast.
            if (drawable != null && drawable instanceof BitmapDrawable) {
              Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
              String fileName;
              Object tag = photoView.getTag();
              if (tag != null && tag instanceof String) {
                // The tag is the image URL set in instantiateItem, so the file name comes from
                // that URL.
                fileName = FileUtils.getFileName((String) tag);
              } else {// 下载图片名称缺失
                // With no usable tag, the name is the first 9 characters of the MD5 of the current
                // time in milliseconds, upper-cased.
                fileName = CommonUtils.md5_32(System.currentTimeMillis() + "").substring(0, 9)
                    .toUpperCase();
              }
              try {
                // The bitmap is saved at quality 100 with a jpg extension, and the returned path
                // is shown in the toast.
                String file = BitmapUtils.saveBitmap(bitmap,
                    LocalResource.getAlbumDir(), 100, fileName, "jpg");
                ImageViewerActivity.this.toastLong("图片已保存到" + file);
              } catch (IOException e) {
                e.printStackTrace();
                ImageViewerActivity.this.toast("保存图片失败");
              }
            }
          } else {
            ImageViewerActivity.this.toast("无SD卡");
          }
        }
      });
    }
    // Returning false leaves the long click unconsumed, even after the dialog is shown.
    return false;
  }

  @Override public void finish() {
    super.finish();
  }

  private class ImageAdapter extends PagerAdapter {
    /**
     * This is a pool of detached page views: destroyItem offers to it and instantiateItem polls
     * from it. Because of that, the background and both listeners are set only when a view is
     * first created.
     */
    private final Queue<EasePhotoView> recycleViews = new LinkedList<>();
    private final String[] imageUrls;

    public ImageAdapter(String[] imageUrls) {
      this.imageUrls = imageUrls;
    }

    @Override public int getCount() {
      return imageUrls.length;
    }

    @Override public boolean isViewFromObject(View view, Object object) {
      // The page key is the view itself, since instantiateItem returns the view as its object.
      return view == object;
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      EasePhotoView view = recycleViews.poll();
      if (view == null) {
        view = new EasePhotoView(container.getContext());
        view.setBackgroundColor(0xFF000000);
        view.setOnPhotoTapListener(ImageViewerActivity.this);
        view.setOnLongClickListener(ImageViewerActivity.this);
      }
      container.addView(view, ViewPager.LayoutParams.WRAP_CONTENT,
          ViewPager.LayoutParams.WRAP_CONTENT);
      String imageUrl = imageUrls[position];
      ImageDisplay.showBigUrl(view, imageUrl);
      // The tag is reset on every bind, including for reused views, so a long-press save uses the
      // URL of the page now shown.
      view.setTag(imageUrl);
      return view;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
      recycleViews.offer((EasePhotoView) object);
    }
  }
}
