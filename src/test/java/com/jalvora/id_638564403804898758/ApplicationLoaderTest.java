/*
 * Tests ApplicationLoader against the StubServer that AppTestSupport starts once, changing that
 * server's JSON files under stubs/server/data to set up each case and writing them back in finally
 * blocks. Each test starts the loader with an app id through load, waits for what it starts with
 * started, open or AppTestSupport.nextActivity, and then checks stored files, the progress bar,
 * dialogs or the dl_url extra of the started intent. setUp and tearDown both replace the worker
 * singleton through freshWorker. NavigationTest reuses the app id constants and the load, open,
 * edit and restore helpers.
 */
package com.jalvora.id_638564403804898758;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_638564403804898758.application.util.ModuleHandler;
import com.jalvora.id_638564403804898758.application.util.WorkerFragmentApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Loading an app: ApplicationLoader downloads or reads the app, its modules and images and starts
 * the host its design names.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationLoaderTest {

    /**
     * Each id names the data file apps/<id>.json on the stub server. The same string comes back as
     * the dl_url extra of the host and names the app's private storage directory.
     */
    static final String CAFE = "638564403804898758";
    static final String BIKES = "638564403804898801";
    static final String BAKERY = "638564403804898802";

    @Before
    public void setUp() throws Exception {
        // server() only starts the server on its first call and returns the running one after
        // that, so every test can call it.
        AppTestSupport.server();
        freshWorker();
    }

    @After
    public void tearDown() throws Exception {
        // Resetting on the way out as well closes this test's socket, so it does not stay open
        // while the next test runs.
        freshWorker();
    }

    /**
     * The worker is one instance for the process, and the test runner keeps the process between
     * tests: each test gets a new worker, as a new process would, and the old one's socket closes.
     */
    public static void freshWorker() throws Exception {
        // The socket is closed before the field is cleared, because once the field is null it no
        // longer holds the old worker.
        WorkerFragmentApplication.getInstance().closeWebsocket();
        Field instance = WorkerFragmentApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Field.set with a null target writes a static field, so this sets the private static
        // instance to null.
        instance.set(null, null);
    }

    /** Starts the loader as the viewer's home and scanner do. */
    static ApplicationLoader load(String appId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ApplicationLoader.class);
        i.putExtra("app_id", appId);
        i.putExtra("from_viewer", true);
        // setup() runs create, start and resume, so the loader's work has already begun when this
        // returns the activity.
        return Robolectric.buildActivity(ApplicationLoader.class, i).setup().get();
    }

    /** Waits until the app starts an activity and returns its intent. */
    static Intent started() {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        AppTestSupport.waitFor("an activity to start", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                // getNextStartedActivity removes each intent it returns, so every call consumes
                // one start. Two starts in a row need two calls.
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Creates the activity the app starts next, as the system would, keeping its controller. */
    static <T extends Activity> ActivityController<T> open(Class<T> expected) {
        Intent intent = started();
        // The class is checked before the activity is built, so a wrong start fails here rather
        // than somewhere inside setup.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Replaces text in a file of the stand-in server's data; returns the original to restore. */
    static String edit(String path, String from, String to) throws Exception {
        File f = new File("stubs/server/data/" + path);
        String original = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // Without this check, a from that is no longer in the file would make replace change
        // nothing, and the test would quietly run against unedited data.
        assertTrue(original.contains(from));
        Files.write(f.toPath(), original.replace(from, to).getBytes(StandardCharsets.UTF_8));
        // Callers pass this text to restore. A second edit on the same file returns text that is
        // already edited, so callers keep the value from their first edit.
        return original;
    }

    static void restore(String path, String original) throws Exception {
        // Overwrites the whole file. Writing "" leaves an empty file, which the server then serves
        // as an empty body.
        Files.write(new File("stubs/server/data/" + path).toPath(), original.getBytes(StandardCharsets.UTF_8));
    }

    private static File appDir(String appId) {
        // With MODE_PRIVATE, getDir returns the app_<id> directory in the application's data and
        // creates it if needed. The stored JSON and images are looked for there.
        return RuntimeEnvironment.getApplication().getDir(appId, Context.MODE_PRIVATE);
    }

    @Test
    public void loadsAppModulesAndImagesThenStartsItsHost() {
        ApplicationLoader loader = load(CAFE);
        View splash = loader.findViewById(R.id.applicationloader_splash);

        MainViewAppSlidingMenu host = AppTestSupport.nextActivity(MainViewAppSlidingMenu.class);
        assertEquals(CAFE, host.getIntent().getStringExtra("dl_url"));
        // The splash is still visible after the host has started, so the loader leaves it up while
        // the next activity opens.
        assertEquals(View.VISIBLE, splash.getVisibility());
        // A length of more than 3 rules out a trivial body such as {} or [].
        assertTrue(new File(appDir(CAFE), CAFE + "_json.json").length() > 3);
        // Module 117 is only found if the modules were stored along with the app.
        assertNotNull(ModuleHandler.getModule(loader, "117", CAFE));
        // Two backgrounds, the logo and 17 module icons, each counted as it arrives.
        ProgressBar bar = (ProgressBar) loader.findViewById(R.id.applicationLoaderProgressBar);
        assertEquals(20, bar.getMax());
        assertEquals(20, bar.getProgress());
        // The stored name is the source file name with .png added again: orange.png becomes
        // orange.png.png.
        assertTrue(new File(appDir(CAFE), "orange.png.png").exists());
    }

    @Test
    public void offlineTheCachedAppOpensAndWithoutCacheTheErrorShows() {
        load(CAFE);
        AppTestSupport.nextActivity(MainViewAppSlidingMenu.class);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the connectivity that ConnectivityManager reports changes here; the stub server
        // keeps running.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);

        // The first load stored the cafe, so the offline load opens it from storage with the same
        // dl_url.
        load(CAFE);
        assertEquals(CAFE, AppTestSupport.nextActivity(MainViewAppSlidingMenu.class).getIntent().getStringExtra("dl_url"));

        // BIKES has not been loaded in this test, so nothing is stored for it and the
        // unknown-error dialog shows.
        load(BIKES);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_unknown_error), shadowOf(dialog).getMessage().toString());
        // The positive button leads back to MainActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.nextActivity(MainActivity.class);
    }

    @Test
    public void imagesArePreDownloadedUnlessSwitchedOffWithTheLandscapeBackground() throws Exception {
        // The bakery has no logo, icons or portrait background: only a landscape one is left.
        String original = edit("apps/" + BAKERY + ".json", "\"landscape\": {\"url\": \"\"}", "\"landscape\": {\"url\": \"http://localhost:18080/img/orange.png\"}");
        try {
            // The pre_download flag in the jalvora preferences is turned off. Waiting for the host
            // start means the loader has finished, so a missing file is a real result.
            RuntimeEnvironment.getApplication().getSharedPreferences("jalvora", 0).edit().putBoolean("pre_download", false).commit();
            load(BAKERY);
            started();
            assertFalse(new File(appDir(BAKERY), "orange.png.png").exists());

            RuntimeEnvironment.getApplication().getSharedPreferences("jalvora", 0).edit().putBoolean("pre_download", true).commit();
            ProgressBar bar = (ProgressBar) load(BAKERY).findViewById(R.id.applicationLoaderProgressBar);
            started();
            assertTrue(new File(appDir(BAKERY), "orange.png.png").exists());
            // The landscape background is now the only image, so one download makes the progress
            // 1.
            assertEquals(1, bar.getProgress());
        } finally {
            restore("apps/" + BAKERY + ".json", original);
        }
    }

    @Test
    public void emptyAnswerShowsTheErrorOrOpensTheCachedAppOnce() throws Exception {
        String path = "apps/" + BIKES + ".json";
        // The original is read directly, not through edit, because the first step replaces the
        // whole file instead of a piece of it.
        String original = new String(Files.readAllBytes(new File("stubs/server/data/" + path).toPath()), StandardCharsets.UTF_8);
        try {
            // The server answers 200 with an empty body.
            restore(path, "");
            load(BIKES);
            // The dialog is waited for instead of read at once, because the request answers
            // asynchronously.
            AppTestSupport.waitFor("the error dialog", new AppTestSupport.Condition() {
                @Override
                public boolean met() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
                }
            });
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_unknown_error),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            // Once the app is stored, an empty answer keeps it and opens it, once.
            restore(path, original);
            // A good load first stores BIKES, so the empty answer that follows finds a stored app.
            load(BIKES);
            started();
            restore(path, "");
            load(BIKES);
            assertEquals(BIKES, started().getStringExtra("dl_url"));
            // After five more seconds of looper time no second activity has started, so the stored
            // app opens only once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            restore(path, original);
        }
    }

    @Test
    public void appWithoutSplashStartsAfterTheWait() throws Exception {
        String path = "apps/" + BIKES + ".json";
        // Both splash image URLs become empty. The only check is that the host still starts within
        // started's 20-second wait.
        String original = edit(path, "\"splash\": {\"items\": [{\"url\": \"http://localhost:18080/img/grey.png\"}, {\"url\": \"http://localhost:18080/img/grey.png\"}]}",
                "\"splash\": {\"items\": [{\"url\": \"\"}, {\"url\": \"\"}]}");
        try {
            load(BIKES);
            assertEquals(BIKES, started().getStringExtra("dl_url"));
        } finally {
            restore(path, original);
        }
    }

    @Test
    public void hostOfAnAppThatIsNotStoredShowsTheEmptyScreen() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainViewAppSlidingMenu.class);
        i.putExtra("dl_url", CAFE);
        // Built directly with the cafe's dl_url, without a load in this test, so no app data is
        // stored for it. The host shows the EMPTY fragment instead of module 101.
        MainViewAppSlidingMenu host = Robolectric.buildActivity(MainViewAppSlidingMenu.class, i).setup().get();
        assertNull(host.getFragmentManager().findFragmentByTag("101"));
        assertNotNull(host.getFragmentManager().findFragmentByTag("EMPTY"));
    }
}
