/*
 * Shows the images on external storage grouped by folder, lets the user pick up to a maximum
 * count, and returns the picked file paths to the calling activity. A caller starts it through the
 * static pickImage methods, which pass the limit and any earlier picks as extras, and reads the
 * answer back with resolveData. Once read permission is held, ScanTask queries MediaStore off the
 * main thread, groups rows by parent directory, and hands the folders to onImageFoldersLoaded,
 * which marks earlier picks and shows the first folder in the grid. Picks live in two places kept
 * in step by the grid adapter's hooks: the global mPickedPaths and each folder's own selected
 * list. The folder dialog switches which folder the grid shows, and the confirm menu item returns
 * mPickedPaths.
 */
package cn.evledor.gongyi.app.content.imagepicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.utils.PermissionUtils;
import cn.evledor.gongyi.app.utils.ViewUtils;
import cn.evledor.gongyi.app.utils.log.L;
import cn.evledor.gongyi.app.widget.Titlebar;
import cn.evledor.gongyi.app.widget.dialog.BottomSheetDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * 图片选择器
 */
public class ImagePickerActivity extends BaseActivity {
    /**
     * Tag for the ScanTask debug logs.
     */
    private static final String TAG = ImagePickerActivity.class.getSimpleName();
    /**
     * Limit used when the caller passes no INTENT_MAX_COUNT extra.
     */
    private static final int DEFAULT_MAX_SELECTABLE_COUNT = 9;
    /**
     * Extra keys shared by the static launchers and onInitView; RESULT_PICKED is also read by
     * resolveData.
     */
    private static final String INTENT_MAX_COUNT = "intent_max_count";
    private static final String INTENT_ALREADY_PICKED = "intent_already_picked";
    private static final String RESULT_PICKED = "result_picked";
    /**
     * Matched in onRequestPermissionsResult to recognise the storage permission reply.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 1;

    /**
     * Stays null until a scan yields at least one folder; showFolderPicker and FolderAdapter read
     * it.
     */
    private List<ImageFolder> mFolders;
    private ImageSelectAdapter mGridImageAdapter;
    /**
     * Position in mFolders of the folder shown in the grid; it starts at 0 to match the first
     * folder shown after loading and drives the checkmark in the folder dialog.
     */
    private int mCurrentFolderIndex = 0;
    private TextView mTvLoading, mTvCurrSelectedFolder;
    private ScanTask mScanTask;
    /**
     * Every picked path across all folders, in the order picked; this same list is returned as the
     * result.
     */
    private ArrayList<String> mPickedPaths = new ArrayList<>();
    private int mMaxSelectableCount = DEFAULT_MAX_SELECTABLE_COUNT;

    /**
     * Same as pickImage with a limit of 1.
     */
    public static void pickSingleImage(Activity context, int requestCode) {
        pickImage(context, 1, requestCode);
    }

    public static void pickImage(Activity context, int maxCount, int requestCode) {
        pickImage(context, maxCount, null, requestCode);
    }

    /**
     * alreadyPicked may be null, in which case nothing starts out selected.
     */
    public static void pickImage(Activity context, int maxCount, ArrayList<String> alreadyPicked
            , int requestCode) {
        Intent intent = new Intent(context, ImagePickerActivity.class);
        intent.putExtra(INTENT_MAX_COUNT, maxCount);
        intent.putStringArrayListExtra(INTENT_ALREADY_PICKED, alreadyPicked);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns the list stored under RESULT_PICKED by the confirm action.
     */
    public static List<String> resolveData(Intent data) {
        return data.getStringArrayListExtra(RESULT_PICKED);
    }

    @Override
    protected int onInitLayout() {
        return R.layout.activity_image_picker;
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        // Falls back to 9 when the extra is absent.
        mMaxSelectableCount = getIntent().getIntExtra(INTENT_MAX_COUNT, DEFAULT_MAX_SELECTABLE_COUNT);
        ArrayList<String> alreadyPicked = getIntent().getStringArrayListExtra(INTENT_ALREADY_PICKED);
        if (alreadyPicked != null) {
            mPickedPaths.addAll(alreadyPicked);
        }

        mTvLoading = (TextView) findViewById(R.id.tv_loading);
        mTvCurrSelectedFolder = (TextView) findViewById(R.id.tv_selected_folder);
        final TextView tvSelectedCount = (TextView) findViewById(R.id.tv_selected_count);
        final GridView gvImages = (GridView) findViewById(R.id.gr_images);
        // isSelectable counts picks across all folders, not just the shown one; with a limit of 9
        // and 9 picked, taps on unpicked images do nothing, while taps on picked ones still
        // deselect because the adapter checks deselection first.
        mGridImageAdapter = new ImageSelectAdapter() {
            @Override
            protected boolean isSelectable(ImageFolder folder, String clickedPath) {
                return mPickedPaths.size() < mMaxSelectableCount;
            }

            @Override
            protected void onSelectChanged(boolean add, String changedPath) {
                // Mirrors each change to the folder's list into the global list and refreshes the
                // count label.
                if (add) {
                    mPickedPaths.add(changedPath);
                } else {
                    mPickedPaths.remove(changedPath);
                }
                tvSelectedCount.setText(getString(R.string.selected_several_image
                        , mPickedPaths.size()));
            }
        };
        gvImages.setAdapter(mGridImageAdapter);
        gvImages.setOnItemClickListener(mGridImageAdapter);
        // Runs once, before the first draw, when the toolbar and folder label have measured
        // heights; it pads the grid so its content starts below the toolbar and ends above the
        // label, then removes itself so it does not run on every frame.
        gvImages.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        gvImages.getViewTreeObserver().removeOnPreDrawListener(this);
                        gvImages.setPadding(0, getToolbar().getHeight(),
                                0, mTvCurrSelectedFolder.getHeight());
                        return true;
                    }
                }
        );
        gvImages.setOnScrollListener(ImageDisplay.safeDisplayListener());

        mTvCurrSelectedFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolderPicker();
            }
        });
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setBackgroundResource(R.color.Cb_73);
        toolbar.inflateMenu(R.menu.menu_confirm);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With nothing picked, no result is set, so the caller receives the default
                // RESULT_CANCELED and no data.
                if (mPickedPaths.size() > 0) {
                    Intent data = new Intent();
                    data.putStringArrayListExtra(RESULT_PICKED, mPickedPaths);
                    setResult(RESULT_OK, data);
                }
                finish();
                return true;
            }
        });
    }

    @Override
    protected void onViewDidLoad() {
        // Scanning needs read permission; without it a request is made and the scan starts from
        // onRequestPermissionsResult if granted.
        if (PermissionUtils.hasReadSDCardPermission()) {
            startScanTask();
        } else {
            if (PermissionUtils.shouldShowReadSDCardReason(this)) {
                // 说明需要权限的原因
                toast("需要权限来读取图片");
            }
            PermissionUtils.requestReadSDCardPermission(this, REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Creates the task lazily; onDestroy cancels it and clears the field.
     */
    private void startScanTask() {
        if (mScanTask == null) {
            mScanTask = new ScanTask(this);
        }
        mScanTask.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions
            , @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_EXTERNAL_STORAGE) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial
            // and closes the picker.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanTask();
            } else {
                toast("无法读取图片");
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mScanTask != null) {
            // Cancelling means AsyncTask calls onCancelled instead of onPostExecute, so
            // onImageFoldersLoaded is not reached.
            mScanTask.cancel(true);
            mScanTask = null;
        }
    }

    /**
     * When nothing is found, mFolders stays null and showFolderPicker shows a toast instead.
     */
    private void onImageFoldersLoaded(List<ImageFolder> result) {
        if (result != null && result.size() > 0) {
            mFolders = result;
            // Images picked before the picker opened are marked in their folders.
            for (ImageFolder folder : result) {
                // retainAll changes the list it is called on, so it works on a copy; e.g. picked
                // [a/1.jpg, b/2.jpg] and folder a holding [a/1.jpg, a/3.jpg] leave [a/1.jpg].
                List<String> selected = new ArrayList<>(mPickedPaths);
                selected.retainAll(Arrays.asList(folder.getImagePaths()));
                folder.setSelectedInThisFolder(selected);
            }
            // 默认选中第一个
            ImageFolder firstFolder = result.get(0);
            mTvCurrSelectedFolder.setText(String.format("%s/", firstFolder.getName()));
            mGridImageAdapter.setData(firstFolder);
            // The loading view is removed only on success; otherwise it stays to show the message.
            ViewUtils.removeSelf(mTvLoading);
        } else {
            // Drops the view's compound drawables so only the message text remains.
            mTvLoading.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mTvLoading.setText("未找到图片");
        }
    }

    private void showFolderPicker() {
        if (mFolders == null) {
            toast("未找到图片");
        } else {
            final BottomSheetDialog dialog = new BottomSheetDialog(this);
            dialog.setContentView(R.layout.dialog_image_folders);
            ListView lvFolders = (ListView) dialog.findViewById(R.id.lv_folders);
            final FolderAdapter adapter = new FolderAdapter();
            lvFolders.setAdapter(adapter);
            lvFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping the folder already shown just closes the dialog.
                    if (mCurrentFolderIndex != position) {
                        mCurrentFolderIndex = position;
                        // Redraws the rows so the checkmark moves to the new folder.
                        adapter.notifyDataSetChanged();
                        ImageFolder folder = mFolders.get(position);
                        // 更新图片选择器的数据源
                        mGridImageAdapter.setData(folder);
                        // 显示当前图片文件夹
                        mTvCurrSelectedFolder.setText(String.format("%s/", folder.getName()));
                    }
                    dialog.dismiss();
                }
            });
            lvFolders.setOnScrollListener(ImageDisplay.safeDisplayListener());
            // 滚动到当前选中的文件夹
            lvFolders.smoothScrollToPositionFromTop(mCurrentFolderIndex, 0, 1);
            dialog.show();
        }
    }

    /**
     * 通过MediaStore Query 扫描图片文件
     */
    private static List<ImageFolder> scanImageFolders(Context context) {
        // 使用内容提供者
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        // Asks for JPEG or PNG rows only, ordered by DATE_MODIFIED, which SQL sorts ascending when
        // no direction is given.
        Cursor cursor = contentResolver.query(imageUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or " +
                MediaStore.Images.Media.MIME_TYPE + "=?", new String[] {"image/jpeg", "image/png"},
                MediaStore.Images.Media.DATE_MODIFIED);
        List<ImageFolder> imageFolders = null;
        if (cursor != null) {
            // Holds the directories already seen, so only the first row from each directory
            // creates a folder; with the ascending order that row is the earliest modified indexed
            // image, which becomes the folder's cover.
            HashSet<String> dirPaths = new HashSet<>();
            // The row count is an upper bound on the number of folders.
            imageFolders = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String path = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                File parentFile = new File(path).getParentFile();
                if (parentFile == null) {
                    continue;
                }
                String dirPath = parentFile.getAbsolutePath();
                ImageFolder imageFolder;
                if (dirPaths.contains(dirPath)) {
                    continue;
                } else {
                    dirPaths.add(dirPath);
                    imageFolder = new ImageFolder();
                    imageFolder.setDir(dirPath);
                    imageFolder.setFirstImagePath(path);
                    // The grid's paths come from listing the directory on disk, not from the query
                    // rows.
                    imageFolder.setImagePaths(getImagesOfFolder(dirPath));
                }
                // Folder order is later taken from the directory's own modification time.
                imageFolder.setLastModified(parentFile.lastModified());
                // Uses the same extension filter as getImagesOfFolder, so the count matches the
                // image paths unless the directory changes between the two listings.
                String[] names = parentFile.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".jpg") || filename.endsWith(".png")
                                || filename.endsWith(".jpeg");
                    }
                });
                // A folder deleted or made unreadable since it was indexed lists as null, and is
                // skipped.
                if (names == null) {
                    continue;
                }
                imageFolder.setCount(names.length);
                imageFolders.add(imageFolder);
            }
            cursor.close();
        }
        if (imageFolders != null) {
            // Ascending order puts the least recently modified directory at index 0, which is the
            // folder shown first; comparing the sign of the long difference avoids truncating it
            // to int.
            Collections.sort(imageFolders, new Comparator<ImageFolder>() {
                @Override
                public int compare(ImageFolder l, ImageFolder r) {
                    long diff = l.getLastModified() - r.getLastModified();
                    return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
                }
            });
        }
        // Null when the query returned no cursor; an empty list when it matched no usable rows.
        return imageFolders;
    }

    /**
     * Lists this folder's .jpg, .jpeg and .png files, oldest first by modification time. The
     * extension check is case-sensitive. A folder that cannot be listed has none.
     */
    private static String[] getImagesOfFolder(String folder) {
        File dir = new File(folder);
        File[] list = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".jpg") || filename.endsWith(".png")
                        || filename.endsWith(".jpeg");
            }
        });
        if (list == null) {
            return new String[0];
        }
        // Same sign-based comparison as the folder sort, giving oldest files first.
        Arrays.sort(list, new Comparator<File>() {
            @Override
            public int compare(File l, File r) {
                long diff = l.lastModified() - r.lastModified();
                return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
            }
        });
        String[] imageFiles = new String[list.length];
        for (int i = 0; i < imageFiles.length; i++) {
            imageFiles[i] = list[i].getAbsolutePath();
        }
        return imageFiles;
    }

    /**
     * Reads mFolders directly; showFolderPicker builds it only once mFolders is non-null.
     */
    private class FolderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFolders.size();
        }

        @Override
        public Object getItem(int position) {
            return mFolders.get(position);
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
                        .inflate(R.layout.adapter_image_folder, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.update(position);
            return convertView;
        }

        private class ViewHolder {
            private final ImageView ivFirstImage, ivItemSelected;
            private final TextView tvFolderName, tvFolderFilesCount, tvSelectedCount;

            public ViewHolder(View convertView) {
                ivFirstImage = (ImageView) convertView.findViewById(R.id.iv_first_image);
                tvFolderName = (TextView) convertView.findViewById(R.id.tv_folder_name);
                tvFolderFilesCount = (TextView) convertView.findViewById(R.id.tv_folder_files_count);
                tvSelectedCount = (TextView) convertView.findViewById(R.id.tv_selected_count);
                ivItemSelected = (ImageView) convertView.findViewById(R.id.iv_item_selected);
            }

            public void update(int position) {
                ImageFolder folder = mFolders.get(position);
                // Only the folder currently in the grid shows the checkmark.
                ivItemSelected.setVisibility(mCurrentFolderIndex == position
                        ? View.VISIBLE : View.GONE);
                ImageDisplay.showPath(ivFirstImage, folder.getFirstImagePath());
                tvFolderName.setText(folder.getName());
                Resources res = tvFolderFilesCount.getResources();
                tvFolderFilesCount.setText(res.getString(R.string.several_image, folder.getCount()));
                // Reads the folder's own list, which grid taps change, so counts reflect picks
                // made after loading as well as earlier ones.
                List<String> selectedInThisFolder = folder.getSelectedInThisFolder();
                if(selectedInThisFolder != null && selectedInThisFolder.size() > 0) {
                    tvSelectedCount.setText(res.getString(R.string.selected_several_image
                            , selectedInThisFolder.size()));
                } else {
                    // Clears the label for folders with nothing picked.
                    tvSelectedCount.setText(null);
                }
            }
        }
    }

    /**
     * Static with a WeakReference so a pending scan does not keep a destroyed activity alive.
     */
    private static class ScanTask extends AsyncTask<Void, Void, List<ImageFolder>> {
        private WeakReference<ImagePickerActivity> ref;

        private ScanTask(ImagePickerActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        protected List<ImageFolder> doInBackground(Void... params) {
            ImagePickerActivity activity = ref.get();
            // If the activity is gone before the work starts, no scan runs and the result is null.
            return activity != null ? scanImageFolders(activity) : null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            L.d(TAG, "onCancelled");
        }

        @Override
        protected void onCancelled(List<ImageFolder> folderList) {
            super.onCancelled(folderList);
            L.d(TAG, "onCancelled with result.");
        }

        @Override
        protected void onPostExecute(List<ImageFolder> result) {
            super.onPostExecute(result);

            // An empty or null result shows the "no images" text in the loading view.
            if (ref.get() != null) {
                // Logs 0 for a null result.
                L.d(TAG, "图片文件夹个数: " + (result == null ? 0 : result.size()));
                ref.get().onImageFoldersLoaded(result);
            }
        }
    }

}
