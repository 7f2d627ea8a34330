/*
 * Pairs takePhoto with getResultPhotoPath across an activity result. The first stores the output
 * path in a static field before launching the camera, and the second reads and clears it, so only
 * one capture can be pending at a time.
 */
package cn.evledor.gongyi.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 拍照工具类。相机返回的结果不带数据，所以由 takePhoto 记住输出文件的路径。
 */
public class CameraUtils {

    private static String sPhotoPath;

    /**
     * 启动相机，照片写入 dir/fileName.jpg
     */
    public static void takePhoto(Activity activity, String dir, String fileName, int requestCode) {
        File file = new File(dir, fileName + ".jpg");
        sPhotoPath = file.getAbsolutePath();
        // The authority must match a FileProvider declared in the manifest whose paths cover dir,
        // or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * @param defPath 没有照片时返回的路径，为空则返回 null
     * @return 拍到的照片路径，文件不存在或为空时返回 defPath（空则 null）
     */
    public static String getResultPhotoPath(Activity activity, Intent data, String defPath) {
        String path = sPhotoPath;
        // Cleared before the check, so each path is handed out once and a second call returns
        // defPath.
        sPhotoPath = null;
        if (path != null) {
            File file = new File(path);
            if (file.isFile() && file.length() > 0) return path;
        }
        return (defPath == null || defPath.isEmpty()) ? null : defPath;
    }
}
