/*
 * Runs the app headless under Robolectric from a plain main method. main sets two system
 * properties and hands this class to JUnitCore, whose single test resolves the package's launch
 * intent and builds that activity. It then does 50 rounds of sleeping in real time and advancing
 * the main looper, building whichever activity was started last. Finally it prints the last
 * activity's class and the non-empty text of every shown TextView under its decor view. The exit
 * status is 0 only when the run succeeded.
 */
package cn.evledor.gongyi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: Robolectric creates the manifest's Application (App), then
 * this starts the manifest's launcher activity as Android would, runs the main looper through the
 * splash's delays, follows the screens it starts, and prints the one it shows with its visible
 * texts. Point it at the backend stand-in with -Dgongyi.api.url=http://127.0.0.1:PORT/v1/.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // Retrofit delivers callbacks on the main thread only on Dalvik; the app relies on that.
        System.setProperty("java.vm.name", "Dalvik");
        // Set here, before runClasses, so the runner already sees it when it starts up.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // A nonzero status lets a calling script detect a failed run; the failure traces are
        // printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = start(intent);
        // 50 rounds of 100 ms give about 5 s of both wall time and looper time; a screen started
        // after that is not followed.
        for (int i = 0; i < 50; i++) {
            // Real time for the server's answers, looper time for the screens' delays.
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            // getNextStartedActivity removes one started intent per call, so when several start in
            // one round, the rest are picked up in later rounds.
            if (next != null) {
                shown = start(next);
            }
        }
        System.out.println("Screen: " + shown.getClass().getName());
        print(shown.getWindow().getDecorView());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its window has
        // a laid-out view tree to print.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void print(View view) {
        // An invisible parent returns here, so its whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
