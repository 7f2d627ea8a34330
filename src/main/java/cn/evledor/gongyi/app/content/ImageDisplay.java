/*
 * Wraps the Universal Image Loader singleton so screens can show network, resource and file
 * images. init sets up a disk cache under LocalResource's image cache root, a memory cache, the
 * caller's executor and the shared default options, and must run before any show method. The show
 * methods turn their input into a URL and hand it to the loader, with or without a target decode
 * size. showBigUrl uses a second option set kept in a static field, which every other showUrl path
 * drops. safeDisplayListener wraps list scrolling so loading pauses while scrolling or flinging.
 */
package cn.evledor.gongyi.app.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.util.DisplayMetrics;
import android.widget.AbsListView;
import android.widget.ImageView;

import cn.evledor.gongyi.R;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.concurrent.Executor;

public class ImageDisplay {

    /**
     * Set only by init, and cloned by showBigUrl, so showBigUrl needs init to have run first.
     */
    private static DisplayImageOptions _sDefaultOptions;
    /**
     * Built lazily by showBigUrl and set back to null by each other showUrl call, so it is rebuilt
     * on the next showBigUrl after any normal display.
     */
    private static DisplayImageOptions _sBigImageOptions;

    public static void init(Context c, Executor executor) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(c);
        // Entries expire after 30*24*60*60 = 2,592,000 seconds (30 days), with files named by the
        // MD5 of the URL and no reserve directory.
        builder.diskCache(new LimitedAgeDiskCache(new File(LocalResource.getImageCacheRoot()), null, new Md5FileNameGenerator(), 30 * 24 * 60 * 60));
        // Cache limit is 50*1024*1024 = 52,428,800 bytes; when full, the least often used bitmaps
        // are dropped.
        builder.memoryCache(new UsingFreqLimitedMemoryCache(50 * 1024 * 1024));
        builder.taskExecutor(executor);

        // Kept in the static field as well as installed as the loader default, since showBigUrl
        // clones it.
        _sDefaultOptions = newDefaultOptions();
        builder.defaultDisplayImageOptions(_sDefaultOptions);

        ImageLoader.getInstance().init(builder.build());
    }

    private static DisplayImageOptions newDefaultOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.img_loading);
        // A color resource stands in for the empty-URI and failure images, so those cases show a
        // plain background.
        builder.showImageForEmptyUri(R.color.Cbg2);
        builder.showImageOnFail(R.color.Cbg2);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, halving bitmap memory.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        // Fades in over 400 ms for images loaded from network or disk, but not for ones taken from
        // the memory cache.
        builder.displayer(new FadeInBitmapDisplayer(400, true, true, false));
        return builder.build();
    }

    public static void showUrlAdjustView(ImageView imageView, String url) {
        // Before layout the view reports 0, so a 100x100 target is used instead, which keeps the
        // decode size above zero.
        int w = imageView.getWidth();
        int h = imageView.getHeight();

        if (w <= 0)
            w = 100;
        if (h <= 0)
            h = 100;

        showUrl(imageView, url, w, h);
    }

    public static void showUrl(ImageView imageView, String url, int width, int height) {
        // Any plain display drops the big-image options.
        clearBigImageOptions();
        ImageLoader.getInstance().displayImage(url, imageView, new ImageSize(width, height));
    }

    public static void showUrl(ImageView imageView, String url) {
        clearBigImageOptions();
        // With no size given, the loader works out the target size from the view itself.
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    public static void showUrl(ImageAware imageAware, String url) {
        clearBigImageOptions();
        ImageLoader.getInstance().displayImage(url, imageAware);
    }

    private static void clearBigImageOptions() {
        if (_sBigImageOptions != null) {
            _sBigImageOptions = null;
        }
    }

    /**
     * 显示环信大图片
     *
     * @param imageView
     * @param url
     */
    public static void showBigUrl(ImageView imageView, String url) {
        // Copies the defaults, then shows a transparent placeholder while loading and an error
        // icon for an empty or failed URL.
        if (_sBigImageOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cloneFrom(_sDefaultOptions);
            builder.showImageOnLoading(android.R.color.transparent);
            builder.showImageForEmptyUri(R.drawable.ease_login_error_icon);
            builder.showImageOnFail(R.drawable.ease_login_error_icon);
            _sBigImageOptions = builder.build();
        }

        // 图片分辨率以屏幕的0.4倍为标准
        DisplayMetrics displayMetrics = imageView.getResources().getDisplayMetrics();
        // The cast truncates; a 1080x1920 screen gives a 432x768 decode target, whatever size the
        // view has.
        int targetWidth = (int) (displayMetrics.widthPixels * 0.4f);
        int targetHeight = (int) (displayMetrics.heightPixels * 0.4f);

        ImageSize targetSize = new ImageSize(targetWidth, targetHeight);
        // Passes no loading or progress listener.
        ImageLoader.getInstance().displayImage(url, new ImageViewAware(imageView), _sBigImageOptions,
                targetSize, null, null);
    }

    public static void showDrawable(ImageView imageView, @DrawableRes int res) {
        // The loader's drawable scheme takes the resource id, so bundled images go through the
        // same cache and sizing path.
        String url = "drawable://" + res;
        showUrlAdjustView(imageView, url);
    }

    public static void showColor(ImageView imageView, @ColorRes int color) {
        // A null view is ignored; the color id goes straight to setImageResource without the
        // loader.
        if (imageView != null)
            imageView.setImageResource(color);
    }

    public static void showPath(ImageView imageView, String path) {
        // The path is appended as given after the file scheme.
        String url = "file://" + path;
        showUrlAdjustView(imageView, url);
    }

    public static AbsListView.OnScrollListener safeDisplayListener(AbsListView.OnScrollListener listener) {
        // Both flags are true, so loading pauses during scroll and fling; events are still
        // forwarded to the given listener.
        return new PauseOnScrollListener(ImageLoader.getInstance(), true, true, listener);
    }

    public static AbsListView.OnScrollListener safeDisplayListener() {
        // Pauses loading without forwarding scroll events anywhere.
        return safeDisplayListener(null);
    }

}
