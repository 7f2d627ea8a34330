/*
 * Drives the group screens end to end as user A, while B and a third user act through direct HTTP
 * calls and their own chat sessions. Each test builds screens with Robolectric, acts on their
 * views, then waits on toasts, list counts or polled messages, and cross-checks the server's group
 * list. Screen handoffs are done by hand. open picks up the activity a parent started, and result
 * passes a finished child's result back, so the order of menu, open and result calls follows the
 * real flow. The block helper repeats an owner's mute as a REST call followed by a CMD message.
 */
package cn.evledor.gongyi;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.app.manager.impl.GroupManagerImpl;
import cn.evledor.gongyi.app.view.activity.ChatActivity;
import cn.evledor.gongyi.app.view.activity.ChooseUserActivity;
import cn.evledor.gongyi.app.view.activity.CreateGroupActivity;
import cn.evledor.gongyi.app.view.activity.GroupInfoActivity;
import cn.evledor.gongyi.app.view.activity.GroupsActivity;

import com.hyphenate.easeui.widget.EaseChatMessageList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group jobs, run from their screens; the app is user A, the other members act over HTTP. */
public class GroupJobsTest extends ChatTestBase {

    @Test
    public void ownerCreatesAGroupChatsInItMutesAMemberAndDissolvesIt() throws Exception {
        // c[1] is what befriend takes and c[0] is what chatLogin and openMain take. Befriending A
        // gives the member chooser a second user to pick, and the new session lets the test see
        // what the group sends to that user.
        String[] c = httpUser("Carl");
        befriend(tokenA, idA, c[1]);
        String sessionC = chatLogin(c[0]);
        openMain(idB, c[0]);
        ActivityController<GroupsActivity> groups = Robolectric.buildActivity(GroupsActivity.class).setup();
        ListView list = (ListView) groups.get().findViewById(R.id.lv_groups);
        int first = list.getHeaderViewsCount();
        // Waiting for the empty state before the group exists on the server means only the
        // pull-to-refresh below can bring Club into the list.
        waitFor(() -> texts(groups.get().findViewById(R.id.tv_empty)).equals(groups.get().getString(R.string.empty_as_well)));
        // B creates Club on the server with A as a member; the open list knows nothing of it until
        // it reloads.
        http("POST", "chat-groups?name=Club&member_ids=" + idA + "&access_token=" + tokenB);
        // Down at y 0, then a move and release at y 600: a 600-pixel downward drag on the list,
        // which triggers its refresh.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 10, touch[1], 0)); // pull down
        }
        // first is the header count, so the first group row sits at index first, and a count of
        // first + 1 means exactly Club was loaded.
        waitFor(() -> list.getCount() == first + 1 && texts(row(list, first)).startsWith("Club"));
        groups.get().findViewById(R.id.btn_create_group).performClick();
        ActivityController<CreateGroupActivity> create = open(groups.get());
        ((EditText) create.get().findViewById(R.id.et_name)).setText("Team");
        ((EditText) create.get().findViewById(R.id.et_desc)).setText("for all");
        // The create screen's menu action starts the user chooser, which open then takes over.
        menu(create.get());
        ActivityController<ChooseUserActivity> choose = open(create.get());
        ListView users = (ListView) choose.get().findViewById(R.id.lv_user);
        shadowOf(users).performItemClick(0);
        shadowOf(users).performItemClick(1);
        menu(choose.get());
        // Returning the picked users to the create screen is what makes it create the group; its
        // own result goes back to the list only after the success toast.
        result(choose, create.get());
        waitFor(() -> "创建群组成功".equals(ShadowToast.getTextOfLatestToast()));
        result(create, groups.get());
        // Team is listed above Club, and the count is now first + 2.
        waitFor(() -> list.getCount() == first + 2 && texts(row(list, first)).startsWith("Team"));
        // In B's server list, index 0 is Team, and its easemob_group_id is the chat id the test
        // sends to.
        JSONArray ofB = http("GET", "chat-groups?access_token=" + tokenB).getJSONArray("data");
        assertEquals("Team", ofB.getJSONObject(0).getString("name"));
        String group = ofB.getJSONObject(0).getString("easemob_group_id");

        shadowOf(list).performItemClick(first);
        ActivityController<ChatActivity> chat = open(groups.get());
        type(chat.get(), "hi all");
        // Each of the other two members receives A's message, exactly one poll each.
        assertEquals("hi all", text(poll(sessionB, 1).get(0)));
        assertEquals("hi all", text(poll(sessionC, 1).get(0)));
        // B's reply reaches the open chat, so the message list holds A's line and B's line.
        send(sessionB, group, "GroupChat", "TXT", new JSONObject().put("text", "hey"));
        EaseChatMessageList messages = (EaseChatMessageList) chat.get().findViewById(R.id.message_list);
        waitFor(() -> messages.getListView().getCount() == 2);

        menu(chat.get());
        GroupInfoActivity info = ChatTestBase.<GroupInfoActivity>open(chat.get()).get();
        // The private blockedMemberIds field is only read through reflection; once it is non-null,
        // the info screen has finished loading.
        waitFor(() -> ReflectionHelpers.getField(info, "blockedMemberIds") != null);
        // Joined for one check: name Team, 3 members (A plus the two picked), description.
        assertEquals("Team|3|for all", texts(info.findViewById(R.id.tv_name)) + "|"
                + texts(info.findViewById(R.id.tv_members)) + "|" + texts(info.findViewById(R.id.tv_description)));
        ViewGroup grid = (ViewGroup) info.findViewById(R.id.photo_layout);
        assertEquals(3, grid.getChildCount());
        // The button offers dissolving rather than leaving because A created the group.
        assertEquals("解散群组", ((TextView) info.findViewById(R.id.btn_quit)).getText().toString()); // A owns it
        grid.getChildAt(1).performClick(); // B
        // The second action on a member's cell mutes, as the toast shows.
        chooseAction(1);
        waitFor(() -> "禁言成功".equals(ShadowToast.getTextOfLatestToast()));
        // B gets two messages: a CMD carrying block 0 and the group id, then the text notice.
        List<JSONObject> toB = poll(sessionB, 2);
        assertEquals("CMD|block|0|" + group, toB.get(0).getString("type") + "|"
                + toB.get(0).getJSONObject("body").getString("action") + "|"
                + toB.get(0).getJSONObject("attrs").getString("block") + "|"
                + toB.get(0).getJSONObject("attrs").getString("em_group_id"));
        assertEquals("Bob 已被群主禁言", text(toB.get(1)));
        // The third user gets B's earlier hey and then the same notice, so the notice goes to the
        // whole group.
        List<JSONObject> toC = poll(sessionC, 2);
        assertEquals("hey|Bob 已被群主禁言", text(toC.get(0)) + "|" + text(toC.get(1)));
        // The same cell and action now unmutes, sending block 1.
        grid.getChildAt(1).performClick();
        chooseAction(1);
        waitFor(() -> "解禁成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", poll(sessionB, 2).get(0).getJSONObject("attrs").getString("block"));

        // Dissolving closes both info and chat, leaves only Club in the list, empties the
        // conversation list and removes Team on the server.
        info.findViewById(R.id.btn_quit).performClick();
        chooseAction(0);
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(info.isFinishing() && chat.get().isFinishing());
        assertTrue(list.getCount() == first + 1 && texts(row(list, first)).startsWith("Club"));
        waitFor(() -> sessions().getCount() == 0);
        ofB = http("GET", "chat-groups?access_token=" + tokenB).getJSONArray("data");
        assertEquals("1 Club", ofB.length() + " " + ofB.getJSONObject(0).getString("name"));
    }

    @Test
    public void aMutedMemberCannotSendUntilUnmutedAndDeletesAReceivedGroupMessage() throws Exception {
        // B owns Club with A as a member; the chat id is used for messages.
        String group = http("POST", "chat-groups?name=Club&description=d&member_ids=" + idA
                + "&access_token=" + tokenB).getJSONObject("data").getString("easemob_group_id");
        // The numeric id is what the REST block and unblock paths take.
        int groupId = http("GET", "chat-groups?access_token=" + tokenB)
                .getJSONArray("data").getJSONObject(0).getInt("id");
        openMain(idB);
        send(sessionB, group, "GroupChat", "TXT", new JSONObject().put("text", "welcome"));
        waitFor(() -> sessions().getCount() == 1);
        // The row's texts begin with the group name, then the last message.
        assertTrue(texts(row(sessions(), 0)).startsWith("Club|welcome|"));
        ChatActivity chat = openChat(0).get();
        EaseChatMessageList messages = (EaseChatMessageList) chat.findViewById(R.id.message_list);

        block(groupId, group, "block", 0);
        // isHostBlockedInGroup turns true only after the CMD from block has arrived.
        waitFor(() -> new GroupManagerImpl().isHostBlockedInGroup(group));
        // The send is refused with a toast, and the message list keeps its single received
        // message.
        type(chat, "let me talk");
        assertEquals("您已被禁言，请联系群主", ShadowToast.getTextOfLatestToast());
        assertEquals(1, messages.getListView().getCount());
        // A long press on the received bubble, then the first action, removes it locally, leaving
        // 0 rows.
        bubble(messages, 0).performLongClick();
        chooseAction(0);
        assertEquals(0, messages.getListView().getCount());

        block(groupId, group, "unblock", 1);
        waitFor(() -> !new GroupManagerImpl().isHostBlockedInGroup(group));
        type(chat, "thanks");
        assertEquals("thanks", text(poll(sessionB, 1).get(0)));
    }

    @Test
    public void dissolvingAGroupTheServerFailsOnOrAlreadyGoneTellsSoAndKeepsTheScreen() throws Exception {
        // A owns Old with B as a member, so the info screen offers dissolve.
        String group = http("POST", "chat-groups?name=Old&description=d&member_ids=" + idB + "&access_token=" + tokenA)
                .getJSONObject("data").getString("easemob_group_id");
        openMain(idB);
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, new Intent(main, GroupInfoActivity.class)
                .putExtra(GroupInfoActivity.INTENT_GROUP_ID, group)).setup().get();
        // The quit button becomes visible only once the group has loaded.
        waitFor(() -> info.findViewById(R.id.btn_quit).getVisibility() == View.VISIBLE);
        // Every API call now fails with HTTP 404. The finally block restores the base URL so the
        // later steps and tests still reach the server.
        pointApiAt(System.getProperty("gongyi.api.url") + "x/"); // answers HTTP 404
        try {
            info.findViewById(R.id.btn_quit).performClick();
            chooseAction(0);
            waitFor(() -> "删除群组失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            pointApiAt(System.getProperty("gongyi.api.url"));
        }
        // Deleting the group on the server makes the next dissolve find it already gone; the
        // screen shows a toast and stays open.
        http("DELETE", "chat-groups/" + group + "?access_token=" + tokenA); // from another device
        info.findViewById(R.id.btn_quit).performClick();
        chooseAction(0);
        waitFor(() -> "群已解散".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(info.isFinishing());
    }

    @Test
    public void aGroupDissolvedElsewhereLeavesTheCachedListOnTheNextLoad() throws Exception {
        String group = http("POST", "chat-groups?name=Club&member_ids=" + idA + "&access_token=" + tokenB)
                .getJSONObject("data").getString("easemob_group_id");
        // The first list load shows and caches Club.
        ListView list = (ListView) Robolectric.buildActivity(GroupsActivity.class).setup().get().findViewById(R.id.lv_groups);
        waitFor(() -> list.getCount() == list.getHeaderViewsCount() + 1 && texts(row(list, list.getHeaderViewsCount())).startsWith("Club"));
        http("DELETE", "chat-groups/" + group + "?access_token=" + tokenB);
        // A fresh screen after the server-side delete shows the empty state, and the local cache
        // is emptied too.
        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        waitFor(() -> texts(groups.findViewById(R.id.tv_empty)).equals(groups.getString(R.string.empty_as_well)));
        assertTrue(new GroupManagerImpl().getLocalCachedGroups().isEmpty()); // what the next load shows first
    }

    // ------------------------------ helpers ------------------------------

    /** The owner B mutes (block 0) or unmutes (1) A as the owner's app does: REST, then a CMD to A. */
    private void block(int groupId, String group, String op, int block) throws Exception {
        // op is the path segment block or unblock; the user is always A, acting as B.
        http("POST", "chat-groups/" + groupId + "/" + op + "?user_id=" + idA + "&access_token=" + tokenB);
        // The CMD goes to A as a one-to-one Chat, carrying the group id and the block flag as a
        // string attribute.
        send(sessionB, idA, "Chat", "CMD", new JSONObject().put("action", "block"),
                "em_group_id", group, "block", "" + block);
    }

    /** Hands the finished child's result to the parent that started it. */
    private static void result(ActivityController<? extends Activity> child, Activity parent) {
        // The child's starting intent, result code and result data are delivered to the parent as
        // if the child had finished for real.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child.get()).getResultCode(),
                shadowOf(child.get()).getResultIntent());
    }

    /**
     * Reads body.text, so it suits text messages, not CMD ones.
     */
    private static String text(JSONObject message) throws Exception {
        return message.getJSONObject("body").getString("text");
    }
}
