/*
 * Checks both ways out of the splash screen. Without a stored login it reveals its register and
 * login entry. With a login stored by an earlier registration, it starts MainActivity.
 */
package cn.evledor.gongyi;

import android.view.View;

import cn.evledor.gongyi.app.view.activity.MainActivity;
import cn.evledor.gongyi.app.view.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void withoutStoredLoginTheSplashShowsRegisterAndLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final View entry = splash.findViewById(R.id.ll_root);
        // The entry layout turning visible is the sign that the splash has finished deciding.
        waitFor(() -> entry.getVisibility() == View.VISIBLE);
        assertTrue(splash.findViewById(R.id.btn_register).isShown());
        assertTrue(splash.findViewById(R.id.tv_already_has_account).isShown());
    }

    @Test
    public void storedLoginThatTheServerAcceptsOpensTheMainScreen() throws Exception {
        register(newPhone(), "secret1");
        logOut(); // a new process: the login is only in the stored preferences
        Robolectric.buildActivity(SplashActivity.class).setup();
        final Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait, because
        // getNextStartedActivity removes it from the queue.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
