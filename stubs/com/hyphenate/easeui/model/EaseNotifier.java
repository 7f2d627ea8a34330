// Stand-in for the chat UI kit (EaseUI): posts chat and info notifications through the system
// NotificationManager, vibrates and plays the notification tone.
package com.hyphenate.easeui.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EaseNotifier {

    private static final String CHANNEL_ID = "ease_chat";
    private static final int CHAT_NOTIFY_ID = 341;
    private static final long[] VIBRATE_PATTERN = {0, 180, 80, 120};
    private final Context context;
    private final NotificationManager manager;
    private EaseNotificationInfoProvider infoProvider;
    private final Set<String> fromUsers = new HashSet<>();
    private int messageNum;
    private int nextInfoId = 1000;
    private long lastToneTime;

    public EaseNotifier(Context context) {
        this.context = context.getApplicationContext();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public void setNotificationInfoProvider(EaseNotificationInfoProvider provider) {
        infoProvider = provider;
    }

    /** Cancels the chat notification and starts counting afresh. */
    public synchronized void reset() {
        fromUsers.clear();
        messageNum = 0;
        manager.cancel(CHAT_NOTIFY_ID);
    }

    public synchronized void onNewMsg(EMMessage message) {
        // Posts, vibrates and rings for every message, while EaseUI's notifier first skips silent
        // messages and asks the app's settings provider whether notifying is allowed.
        count(message);
        postChatNotification(message);
    }

    public synchronized void onNewMesg(List<EMMessage> messages) {
        if (messages == null || messages.isEmpty()) return;
        for (EMMessage message : messages) count(message);
        postChatNotification(messages.get(messages.size() - 1));
    }

    private void count(EMMessage message) {
        fromUsers.add(message.getFrom());
        messageNum++;
    }

    private void postChatNotification(EMMessage message) {
        String ticker = EaseCommonUtils.getMessageDigest(message, context);
        String content = ticker;
        String title = null;
        int icon = 0;
        Intent intent = null;
        if (infoProvider != null) {
            ticker = infoProvider.getDisplayedText(message);
            content = infoProvider.getLatestText(message, fromUsers.size(), messageNum);
            title = infoProvider.getTitle(message);
            icon = infoProvider.getSmallIcon(message);
            intent = infoProvider.getLaunchIntent(message);
        }
        if (intent == null) intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        manager.notify(CHAT_NOTIFY_ID, build(CHAT_NOTIFY_ID, ticker, title, content, icon, intent));
        vibrateAndPlayTone(message);
    }

    /** Posts a one-off notification and returns its id for removeNotify. */
    public synchronized int onNewInfo(String text, Intent launch) {
        int id = nextInfoId++;
        manager.notify(id, build(id, text, null, text, 0, launch));
        return id;
    }

    public void removeNotify(int id) {
        if (id != -1) manager.cancel(id);
    }

    public void vibrate() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(VIBRATE_PATTERN, -1);
    }

    /** Vibrates and plays the default notification tone, at most once a second. */
    public void vibrateAndPlayTone(EMMessage message) {
        long now = System.currentTimeMillis();
        if (now - lastToneTime < 1000) return;
        lastToneTime = now;
        vibrate();
        Ringtone tone = RingtoneManager.getRingtone(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (tone != null) tone.play();
    }

    private Notification build(int id, String ticker, String title, String content, int icon, Intent intent) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        if (title == null) title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        if (icon == 0) icon = context.getApplicationInfo().icon;
        if (icon == 0) icon = android.R.drawable.stat_notify_chat;
        builder.setSmallIcon(icon).setTicker(ticker).setContentTitle(title).setContentText(content)
                .setAutoCancel(true).setWhen(System.currentTimeMillis());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent, flags));
        }
        return builder.build();
    }

    public interface EaseNotificationInfoProvider {
        String getDisplayedText(EMMessage message);

        String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

        String getTitle(EMMessage message);

        int getSmallIcon(EMMessage message);

        Intent getLaunchIntent(EMMessage message);
    }
}
