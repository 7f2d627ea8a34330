/*
 * Opens private SharedPreferences files through the application context: one shared app-wide file
 * and one file per host user.
 */
package cn.evledor.gongyi.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.evledor.gongyi.app.App;
import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;

/**
 * 偏好存储工具类
 */
public class PrefsUtils {
    public static SharedPreferences getPrefs(String prefsName) {
        Context context = App.getInstance();
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAppPrefs() {
        return getPrefs("app_shared_prefs");
    }

    public static SharedPreferences getHostPrefs() {
        AuthenticationManagerImpl authManager = new AuthenticationManagerImpl();
        int hostId = authManager.getHostUserId();
        // The file name is built from the host user id, e.g. id 42 gives "prefs_42"; each call
        // asks a new AuthenticationManagerImpl for that id.
        String prefsNameOfHost = "prefs_" + hostId;
        return getPrefs(prefsNameOfHost);
    }
}
