// Stand-in for the chat UI kit (EaseUI): message digests and the small helpers its widgets share.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EaseCommonUtils {

    /** Text shown for a message in lists and notifications. */
    public static String getMessageDigest(EMMessage message, Context context) {
        switch (message.getType()) {
            case TXT:
                return ((EMTextMessageBody) message.getBody()).getMessage();
            case IMAGE:
                return "[图片]";
            case VOICE:
                return "[语音]";
            case LOCATION:
                return "[位置]";
            case VIDEO:
                return "[视频]";
            case FILE:
                return "[文件]";
            default:
                return "";
        }
    }

    /** The user from the app's provider, or null. */
    public static EaseUser getUser(String username) {
        EaseUI.EaseUserProfileProvider provider = EaseUI.getInstance().getUserProfileProvider();
        return provider == null || username == null ? null : provider.getUser(username);
    }

    /** Nick from the provider, else the sender's nickname carried by the message, else the username. */
    public static String getNick(String username, EMMessage message) {
        EaseUser user = getUser(username);
        String nick = user != null ? user.getNick() : null;
        if (TextUtils.isEmpty(nick) && message != null) nick = message.getStringAttribute("username", null);
        return TextUtils.isEmpty(nick) ? username : nick;
    }

    /** Avatar from the provider, else the sender's avatar carried by the message. */
    public static String getAvatar(String username, EMMessage message) {
        EaseUser user = getUser(username);
        String avatar = user != null ? user.getAvatar() : null;
        if (TextUtils.isEmpty(avatar) && message != null) avatar = message.getStringAttribute("avatar", null);
        return avatar;
    }

    /** Shows a remote url or a local path through Universal Image Loader; grey when there is none. */
    public static void showImage(ImageView imageView, String uri) {
        imageView.setImageDrawable(null);
        imageView.setBackgroundColor(0xFFCCCCCC);
        if (TextUtils.isEmpty(uri) || !ImageLoader.getInstance().isInited()) return;
        if (uri.startsWith("/")) uri = "file://" + uri;
        ImageLoader.getInstance().displayImage(uri, imageView);
    }

    public static int dp(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** "HH:mm" for today, "MM-dd HH:mm" for this year, else with the year. */
    public static String formatTime(long time) {
        Calendar now = Calendar.getInstance(), then = Calendar.getInstance();
        then.setTimeInMillis(time);
        String pattern = now.get(Calendar.YEAR) != then.get(Calendar.YEAR) ? "yyyy-MM-dd HH:mm"
                : now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR) ? "MM-dd HH:mm" : "HH:mm";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
