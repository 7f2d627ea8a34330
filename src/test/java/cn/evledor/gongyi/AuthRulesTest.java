/*
 * Checks the account screens' input rules and failure paths against the shared backend. The cases
 * are client-side validation on login and register, the reset-password rules, a duplicate phone, a
 * stored login the server no longer accepts, logging in while another host is in memory, and a
 * refused upload token. Each test builds its activities with Robolectric, types and clicks, then
 * reads the latest toast, using waitFor wherever a server round trip is involved. The helpers
 * click, action, pickImage and registerNamed come from AccountJobsTest.
 */
package cn.evledor.gongyi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.utils.PrefsUtils;
import cn.evledor.gongyi.app.view.activity.LoginActivity;
import cn.evledor.gongyi.app.view.activity.MainActivity;
import cn.evledor.gongyi.app.view.activity.ProfileActivity;
import cn.evledor.gongyi.app.view.activity.RegisterActivity;
import cn.evledor.gongyi.app.view.activity.ResetPasswordActivity;
import cn.evledor.gongyi.app.view.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static cn.evledor.gongyi.AccountJobsTest.action;
import static cn.evledor.gongyi.AccountJobsTest.click;
import static cn.evledor.gongyi.AccountJobsTest.pickImage;
import static cn.evledor.gongyi.AccountJobsTest.registerNamed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules and error paths the account jobs rest on. */
public class AuthRulesTest extends AppTestBase {

    @Test
    public void loginAndRegisterRefuseABadPhoneOrPasswordBeforeAnyRequest() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each case is phone, password, expected toast: a 10-digit phone, an empty password, and a
        // five-character password. The other field is valid in every case, so only one rule can
        // fail.
        String[][] cases = {{"1380013800", "secret1", "不合法的手机号"}, {"13800138000", "", "密码不能为空"},
                {"13800138000", "12345", "密码必须是6-18位"}};
        for (String[] c : cases) {
            // The same activity instances are reused for every case. Login is checked on its login
            // button and register on its code-request button.
            for (Activity act : new Activity[] {login, register}) {
                type(act, R.id.et_phone, c[0]);
                type(act, R.id.et_password, c[1]);
                click(act, act == login ? R.id.btn_login : R.id.btn_request_sms_code);
                // The toast is read at once, with no waitFor, because the checks run synchronously
                // before any request.
                assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            }
        }
        assertNull(ShadowDialog.getLatestDialog()); // no progress: nothing was sent
    }

    @Test
    public void resetPasswordWantsTwoEqualTrimmedEntriesOfSixAndReportsAServerRefusal() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class)
                .putExtra("intent_phone", "13700000000"); // nobody has this phone
        ResetPasswordActivity act = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
        // The surrounding spaces are trimmed away, leaving five characters, which count as too
        // short.
        type(act, R.id.tv_new_pwd, "  12345  ");
        click(act, R.id.btn_confirm);
        assertEquals("密码长度过短", ShadowToast.getTextOfLatestToast());
        type(act, R.id.tv_new_pwd, "secret1");
        type(act, R.id.tv_new_pwd_again, "secret2");
        click(act, R.id.btn_confirm);
        assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());
        // A mismatch also clears the second field.
        assertEquals("", text(act, R.id.tv_new_pwd_again));
        for (int i = 0; i < 2; i++) { // a refusal lets the user try again
            // Trimmed, this matches secret1 in the first field, so validation passes and the
            // request reaches the server. The second round shows that the button works again after
            // a refusal.
            type(act, R.id.tv_new_pwd_again, " secret1 ");
            click(act, R.id.btn_confirm);
            waitFor(() -> "更新密码失败, 请稍候重试".equals(ShadowToast.getTextOfLatestToast()));
            // Reset so that the next round's waitFor cannot be satisfied by this round's toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void aPhoneAlreadyRegisteredIsToldToLogIn() throws Exception {
        String phone = newPhone();
        registerNamed(phone, "secret1", "甲");
        // Logging out after registration makes the register screen start with no host.
        new AuthenticationManagerImpl().logoutUser();
        RegisterActivity act = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(act, R.id.et_phone, phone);
        type(act, R.id.et_password, "secret2");
        click(act, R.id.btn_request_sms_code);
        waitFor(() -> "此手机号已经是注册过，请直接登录".equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays on its phone-and-password panel rather than moving on.
        assertTrue(act.findViewById(R.id.ll_pwd_and_phone_panel).isShown());
        assertTrue(ShadowLog.getLogsForTag("SmsCodeService").isEmpty()); // no code was sent

        final String[] error = new String[1];
        // A direct registerUser call reports the same message, as the callback's exception string.
        new AuthenticationManagerImpl().registerUser(phone, "secret2", new cn.evledor.gongyi.app.base.Callback<User>() {
            @Override
            protected void onCall(User result, String exception) {
                error[0] = exception;
            }
        });
        waitFor(() -> error[0] != null);
        assertEquals("此手机号已经是注册过，请直接登录", error[0]);
    }

    @Test
    public void aStoredLoginTheServerNoLongerAcceptsIsForgottenAndTheEntryShows() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        post("auth/login", "phone", phone, "password", "secret1"); // signed in elsewhere: the stored token expires
        logOut(); // a new process
        // The splash checks the stored login. The entry panel becoming visible is how the test
        // sees that check end.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View entry = splash.findViewById(R.id.ll_root);
        waitFor(() -> entry.getVisibility() == View.VISIBLE);
        assertEquals("登录信息已过期，需要重新登录", ShadowToast.getTextOfLatestToast());
        // Clearing memory again proves the login was removed from storage too, not just from
        // memory.
        logOut();
        assertFalse(new AuthenticationManagerImpl().isHostLogined());
    }

    @Test
    public void loginSignsInTheTypedAccountEvenWithAnotherHostInMemory() throws Exception {
        String phoneB = newPhone();
        registerNamed(phoneB, "secret1", "乙");
        registerNamed(newPhone(), "secret1", "甲"); // A stays logged in, in memory
        LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(act, R.id.et_phone, phoneB);
        // A wrong password is refused with the error toast first, and then the right one is tried
        // on the same screen.
        type(act, R.id.et_password, "secret2");
        click(act, R.id.btn_login);
        waitFor(() -> "用户名或密码错误，请重试".equals(ShadowToast.getTextOfLatestToast()));
        type(act, R.id.et_password, "secret1");
        click(act, R.id.btn_login);
        started(MainActivity.class);
        // The in-memory host is now B, replacing A, with B's nickname taken from the server.
        assertEquals(phoneB, User.getHost().getPhone());
        assertEquals("乙", User.getHost().getNickname());
        logOut(); // the stored login is B's too
        assertEquals(phoneB, new AuthenticationManagerImpl().getHostUser().getPhone());
    }

    @Test
    public void anUploadTokenTheServerRefusesFailsWithItsMessageAndIsReplacedNextTime() throws Exception {
        User me = register(newPhone(), "secret1");
        // A token the server will not accept is written into the host's prefs before the profile
        // opens, so the first upload uses it.
        PrefsUtils.getHostPrefs().edit().putString("key_qiniu_upload_token", "expired").apply();
        ProfileActivity act = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Two rounds of the same avatar change: the first fails with the planted token, and the
        // second must fetch a new token and succeed.
        for (int i = 0; i < 2; i++) {
            click(act, R.id.btn_avatar);
            action("更换头像");
            pickImage(act);
            if (i == 0) {
                waitFor(() -> "上传头像失败".equals(ShadowToast.getTextOfLatestToast()));
                // The server-side avatar is still empty, so the failed upload changed nothing
                // remotely.
                assertEquals("", get("user/info?access_token=" + me.getAccess_token())
                        .getJSONObject("data").getJSONObject("profile").getString("avatar"));
            }
        }
        // Prepending an empty string turns a null avatar into the text null instead of throwing.
        // The wait ends once an http URL is set.
        waitFor(() -> ("" + User.getHost().getAvatar()).startsWith("http"));
    }
}
