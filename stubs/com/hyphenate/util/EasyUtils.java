// Stand-in for the chat SDK's util class (com.hyphenate.util.EasyUtils). The top activity is the one that
// was resumed last; EMClient.init starts following the app's activities.
package com.hyphenate.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class EasyUtils {
    private static volatile WeakReference<Activity> topActivity = new WeakReference<>(null);

    /** Fully qualified class name of the task's top activity, or "" when there is none. */
    public static String getTopActivityName(Context context) {
        Activity top = topActivity.get();
        return top != null ? top.getClass().getName() : "";
    }

    /** Called by EMClient.init with the app's Application. */
    public static void watchActivities(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (topActivity.get() == activity) {
                    topActivity = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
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
        });
    }
}
