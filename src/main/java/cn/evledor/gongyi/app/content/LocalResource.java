/*
 * Holds the SharedPreferences file and key names and builds the app's storage paths. Cache and
 * files roots prefer the external app-specific directories and fall back to internal storage when
 * those are unavailable. Per-user folders sit under a fixed folder on shared external storage,
 * named by a prefix derived from the logged-in user's id. The album and chat-image getters
 * therefore throw when nobody is logged in.
 */
package cn.evledor.gongyi.app.content;

import android.os.Environment;
import android.text.format.DateFormat;

import cn.evledor.gongyi.app.App;
import cn.evledor.gongyi.app.manager.AuthenticationManager;
import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.utils.CommonUtils;

import java.io.File;

public class LocalResource {

    // ============== Shared Preference Keys ==============//
    public static final String PREFS_APP_SHARED = "app_shared_prefs";

    public static final String KEY_APP_HOST_USER = "key_app_host_user";

    public static final String KEY_QINIU_UPLOAD_TOKEN = "key_qiniu_upload_token";

    // ============== Shared Preference Keys For Host ==============//
    public static final String PREFS_HOST_PREFIX = "prefs_";

    public static final String KEY_HOST_FIRST_USE_APP = "key_host_first_use_app";
    public static final String KEY_HOST_INFO_FILLED = "key_host_info_filled";
    public static final String KEY_HOST_LATEST_TWEET_ID = "key_host_latest_tweet_id";
    public static final String KEY_HOST_GROUPS = "key_host_groups";
    /**
     * Group原始数据Json Key前缀，如：
     * "key_host_group_info_123"为key的内容为id为123的Group的内容的json串
     */
    public static final String KEY_HOST_GROUP_PREFIX = "key_host_group_info_";
    public static final String KEY_HOST_FRIEND_LIST = "key_host_friend_list";
    public static final String KEY_HOST_FRIEND_LIST_INITED = "key_host_friend_list_inited";//朋友列表是否从远端获取过了

    /*环信聊天*/
    public static final String KEY_HOST_EASE_MOB_CHAT_LOGINED = "key_host_ease_mob_chat_logined";//环信聊天（登入-登出）
    /*已屏蔽、已显示状态的群*/
    public static final String KEY_HOST_CHECKED_BLOCK_STATE_GROUPS = "key_host_checked_block_state_groups";
    //存储屏蔽以及不接收群的groupId
    public static final String KEY_HOST_BLOCKED_GROUPS = "key_host_blocked_groups";
    // ============== 存储结构配置 ==============//
    /**
     * MD5(HostUserId)的前7位大写
     */
    public static String getHostRootDirPrefix() {
        // A new manager is made on each call, and login state is read through it.
        AuthenticationManager authenticationManager = new AuthenticationManagerImpl();
        // getAlbumDir and getChatImageDir pass this exception on to their callers.
        if (!authenticationManager.isHostLogined())
            throw new IllegalStateException("用户未登录，调用失败");

        // The numeric id becomes a string, is hashed with CommonUtils.md5_32, and its first 7
        // characters are upper-cased; the hash must be at least 7 characters or substring throws.
        String uidStr = authenticationManager.getHostUserId() + "";
        String uidMD5 = CommonUtils.md5_32(uidStr);
        return uidMD5.substring(0, 7).toUpperCase();
    }

    /**
     * 缓存Cache根目录
     */
    public static String getCacheDir() {
        // Returns null when external storage is not available; the internal cache then takes over.
        File file = App.getInstance().getExternalCacheDir();
        if (file == null)
            file = App.getInstance().getCacheDir();
        return file.getAbsolutePath();
    }

    /**
     * 非缓存数据 根目录
     */
    public static String getFilesDir() {
        // The null type gives the root of the app's external files directory.
        File file = App.getInstance().getExternalFilesDir(null);
        if (file == null)
            file = App.getInstance().getFilesDir();
        return file.getAbsolutePath();
    }

    /**
     * 图片缓存Cache根目录
     */
    public static String getImageCacheRoot() {
        // ImageDisplay.init puts the image loader's disk cache here.
        return getCacheDir() + "/display";
    }

    public static String getLogFilePath() {
        // One log file per calendar day, named with a leading underscore, as in
        // "/log/_yyyy-MM-dd.log".
        CharSequence format = DateFormat.format("_yyyy-MM-dd", System.currentTimeMillis());
        return getFilesDir() + "/log/" + format + ".log";
    }

    /*系统SDCard根目录*/
    public static String getAppSdcardDir() {
        // This is the shared external storage root, not an app-specific directory, with no
        // fallback when it is missing.
        File file = Environment.getExternalStorageDirectory();
        return file.getAbsolutePath() + "/QuanMinGongYi";
    }

    /*相册目录*/
    public static String getAlbumDir() {
        // Resolves to <sdcard>/QuanMinGongYi/<prefix>/Album, so each logged-in user gets a
        // separate folder.
        return getAppSdcardDir() + "/" + getHostRootDirPrefix() + "/" + "Album";
    }

    public static String getChatImageDir(){
        return getAppSdcardDir() + "/" + getHostRootDirPrefix() + "/" + "ChatImages";
    }
    /**
     * SD卡是否存在
     */
    public static boolean hasSDCard() {
        // A read-only mount reports a different state, so this returns false for it.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
