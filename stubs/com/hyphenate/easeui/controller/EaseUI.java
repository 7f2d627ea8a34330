// Stand-in for the chat UI kit (EaseUI): global entry point that holds the profile providers,
// the notifier and the stack of chat screens in the foreground.
package com.hyphenate.easeui.controller;

import android.app.Activity;
import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseNotifier;

import java.util.ArrayList;
import java.util.List;

public class EaseUI {

    private static EaseUI instance;
    private Context appContext;
    private EaseNotifier notifier;
    private EaseUserProfileProvider userProvider;
    private EaseGroupProfileProvider groupProvider;
    private final List<Activity> activityList = new ArrayList<>();

    public static synchronized EaseUI getInstance() {
        if (instance == null) instance = new EaseUI();
        return instance;
    }

    /** Initialises the chat client and the notifier once per application. */
    public synchronized boolean init(Context context, EMOptions options) {
        // Always returns true, even when called outside the app's main process, while EaseUI
        // returns false there without initialising; a repeat call with the same application
        // context returns at once.
        if (appContext == context.getApplicationContext()) return true;
        appContext = context.getApplicationContext();
        activityList.clear();
        notifier = new EaseNotifier(appContext);
        EMClient.getInstance().init(appContext, options);
        return true;
    }

    public Context getContext() {
        return appContext;
    }

    public EaseNotifier getNotifier() {
        return notifier;
    }

    public void setUserProfileProvider(EaseUserProfileProvider provider) {
        userProvider = provider;
    }

    public EaseUserProfileProvider getUserProfileProvider() {
        return userProvider;
    }

    public void setGroupProfileProvider(EaseGroupProfileProvider provider) {
        groupProvider = provider;
    }

    public EaseGroupProfileProvider getGroupProfileProvider() {
        return groupProvider;
    }

    public void pushActivity(Activity activity) {
        if (!activityList.contains(activity)) activityList.add(0, activity);
    }

    public void popActivity(Activity activity) {
        activityList.remove(activity);
    }

    /** True while a chat screen is in the foreground. */
    public boolean hasForegroundActivies() {
        return !activityList.isEmpty();
    }

    public interface EaseUserProfileProvider {
        EaseUser getUser(String username);
    }

    public interface EaseGroupProfileProvider {
        EaseGroup getGroup(String groupId);
    }
}
