/*
 * install sets the application, registers the activity tracker and wraps the default handler. The
 * tracker keeps a weak reference to the current activity, which both the crash path and
 * getLastActivity read. setRestartActivityClass may be called before or after install but must
 * precede a crash for a restart to happen.
 */
package cn.evledor.gongyi.app.utils.customerrhandler;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import cn.evledor.gongyi.BuildConfig;
import cn.evledor.gongyi.app.utils.log.L;

import java.lang.ref.WeakReference;

/**
 * Uncaught-exception handler: logs the crash (BuildConfig.CRASH_LOG_ENABLED), then restarts the
 * app at the restart activity in a new task and kills the process
 * (BuildConfig.CRASH_RESTART_ENABLED). With restart off, or no restart activity, the previous
 * handler takes over. It also keeps the last started activity, which restarts finish.
 */
public class CustomActivityOnCrash {

    private static final String TAG = "CustomActivityOnCrash";

    private static Class<? extends Activity> sRestartActivityClass;
    private static Application sApplication;
    /**
     * Starts as an empty reference so get never throws, and is weak so a finished activity can
     * still be collected.
     */
    private static WeakReference<Activity> sLastActivity = new WeakReference<>(null);

    public static void setRestartActivityClass(Class<? extends Activity> restartActivityClass) {
        sRestartActivityClass = restartActivityClass;
    }

    /**
     * Installing again (a new Application instance) only moves the handler to that application.
     */
    public static void install(Context context) {
        sApplication = (Application) context.getApplicationContext();
        sApplication.registerActivityLifecycleCallbacks(new LastActivityTracker());
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check keeps a single CrashHandler in the chain however often install
        // runs.
        if (!(current instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
        }
    }

    /**
     * @return the activity most recently created or resumed and not yet destroyed, or null
     */
    public static Activity getLastActivity() {
        return sLastActivity.get();
    }

    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler mPrevious;

        CrashHandler(Thread.UncaughtExceptionHandler previous) {
            mPrevious = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            if (BuildConfig.CRASH_LOG_ENABLED) {
                L.e(TAG, "App crashed on thread " + thread.getName(), throwable);
            }
            // A restart needs all three: the build flag, a restart activity and an installed
            // application. If any is missing, control falls through to the previous handler.
            if (BuildConfig.CRASH_RESTART_ENABLED && sRestartActivityClass != null && sApplication != null) {
                Intent intent = new Intent(sApplication, sRestartActivityClass);
                // NEW_TASK is needed to start from an application context, and CLEAR_TASK drops
                // the old activity stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                sApplication.startActivity(intent);
                // Only the last tracked activity is finished here, and the kill below ends the
                // rest with the process.
                Activity last = sLastActivity.get();
                if (last != null) {
                    last.finish();
                    sLastActivity.clear();
                }
                // Ends this process only; the restarted task runs in a fresh one.
                Process.killProcess(Process.myPid());
            } else if (mPrevious != null) {
                // With restart off and no previous handler, this method returns without further
                // action.
                mPrevious.uncaughtException(thread, throwable);
            }
        }
    }

    private static class LastActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Set on both create and resume, so the reference follows whichever activity came to
            // the front last.
            sLastActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            sLastActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only when the destroyed activity is the tracked one, so destroying a
            // background activity leaves the current one in place.
            if (sLastActivity.get() == activity) {
                sLastActivity.clear();
            }
        }
    }
}
