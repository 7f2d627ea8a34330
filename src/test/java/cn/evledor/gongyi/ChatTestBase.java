/*
 * Sets up a registered app user A and a friend B who acts over HTTP, then gives subclasses helpers
 * to drive the chat screens. Before each test, B is created over HTTP, A is registered, the two
 * are befriended, and B gets a chat session. openMain builds the main screen and fills main, so
 * sessions and openChat need it to run first. openChat clicks a conversation row and builds the
 * activity it started; type, menu, bubble, texts and find drive or read views inside that
 * activity. poll and uploadPng act as B against the chat server with sessionB.
 */
package cn.evledor.gongyi;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.app.manager.impl.ContactManagerImpl;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.view.activity.ChatActivity;
import cn.evledor.gongyi.app.view.activity.MainActivity;
import cn.evledor.gongyi.app.widget.Titlebar;

import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.widget.EaseChatMessageList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Two friends: the app is user A, B acts over HTTP (REST and chat); helpers for the chat screens. */
public abstract class ChatTestBase extends AppTestBase {
    /**
     * Ids are kept as strings, built with "" + id, because befriend and chatLogin take them that
     * way. sessionB is what poll and uploadPng expect as B's session.
     */
    String idA, tokenA, idB, tokenB, sessionB;
    MainActivity main;

    @Before
    public void twoFriends() throws Exception {
        String[] b = httpUser("Bob");
        idB = b[0];
        tokenB = b[1];
        // register gives the app's User for A, and its numeric id is turned into the string form
        // used below.
        User a = register(newPhone(), "secret1");
        idA = "" + a.getUser_id();
        tokenA = a.getAccess_token();
        befriend(tokenA, idA, tokenB);
        // The chat session is opened after the friendship exists, and it stays B's for the whole
        // test.
        sessionB = chatLogin(idB);
        EaseUI.getInstance().getNotifier().reset(); // its count outlives a test
    }

    /** The main screen, once these friends are loaded. */
    void openMain(String... friends) throws Exception {
        // setup() takes the activity through create, start and resume. Then each friend id is
        // waited for in turn, because getFriend returns null until the contact cache holds that
        // friend.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String id : friends) {
            waitFor(() -> new ContactManagerImpl().getFriend(id) != null);
        }
    }

    ListView sessions() {
        return (ListView) main.findViewById(R.id.sessions_list);
    }

    /** Taps conversation i and shows the chat it opens. */
    ActivityController<ChatActivity> openChat(int i) throws Exception {
        // The shadow clicks list position i. The activity that the click starts is then picked up
        // by open.
        shadowOf(sessions()).performItemClick(i);
        return open(main);
    }

    /** Builds and shows the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(Activity from) throws Exception {
        // getNextStartedActivity consumes the most recent recorded start, so each started intent
        // can be built once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class comes from the intent's component name, so the controller is for whatever was
        // started. The cast is unchecked, so a wrong T only shows when the caller uses the result.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Types the text into the chat's input and taps send. */
    static void type(Activity chat, String text) {
        // The input menu is searched as a tree, and its first EditText receives the text.
        View input = chat.findViewById(R.id.input_menu);
        ((EditText) find(input, EditText.class, null)).setText(text);
        // The send control is found by its shown label, as the first TextView whose text matches
        // exactly.
        find(input, null, "发送").performClick();
    }

    /** Taps the first item of the screen's toolbar menu. */
    static void menu(Activity a) {
        // Only item 0 is used, so this helper fits screens whose wanted action comes first in the
        // toolbar.
        Menu menu = ((Titlebar) a.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
    }

    /** The bubble of message i (the row's time, then avatar/content line). */
    static View bubble(EaseChatMessageList messages, int i) {
        // Child 0 of the row is the time, so child 1 is taken as the avatar/content line.
        ViewGroup line = (ViewGroup) ((ViewGroup) row(messages.getListView(), i)).getChildAt(1);
        // The LinearLayout can sit at any position in the line, so the children are scanned for
        // it, and its child 1 is returned as the bubble.
        for (int c = 0; c < line.getChildCount(); c++) {
            if (line.getChildAt(c) instanceof android.widget.LinearLayout) {
                return ((ViewGroup) line.getChildAt(c)).getChildAt(1);
            }
        }
        // This is reached when the line has no LinearLayout child, and it fails the calling test.
        throw new AssertionError("no bubble");
    }

    /** The texts of a view tree's shown text views, joined by '|'. */
    static String texts(View v) {
        // Invisible and gone views contribute nothing, and neither does any of their subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // EditText and Button are TextViews too, so their text counts as well.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is neither a TextView nor
        // a group yields an empty string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) {
                // Empty parts are skipped so separators never double. For example, children
                // reading "12:00", "" and "hi" give "12:00|hi".
                sb.append(sb.length() > 0 ? "|" : "").append(t);
            }
        }
        return sb.toString();
    }

    /** The first view in the tree of this type, or showing this text. */
    static View find(View v, Class<?> type, String text) {
        // With a type, any instance of it matches and text is ignored. Without a type, a view
        // matches only if it is a TextView whose text equals text exactly. The node is tested
        // before its children, so this is a depth-first, pre-order search.
        if (type != null ? type.isInstance(v) : v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type, text);
            // The first match in child order wins. null means nothing in the subtree matched.
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Polls the chat server as another user until n messages came. */
    static List<JSONObject> poll(String session, int n) throws Exception {
        // got lives outside the lambda, so messages found in earlier rounds add up across
        // waitFor's repeated calls.
        List<JSONObject> got = new ArrayList<>();
        waitFor(() -> {
            JSONArray data = http("GET", "chat/poll?session=" + session).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                if (data.getJSONObject(i).has("msg_id")) { // not contact events
                    got.add(data.getJSONObject(i));
                }
            }
            // A single round can push got past n when several messages arrive together.
            return got.size() >= n;
        });
        return got;
    }

    /** B uploads a picture to the chat server as its client does; returns the served URL. */
    static String uploadPng(String session) throws Exception {
        File file = png("pic.png");
        // The session goes as a plain form field next to the PNG file part. The answer carries the
        // served URL under data.url.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("session", session)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/png"), file)).build();
        return call("POST", "chat/file", body).getJSONObject("data").getString("url");
    }
}
