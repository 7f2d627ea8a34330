/*
 * Drives each account screen under Robolectric by typing and clicking, then checks both the
 * screens and the server's records, reached through the get and post helpers. Each test registers
 * its own accounts with a fresh number from newPhone. The helper click, and the dialog helpers
 * edit, action and positive, idle the main looper after acting, so posted UI work has run before
 * the next step. Network answers arrive off the main thread and are awaited with waitFor. SMS
 * codes are read back from the log tagged SmsCodeService.
 */
package cn.evledor.gongyi;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.evledor.gongyi.app.api.Api;
import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.manager.impl.ContactManagerImpl;
import cn.evledor.gongyi.app.manager.impl.GroupManagerImpl;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.utils.retrofit.jsonconverter.JsonConverterFactory;
import cn.evledor.gongyi.app.view.activity.AddFriendActivity;
import cn.evledor.gongyi.app.view.activity.CreateProjectActivity;
import cn.evledor.gongyi.app.view.activity.FindPasswordActivity;
import cn.evledor.gongyi.app.view.activity.LoginActivity;
import cn.evledor.gongyi.app.view.activity.MainActivity;
import cn.evledor.gongyi.app.view.activity.ProfileActivity;
import cn.evledor.gongyi.app.view.activity.RegisterActivity;
import cn.evledor.gongyi.app.view.activity.ResetPasswordActivity;
import cn.evledor.gongyi.app.view.activity.SettingsActivity;
import cn.evledor.gongyi.app.view.activity.SplashActivity;
import cn.evledor.gongyi.app.view.activity.WebViewActivity;
import cn.evledor.gongyi.app.view.fragment.ContactsFragment;
import cn.evledor.gongyi.app.view.fragment.GroupbuyingFragment;
import cn.evledor.gongyi.app.view.fragment.ProjectsFragment;
import cn.evledor.gongyi.app.view.fragment.SessionsFragment;
import cn.evledor.gongyi.app.view.fragment.WelfareFragment;
import cn.evledor.gongyi.app.widget.Titlebar;
import cn.evledor.gongyi.app.widget.picker.GregorianLunarCalendarView;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Semaphore;

import retrofit2.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each account job run from its screens, as a user would, against the backend and SMS stand-ins. */
public class AccountJobsTest extends AppTestBase {

    /**
     * Checks that a wrong code is refused with a toast and the right one opens the profile panel.
     * It then fills the profile, registers, and compares the server's record.
     */
    @Test
    public void registerTakesPhoneCodeAndProfileAndOpensMain() throws Exception {
        String phone = newPhone();
        RegisterActivity act = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(act, R.id.et_phone, phone);
        type(act, R.id.et_password, "secret1");
        click(act, R.id.btn_request_sms_code);
        waitFor(() -> act.findViewById(R.id.ll_sms_code_panel).isShown());
        String code = smsCode(phone);
        // Picks a code that surely differs from the real one: "0000", or "1111" when the real code
        // is "0000".
        type(act, R.id.et_sms_code, code.equals("0000") ? "1111" : "0000");
        click(act, R.id.btn_verify_sms_code);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(act, R.id.et_sms_code, code);
        click(act, R.id.btn_verify_sms_code);
        waitFor(() -> act.findViewById(R.id.ll_profile_setting_panel).isShown());

        click(act, R.id.iv_avatar);
        pickImage(act);
        click(act, R.id.ll_name);
        edit("小明");
        click(act, R.id.ll_gender);
        action("女");
        click(act, R.id.ll_birthdate);
        positive(); // 22 years ago by default
        click(act, R.id.ll_sign);
        edit("一起做公益");
        click(act, R.id.btn_register);
        started(MainActivity.class);

        // Reads the account back from the server with the token the app saved for its host.
        JSONObject me = get("user/info?access_token=" + User.getHost().getAccess_token()).getJSONObject("data");
        JSONObject profile = me.getJSONObject("profile");
        assertEquals(phone, me.getString("phone"));
        assertEquals("小明", me.getString("username"));
        // Choosing "女" is stored as sex 2.
        assertEquals(2, profile.getInt("sex"));
        assertEquals(22, profile.getInt("age"));
        assertEquals("一起做公益", profile.getString("self_intro"));
        // The uploaded avatar is stored under the API base URL's files/ path.
        assertTrue(profile.getString("avatar").startsWith(System.getProperty("gongyi.api.url") + "files/"));
    }

    @Test
    public void loginWithPhoneAndPasswordOpensMainWithTheUsersProfile() throws Exception {
        String phone = newPhone();
        registerNamed(phone, "secret1", "张三");
        // registerNamed leaves the user logged in, so log out to reach a clean login screen.
        new AuthenticationManagerImpl().logoutUser();
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(act, R.id.et_phone, phone);
        type(act, R.id.et_password, "secret2");
        click(act, R.id.btn_login);
        // A wrong password shows a toast and must not leave anyone logged in.
        waitFor(() -> "用户名或密码错误，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new AuthenticationManagerImpl().isHostLogined());

        type(act, R.id.et_password, "secret1");
        click(act, R.id.btn_login);
        started(MainActivity.class);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("张三", User.getHost().getNickname());
    }

    @Test
    public void aLoginTheChatServerFailsLeavesNobodyLoggedInAndATryLaterLogsIn() throws Exception {
        String phone = newPhone();
        // The account exists only on the server, so the app has no local data for it.
        post("auth/register", "phone", phone, "password", "secret1"); // on another device
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(act, R.id.et_phone, phone);
        type(act, R.id.et_password, "secret1");
        String url = System.getProperty("gongyi.api.url");
        System.setProperty("gongyi.api.url", "http://127.0.0.1:9/v1/"); // the chat server is out of reach
        // The finally block restores the URL even if the wait fails, so later steps and tests
        // reach the real server.
        try {
            click(act, R.id.btn_login);
            waitFor(() -> "登录到聊天服务器失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("gongyi.api.url", url);
        }
        // A failed chat login leaves no host, and the retry with the restored URL succeeds.
        assertFalse(new AuthenticationManagerImpl().isHostLogined());
        click(act, R.id.btn_login);
        started(MainActivity.class);
    }

    @Test
    public void forgotPasswordResetsItBySmsCode() throws Exception {
        String phone = newPhone();
        register(phone, "oldpass1");
        new AuthenticationManagerImpl().logoutUser();
        FindPasswordActivity act = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        type(act, R.id.et_phone, phone);
        click(act, R.id.btn_request_sms_code);
        waitFor(() -> act.findViewById(R.id.ll_sms_code_panel).isShown());
        type(act, R.id.et_sms_code, smsCode(phone));
        click(act, R.id.btn_verify_sms_code);
        resetPassword(started(ResetPasswordActivity.class), phone, "newpass1");

        // login returns null on success, else the error text.
        assertEquals("用户名或密码错误，请重试", login(phone, "oldpass1"));
        assertNull(login(phone, "newpass1"));
    }

    @Test
    public void changePasswordFromSettingsLogsOutAndTheNewOneLogsIn() throws Exception {
        String phone = newPhone();
        register(phone, "oldpass1");
        SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(act, R.id.btn_password);
        resetPassword(started(ResetPasswordActivity.class), phone, "newpass1");
        // Saving a new password from Settings logs the user out.
        assertFalse(new AuthenticationManagerImpl().isHostLogined());
        assertNull(login(phone, "newpass1"));
    }

    @Test
    public void logoutThenAnotherUsersLoginShowsOnlyThatUsersData() throws Exception {
        String phoneA = newPhone();
        User a = registerNamed(phoneA, "secret1", "甲");
        post("chat-groups", "access_token", a.getAccess_token(), "name", "甲的群");
        Robolectric.buildActivity(MainActivity.class).setup(); // A's first login loads A's group
        // Waits until A's group is cached locally before logging out.
        waitFor(() -> new GroupManagerImpl().getLocalCachedGroups().size() == 1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.btn_logout);
        action("确认退出");
        started(SplashActivity.class);

        String phoneC = newPhone();
        registerNamed(phoneC, "secret1", "丙"); // C has no group
        // registerNamed leaves C logged in, so log out to go through the login screen.
        new AuthenticationManagerImpl().logoutUser();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, phoneC);
        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        // Starts Main with the exact intent the login screen started, so any extras it carries
        // apply.
        Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        // Waits for the first-use flag to turn false, which marks the end of Main's first load.
        waitFor(() -> !new AuthenticationManagerImpl().isFirstUseApp());
        // None of A's cached groups survive the switch to C.
        assertTrue(new GroupManagerImpl().getLocalCachedGroups().isEmpty());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("丙", value(profile, R.id.btn_name));

        new AuthenticationManagerImpl().logoutUser();
        assertNull(login(phoneA, "secret1"));
        assertEquals(1, new GroupManagerImpl().getLocalCachedGroups().size()); // A's saved group, before any fetch
    }

    @Test
    public void aGroupsAnswerArrivingAfterLogoutIsDroppedAndTheNextLoginShowsOnlyItsOwnGroups() throws Exception {
        String phoneC = newPhone();
        User c = registerNamed(phoneC, "secret1", "丙");
        post("chat-groups", "access_token", c.getAccess_token(), "name", "丙的群");
        User a = registerNamed(newPhone(), "secret1", "甲");
        post("chat-groups", "access_token", a.getAccess_token(), "name", "甲的群");
        // groupsAsked counts groups requests reaching the client; groupsLetGo holds each one until
        // released.
        Semaphore groupsAsked = new Semaphore(0), groupsLetGo = new Semaphore(0);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            // Only the chat-groups path is held; every other call passes straight through.
            if (chain.request().url().encodedPath().endsWith("/chat-groups")) {
                groupsAsked.release();
                groupsLetGo.acquireUninterruptibly(); // Main's groups request stays out until the logout
            }
            return chain.proceed(chain.request());
        }).build();
        // Swaps the Api singleton's Retrofit field, via reflection, for one with the same base URL
        // and converter but this client; init() in the finally block restores the usual one.
        ReflectionHelpers.setField(Api.getApi(), "retrofit", new Retrofit.Builder().baseUrl(System.getProperty("gongyi.api.url"))
                .client(client).addConverterFactory(JsonConverterFactory.create()).build());
        try {
            // A was registered last, so A is the host when Main starts.
            Robolectric.buildActivity(MainActivity.class).setup();
            // Logs out only once Main's groups request is in flight.
            waitFor(() -> groupsAsked.availablePermits() == 1);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            click(settings, R.id.btn_logout);
            action("确认退出");
            groupsLetGo.release();
            // Waits until the held call has finished over HTTP, so its answer is queued to the
            // main looper.
            waitFor(() -> client.dispatcher().runningCallsCount() == 0);
            shadowOf(android.os.Looper.getMainLooper()).idle(); // A's groups answer arrives now
        } finally {
            Api.getApi().init();
        }
        assertNull(login(phoneC, "secret1"));
        assertTrue(new GroupManagerImpl().getLocalCachedGroups().isEmpty()); // C has saved none
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !new AuthenticationManagerImpl().isFirstUseApp());
        // After Main's own load, only C's group is cached.
        assertEquals(1, new GroupManagerImpl().getLocalCachedGroups().size());
        assertEquals("丙的群", new GroupManagerImpl().getLocalCachedGroups().get(0).getName());
    }

    @Test
    public void aCallAnsweredWith401ShowsTheKickOutDialogAndReturnsToSplash() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        ProfileActivity act = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        post("auth/login", "phone", phone, "password", "secret1"); // the same account signs in elsewhere
        // The next call from this screen is the name change, whose answer carries the 401.
        click(act, R.id.btn_name);
        edit("李四");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("你的帐号异地登录，请检查是否是本人操作",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog logs the host out and opens the splash screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(SplashActivity.class);
        assertFalse(new AuthenticationManagerImpl().isHostLogined());
    }

    @Test
    public void ownProfileEditsAndAvatarReachTheServerAndShow() throws Exception {
        User me = register(newPhone(), "secret1");
        ProfileActivity act = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        click(act, R.id.btn_name);
        edit("王五");
        // Waits until the name dialog and its progress dialog are gone, so the next "latest
        // dialog" is the right one.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !progressShowing());
        click(act, R.id.btn_gender);
        action("女");
        waitFor(() -> !progressShowing());
        click(act, R.id.btn_age);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        // Finds the calendar picker inside the dialog's view tree and sets it to thirty years ago.
        find(picker.getWindow().getDecorView(), GregorianLunarCalendarView.class).init(born);
        positive();
        waitFor(() -> !picker.isShowing() && !progressShowing());
        click(act, R.id.btn_self_intro);
        // The surrounding spaces must be trimmed; the server check below expects "热心肠".
        edit("  热心肠  ");
        waitFor(() -> !progressShowing());
        click(act, R.id.btn_avatar);
        action("更换头像");
        pickImage(act);
        // "" + null gives "null", so the wait runs safely until the avatar becomes an http URL.
        waitFor(() -> ("" + User.getHost().getAvatar()).startsWith("http"));

        JSONObject server = get("user/info?access_token=" + me.getAccess_token()).getJSONObject("data");
        JSONObject profile = server.getJSONObject("profile");
        assertEquals("王五", server.getString("username"));
        assertEquals(2, profile.getInt("sex"));
        assertEquals(30, profile.getInt("age"));
        assertEquals("热心肠", profile.getString("self_intro"));
        // The server's avatar equals the one the app saved for its host.
        assertEquals(User.getHost().getAvatar(), profile.getString("avatar"));
        assertEquals("王五", value(act, R.id.btn_name));
        assertEquals("女", value(act, R.id.btn_gender));
        assertEquals("30岁", value(act, R.id.btn_age));
        assertEquals("热心肠", value(act, R.id.btn_self_intro));
    }

    @Test
    public void settingsShowsTheAccountAndAboutAndAppStoryOpenTheirPages() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(phone, ((TextView) settings.findViewById(R.id.tv_account)).getText().toString());
        click(settings, R.id.btn_about);
        // Builds the web screen from the intent Settings started, so its extras choose the page.
        WebViewActivity about = Robolectric.buildActivity(WebViewActivity.class, started(WebViewActivity.class)).setup().get();
        String aboutUrl = shadowOf((WebView) about.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(System.getProperty("gongyi.about.url"), aboutUrl);
        // Fetches the loaded page itself and checks its heading.
        assertTrue(new String(bytes(aboutUrl), "UTF-8").contains("<h1>隐私政策</h1>"));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        click(profile, R.id.btn_app_story);
        WebViewActivity story = Robolectric.buildActivity(WebViewActivity.class, started(WebViewActivity.class)).setup().get();
        String storyUrl = shadowOf((WebView) story.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(System.getProperty("gongyi.story.url"), storyUrl);
        assertTrue(new String(bytes(storyUrl), "UTF-8").contains("<h1>应用故事</h1>"));
    }

    @Test
    public void mainScreenSwitchesTabsOpensMenuLoadsOnceAndGuidesToTheProfile() throws Exception {
        User b = registerNamed(newPhone(), "secret1", "好友");
        new AuthenticationManagerImpl().logoutUser();
        User a = register(newPhone(), "secret1"); // registered with no profile: not filled
        // Makes A and B friends, and B's group includes A, so A's first load has a friend and a
        // group to cache.
        befriend(a.getAccess_token(), "" + a.getUser_id(), b.getAccess_token());
        post("chat-groups", "access_token", b.getAccess_token(), "name", "好友群", "member_ids", "" + a.getUser_id());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A's profile is unfilled, so Main shows the guide dialog right at start.
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.unfilled_user_info_tips),
                ((TextView) guide.findViewById(android.R.id.message)).getText().toString());
        // Waits for the first load, then checks that the friend and the group were cached.
        waitFor(() -> !new AuthenticationManagerImpl().isFirstUseApp());
        assertEquals("好友", new ContactManagerImpl().getFriend("" + b.getUser_id()).getNickname());
        assertEquals("好友群", new GroupManagerImpl().getLocalCachedGroups().get(0).getName());
        positive();
        started(ProfileActivity.class);

        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.ll_tabs);
        Class<?>[] kinds = {SessionsFragment.class, ContactsFragment.class, WelfareFragment.class,
                GroupbuyingFragment.class, ProjectsFragment.class};
        // Clicks the tabs from last to first; after each click, only the fragment of that tab's
        // class is visible.
        for (int i = 4; i >= 0; i--) {
            tabs.getChildAt(i).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                assertEquals(f.getClass() == kinds[i], f.isVisible());
            }
        }
        // After visiting all five tabs there are exactly five fragments, one per tab.
        assertEquals(5, main.getSupportFragmentManager().getFragments().size());
        Menu menu = ((Titlebar) main.findViewById(R.id.toolbar)).getMenu();
        // Each title bar menu item opens its screen.
        menu.performIdentifierAction(R.id.action_me, 0);
        started(ProfileActivity.class);
        menu.performIdentifierAction(R.id.action_add_friend, 0);
        started(AddFriendActivity.class);
        menu.performIdentifierAction(R.id.action_create_project, 0);
        started(CreateProjectActivity.class);

        Dialog last = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup(); // a later start loads nothing and guides no more
        // An identity check: no newer dialog was shown.
        assertTrue(last == ShadowDialog.getLatestDialog());
    }

    // ---- helpers ----

    /** Registers through the app's manager, then names the user on the server. */
    static User registerNamed(String phone, String password, String name) throws Exception {
        new AuthenticationManagerImpl().logoutUser(); // the app registers only when nobody is logged in
        User user = register(phone, password);
        // Sets the name on the server directly.
        post("user/update", "access_token", user.getAccess_token(), "username", name);
        return user;
    }

    /** Logs in through the app's manager; null on success, else the message. */
    static String login(String phone, String password) throws Exception {
        // A one-element array lets the anonymous callback hand back its result.
        final String[] result = new String[1];
        new AuthenticationManagerImpl().loginUser(phone, password, new Callback<User>() {
            @Override
            protected void onCall(User user, String exception) {
                // An empty string marks success, so null still means no answer yet.
                result[0] = exception == null ? "" : exception;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0].isEmpty() ? null : result[0];
    }

    static String smsCode(String phone) {
        // Takes the newest SmsCodeService log entry.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SmsCodeService");
        String msg = logs.get(logs.size() - 1).msg;
        // Makes sure the entry is for this phone, and prints the message if not.
        assertTrue(msg, msg.contains(phone));
        // The code is the last four characters of the message.
        return msg.substring(msg.length() - 4);
    }

    static void click(Activity act, int id) {
        // performClick returns true only when the view has a click listener, so a dead button
        // fails here.
        assertTrue(act.findViewById(id).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * A depth-first search in pre-order that returns the first view of the class, the root
     * included, or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The value text of a profile row (its child 1). */
    static String value(Activity act, int row) {
        // Each profile row keeps its value text in child index 1.
        return ((TextView) ((ViewGroup) act.findViewById(row)).getChildAt(1)).getText().toString();
    }

    /** Types into the top edit dialog and confirms. */
    static void edit(String text) {
        // Works on the most recently shown dialog, so the edit dialog must be the latest.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_value)).setText(text);
        dialog.findViewById(R.id.btn_confirm).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the action with this text in the bottom dialog. */
    static void action(String text) {
        // Matches the action by its exact text and fails with an AssertionError when no action has
        // it.
        ViewGroup actions = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_actions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (((TextView) actions.getChildAt(i)).getText().toString().equals(text)) {
                actions.getChildAt(i).performClick();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no action " + text);
    }

    /**
     * Presses OK on the latest dialog, which must be an AlertDialog.
     */
    static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static boolean progressShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        // True only when the latest dialog is a ProgressDialog that is still showing.
        return d instanceof android.app.ProgressDialog && d.isShowing();
    }

    /** Answers the image picker the screen started with one picked image file. */
    static void pickImage(Activity act) throws Exception {
        // A small temporary .png file whose path is handed back as the picked image.
        File image = File.createTempFile("avatar", ".png");
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // Takes the intent the screen started for a result and answers it with RESULT_OK and a
        // path list under "result_picked".
        Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
        ArrayList<String> picked = new ArrayList<>();
        picked.add(image.getPath());
        shadowOf(act).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result_picked", picked));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Types the new password twice on the reset screen, confirms, and expects the splash. */
    static void resetPassword(Intent intent, String phone, String password) throws Exception {
        // The reset screen must receive the phone in its "intent_phone" extra.
        assertEquals(phone, intent.getStringExtra("intent_phone"));
        ResetPasswordActivity act = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
        type(act, R.id.tv_new_pwd, password);
        type(act, R.id.tv_new_pwd_again, password);
        click(act, R.id.btn_confirm);
        // Saving the new password opens the splash screen and shows the success toast.
        started(SplashActivity.class);
        assertEquals("密码更新成功, 请重新登录", ShadowToast.getTextOfLatestToast());
    }
}
