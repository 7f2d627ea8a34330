/*
 * Sets up app-wide services when the package name equals BuildConfig.APPLICATION_ID. It records
 * the instance for static access, then runs initServices at most once. That method gives image
 * display and logging one shared two-thread pool, installs crash handling that restarts at
 * SplashActivity, picks the SMS code provider, and starts the EaseUI/EMClient chat client.
 */
package cn.evledor.gongyi.app;

import android.support.multidex.MultiDexApplication;

import cn.evledor.gongyi.BuildConfig;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.utils.SmsCodeUtils;
import cn.evledor.gongyi.app.utils.customerrhandler.CustomActivityOnCrash;
import cn.evledor.gongyi.app.utils.log.L;
import cn.evledor.gongyi.app.view.activity.SplashActivity;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.controller.EaseUI;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class App extends MultiDexApplication {

    private static final String TAG = "App";
    /**
     * Stays null until onCreate passes the package check, so getInstance is only usable after
     * that.
     */
    private static App sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Only initialize in the main application process
        if (getPackageName().equals(BuildConfig.APPLICATION_ID)) {
            sInstance = this;
            if (!created) {
                // The flag is set before initServices runs, so a repeated onCreate on this object
                // cannot create a second pool or a second crash handler.
                created = true;
                initServices();
            }

        }
    }

    /**
     * Sets up logging and crash restart only, without image display, SMS or chat, and on a pool of
     * its own.
     */
    private void testOnCreate() {
        Executor executor = Executors.newFixedThreadPool(2);
        L.init(L.LEVEL_DEBUG, executor);
        CustomActivityOnCrash.setRestartActivityClass(SplashActivity.class);
        CustomActivityOnCrash.install(this);
        L.d(TAG, "onCreate");
    }

    private boolean created;

    private void initServices() {
        // Both ImageDisplay and L receive this same executor, so image work and log output compete
        // for the same two threads.
        Executor executor = Executors.newFixedThreadPool(2);
        ImageDisplay.init(this, executor);
        L.init(L.LEVEL_DEBUG, executor);
        L.d(TAG, "onCreate");
        CustomActivityOnCrash.setRestartActivityClass(SplashActivity.class);
        CustomActivityOnCrash.install(this);
        L.d(TAG, "SMSSDK.initSDK");
        SmsCodeUtils.init(SmsCodeUtils.MOB);
        // Only the chat setup is guarded: an exception there is printed and logged, and startup
        // continues without chat.
        try {
            L.d(TAG, "init EMClient");
            EMOptions options = new EMOptions();
            // Chat invitations are not accepted automatically.
            options.setAcceptInvitationAlways(false);
            EaseUI.getInstance().init(this, options);
            EMClient.getInstance().setDebugMode(BuildConfig.DEBUG);
        } catch (Exception e) {
            e.printStackTrace();
            L.e(TAG, "init EMClient fails", e);
        }
    }

    public static App getInstance() {
        return sInstance;
    }
}
