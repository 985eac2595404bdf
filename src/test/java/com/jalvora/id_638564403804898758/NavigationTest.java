/*
 * Tests the navigation hosts by loading apps through ApplicationLoaderTest.load and open against
 * the stub server, then driving the screens: tapping menu rows and grid tiles with tap, moving the
 * sliding pane with togglePane, and waiting with frames. frames draws the decor view on each
 * looper turn so that the pane's slide advances. A screen counts as shown when the fragment in the
 * container has the expected tag (a module id, GRID or EMPTY), is resumed and the toolbar shows
 * the expected title. Tests that change an app's JSON while it runs first use waitForSocket, so
 * the live-update socket is open when the change lands, and undo every edit in finally.
 */
package com.jalvora.id_638564403804898758;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppGridMenu;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.CustomSlidingPane;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.HeaderGridView;
import com.jalvora.id_638564403804898758.application.util.WorkerFragmentApplication;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;

import static com.jalvora.id_638564403804898758.ApplicationLoaderTest.CAFE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The navigation hosts: the base host's request routing and screenshot mode, the sliding menu and
 * the grid menu, each opened by ApplicationLoader against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        // Same reset as ApplicationLoaderTest, so each test gets its own worker and socket.
        ApplicationLoaderTest.freshWorker();
    }

    @After
    public void tearDown() throws Exception {
        ApplicationLoaderTest.freshWorker();
    }

    /** Runs the looper and draws frames (which move the pane's slide) until the condition holds. */
    static void frames(final Activity activity, String what, final AppTestSupport.Condition condition) {
        AppTestSupport.waitFor(what, new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                View root = activity.getWindow().getDecorView();
                // The decor view is drawn into a throwaway bitmap of its own size on every turn;
                // drawing is what steps the pane's animation. This relies on the decor view being
                // laid out, because createBitmap rejects a width or height of zero.
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
                return condition.met();
            }
        });
    }

    static Fragment shown(Activity host, int container) {
        // findFragmentById returns the fragment currently in that container, or null before any
        // module has been added.
        return host.getFragmentManager().findFragmentById(container);
    }

    static String title(Activity host) {
        return ((TextView) host.findViewById(R.id.actionbar_title)).getText().toString();
    }

    /** Waits until the container shows the module with this tag and the title is set. */
    static void waitShown(final Activity host, final int container, final String tag, final String title) {
        frames(host, "module " + tag + " titled " + title, new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                Fragment f = shown(host, container);
                // The title is checked as well as the fragment because it is read from the
                // toolbar, not from the fragment. Waiting on the tag alone could return before the
                // title is set.
                return f != null && tag.equals(f.getTag()) && f.isResumed() && title.equals(title(host));
            }
        });
    }

    /** The top bar shows just the title, on the design's background and in its title colour. */
    static void assertBar(Activity host, String background, String titleColour, String title) {
        View bar = host.findViewById(R.id.toolbar);
        // The bar's background must be a ColorDrawable, otherwise the cast fails.
        // parseColor("#1E5A96") gives the opaque 0xFF1E5A96, which is compared with the drawable's
        // colour.
        assertEquals(Color.parseColor(background), ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(Color.parseColor(titleColour), ((TextView) host.findViewById(R.id.actionbar_title)).getCurrentTextColor());
        // screenText ends each visible text with a newline, so exactly the title plus "\n" means
        // the bar shows no other visible text.
        assertEquals(title + "\n", AppTestSupport.screenText(bar));
    }

    /** The text colour of the menu row that reads the name, as the list shows it. */
    static int rowColour(ListView menu, String name) {
        // Only rows that are currently laid out as children are searched, so a row scrolled out of
        // view raises the AssertionError.
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView row = (TextView) menu.getChildAt(i).findViewById(R.id.textViewSlidingMenuItemTitle);
            if (row != null && name.contentEquals(row.getText())) {
                return row.getCurrentTextColor();
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the row or tile of the list whose text contains the name. */
    static void tap(AbsListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each position is built afresh with getView(i, null, list). Header rows count as
            // positions, so i is the position performItemClick expects.
            View row = list.getAdapter().getView(i, null, list);
            // The first enabled row whose text contains the name wins, so a name that is part of a
            // longer text, such as Bikes in Nordic Bikes, can match an earlier row.
            if (((ListAdapter) list.getAdapter()).isEnabled(i) && AppTestSupport.screenText(row).contains(name)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The first view of the class under the view, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so find on a WebView returns that
        // WebView.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a menu row; the pane closes and the module opens. */
    static void openRow(MainViewAppSlidingMenu host, String tag, String name) {
        // The pane is only opened when it is closed, because togglePane waits for the state it is
        // given. Toggling an open pane would close it and the wait would time out.
        if (!pane(host).isOpen()) {
            togglePane(host, true);
        }
        tap((ListView) host.findViewById(R.id.listViewDrawer), name);
        // The expected title is the row's name.
        waitShown(host, R.id.container_slidingpane, tag, name);
    }

    static CustomSlidingPane pane(Activity host) {
        return (CustomSlidingPane) host.findViewById(R.id.sliding_pane_layout);
    }

    /** Taps the toolbar's menu button and waits for the pane to end up open or closed. */
    static void togglePane(final Activity host, final boolean open) {
        host.findViewById(R.id.actionbar_imageview_icon).performClick();
        frames(host, "the pane to " + (open ? "open" : "close"), new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return pane(host).isOpen() == open;
            }
        });
    }

    /** Waits until the worker's live-update socket is open and the server knows its app. */
    static void waitForSocket() throws InterruptedException {
        AppTestSupport.waitFor("the live-update socket", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                WebSocketClient socket = WorkerFragmentApplication.getInstance().getWebSocketClient();
                // The client is null until the worker creates one, and it can exist before its
                // connection is open, so both are checked.
                return socket != null && socket.getConnection().isOpen();
            }
        });
        Thread.sleep(300); // the first messages name the app and modules just after the socket opens
    }

    private static String screenshotAnswer() throws Exception {
        // Port 8181 is the screenshot server. Each request reads one line of the answer.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL("http://localhost:8181/").openStream()))) {
            return in.readLine();
        }
    }

    @Test
    public void hostRoutesModuleDownloadsSimpleDownloadsAndPostsToTheFragmentThatAsked() {
        ApplicationLoaderTest.load(CAFE);
        ActivityController<MainViewAppSlidingMenu> controller = ApplicationLoaderTest.open(MainViewAppSlidingMenu.class);
        // The worker drops its callbacks on pause; the host binds them again on resume.
        controller.pause().resume();
        final MainViewAppSlidingMenu host = controller.get();
        waitShown(host, R.id.container_slidingpane, "101", "Welcome");

        // Module 120 is not stored: the row downloads it (545699) and the new screen draws it.
        openRow(host, "102", "Menu");
        // Taps the Lunch row in the list inside the Menu module's own view, not in the drawer.
        tap(find(shown(host, R.id.container_slidingpane).getView(), ListView.class), "Lunch");
        waitShown(host, R.id.container_slidingpane, "120", "Today's lunch");
        WebView page = find(shown(host, R.id.container_slidingpane).getView(), WebView.class);
        // The shadow records the last HTML passed to loadDataWithBaseURL, so the test can read the
        // downloaded module's page without rendering it.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Fish soup"));
        host.onBackPressed();
        waitShown(host, R.id.container_slidingpane, "102", "Menu");

        openRow(host, "110", "Feed");
        frames(host, "the feed's items", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return AppTestSupport.screenText(host.getWindow().getDecorView()).contains("New espresso blend");
            }
        });

        openRow(host, "113", "Contact");
        View form = shown(host, R.id.container_slidingpane).getView();
        find(form, EditText.class).setText("a@b.se");
        ArrayList<View> send = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains "OK", ignoring case. The first
        // match is taken as the send button.
        form.findViewsWithText(send, "OK", View.FIND_VIEWS_WITH_TEXT);
        send.get(0).performClick();
        frames(host, "the form's answer", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return RuntimeEnvironment.getApplication().getString(R.string.form_sent).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void answersArrivingWhileTheHostIsPausedAreDropped() throws Exception {
        ApplicationLoaderTest.load(CAFE);
        ActivityController<MainViewAppSlidingMenu> controller = ApplicationLoaderTest.open(MainViewAppSlidingMenu.class);
        MainViewAppSlidingMenu host = controller.get();
        waitShown(host, R.id.container_slidingpane, "101", "Welcome");
        waitForSocket();
        // The client is captured before the pause, so a message can still be pushed into it after
        // the host has paused.
        WebSocketClient socket = WorkerFragmentApplication.getInstance().getWebSocketClient();
        openRow(host, "113", "Contact");
        View form = shown(host, R.id.container_slidingpane).getView();
        find(form, EditText.class).setText("a@b.se");
        ArrayList<View> send = new ArrayList<>();
        form.findViewsWithText(send, "OK", View.FIND_VIEWS_WITH_TEXT);
        // The form's request runs at once, so its answer waits on the main thread while the host
        // pauses; a live update is still on its way over the closing socket.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        send.get(0).performClick();
        // The executor is restored right after the click, so later tasks run in the background
        // again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.pause();
        // Calling onMessage directly delivers a message as if the server had sent it.
        socket.onMessage("101");
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the answers that were posted while the host was paused. The absence of a
        // toast shows they were dropped.
        assertNull(ShadowToast.getTextOfLatestToast());

        controller.resume();
        // After resume, the same button sends again and the answer is delivered.
        send.get(0).performClick();
        frames(host, "the form's answer", () -> host.getString(R.string.form_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void screenshotServerAnswersYesOnceAfterAScreenIsReady() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ApplicationLoader.class);
        i.putExtra("app_id", CAFE);
        i.putExtra("from_viewer", true);
        i.putExtra("do_screenshots", "yes");
        Robolectric.buildActivity(ApplicationLoader.class, i).setup();
        ActivityController<MainViewAppSlidingMenu> controller = ApplicationLoaderTest.open(MainViewAppSlidingMenu.class);
        try {
            waitShown(controller.get(), R.id.container_slidingpane, "101", "Welcome");
            // The first answer may still report the Welcome screen, so it is read but not checked.
            // After it comes NO, then one YES for the Menu screen, then NO again.
            screenshotAnswer();
            assertEquals("NO", screenshotAnswer());
            openRow(controller.get(), "102", "Menu");
            assertEquals("YES", screenshotAnswer());
            assertEquals("NO", screenshotAnswer());
        } finally {
            // Pausing in finally stops the screenshot server even when an assertion fails, so the
            // check that follows and later tests do not find it running.
            controller.pause();
        }
        // The worker stops the server on pause.
        try {
            screenshotAnswer();
            fail("the screenshot server still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void slidingMenuListsTheModulesUnderTheLogoAndOpensThemFromThePane() {
        ApplicationLoaderTest.load(CAFE);
        ActivityController<MainViewAppSlidingMenu> controller = ApplicationLoaderTest.open(MainViewAppSlidingMenu.class);
        final MainViewAppSlidingMenu host = controller.get();
        waitShown(host, R.id.container_slidingpane, "101", "Welcome");
        ListView menu = (ListView) host.findViewById(R.id.listViewDrawer);
        // The single header is the logo row. The 18 positions are that header plus 17 modules, so
        // position 17 is the last module, Offers.
        assertEquals(1, menu.getHeaderViewsCount());
        assertEquals(18, menu.getAdapter().getCount());
        assertTrue(AppTestSupport.screenText(menu.getAdapter().getView(17, null, menu)).contains("Offers"));
        // The pane opens by itself on the app's first launch.
        assertTrue(pane(host).isOpen());

        assertBar(host, "#1E5A96", "#FFFFFF", "Welcome");
        // The selected row shows #F28C28; at 730 the row that is no longer selected is back to
        // #DDE3EA.
        assertEquals(Color.parseColor("#F28C28"), rowColour(menu, "Welcome"));

        tap(menu, "Gallery");
        waitShown(host, R.id.container_slidingpane, "104", "Gallery");
        assertEquals(Color.parseColor("#F28C28"), rowColour(menu, "Gallery"));
        assertEquals(Color.parseColor("#DDE3EA"), rowColour(menu, "Welcome"));
        assertFalse(pane(host).isOpen());
        togglePane(host, true);
        togglePane(host, false);
        // A menu module is the root: Back leaves the app.
        host.onBackPressed();
        assertTrue(host.isFinishing());
        // The host is paused before the reload, so the first host's worker callbacks are dropped.
        controller.pause();

        ApplicationLoaderTest.load(CAFE);
        MainViewAppSlidingMenu again = ApplicationLoaderTest.open(MainViewAppSlidingMenu.class).get();
        waitShown(again, R.id.container_slidingpane, "101", "Welcome");
        // On this second launch the pane does not open by itself.
        assertFalse(pane(again).isOpen());
    }

    @Test
    public void emptyAppUnderALogoSelectsItsFirstModuleWhenOneArrives() throws Exception {
        String path = "apps/" + ApplicationLoaderTest.BAKERY + ".json";
        // Changing gridmenu to slideright makes the bakery open in the sliding host. The original
        // kept here is from before both edits, so the restore undoes both.
        String original = ApplicationLoaderTest.edit(path, "gridmenu", "slideright");
        try {
            ApplicationLoaderTest.edit(path, "\"logo\": {\"url\": \"\"}", "\"logo\": {\"url\": \"http://localhost:18080/img/orange.png\"}");
            ApplicationLoaderTest.load(ApplicationLoaderTest.BAKERY);
            final MainViewAppSlidingMenu host = ApplicationLoaderTest.open(MainViewAppSlidingMenu.class).get();
            waitForSocket();
            // The module is added after the socket is open, so it reaches the running host as a
            // live update and not through a new load.
            ApplicationLoaderTest.edit(path, "\"modules\": []",
                    "\"modules\": [{\"id\": \"201\", \"mod_type\": \"208476396064867478\", \"name\": \"Fresh bread\", \"icon\": {\"url\": \"\"}}]");
            frames(host, "the new module", new AppTestSupport.Condition() {
                @Override
                public boolean met() {
                    Fragment f = shown(host, R.id.container_slidingpane);
                    return f != null && "201".equals(f.getTag()) && f.isResumed();
                }
            });
            ListView menu = (ListView) host.findViewById(R.id.listViewDrawer);
            // The new module's row is selected, and its colour is this app's #FFCC80.
            assertEquals(Color.parseColor("#FFCC80"), rowColour(menu, "Fresh bread"));
        } finally {
            ApplicationLoaderTest.restore(path, original);
        }
    }

    /** Loads the app after the edit of its data file and returns the module the sliding host shows first. */
    private static Fragment firstShown(String appId, String from, String to) throws Exception {
        String original = ApplicationLoaderTest.edit("apps/" + appId + ".json", from, to);
        try {
            ApplicationLoaderTest.load(appId);
            final MainViewAppSlidingMenu host = ApplicationLoaderTest.open(MainViewAppSlidingMenu.class).get();
            frames(host, "a first screen", new AppTestSupport.Condition() {
                @Override
                public boolean met() {
                    return shown(host, R.id.container_slidingpane) != null && shown(host, R.id.container_slidingpane).isResumed();
                }
            });
            // The socket is closed before the file is restored in finally, so the restore does not
            // reach the running host.
            WorkerFragmentApplication.getInstance().closeWebsocket();
            return shown(host, R.id.container_slidingpane);
        } finally {
            ApplicationLoaderTest.restore("apps/" + appId + ".json", original);
        }
    }

    @Test
    public void slidingMenuStartsOnTheStartModuleElseTheFirstElseTheEmptyScreen() throws Exception {
        String start = "\"start\": {\"id\": \"101\", \"type\": \"208476396064867478\"}";
        // With start set to 102, the host opens module 102 instead of 101.
        assertEquals("102", firstShown(CAFE, start, "\"start\": {\"id\": \"102\", \"type\": \"208476396106810519\"}").getTag());
        // A start whose type is none is ignored, and the first module, 101, opens.
        assertEquals("101", firstShown(CAFE, start, "\"start\": {\"id\": \"102\", \"type\": \"none\"}").getTag());
        // The bakery has no modules, so the sliding host falls back to the EMPTY fragment with the
        // empty_app text.
        Fragment empty = firstShown(ApplicationLoaderTest.BAKERY, "gridmenu", "slideright");
        assertEquals("EMPTY", empty.getTag());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.empty_app), AppTestSupport.screenText(empty.getView()).trim());
    }

    @Test
    public void gridMenuShowsTilesUnderTheLogoAndBackReturnsFromAModule() {
        ApplicationLoaderTest.load(ApplicationLoaderTest.BIKES);
        MainViewAppGridMenu host = ApplicationLoaderTest.open(MainViewAppGridMenu.class).get();
        // The grid host puts its grid in container_main under the tag GRID; modules replace it in
        // the same container.
        waitShown(host, R.id.container_main, "GRID", "Nordic Bikes");
        assertBar(host, "#F28C28", "#2B1600", "Nordic Bikes");
        HeaderGridView grid = find(shown(host, R.id.container_main).getView(), HeaderGridView.class);
        assertEquals(1, grid.getHeaderViewCount());
        assertEquals(3 + 3, grid.getAdapter().getCount()); // a header row of three cells, three tiles

        tap(grid, "Bikes");
        waitShown(host, R.id.container_main, "202", "Bikes");
        // Back from a module returns to the grid without finishing; a second Back on the grid
        // finishes the host.
        host.onBackPressed();
        waitShown(host, R.id.container_main, "GRID", "Nordic Bikes");
        assertFalse(host.isFinishing());
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void gridCellReusedForAnEntryWithoutIconShowsNoIcon() throws Exception {
        String path = "apps/" + ApplicationLoaderTest.BIKES + ".json";
        String original = ApplicationLoaderTest.edit(path, "\"Photos\", \"icon\": {\"url\": \"http://localhost:18080/img/grey.png\"}",
                "\"Photos\", \"icon\": {\"url\": \"\"}");
        try {
            ApplicationLoaderTest.load(ApplicationLoaderTest.BIKES);
            MainViewAppGridMenu host = ApplicationLoaderTest.open(MainViewAppGridMenu.class).get();
            waitShown(host, R.id.container_main, "GRID", "Nordic Bikes");
            HeaderGridView grid = find(shown(host, R.id.container_main).getView(), HeaderGridView.class);
            // Position 3 + 1 is the second tile, Bikes, after the header row of three cells; 3 + 2
            // is Photos, whose icon URL is now empty.
            View cell = grid.getAdapter().getView(3 + 1, null, grid);
            final ImageView icon = find(cell, ImageView.class);
            // The Bikes icon has to load first, so the cell being reused already holds a bitmap.
            AppTestSupport.waitFor("the Bikes icon", new AppTestSupport.Condition() {
                @Override
                public boolean met() {
                    return icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null;
                }
            });
            // Passing cell as convertView reuses the Bikes cell for Photos. Its icon must be
            // cleared rather than left showing the Bikes bitmap.
            assertTrue(AppTestSupport.screenText(grid.getAdapter().getView(3 + 2, cell, grid)).contains("Photos"));
            assertNull(icon.getDrawable());
        } finally {
            ApplicationLoaderTest.restore(path, original);
        }
    }

    @Test
    public void appWithoutModulesWaitsOnTheEmptyScreenAndReopensWhenContentArrives() throws Exception {
        ApplicationLoaderTest.load(ApplicationLoaderTest.BAKERY);
        // The bakery has no modules. The loader first starts the grid host, which then starts
        // EmptyAppActivity; open consumes these starts in that order.
        ApplicationLoaderTest.open(MainViewAppGridMenu.class);
        final EmptyAppActivity waiting = ApplicationLoaderTest.open(EmptyAppActivity.class).get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.empty_app),
                AppTestSupport.screenText(waiting.getWindow().getDecorView()).trim());
        waitForSocket();
        String original = ApplicationLoaderTest.edit("apps/" + ApplicationLoaderTest.BAKERY + ".json", "\"modules\": []",
                "\"modules\": [{\"id\": \"201\", \"mod_type\": \"208476396064867478\", \"name\": \"Fresh bread\", \"icon\": {\"url\": \"\"}}]");
        try {
            // Once the modules arrive over the socket, the loader is started again, and it then
            // starts a new grid host that lists the module.
            ApplicationLoaderTest.open(ApplicationLoader.class);
            MainViewAppGridMenu host = ApplicationLoaderTest.open(MainViewAppGridMenu.class).get();
            waitShown(host, R.id.container_main, "GRID", "Corner Bakery");
            assertTrue(AppTestSupport.screenText(host.getWindow().getDecorView()).contains("Fresh bread"));
        } finally {
            ApplicationLoaderTest.restore("apps/" + ApplicationLoaderTest.BAKERY + ".json", original);
        }
    }
}
