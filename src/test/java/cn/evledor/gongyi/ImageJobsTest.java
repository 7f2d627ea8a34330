/*
 * Runs the image picker and viewer screens under Robolectric against a fake media store that is
 * registered before each test, backed by real PNG files written to a temp folder per call. Picker
 * tests start the picker through its static launcher from a blank caller, build the screen from
 * the intent it started, tap grid cells, confirm through the menu and read the picked paths back
 * with resolveData. The viewer test uploads two images, swipes the pager, saves the shown image to
 * the album and closes the viewer with a tap.
 */
package cn.evledor.gongyi;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Images.Media;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.app.content.LocalResource;
import cn.evledor.gongyi.app.content.imagepicker.ImagePickerActivity;
import cn.evledor.gongyi.app.content.imageviewer.ImageViewerActivity;
import cn.evledor.gongyi.app.utils.FileUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The image picker and viewer jobs, run from their screens. */
public class ImageJobsTest extends AppTestBase {

    /** The device's media store: rows inserted through the ContentResolver, queried as the picker asks. */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * Inserted rows in insertion order; the provider's only state.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The returned URI ends in the 1-based row count, so the second insert yields .../2.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        /** Rows of the asked MIME types, by DATE_MODIFIED (the only order the picker asks). */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Always these three columns, whatever projection is asked.
            MatrixCursor cursor = new MatrixCursor(new String[] {Media.DATA, Media.MIME_TYPE, Media.DATE_MODIFIED});
            List<ContentValues> sorted = new ArrayList<>(rows);
            // Oldest first: a row at 1_600_000_000 seconds comes before one at 1_700_000_000.
            sorted.sort((l, r) -> Long.compare(l.getAsLong(Media.DATE_MODIFIED), r.getAsLong(Media.DATE_MODIFIED)));
            for (ContentValues v : sorted) {
                // selection is ignored, and args is read as the allowed MIME types; rows of other
                // types are dropped.
                if (Arrays.asList(args).contains(v.getAsString(Media.MIME_TYPE))) {
                    cursor.addRow(new Object[] {v.get(Media.DATA), v.get(Media.MIME_TYPE), v.get(Media.DATE_MODIFIED)});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void deviceWithMediaStore() {
        // Registered under the media authority, so inserts from images and the picker's queries
        // both land in MediaStoreRows.
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        // With read access granted, the picker goes on to query the store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Saves n real PNG images in a new folder dir (modified at time) and lists them in the media store. */
    static List<String> images(String dir, int n, long time) throws Exception {
        // The nanoTime parent keeps equal folder names from different calls apart; the picker
        // shows only the last segment, such as Camera/.
        File folder = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + "/" + dir);
        folder.mkdirs();
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            File file = new File(folder, "img" + i + ".png");
            // renameTo moves the file that png returns into the folder as imgN.png.
            png(".png").renameTo(file);
            // Files are one second apart: time, time + 1000, and so on.
            file.setLastModified(time + i * 1000);
            ContentValues row = new ContentValues();
            row.put(Media.DATA, file.getPath());
            row.put(Media.MIME_TYPE, "image/png");
            // Stored in seconds: for time 1_600_000_000_000, img0 gets 1_600_000_000 and img1 gets
            // 1_600_000_001.
            row.put(Media.DATE_MODIFIED, (time + i * 1000) / 1000);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, row);
            paths.add(file.getPath());
        }
        // Set last, because adding the files changes the folder's time.
        folder.setLastModified(time);
        return paths;
    }

    static GridView grid(Activity picker) {
        return (GridView) picker.findViewById(R.id.gr_images);
    }

    /** Taps the grid cells at these positions. */
    static void tapCells(Activity picker, int... positions) {
        GridView grid = grid(picker);
        for (int p : positions) {
            // Builds the cell's view for position p and clicks it with id p.
            grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, p);
        }
    }

    static void confirm(Activity screen) {
        menu(screen, R.id.action_confirm);
    }

    private static Activity openPicker(int max, String... picked) throws Exception {
        Activity caller = Robolectric.setupActivity(Activity.class);
        // No pre-picked paths are passed as null rather than an empty list; 7 is the request code.
        ImagePickerActivity.pickImage(caller, max, picked.length > 0 ? new ArrayList<>(Arrays.asList(picked)) : null, 7);
        // The picker is built from the intent the launcher started, so it gets the same extras as
        // in real use.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
    }

    @Test
    public void pickerShowsMediaStoreFoldersAndPicksUpToTheLimit() throws Exception {
        // Camera is older than Shots, and the picker opens on Camera with its 3 images.
        List<String> camera = images("Camera", 3, 1_600_000_000_000L);
        List<String> shots = images("Shots", 1, 1_700_000_000_000L);
        Activity picker = openPicker(2);
        waitFor(() -> grid(picker).getAdapter().getCount() == 3);
        TextView folder = (TextView) picker.findViewById(R.id.tv_selected_folder);
        assertEquals("Camera/", folder.getText().toString());
        // Cells 0 and 2 are picked, and the tap on 1 is refused at the limit of 2, so the count
        // reads 2.
        tapCells(picker, 0, 2, 1); // the third is over the limit
        assertEquals(picker.getString(R.string.selected_several_image, 2),
                ((TextView) picker.findViewById(R.id.tv_selected_count)).getText().toString());
        folder.performClick();
        // The folder dialog lists both folders; item 1 is Shots.
        ListView folders = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_folders);
        assertEquals(2, folders.getAdapter().getCount());
        folders.performItemClick(null, 1, 1);
        assertEquals("Shots/", folder.getText().toString());
        // Switching folders keeps the picks, so Camera 0 and 2 are still returned.
        assertEquals(shots.get(0), grid(picker).getAdapter().getItem(0));
        confirm(picker);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList(camera.get(0), camera.get(2)),
                ImagePickerActivity.resolveData(shadowOf(picker).getResultIntent()));
    }

    @Test
    public void pickerKeepsTheImagesPickedBeforeItOpened() throws Exception {
        List<String> camera = images("Camera", 3, 1_600_000_000_000L);
        Activity picker = openPicker(9, camera.get(0), camera.get(1));
        waitFor(() -> grid(picker).getAdapter().getCount() == 3);
        // 0 and 1 came in picked; tapping 1 toggles it off and tapping 2 picks it.
        tapCells(picker, 1, 2); // unpicks the second, picks the third
        confirm(picker);
        assertEquals(Arrays.asList(camera.get(0), camera.get(2)),
                ImagePickerActivity.resolveData(shadowOf(picker).getResultIntent()));
    }

    @Test
    public void pickerSkipsAFolderDeletedSinceItWasIndexed() throws Exception {
        List<String> gone = images("Camera", 2, 1_600_000_000_000L);
        images("Shots", 1, 1_700_000_000_000L);
        // The files and the Camera folder are deleted but their rows stay, so the picker must skip
        // them and open on Shots with 1 cell.
        for (String path : gone) {
            new File(path).delete();
        }
        new File(gone.get(0)).getParentFile().delete();
        Activity picker = openPicker(9);
        waitFor(() -> grid(picker).getAdapter().getCount() == 1);
        assertEquals("Shots/", text(picker, R.id.tv_selected_folder));
    }

    @Test
    public void pickerOnAnEmptyMediaStoreShowsNoImages() throws Exception {
        Activity picker = openPicker(9);
        TextView loading = (TextView) picker.findViewById(R.id.tv_loading);
        // The loading label reports that no images were found, and the grid stays empty.
        waitFor(() -> loading.getText().toString().equals("未找到图片"));
        assertEquals(0, grid(picker).getAdapter().getCount());
    }

    @Test
    public void viewerSwipesSavesTheShownImageToTheAlbumAndClosesOnATap() throws Exception {
        // A registered host is needed because the album directory belongs to the host; mounted
        // storage lets the save go ahead.
        register(newPhone(), "secret1"); // the album is the host's
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The query is part of the URL, so the saved file name comes from the whole URL through
        // FileUtils.getFileName.
        String query = "?imageView2/1/w/768/h/1280/q/100"; // as the feed opens its images
        String[] urls = {FeedJobsTest.upload(png("a.png")) + query,
                FeedJobsTest.upload(png("b.png")) + query};
        Activity caller = Robolectric.setupActivity(Activity.class);
        ImageViewerActivity.viewImage(caller, urls, 0);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.vp_images);
        TextView indicator = (TextView) viewer.findViewById(R.id.tv_indicator);
        assertEquals("1/2", indicator.getText().toString());
        // Down at 90% of the width, eight moves of 10% leftward every 20 ms, then up at 10% after
        // 200 ms: a fast 80% leftward fling onto page 2.
        long t = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2, w = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        assertEquals("2/2", indicator.getText().toString());
        // Pages are tagged with their URL.
        View photo = pager.findViewWithTag(urls[1]);
        // Waits for the second image to be in the memory cache before saving it.
        waitFor(() -> !MemoryCacheUtils.findCacheKeysForImageUri(urls[1], ImageLoader.getInstance().getMemoryCache()).isEmpty());
        photo.performLongClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_actions)).getChildAt(0).performClick();
        // Expected path: album directory, then the URL's file name plus .jpg.
        String saved = LocalResource.getAlbumDir() + "/" + FileUtils.getFileName(urls[1]) + ".jpg";
        assertEquals("图片已保存到" + saved, ShadowToast.getTextOfLatestToast());
        assertTrue(new File(saved).length() > 0);
        // A 50 ms tap; idling 500 ms lets the delayed single-tap handling run and finish the
        // viewer.
        t = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(viewer.isFinishing());
    }
}
