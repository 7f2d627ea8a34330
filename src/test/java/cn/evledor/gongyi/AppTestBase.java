package cn.evledor.gongyi;

import android.os.Looper;

import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.model.User;

import backend.BackendServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test in Robolectric against one backend stand-in, started in this process on a free
 * port, to which the setting gongyi.api.url points the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static BackendServer backend;
    private static int phones;

    @BeforeClass
    public static void startBackend() {
        if (backend == null) {
            backend = BackendServer.start(0);
            System.setProperty("gongyi.api.url", backend.baseUrl());
        }
    }

    /** The app's statics outlive a test in Robolectric's sandbox: each test starts logged out. */
    @Before
    public void logOut() {
        ReflectionHelpers.setStaticField(AuthenticationManagerImpl.class, "_sHostUser", null);
        User.setHost(null);
    }

    /** Runs the main looper, advancing its clock, until the condition holds (10 s of real time at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** A phone number that no earlier test has registered. */
    protected static String newPhone() {
        return String.format("139%08d", ++phones);
    }

    /** Registers through the app's own manager, which also stores the login. */
    protected static User register(String phone, String password) throws Exception {
        final User[] user = new User[1];
        new AuthenticationManagerImpl().registerUser(phone, password, new Callback<User>() {
            @Override
            protected void onCall(User result, String exception) {
                user[0] = result;
            }
        });
        waitFor(() -> user[0] != null);
        return user[0];
    }
}
