package com.jalvora.id_638564403804898758;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in backend on the ports the app's settings name, a wait that
 * runs the main looper while the app's background requests finish, and reading the screen.
 */
public final class AppTestSupport {

    public interface Condition {
        boolean met();
    }

    /**
     * One server for the whole test run. Every test shares it, and nothing here stops it.
     */
    private static StubServer server;

    private AppTestSupport() {
    }

    /** Starts the stand-in server once for the test run, serving stubs/server/data. */
    public static synchronized StubServer server() throws IOException {
        if (server == null) {
            // The image URLs in the data files point at localhost:18080, so these ports must match
            // what the app's settings name.
            server = StubServer.start(new File("stubs/server/data"), 18080, 18081);
        }
        return server;
    }

    /** Runs the main looper, moving its clock on, until the condition holds or 20 s have passed. */
    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the paused looper's clock on by 100 ms, so posted delays and
            // timeouts in the app come due before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.met()) {
                return;
            }
            try {
                // Real time passes as well, so background threads and the stub server can answer.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits for the next activity the app starts and creates it as the system would. */
    public static <T extends Activity> T nextActivity(Class<T> expected) {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        waitFor("an activity to start", new Condition() {
            @Override
            public boolean met() {
                started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null;
            }
        });
        // getNextStartedActivity takes the intent off the queue, so a wrong class fails here
        // instead of being waited for again.
        if (!expected.getName().equals(started[0].getComponent().getClassName())) {
            fail("Expected " + expected.getName() + " but " + started[0].getComponent().getClassName() + " started");
        }
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The texts of all shown text views under the view, in layout order. */
    public static String screenText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // Hidden views are skipped, and so is everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
