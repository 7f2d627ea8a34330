/*
 * Wraps the support-library permission calls in three generic helpers: a grant check against the
 * application context, a rationale query and a request. Read-external-storage and record-audio
 * shortcuts are built on top of them. Checks need no Activity because they go through
 * App.getInstance(), while the rationale query and the request both need the Activity that shows
 * the system dialog. The usual order is to check, then ask whether to explain, then request; the
 * result reaches that Activity's onRequestPermissionsResult tagged with the requestCode passed
 * here.
 */
package cn.evledor.gongyi.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.evledor.gongyi.app.App;

public class PermissionUtils {

    public static boolean hasPermission(String permission) {
        // True only for PERMISSION_GRANTED, so a denied permission gives false.
        return ContextCompat.checkSelfPermission(App.getInstance(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }


    //===================================
    // 读取 SD 卡权限相关
    //===================================

    public static boolean hasReadSDCardPermission() {
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean shouldShowPermissionGrantReason(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static boolean shouldShowReadSDCardReason(Activity activity) {
        return shouldShowPermissionGrantReason(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestReadSDCardPermission(Activity activity, int requestCode) {
        requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }


    //===================================
    // 录音权限相关
    //===================================

    public static boolean hasRecordAudioPermission() {
        return hasPermission(Manifest.permission.RECORD_AUDIO);
    }

    public static boolean shouldShowRecordAudioReason(Activity activity) {
        return shouldShowPermissionGrantReason(activity, Manifest.permission.RECORD_AUDIO);
    }

    public static void requestRecordAudioPermission(Activity activity, int requestCode) {
        requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
    }
}
