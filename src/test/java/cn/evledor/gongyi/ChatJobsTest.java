/*
 * Drives the chat screens as user A inside the app. Friend B, and in some tests Carl or a
 * stranger, act over HTTP through the backend's chat endpoints. Each test opens the main screen
 * with openMain, sends messages with send, and waits for the conversation list or message list to
 * reach a count. It then reads rows through row and texts. Outgoing messages are checked on B's
 * side with poll. The tests cover media, conversation order and deletion, clearing history, forced
 * logout, failed sends and paging through older history.
 */
package cn.evledor.gongyi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.app.content.imageviewer.ImageViewerActivity;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.view.activity.ChatActivity;
import cn.evledor.gongyi.app.view.activity.ChatInfoActivity;
import cn.evledor.gongyi.app.view.activity.SplashActivity;
import cn.evledor.gongyi.app.view.activity.UserInfoActivity;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.widget.EaseChatMessageList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat and conversation jobs, run from their screens; the app is user A, friend B acts over HTTP. */
public class ChatJobsTest extends ChatTestBase {

    @Test
    public void friendsSendEachOtherTextImageAndVoice() throws Exception {
        openMain(idB);
        // The image is uploaded first so that the IMAGE message can carry its URL, which is later
        // compared with what the viewer receives.
        String image = uploadPng(sessionB);
        send(sessionB, idA, "Chat", "TXT", new JSONObject().put("text", "hi A"));
        send(sessionB, idA, "Chat", "IMAGE", new JSONObject().put("url", image).put("file_name", "b.png"));
        ListView sessions = sessions();
        // Waits until the single conversation's row text ends in 2, the two unread messages. The
        // next line checks that it starts with B's nickname and the image message's label.
        waitFor(() -> sessions.getCount() == 1 && texts(row(sessions, 0)).endsWith("2"));
        assertTrue(texts(row(sessions, 0)), texts(row(sessions, 0)).startsWith("Bob|[图片]|"));
        // The unread badge on the main screen also reads 2.
        assertEquals("2", ((TextView) main.findViewById(R.id.tv_new_chat_msg_count)).getText().toString());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification text's pattern is checked, not the number in it.
        assertTrue(shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text").matches("您有\\d+条未读消息"));

        // Opening the chat marks both messages read, so the unread count falls to 0.
        ChatActivity chat = openChat(0).get();
        EaseChatMessageList messages = (EaseChatMessageList) chat.findViewById(R.id.message_list);
        assertEquals(2, messages.getListView().getCount());
        assertEquals(0, messages.getConversation().getUnreadMsgCount());
        // text, a picked image and a held voice note
        type(chat, "hello B");
        View input = chat.findViewById(R.id.input_menu);
        // The input menu's views are found by their text. The picture item is tapped through its
        // parent.
        find(input, null, "+").performClick();
        ((View) find(input, null, chat.getString(R.string.attach_picture)).getParent()).performClick();
        // The picker started by the tap is answered with a result listing one generated PNG.
        Intent picker = shadowOf(chat).getNextStartedActivity();
        Intent picked = new Intent().putStringArrayListExtra("result_picked",
                new ArrayList<>(Arrays.asList(png("pic.png").getPath())));
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, picked);
        // The audio permission is granted before recording starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        find(input, null, "语音").performClick();
        View speak = find(input, null, "按住 说话");
        // Pressing down starts recording. The recorder's target file, read by reflection, is
        // filled with three bytes, which must reach B unchanged.
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        File voice = ReflectionHelpers.getField(chat.findViewById(R.id.voice_recorder), "voiceFile");
        try (FileOutputStream out = new FileOutputStream(voice)) {
            out.write(new byte[]{1, 2, 3}); // what the microphone recorded
        }
        // Holding for 2.1 s of looper time gives the voice note a length of 2, as asserted below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // B receives three messages in send order: text, image, voice.
        List<JSONObject> got = poll(sessionB, 3);
        assertEquals("hello B", got.get(0).getJSONObject("body").getString("text"));
        assertEquals("IMAGE", got.get(1).getString("type"));
        assertArrayEquals(new byte[]{1, 2, 3}, bytes(got.get(2).getJSONObject("body").getString("url")));
        assertEquals(2, got.get(2).getJSONObject("body").getInt("length"));
        // The list then holds B's two messages plus A's three.
        waitFor(() -> messages.getListView().getCount() == 5);
        send(sessionB, idA, "Chat", "TXT", new JSONObject().put("text", "seen"));
        // The new message lands while the chat is open.
        waitFor(() -> messages.getListView().getCount() == 6);
        assertEquals(0, messages.getConversation().getUnreadMsgCount()); // read as it came

        // Item 1 is B's image message. Tapping it opens the viewer with the uploaded URL as the
        // first image.
        bubble(messages, 1).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(image, viewer.getStringArrayExtra("intent_image_urls")[0]);
        ((ViewGroup) ((ViewGroup) row(messages.getListView(), 0)).getChildAt(1)).getChildAt(0).performClick();
        assertEquals(UserInfoActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void conversationsSortByLastMessageAndADeletedOneGoesAtOnce() throws Exception {
        // Carl is a third user, befriended with A and logged in to chat, so A gets two
        // conversations.
        String[] c = httpUser("Carl");
        befriend(tokenA, idA, c[1]);
        String sessionC = chatLogin(c[0]);
        openMain(idB, c[0]);
        ListView sessions = sessions();
        send(sessionB, idA, "Chat", "TXT", new JSONObject().put("text", "b1"));
        waitFor(() -> sessions.getCount() == 1);
        send(sessionC, idA, "Chat", "TXT", new JSONObject().put("text", "c1"));
        waitFor(() -> sessions.getCount() == 2);
        // Carl's conversation, the newer one, sorts first.
        assertTrue(texts(row(sessions, 0)).startsWith("Carl|c1|"));
        send(sessionB, idA, "Chat", "TXT", new JSONObject().put("text", "b2"));
        // B's newer message moves B back to the top.
        waitFor(() -> texts(row(sessions, 0)).startsWith("Bob|b2|"));
        // Long-press on the top row, then action 0 deletes it. The count is asserted without
        // waitFor, so the removal takes effect at once.
        sessions.getOnItemLongClickListener().onItemLongClick(sessions, row(sessions, 0), 0, 0);
        chooseAction(0);
        assertEquals(1, sessions.getCount());
        assertTrue(texts(row(sessions, 0)).startsWith("Carl|c1|"));
    }

    @Test
    public void chatInfoClearsTheHistoryOfTheChat() throws Exception {
        openMain(idB);
        send(sessionB, idA, "Chat", "TXT", new JSONObject().put("text", "b1"));
        waitFor(() -> sessions().getCount() == 1);
        ActivityController<ChatActivity> chat = openChat(0);
        EaseChatMessageList messages = (EaseChatMessageList) chat.get().findViewById(R.id.message_list);
        assertEquals(1, messages.getListView().getCount());
        // The chat's menu leads to the chat info screen.
        menu(chat.get());
        ChatInfoActivity info = ChatTestBase.<ChatInfoActivity>open(chat.get()).get();
        assertEquals("Bob", ((TextView) info.findViewById(R.id.tv_nickname)).getText().toString());
        // Clearing asks for confirmation in the bottom dialog, and action 0 confirms it.
        info.findViewById(R.id.btn_clear_message).performClick();
        chooseAction(0);
        assertEquals(info.getString(R.string.chat_history_cleared), ShadowToast.getTextOfLatestToast());
        chat.pause().resume(); // back from the info screen
        // Only after the chat is resumed does its list show zero messages.
        assertEquals(0, messages.getListView().getCount());
    }

    @Test
    public void chatInfoClearsTheChatOfAFriendDeletedFromIt() throws Exception {
        openMain(idB);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(main, ChatActivity.class)
                .putExtras(ChatActivity.singleArgs(idB))).setup().get();
        menu(chat);
        ChatInfoActivity info = ChatTestBase.<ChatInfoActivity>open(chat).get();
        info.findViewById(R.id.btn_user_info).performClick();
        UserInfoActivity profile = ChatTestBase.<UserInfoActivity>open(info).get();
        // Deleting B from the profile opened on top of chat info finishes the chat.
        profile.findViewById(R.id.btn_delete_friend).performClick();
        chooseAction(0);
        waitFor(chat::isFinishing); // the conversation went with the friend
        // The info screen is still there and can clear the conversation of the deleted friend
        // without failing.
        info.findViewById(R.id.btn_clear_message).performClick();
        chooseAction(0);
        assertEquals(info.getString(R.string.chat_history_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggingInElsewhereLogsTheAppOutBackToTheSplash() throws Exception {
        openMain(idB);
        chatLogin(idA); // the same user on another device
        // The second login makes the app drop the host and show a dialog; the wait needs both.
        waitFor(() -> User.getHost() == null && ShadowDialog.getShownDialogs().size() > 0);
        // More than one dialog may be shown; only the one holding the other-device login text is
        // confirmed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (texts(d.getWindow().getDecorView()).contains("你的帐号异地登录")) {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // Runs the tasks posted by the button, so the splash start is queued before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendingToANonFriendIsRefusedAndAFailedMessageIsResentOrDeleted() throws Exception {
        String stranger = httpUser("Stan")[0];
        openMain(idB);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(main, ChatActivity.class)
                .putExtras(ChatActivity.singleArgs(stranger))).setup().get();
        type(chat, "hi Stan");
        // The refusal shows at once, before anything is sent.
        assertEquals("非好友关系无法发送消息", ShadowToast.getTextOfLatestToast());

        chat = Robolectric.buildActivity(ChatActivity.class, new Intent(main, ChatActivity.class)
                .putExtras(ChatActivity.singleArgs(idB))).setup().get();
        EaseChatMessageList messages = (EaseChatMessageList) chat.findViewById(R.id.message_list);
        String url = System.getProperty("gongyi.api.url");
        // The chat reads the property when it sends, so both messages fail. The finally block
        // restores it even if the wait times out.
        System.setProperty("gongyi.api.url", "http://127.0.0.1:9/v1/"); // the chat server is out of reach
        try {
            type(chat, "lost");
            type(chat, "dropped");
            // Only the second message is awaited, since it is sent last.
            waitFor(() -> messages.getItem(1).status() == EMMessage.Status.FAIL);
        } finally {
            System.setProperty("gongyi.api.url", url);
        }
        // Tapping the ! mark on a failed row opens its actions. Action 0 resends, which B's poll
        // confirms; action 1 on the other row deletes it.
        find(row(messages.getListView(), 0), null, "!").performClick();
        chooseAction(0);
        assertEquals("lost", poll(sessionB, 1).get(0).getJSONObject("body").getString("text"));
        find(row(messages.getListView(), 1), null, "!").performClick();
        chooseAction(1);
        assertEquals(1, messages.getListView().getCount());
        // The resent message ends in SUCCESS.
        waitFor(() -> messages.getItem(0).status() == EMMessage.Status.SUCCESS);
    }

    @Test
    public void olderHistoryLoadsOnPullUntilThereIsNoMore() throws Exception {
        openMain(idB);
        // 25 messages, more than the 20 the chat shows when it opens.
        for (int i = 1; i <= 25; i++) {
            send(sessionB, idA, "Chat", "TXT", new JSONObject().put("text", "m" + i));
        }
        waitFor(() -> sessions().getCount() == 1 && texts(row(sessions(), 0)).startsWith("Bob|m25|"));
        EMClient.getInstance().init(RuntimeEnvironment.getApplication(), new EMOptions()); // the app starts again
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(main, ChatActivity.class)
                .putExtras(ChatActivity.singleArgs(idB))).setup().get();
        EaseChatMessageList messages = (EaseChatMessageList) chat.findViewById(R.id.message_list);
        assertEquals(20, messages.getListView().getCount());
        // The swipe layout's listener is read by reflection and called directly, in place of a
        // touch pull.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(messages.getSwipeRefreshLayout(), "mListener");
        // The list is put at its top, where a pull loads older messages.
        messages.getListView().setSelection(0);
        pull.onRefresh();
        // The five older messages load, with the oldest, m1, first.
        waitFor(() -> messages.getListView().getCount() == 25);
        assertEquals("m1", ((EMTextMessageBody) messages.getItem(0).getBody()).getMessage());
        messages.getListView().setSelection(0);
        // A second pull finds nothing older and ends in the no-more-messages toast.
        pull.onRefresh();
        waitFor(() -> chat.getString(R.string.no_more_messages).equals(ShadowToast.getTextOfLatestToast()));
    }
}
