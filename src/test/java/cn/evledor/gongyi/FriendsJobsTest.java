/*
 * Tests friend requests, acceptance, the contacts list, profiles and deletion through the app's
 * screens. One side is the app user; the other is a Peer that calls REST with its token and the
 * chat server with a session opened on first use. Tests build MainActivity, switch tabs, and
 * follow each started intent into the next activity with start or next. They then check the
 * screens, the server's friend lists and the chat messages the peer polls. The step before each
 * test clears the static contact state so every test begins empty.
 */
package cn.evledor.gongyi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.app.manager.impl.ContactManagerImpl;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.view.activity.AddFriendActivity;
import cn.evledor.gongyi.app.view.activity.ChatActivity;
import cn.evledor.gongyi.app.view.activity.FriendTweetsActivity;
import cn.evledor.gongyi.app.view.activity.GroupsActivity;
import cn.evledor.gongyi.app.view.activity.UserInfoActivity;
import cn.evledor.gongyi.app.view.activity.MainActivity;
import cn.evledor.gongyi.app.view.activity.NewFriendsActivity;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseContactList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friends and contacts jobs, run from their screens, between the app's user and a second user over HTTP. */
public class FriendsJobsTest extends AppTestBase {
    /** A second user who acts through the backend stand-in: REST with its token, the chat part with its session. */
    private static class Peer {
        final String phone;
        final int id;
        final String token;
        /**
         * session stays null until the first send, poll or cmd opens it.
         */
        String session;

        Peer(String nickname) throws Exception {
            // httpUser returns the id, the token and the phone, in that order.
            String[] u = httpUser(nickname);
            id = Integer.parseInt(u[0]);
            token = u[1];
            phone = u[2];
        }

        JSONObject rest(String method, String path, String... kv) throws Exception {
            // The token is appended as the last key/value pair, so kv must alternate keys and
            // values.
            String[] all = java.util.Arrays.copyOf(kv, kv.length + 2);
            all[kv.length] = "access_token";
            all[kv.length + 1] = token;
            // Any method other than GET is sent as POST.
            JSONObject result = method.equals("GET") ? get(path, all) : post(path, all);
            // A nonzero errcode fails the test, with the whole response as the message.
            assertEquals(result.toString(), 0, result.getInt("errcode"));
            return result;
        }

        void login() throws Exception {
            // The session is opened once, and later calls reuse it.
            if (session == null) {
                session = chatLogin("" + id);
            }
        }

        /** Sends as this user's chat client would: a single-chat message to the user id. */
        void send(int to, String type, JSONObject body) throws Exception {
            login();
            // The target id goes as a string, the form the app's chat user names take in these
            // tests.
            AppTestBase.send(session, "" + to, "Chat", type, body, "username", "peer");
        }

        JSONArray poll() throws Exception {
            login();
            return get("chat/poll", "session", session).getJSONArray("data");
        }

        /** Polls until the CMD of this action comes; that message. */
        JSONObject cmd(final String action) throws Exception {
            final JSONObject[] found = new JSONObject[1];
            waitFor(() -> {
                // Messages without a body object, such as contact events, are skipped. If several
                // match in one batch, the last one is kept.
                JSONArray polled = poll();
                for (int i = 0; i < polled.length(); i++) {
                    JSONObject body = polled.getJSONObject(i).optJSONObject("body");
                    if (body != null && action.equals(body.optString("action"))) {
                        found[0] = polled.getJSONObject(i);
                    }
                }
                // found lives outside the lambda, so a match from an earlier round is kept.
                return found[0] != null;
            });
            return found[0];
        }
    }

    private static String nextName(Activity from) {
        // Consumes the next started intent and returns only its class name.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The intent must target the expected class before the activity is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(from, type).get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void tab(MainActivity main, int index) {
        ((android.view.ViewGroup) main.findViewById(R.id.ll_tabs)).getChildAt(index).performClick();
        // Idling the main looper lets the work posted by the tab switch run before views are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The user names of the contacts list shown on the contacts tab. */
    private static String contacts(MainActivity main) {
        ListView list = ((EaseContactList) main.findViewById(R.id.contacts_list)).getListView();
        StringBuilder names = new StringBuilder();
        // Reading starts after the header rows. Usernames are user ids, as the tests compare them,
        // and an empty list gives "".
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            names.append(((EaseUser) list.getAdapter().getItem(i)).getUsername()).append(' ');
        }
        return names.toString().trim();
    }

    /** The friend cache and unread count are static: each test starts as after a logout. */
    @Before
    public void clearContacts() {
        new ContactManagerImpl().clear();
    }

    @Test
    public void searchRequestAndTheAcceptanceReachTheRequester() throws Exception {
        Peer b = new Peer("Bob");
        User a = register(newPhone(), "secret1");
        MainActivity main = main();
        tab(main, 1);
        // The add-friend action sits on the contacts tab's toolbar.
        menu(main, R.id.action_add_friend);
        AddFriendActivity add = next(main, AddFriendActivity.class);
        ((EditText) add.findViewById(R.id.et_search)).setText(b.phone);
        menu(add, R.id.action_search);
        final ListView results = (ListView) add.findViewById(R.id.lv_search_result);
        waitFor(() -> results.getAdapter().getCount() == 1);
        assertEquals("Bob", text(row(results, 0), R.id.tv_nickname));
        // In search rows, btn_accept is the add button. After a request is sent it shows the
        // already-requested label.
        row(results, 0).findViewById(R.id.btn_accept).performClick();
        waitFor(() -> string(R.string.friend_request_sent_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(string(R.string.already_request), text(row(results, 0), R.id.btn_accept));
        add.finish();

        // B sees the request, accepts it, and B's app tells A: the "add_friend" CMD, then the greeting
        JSONObject request = b.rest("GET", "friends/requests").getJSONArray("data").getJSONObject(0);
        assertEquals(a.getUser_id(), request.getJSONObject("from").getInt("id"));
        // The contacts list is still empty, because a sent request alone adds no friend.
        assertEquals("", contacts(main));
        // The acceptance is recorded on the server first. The add_friend CMD is then sent as B's
        // app would send it, and the list is waited on after that.
        b.rest("POST", "friends/accept", "request_id", "" + request.getInt("id"));
        b.send(a.getUser_id(), "CMD", new JSONObject().put("action", "add_friend"));
        waitFor(() -> contacts(main).equals("" + b.id));
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.tv_unread_requests)); // the acceptance event
        b.send(a.getUser_id(), "TXT", new JSONObject().put("text", "我已同意你的好友请求，现在可以聊天了"));
        tab(main, 0);
        final ListView sessions = (ListView) main.findViewById(R.id.sessions_list);
        waitFor(() -> sessions.getAdapter().getCount() == 1);
        EMConversation greeting = (EMConversation) sessions.getAdapter().getItem(0);
        assertEquals("" + b.id, greeting.getUserName());
        // The greeting creates a conversation named by B's id, with one unread message.
        assertEquals(1, greeting.getUnreadMsgCount());
        // The friends list comes grouped under keys, and A is found under "#".
        JSONArray friendsOfB = b.rest("GET", "friends").getJSONObject("data").getJSONArray("#");
        assertEquals(a.getUser_id(), friendsOfB.getJSONObject(0).getInt("id"));
    }

    @Test
    public void requestEventBadgesTheContactsTabAndAcceptingTellsTheRequester() throws Exception {
        // Roles are swapped here: the Peer requests and the app user receives.
        Peer a = new Peer("Amy");
        User b = register(newPhone(), "secret1");
        MainActivity main = main();
        tab(main, 1);
        final TextView badge = (TextView) main.findViewById(R.id.tv_unread_requests);
        a.rest("POST", "friends/requests", "user_id", "" + b.getUser_id());
        // The request event reaches the app without any screen action. The badge shows 1, and so
        // does the main tab count.
        waitFor(() -> badge.isShown() && badge.getText().toString().equals("1"));
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.tv_new_contact_msg_count));

        main.findViewById(R.id.btn_new_friends).performClick();
        ActivityController<NewFriendsActivity> controller = start(main, NewFriendsActivity.class);
        NewFriendsActivity newFriends = controller.get();
        // Clicking new friends clears the badge before the list loads.
        assertTrue(!badge.isShown());
        final ListView requests = (ListView) newFriends.findViewById(R.id.lv_friend_requests);
        waitFor(() -> requests.getAdapter().getCount() == 1);
        assertEquals("Amy", text(row(requests, 0), R.id.tv_nickname));
        row(requests, 0).findViewById(R.id.btn_accept).performClick();
        waitFor(() -> text(row(requests, 0), R.id.btn_accept).equals(string(R.string.accepted)));
        controller.pause().stop().destroy(); // leaving the screen reloads the contacts
        waitFor(() -> contacts(main).equals("" + a.id));

        // A's chat client gets the acceptance event, the "add_friend" CMD and, a second later, the greeting
        StringBuilder got = new StringBuilder();
        waitFor(() -> {
            JSONArray polled = a.poll();
            for (int i = 0; i < polled.length(); i++) {
                JSONObject m = polled.getJSONObject(i);
                got.append(m.has("contact") ? m.getString("contact") : m.getJSONObject("body").optString("action", m.getJSONObject("body").optString("text"))).append('|');
            }
            return got.toString().endsWith("现在可以聊天了|");
        });
        // The whole order is checked: the acceptance event, then the CMD, then the greeting.
        assertEquals("agreed|add_friend|我已同意你的好友请求，现在可以聊天了|", got.toString());
        assertEquals(b.getUser_id(), a.rest("GET", "friends").getJSONObject("data").getJSONArray("#").getJSONObject(0).getInt("id"));
    }

    @Test
    public void contactsTabListsFriendsByInitialAndTheirProfilesOfferTheActions() throws Exception {
        User me = register(newPhone(), "secret1");
        // Zed is befriended before amy, and amy is lowercase. The list still shows amy first,
        // whereas plain character order would put 'Z' before 'a', so sorting ignores case.
        Peer zed = new Peer("Zed"), amy = new Peer("amy"), stranger = new Peer("Sam");
        befriend(me.getAccess_token(), "" + me.getUser_id(), zed.token);
        befriend(me.getAccess_token(), "" + me.getUser_id(), amy.token);
        MainActivity main = main();
        tab(main, 1);
        waitFor(() -> contacts(main).equals(amy.id + " " + zed.id));
        main.findViewById(R.id.btn_new_friends).performClick();
        assertEquals(NewFriendsActivity.class.getName(), nextName(main));
        main.findViewById(R.id.btn_groups).performClick();
        assertEquals(GroupsActivity.class.getName(), nextName(main));
        main.findViewById(R.id.btn_friend_feeds).performClick();
        assertEquals(FriendTweetsActivity.class.getName(), nextName(main));

        // a friend's row: send message opens the chat, delete tells the friend and drops the row
        ListView list = ((EaseContactList) main.findViewById(R.id.contacts_list)).getListView();
        // Position header+1 is the second friend, Zed. A null view is passed to the click.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        final UserInfoActivity zedInfo = next(main, UserInfoActivity.class);
        waitFor(() -> text(zedInfo.getWindow().getDecorView(), R.id.tv_nickname).equals("Zed"));
        // A friend's profile hides the add button.
        assertTrue(!zedInfo.findViewById(R.id.btn_add_friend).isShown());
        zedInfo.findViewById(R.id.btn_send_message).performClick();
        Intent chat = shadowOf(zedInfo).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("" + zed.id, chat.getStringExtra(ChatActivity.INTENT_TO_CHAT_USERNAME));

        // The first row after the header is amy.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        final UserInfoActivity amyInfo = next(main, UserInfoActivity.class);
        amyInfo.findViewById(R.id.btn_delete_friend).performClick();
        chooseAction(0);
        waitFor(amyInfo::isFinishing);
        waitFor(() -> contacts(main).equals("" + zed.id));
        // amy receives the delete_friend CMD, whose from field is my id.
        assertEquals("" + me.getUser_id(), amy.cmd("delete_friend").getString("from"));
        // amy's friends data is an empty object, with no groups left.
        assertEquals(0, amy.rest("GET", "friends").getJSONObject("data").length());

        // a stranger's profile offers only the request
        UserInfoActivity.view(main, "" + stranger.id);
        final UserInfoActivity strangerInfo = next(main, UserInfoActivity.class);
        assertTrue(!strangerInfo.findViewById(R.id.btn_send_message).isShown());
        strangerInfo.findViewById(R.id.btn_add_friend).performClick();
        waitFor(() -> text(strangerInfo.getWindow().getDecorView(), R.id.btn_add_friend).equals(string(R.string.already_request)));
        assertEquals(me.getUser_id(), stranger.rest("GET", "friends/requests").getJSONArray("data")
                .getJSONObject(0).getJSONObject("from").getInt("id"));
    }

    @Test
    public void beingDeletedClosesTheChatAndTheConversation() throws Exception {
        User me = register(newPhone(), "secret1");
        Peer amy = new Peer("Amy");
        befriend(me.getAccess_token(), "" + me.getUser_id(), amy.token);
        MainActivity main = main();
        tab(main, 1);
        waitFor(() -> contacts(main).equals("" + amy.id));
        // An incoming message creates the conversation that the deletion must then remove.
        amy.send(me.getUser_id(), "TXT", new JSONObject().put("text", "hi"));
        tab(main, 0);
        final ListView sessions = (ListView) main.findViewById(R.id.sessions_list);
        waitFor(() -> sessions.getAdapter().getCount() == 1);
        // singleArgs builds the extras for a single chat with this user id.
        Intent open = new Intent(main, ChatActivity.class).putExtras(ChatActivity.singleArgs("" + amy.id));
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();

        amy.rest("POST", "friends/fire", "user_id", "" + me.getUser_id());
        // The app reacts to the CMD. The server deletion comes first, so the friendship is already
        // gone when it arrives.
        amy.send(me.getUser_id(), "CMD", new JSONObject().put("action", "delete_friend"));
        waitFor(chat::isFinishing);
        assertEquals("您已被[Amy]从好友列表中移除", ShadowToast.getTextOfLatestToast());
        waitFor(() -> sessions.getAdapter().getCount() == 0);
        // The chat SDK no longer has a conversation under amy's id.
        assertEquals(null, EMClient.getInstance().chatManager().getConversation("" + amy.id));
        assertEquals("", contacts(main));
    }

    @Test
    public void searchRefusesAnEmptyQueryAndReportsUnknownUsersFriendsAndRepeatedRequests() throws Exception {
        User me = register(newPhone(), "secret1");
        // Names are built from my phone, so a name search matches only this test's two peers.
        String name = "kim" + me.getPhone();
        Peer friend = new Peer(name + "f"), asked = new Peer(name + "a");
        befriend(me.getAccess_token(), "" + me.getUser_id(), friend.token);
        // A request from me to asked is left pending.
        post("friends/requests", "access_token", me.getAccess_token(), "user_id", "" + asked.id);
        MainActivity main = main();
        tab(main, 1);
        waitFor(() -> contacts(main).equals("" + friend.id));
        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        // With the query empty, search only shows a toast.
        menu(add, R.id.action_search);
        assertEquals(string(R.string.search_can_be_empty), ShadowToast.getTextOfLatestToast());
        EditText query = (EditText) add.findViewById(R.id.et_search);
        query.setText("nobody" + me.getPhone());
        menu(add, R.id.action_search);
        waitFor(() -> "查无此用户".equals(ShadowToast.getTextOfLatestToast()));

        query.setText(name);
        menu(add, R.id.action_search);
        final ListView results = (ListView) add.findViewById(R.id.lv_search_result);
        waitFor(() -> results.getAdapter().getCount() == 2);
        // Result order is not fixed, so f locates the friend's row and 1 - f is the other row.
        int f = text(row(results, 0), R.id.tv_nickname).equals(name + "f") ? 0 : 1;
        assertEquals(string(R.string.already_friend), text(row(results, f), R.id.btn_accept));
        assertEquals(string(R.string.add), text(row(results, 1 - f), R.id.btn_accept));
        row(results, 1 - f).findViewById(R.id.btn_accept).performClick();
        waitFor(() -> "已申请过".equals(ShadowToast.getTextOfLatestToast()));
        // The repeated request is refused, and the row keeps its add label.
        assertEquals(string(R.string.add), text(row(results, 1 - f), R.id.btn_accept));
    }

    @Test
    public void newFriendsReportsNoRequestsAndARequestAcceptedElsewhere() throws Exception {
        User me = register(newPhone(), "secret1");
        // With no requests, the screen shows a toast when it is built.
        Robolectric.buildActivity(NewFriendsActivity.class).setup();
        waitFor(() -> "没有好友请求".equals(ShadowToast.getTextOfLatestToast()));

        Peer amy = new Peer("Amy");
        amy.rest("POST", "friends/requests", "user_id", "" + me.getUser_id());
        NewFriendsActivity newFriends = Robolectric.buildActivity(NewFriendsActivity.class).setup().get();
        final ListView requests = (ListView) newFriends.findViewById(R.id.lv_friend_requests);
        waitFor(() -> requests.getAdapter().getCount() == 1);
        JSONArray pending = get("friends/requests", "access_token", me.getAccess_token()).getJSONArray("data");
        // The request is accepted over HTTP before the tap, so the tap is refused and the row
        // keeps its accept label.
        post("friends/accept", "access_token", me.getAccess_token(), "request_id", "" + pending.getJSONObject(0).getInt("id"));
        row(requests, 0).findViewById(R.id.btn_accept).performClick();
        waitFor(() -> "已经是好友了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(string(R.string.accept), text(row(requests, 0), R.id.btn_accept));
    }

    @Test
    public void deletingSomeoneWhoIsNoLongerAFriendIsRefusedAndKeepsTheProfile() throws Exception {
        User me = register(newPhone(), "secret1");
        Peer amy = new Peer("Amy");
        befriend(me.getAccess_token(), "" + me.getUser_id(), amy.token);
        MainActivity main = main();
        tab(main, 1);
        waitFor(() -> contacts(main).equals("" + amy.id));
        amy.rest("POST", "friends/fire", "user_id", "" + me.getUser_id()); // its CMD not yet come
        UserInfoActivity.view(main, "" + amy.id);
        UserInfoActivity info = next(main, UserInfoActivity.class);
        info.findViewById(R.id.btn_delete_friend).performClick();
        chooseAction(0);
        // The refusal arrives as a toast while the profile stays open.
        waitFor(() -> "不是好友关系, 无法删除".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!info.isFinishing());
        // amy stays listed, because no delete_friend CMD has come.
        assertEquals("" + amy.id, contacts(main));
    }
}
