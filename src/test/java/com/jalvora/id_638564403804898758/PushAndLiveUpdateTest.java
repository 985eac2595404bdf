/*
 * Robolectric tests that drive the app from an opened push notification and from edits to the
 * server's files while an app is showing. notificationOpened builds a OneSignal open result
 * holding only the given JSON as additional data and hands it to NotificationOpenedHandler. Each
 * test then opens the loader and the navigation host through ApplicationLoaderTest.open and waits
 * on what the host shows with NavigationTest's helpers. The live-update test edits server files
 * with ApplicationLoaderTest.edit and always restores them in a finally block, so a failed wait
 * cannot leave changed data for later tests.
 */
package com.jalvora.id_638564403804898758;

import android.webkit.WebView;
import android.widget.ListView;

import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppGridMenu;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_638564403804898758.application.util.WorkerFragmentApplication;
import com.jalvora.id_638564403804898758.application.util.push.NotificationOpenedHandler;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.jalvora.id_638564403804898758.ApplicationLoaderTest.CAFE;
import static com.jalvora.id_638564403804898758.NavigationTest.find;
import static com.jalvora.id_638564403804898758.NavigationTest.frames;
import static com.jalvora.id_638564403804898758.NavigationTest.shown;
import static com.jalvora.id_638564403804898758.NavigationTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tapped push notification opens its app on its module; a change on the server reaches the open
 * app over the live-update socket.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndLiveUpdateTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        // freshWorker is called both here and in tearDown, so state it resets cannot carry from
        // one test into the next.
        ApplicationLoaderTest.freshWorker();
    }

    @After
    public void tearDown() throws Exception {
        ApplicationLoaderTest.freshWorker();
    }

    /**
     * Only additionalData is filled; every other field of the payload and notification stays at
     * its default. A malformed data string makes the JSONObject constructor throw before the
     * handler runs.
     */
    private static void notificationOpened(String data) throws Exception {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = new JSONObject(data);
        new NotificationOpenedHandler(RuntimeEnvironment.getApplication()).notificationOpened(result);
    }

    @Test
    public void notificationOpensItsAppOnItsModule() throws Exception {
        notificationOpened("{\"mod_id\": \"104\", \"mod_type\": \"208476396299748509\", \"app_id\": \"" + CAFE + "\"}");
        ApplicationLoader loader = ApplicationLoaderTest.open(ApplicationLoader.class).get();
        // The loader's intent carries this action only when the handler started it, which tells
        // this path apart from a normal launch.
        assertEquals("com.appspotrviewer.fromnotification", loader.getIntent().getAction());
        MainViewAppSlidingMenu host = ApplicationLoaderTest.open(MainViewAppSlidingMenu.class).get();
        // The module with id 104 must appear in the sliding pane's container, titled "Gallery".
        waitShown(host, R.id.container_slidingpane, "104", "Gallery");
        // An app opened from a notification does not show its menu first.
        assertFalse(NavigationTest.pane(host).isOpen());
    }

    @Test
    public void notificationWithoutTypeTakesTheModulesTypeFromTheApp() throws Exception {
        // The data has no mod_type, so only the module id and the app id are given.
        notificationOpened("{\"mod_id\": \"202\", \"app_id\": \"" + ApplicationLoaderTest.BIKES + "\"}");
        // The returned controller is not needed; opening the loader is what makes it start the
        // grid host below.
        ApplicationLoaderTest.open(ApplicationLoader.class);
        MainViewAppGridMenu host = ApplicationLoaderTest.open(MainViewAppGridMenu.class).get();
        waitShown(host, R.id.container_main, "202", "Bikes");
        // Back leaving the module and showing the grid titled with the app's name proves the
        // module was opened on top of the app's own menu.
        host.onBackPressed();
        waitShown(host, R.id.container_main, "GRID", "Nordic Bikes");
    }

    @Test
    public void notificationWithAnUnknownTypeOpensTheAppAndItsMenu() throws Exception {
        // The type 424242 is not one the app knows, so the module is reached through its menu row
        // with NavigationTest.openRow.
        notificationOpened("{\"mod_id\": \"104\", \"mod_type\": \"424242\", \"app_id\": \"" + CAFE + "\"}");
        ApplicationLoaderTest.open(ApplicationLoader.class);
        MainViewAppSlidingMenu host = ApplicationLoaderTest.open(MainViewAppSlidingMenu.class).get();
        NavigationTest.openRow(host, "104", "Gallery");
    }

    @Test
    public void serverChangesReachTheOpenAppAndItsShownModule() throws Exception {
        ApplicationLoaderTest.load(CAFE);
        final MainViewAppSlidingMenu host = ApplicationLoaderTest.open(MainViewAppSlidingMenu.class).get();
        waitShown(host, R.id.container_slidingpane, "101", "Welcome");
        // The server file is edited only after this wait, so the socket is up before the change is
        // made.
        NavigationTest.waitForSocket();

        // edit returns the file's former content, which the finally block writes back.
        String module = ApplicationLoaderTest.edit("modules/101.json", "Welcome", "Welcome back");
        try {
            waitShown(host, R.id.container_slidingpane, "101", "Welcome back");
            // The page's last loaded HTML must hold the new text, not only the title, so the shown
            // module itself was reloaded.
            WebView page = find(shown(host, R.id.container_slidingpane).getView(), WebView.class);
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome back to Harbour"));
        } finally {
            ApplicationLoaderTest.restore("modules/101.json", module);
        }

        // The menu is scrolled to its end, past the logo at its top, when the change arrives.
        final ListView menu = (ListView) host.findViewById(R.id.listViewDrawer);
        // Row 17 is the menu's end; selecting it scrolls the header with the logo out of view.
        menu.setSelection(17);
        frames(host, "the menu scrolled past its logo", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return menu.getFirstVisiblePosition() > 0;
            }
        });
        // Renames the "Offers" entry in the app's own JSON, which feeds the menu.
        String app = ApplicationLoaderTest.edit("apps/" + CAFE + ".json", "\"name\": \"Offers\"", "\"name\": \"Weekly offers\"");
        try {
            frames(host, "the menu to show the new name", new AppTestSupport.Condition() {
                @Override
                public boolean met() {
                    // Builds row 17 anew from the adapter, so the check reads the adapter's
                    // current data rather than a row drawn before the change.
                    return AppTestSupport.screenText(menu.getAdapter().getView(17, null, menu)).contains("Weekly offers");
                }
            });
            // Still exactly one header after the refresh: rebuilding the menu must not add a
            // second logo.
            assertEquals(1, menu.getHeaderViewsCount());
        } finally {
            ApplicationLoaderTest.restore("apps/" + CAFE + ".json", app);
        }
    }
}
