/*
 * Shared base for the Robolectric tests of the app. A class-level hook starts one BackendServer
 * per JVM and points the gongyi.*.url system properties at it. A per-test hook clears the
 * logged-in host user, and another removes every window afterwards. The helpers fall into two
 * groups: HTTP helpers that call the backend directly with OkHttp, and screen helpers that drive
 * activities, lists and dialogs. In the HTTP group, http() asserts errcode 0, while get, post and
 * call also return error answers. Asynchronous results are awaited with waitFor, which pumps the
 * main looper; register, started and most tests rely on it.
 */
package cn.evledor.gongyi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.app.api.Api;
import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.widget.Titlebar;

import backend.BackendServer;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test in Robolectric against one backend stand-in, started in this process on a free
 * port, to which the setting gongyi.api.url points the app (and the other gongyi.*.url settings its pages).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Kept in a static and created once, so every test class in the same JVM shares one server and
     * its data. That is why newPhone must hand out numbers no earlier test used.
     */
    private static BackendServer backend;
    /**
     * Counter behind newPhone. It is static so it keeps counting across test classes that share
     * the backend.
     */
    private static int phones;
    /**
     * One client, reused by call() for every direct request to the backend.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Runs before each test class, but the null check means only the first class starts the
     * server; later classes reuse it, and the properties stay set.
     */
    @BeforeClass
    public static void startBackend() {
        if (backend == null) {
            // Port 0 lets the server pick a free port, and baseUrl reflects the chosen one. Paths
            // are appended to it with no leading slash, so it must end in one.
            backend = BackendServer.start(0);
            // The app's Api reads its base URL from this property, and call() builds request URLs
            // from it too, so the tests and the app hit the same server.
            System.setProperty("gongyi.api.url", backend.baseUrl());
            System.setProperty("gongyi.groupbuy.url", backend.baseUrl() + "files/groupbuy.html");
            System.setProperty("gongyi.about.url", backend.baseUrl() + "files/about.html");
            System.setProperty("gongyi.story.url", backend.baseUrl() + "files/story.html");
        }
    }

    /** The app's statics outlive a test in Robolectric's sandbox: each test starts logged out. */
    @Before
    public void logOut() {
        // The cached host user sits in a private static of the manager, so it is cleared by
        // reflection; with User.setHost(null) this leaves nothing in memory. Stored preferences
        // are not touched, so a login saved earlier in the same test can still be read afterwards.
        ReflectionHelpers.setStaticField(AuthenticationManagerImpl.class, "_sHostUser", null);
        User.setHost(null);
    }

    /**
     * Takes the test's windows down, so that an answer or image load that lands after the test
     * can not lay them out while the next test's application is still being made.
     */
    @After
    public void closeWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (View view : windows.getWindowViews()) {
            // The true argument removes each view immediately rather than deferring it, so the
            // windows are gone before the next test's setup runs.
            windows.removeView(view, true);
        }
    }

    /** Runs the main looper, advancing its clock, until the condition holds (10 s of real time at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each of the 200 rounds advances the looper clock by 100 ms and sleeps 50 ms of real
        // time. The sleeps give background threads, such as the HTTP calls, real time to finish.
        for (int i = 0; i < 200; i++) {
            // idleFor runs every task due within the next 100 ms of the main looper's clock, so
            // posted and delayed callbacks fire without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Checked right after each step, so results posted by the tasks just run are seen at
            // once. An exception thrown by the condition fails the test immediately.
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        // Reached only when all 200 rounds pass without the condition holding.
        fail("timed out");
    }

    /** A phone number that no earlier test has registered. */
    protected static String newPhone() {
        // Yields 13900000001, then 13900000002, and so on: the counter is zero-padded to eight
        // digits after the prefix 139, giving 11 digits.
        return String.format("139%08d", ++phones);
    }

    /** Registers through the app's own manager, which also stores the login. */
    protected static User register(String phone, String password) throws Exception {
        // A one-element array, so that the anonymous callback can hand the result back to this
        // method.
        final User[] user = new User[1];
        // The result arrives later through the callback; waitFor below pumps the main looper until
        // it has come.
        new AuthenticationManagerImpl().registerUser(phone, password, new Callback<User>() {
            @Override
            protected void onCall(User result, String exception) {
                // Only the result is kept and the error string is dropped. A failed registration
                // therefore leaves user[0] null, and waitFor times out.
                user[0] = result;
            }
        });
        waitFor(() -> user[0] != null);
        return user[0];
    }

    // ---- the backend stand-in over HTTP ----

    /** Points the app's REST calls made from now on at another server. */
    static void pointApiAt(String url) {
        // The old value is put back right after init. Only Api picks up the new server, while
        // call() and the other helpers keep using the live one.
        String live = System.getProperty("gongyi.api.url");
        System.setProperty("gongyi.api.url", url);
        Api.getApi().init();
        System.setProperty("gongyi.api.url", live);
    }

    /** A GET, the query given as name, value; the answer, errors included. */
    static JSONObject get(String path, String... query) throws Exception {
        // Example: get("user/info", "access_token", "a b") builds user/info?access_token=a+b,
        // because URLEncoder turns a space into a plus. Only values are encoded, and an odd number
        // of varargs throws ArrayIndexOutOfBoundsException.
        StringBuilder url = new StringBuilder(path);
        for (int i = 0; i < query.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(query[i]).append('=').append(URLEncoder.encode(query[i + 1], "UTF-8"));
        }
        return call("GET", url.toString(), null);
    }

    /** A form POST, the fields given as name, value; the answer, errors included. */
    static JSONObject post(String path, String... form) throws Exception {
        // FormBody encodes names and values itself, so they are added raw and sent as
        // application/x-www-form-urlencoded.
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        return call("POST", path, body.build());
    }

    /** A REST or chat call that must succeed (parameters in the path). */
    static JSONObject http(String method, String path) throws Exception {
        // With no JSON, a GET is sent without a body, while a POST gets an empty body in the
        // overload below.
        return http(method, path, null);
    }

    /** The same with a JSON body, if not null. */
    static JSONObject http(String method, String path, String json) throws Exception {
        // OkHttp refuses a POST that has no body, so an empty one is supplied when there is no
        // JSON; other methods without JSON go bodiless.
        RequestBody body = json != null ? RequestBody.create(MediaType.parse("application/json"), json)
                : method.equals("POST") ? RequestBody.create(null, new byte[0]) : null;
        JSONObject answer = call(method, path, body);
        // The whole answer is the assertion message, so a nonzero errcode shows what the server
        // replied.
        assertEquals(answer.toString(), 0, answer.getInt("errcode"));
        return answer;
    }

    /** Sends the request; the answer, errors included. */
    static JSONObject call(String method, String path, RequestBody body) throws Exception {
        // The base URL is read on every call, so a test that changes gongyi.api.url changes where
        // these helpers go.
        Request request = new Request.Builder().url(System.getProperty("gongyi.api.url") + path).method(method, body).build();
        // The HTTP status is not checked; callers look at errcode in the body. try-with-resources
        // closes the response, and a body that is not a JSON object throws JSONException.
        try (Response response = client.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Registers a user over HTTP with this nickname: {id, token, phone}. */
    static String[] httpUser(String name) throws Exception {
        String phone = newPhone();
        // The password is fixed as pw. The phone needs no URL encoding because it is all digits.
        JSONObject u = http("POST", "auth/register?password=pw&phone=" + phone).getJSONObject("data");
        String token = u.getString("access_token");
        // The nickname goes into the query unencoded, so only plain names such as Bob or Carl
        // survive unchanged.
        http("POST", "user/update?username=" + name + "&access_token=" + token);
        // Callers index the array: [0] is the user id, [1] the access token, [2] the phone.
        return new String[]{"" + u.getInt("user_id"), token, phone};
    }

    /** B asks A to be friends and A accepts, both over HTTP. */
    static void befriend(String tokenA, String idA, String tokenB) throws Exception {
        // The request is made with B's token and names A's id; the request id in the answer is
        // what A needs to accept it.
        int request = http("POST", "friends/requests?user_id=" + idA + "&access_token=" + tokenB)
                .getJSONObject("data").getInt("id");
        http("POST", "friends/accept?request_id=" + request + "&access_token=" + tokenA);
    }

    /** Logs the user in to the chat server as its client does: the session. */
    static String chatLogin(String id) throws Exception {
        // The password is CommonUtils.md5_32 of the user id followed by a fixed suffix. The
        // returned session identifies the user in later chat/send calls.
        return http("POST", "chat/login?username=" + id + "&password="
                + CommonUtils.md5_32(id + "YOUR_EMCHAT_APP_SECRET")).getJSONObject("data").getString("session");
    }

    /** Sends a message as the user of this chat session, with attributes given as name, value. */
    static void send(String session, String to, String chatType, String type, JSONObject body, String... attrs)
            throws Exception {
        // attrs starts empty so the loop below can fill it. body is used as the caller built it,
        // for example {text} for TXT or {url, file_name} for IMAGE.
        JSONObject m = new JSONObject().put("to", to).put("chat_type", chatType).put("type", type).put("body", body)
                .put("attrs", new JSONObject());
        for (int i = 0; i < attrs.length; i += 2) {
            // Pairs come as name, value and are stored as strings; an odd count throws.
            m.getJSONObject("attrs").put(attrs[i], attrs[i + 1]);
        }
        // The whole message travels URL-encoded in a single query parameter. Because http asserts
        // errcode 0, a refused send fails the test.
        http("POST", "chat/send?session=" + session + "&message=" + URLEncoder.encode(m.toString(), "UTF-8"));
    }

    /**
     * Reads the whole resource at url into memory, for example to compare an uploaded file's
     * contents byte for byte.
     */
    static byte[] bytes(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    static File png(String name) throws Exception {
        // The nanoTime prefix keeps files from separate calls apart, even when they share a name.
        // The files are not deleted afterwards.
        File file = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + name);
        // An 8x8 RGB image with nothing drawn on it is enough for ImageIO to write a valid PNG.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    // ---- screens ----

    /** The next started activity of this class (others started on the way are skipped). */
    static Intent started(final Class<?> target) throws Exception {
        // Pops started intents off the application's queue until one matches. Intents for other
        // classes are consumed, so a later started() for them will not find them.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Each waitFor round drains everything queued so far. If nothing matches, the next
            // round looks again after the looper has run more tasks.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Intents with no component, such as implicit ones, are skipped.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Sets the text directly, without key events; the cast fails if the id is not an EditText.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        // Works for any TextView, EditText included, and returns its content as a plain string.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the item of the screen's toolbar menu. */
    static void menu(Activity a, int itemId) {
        ((Titlebar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
    }

    /** A row as the list would show it for position i. */
    static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate a fresh row. The view is not attached to
        // the list and shows the adapter's data at this moment.
        return list.getAdapter().getView(i, null, list);
    }

    /** Taps action i of the bottom dialog now shown. */
    static void chooseAction(int i) {
        // Null if no dialog has been shown. The index i counts the children of ll_actions in
        // layout order, so 0 is the first action.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.ll_actions)).getChildAt(i).performClick();
    }
}
