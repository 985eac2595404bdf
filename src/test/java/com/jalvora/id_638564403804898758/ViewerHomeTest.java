/*
 * Robolectric tests of the viewer's home screen, MainActivity, against the test server. setUp
 * starts the server and clears the icon memory cache's static instance by reflection, so icons
 * must come from disk or the network. The helpers write and read rows in the apps database
 * directly. launchHome goes through the launcher intent and ApplicationLoader to the started home.
 * list lays the RecyclerView out at a fixed size so its cards exist, and waitForList polls its
 * text. The tests cover list order and server refresh, delete with confirmation, stored opening
 * times, the pre-download setting and the rating dialog's preferences. They also cover the forced
 * update, which temporarily rewrites the server's version.json.
 */
package com.jalvora.id_638564403804898758;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvora.id_638564403804898758.application.util.AppsListSQLiteHelper;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpImageCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The viewer home: the list of scanned apps, delete, the settings panel, rating and force update. */
@RunWith(RobolectricTestRunner.class)
public class ViewerHomeTest {

    /**
     * App ids the test server serves.
     */
    private static final String HARBOUR = "638564403804898758";
    private static final String BIKES = "638564403804898801";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds pre_download, rate_count, delayed_rate and did_rate, which the home reads and writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("jalvora", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        // A test is a fresh process: no icon may come from the memory cache an earlier test filled.
        Field cache = ASBmpImageCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /**
     * Dates are stored as strings such as "20250101T120000", and the last argument is always empty
     * here.
     */
    private void store(String id, String name, String date) throws Exception {
        AppsListSQLiteHelper db = new AppsListSQLiteHelper(app);
        db.open();
        db.createOrUpdateAppEntry(id, name, date, "");
        db.close();
    }

    /**
     * Opens its own helper and closes it after reading, so each call sees the database as it is
     * now.
     */
    private ArrayList<JalvoRaApp> stored() throws Exception {
        AppsListSQLiteHelper db = new AppsListSQLiteHelper(app);
        db.open();
        ArrayList<JalvoRaApp> apps = db.getAllApps();
        db.close();
        return apps;
    }

    /** Starts the viewer as its launcher does and returns the home it opens. */
    private MainActivity launchHome() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the loader's lifecycle; the home it starts is taken from the started
        // activities.
        Robolectric.buildActivity(ApplicationLoader.class, launch).setup();
        return AppTestSupport.nextActivity(MainActivity.class);
    }

    /** The home's list, laid out so its cards exist. */
    private static RecyclerView list(MainActivity home) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerViewMain);
        // Measured and laid out by hand at 480x800, so the cards exist as children; each call lays
        // out again and picks up new data.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void waitForList(final MainActivity home, final String text) {
        AppTestSupport.waitFor("the list to read " + text, new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                // Each card reads as its name and its Delete button, e.g. "Harbour
                // Café\nDelete\n".
                return AppTestSupport.screenText(list(home)).equals(text);
            }
        });
    }

    private static boolean iconShown(RecyclerView list, int row) {
        // row is a child index in the laid-out list, which with these short lists is also the
        // card's position.
        ImageView icon = (ImageView) list.getChildAt(row).findViewById(R.id.imageViewAppIcon);
        return icon.getVisibility() == View.VISIBLE && icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null;
    }

    private static AlertDialog showingDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null once the latest dialog is dismissed, so an old dialog is not mistaken for a
        // showing one.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void homeListsAppsNewestFirstRefreshesThemFromTheServerAndOpensOne() throws Exception {
        store(HARBOUR, "Old harbour", "20250101T120000");
        // BIKES has the later date and the old names are replaced from the server, so the list
        // reads Nordic Bikes first.
        store(BIKES, "Old bikes", "20260101T120000");

        MainActivity home = launchHome();
        waitForList(home, "Nordic Bikes\nDelete\nHarbour Café\nDelete\n");
        final RecyclerView list = list(home);
        AppTestSupport.waitFor("both icons in their cards", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return iconShown(list, 0) && iconShown(list, 1);
            }
        });
        // Icons are downloaded into each app's private directory, the URL's file name with ".png"
        // added: blue.png becomes blue.png.png. Over 1024 bytes means a real image was saved.
        assertTrue(new File(app.getDir(HARBOUR, Context.MODE_PRIVATE), "blue.png.png").length() > 1024);
        assertTrue(new File(app.getDir(BIKES, Context.MODE_PRIVATE), "orange.png.png").length() > 1024);
        // The database returns Harbour first, unlike the list, so the newest-first order is the
        // list's own.
        ArrayList<JalvoRaApp> apps = stored();
        assertEquals("Harbour Café", apps.get(0).getAppName());
        assertEquals("http://localhost:18080/img/blue.png", apps.get(0).getImageAppIconURI());
        assertEquals("Nordic Bikes", apps.get(1).getAppName());
        assertEquals("http://localhost:18080/img/orange.png", apps.get(1).getImageAppIconURI());
        assertNull("the server's version equals the built-in one", showingDialog());

        // Child 1 is the Harbour card, since it has the older date.
        list.getChildAt(1).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ApplicationLoader.class.getName(), open.getComponent().getClassName());
        assertEquals(HARBOUR, open.getStringExtra("app_id"));
        assertTrue(open.getBooleanExtra("from_viewer", false));
    }

    @Test
    public void homeShownAgainRefreshesTheListFromTheServer() throws Exception {
        store(HARBOUR, "Harbour Café", "20250101T120000");
        // Built directly, without the loader, so the list fills from the database and the server.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        waitForList(home, "Harbour Café\nDelete\n");

        // The server's file is edited and restored in finally, even if a wait fails.
        String original = ApplicationLoaderTest.edit("apps/" + HARBOUR + ".json", "Harbour Café", "Harbour Bistro");
        try {
            // The scanner covers the home, and Back brings it to the front again.
            controller.pause().stop().restart().resume();
            waitForList(home, "Harbour Bistro\nDelete\n");
            // The refresh also writes the new name back to the database.
            assertEquals("Harbour Bistro", stored().get(0).getAppName());
        } finally {
            ApplicationLoaderTest.restore("apps/" + HARBOUR + ".json", original);
        }
    }

    @Test
    public void deleteAsksThenRemovesRowFilesAndCardAndCancelKeepsAll() throws Exception {
        store(HARBOUR, "Harbour Café", "20250101T120000");
        store(BIKES, "Nordic Bikes", "20260101T120000");
        // The app's saved JSON file, which a confirmed delete must remove.
        File appFile = new File(app.getDir(BIKES, Context.MODE_PRIVATE), BIKES + "_json.json");
        Files.write(appFile.toPath(), "{}".getBytes(StandardCharsets.UTF_8));

        MainActivity home = launchHome();
        waitForList(home, "Nordic Bikes\nDelete\nHarbour Café\nDelete\n");

        // A long press on a card asks the same question as its Delete button; the message names
        // the app.
        list(home).getChildAt(0).performLongClick();
        AlertDialog ask = showingDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("Nordic Bikes"));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, stored().size());
        assertTrue(appFile.exists());
        // After the cancel both cards are still shown.
        waitForList(home, "Nordic Bikes\nDelete\nHarbour Café\nDelete\n");

        list(home).getChildAt(0).findViewById(R.id.button_remove_app).performClick();
        // Confirming removes the row, the JSON file and the card.
        showingDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForList(home, "Harbour Café\nDelete\n");
        assertEquals(1, stored().size());
        assertEquals(HARBOUR, stored().get(0).getId());
        assertFalse(appFile.exists());
    }

    /**
     * Opening time of the stored app with this id, in milliseconds; a missing id fails the test.
     */
    private long openedAt(String id) throws Exception {
        for (JalvoRaApp a : stored()) {
            if (a.getId().equals(id)) {
                return a.getScanDate().getTimeInMillis();
            }
        }
        throw new AssertionError("no app " + id);
    }

    @Test
    public void tapAfterAPauseOrADeleteStoresTheOpeningTime() throws Exception {
        store(HARBOUR, "Harbour Café", "20250101T120000");
        // Harbour's date is later, so it is child 0.
        store(BIKES, "Nordic Bikes", "20240101T120000");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        waitForList(home, "Harbour Café\nDelete\nNordic Bikes\nDelete\n");
        // Two seconds of margin, so a stored time slightly before this moment still counts.
        long before = System.currentTimeMillis() - 2000;

        // A dialog over the home pauses it without stopping it.
        controller.pause().resume();
        // A tap after the pause must still store the opening time.
        list(home).getChildAt(0).performClick();
        assertTrue(openedAt(HARBOUR) > before);

        list(home).getChildAt(0).findViewById(R.id.button_remove_app).performClick();
        showingDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForList(home, "Nordic Bikes\nDelete\n");
        // After the delete, Nordic Bikes is child 0, and a tap on it must store its time too.
        list(home).getChildAt(0).performClick();
        assertTrue(openedAt(BIKES) > before);
    }

    @Test
    public void gearShowsAndHidesSettingsAndTheBoxFlipsPreDownload() {
        MainActivity home = launchHome();
        View panel = home.findViewById(R.id.viewerSettingsView);
        CheckBox box = (CheckBox) home.findViewById(R.id.checkBoxPreDownload);
        // The panel starts hidden and the gear shows it; the box starts checked, matching
        // pre_download's default.
        assertEquals(View.GONE, panel.getVisibility());
        home.findViewById(R.id.viewerSettings).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(box.isChecked());

        // Each click flips the box and writes pre_download. The third click leaves it false for
        // the new home below to read.
        box.performClick();
        assertFalse(box.isChecked());
        assertFalse(prefs.getBoolean("pre_download", true));
        box.performClick();
        assertTrue(prefs.getBoolean("pre_download", false));
        box.performClick();

        home.findViewById(R.id.viewerSettings).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.checkBoxPreDownload)).isChecked());
    }

    @Test
    public void ratingAfterThreeCountedStartsLaterWaitsThreeDaysRateAndCancelEndIt() {
        // The launch counts one more start, 2 + 1 = 3, and that third start shows the rating
        // dialog.
        prefs.edit().putInt("rate_count", 2).apply();
        launchHome();
        assertEquals(3, prefs.getInt("rate_count", 0));
        AlertDialog rating = showingDialog();
        assertNotNull(rating.findViewById(R.id.rating_button_later));

        long before = System.currentTimeMillis();
        rating.findViewById(R.id.rating_button_later).performClick();
        assertFalse(rating.isShowing());
        long later = prefs.getLong("delayed_rate", 0);
        // Later stores now plus 3 days, 3*24*3600*1000 = 259,200,000 ms; the bounds bracket the
        // moment of the click.
        assertTrue(later >= before + 3L * 24 * 3600 * 1000 && later <= System.currentTimeMillis() + 3L * 24 * 3600 * 1000);
        // A new home within the delay shows no dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull("not again before the delay has passed", showingDialog());

        // The delay has passed and the count restarts at 0, yet the dialog shows, so a passed
        // delay alone brings it back.
        prefs.edit().putLong("delayed_rate", before - 1000).putInt("rate_count", 0).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        showingDialog().findViewById(R.id.rating_button_ok).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // Rating opens the store's page for this package and records did_rate, which stops the
        // dialog for good.
        assertTrue(prefs.getBoolean("did_rate", false));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull("never again once rated", showingDialog());

        // Count 5 with no delay shows the dialog; cancel starts nothing but also sets did_rate.
        prefs.edit().putBoolean("did_rate", false).putInt("rate_count", 5).remove("delayed_rate").apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        showingDialog().findViewById(R.id.rating_button_cancel).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(prefs.getBoolean("did_rate", false));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull("never again once cancelled", showingDialog());
    }

    @Test
    public void rateWithoutAnAppStoreShowsTheNoStoreToast() {
        prefs.edit().putInt("rate_count", 5).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Makes starting an activity that nothing resolves throw, as on a device without an app
        // store, so the rate button must catch that and show the no_store toast.
        shadowOf(app).checkActivities(true);
        showingDialog().findViewById(R.id.rating_button_ok).performClick();
        assertEquals(app.getString(R.string.no_store), ShadowToast.getTextOfLatestToast());
    }

    /** Runs the home while the server's version.json holds the given version; restores the file. */
    private MainActivity homeWithServerVersion(String version, boolean waitForModal) throws Exception {
        // A path relative to the working directory, pointing at the file the server reads; the
        // finally block writes the original back.
        File file = new File("stubs/server/data/version.json");
        byte[] original = Files.readAllBytes(file.toPath());
        Files.write(file.toPath(), ("{\"value\": \"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
        try {
            // A stored app gives the list something to refresh when no modal is awaited.
            store(HARBOUR, "Old harbour", "20250101T120000");
            MainActivity home = launchHome();
            if (waitForModal) {
                AppTestSupport.waitFor("the update modal", new AppTestSupport.Condition() {
                    @Override
                    public boolean met() {
                        return showingDialog() != null;
                    }
                });
            } else {
                // The version answer comes before the list refresh: both run on the one serial task queue.
                waitForList(home, "Harbour Café\nDelete\n");
            }
            return home;
        } finally {
            Files.write(file.toPath(), original);
        }
    }

    @Test
    public void newerServerVersionForcesUpdateWithStoreLinkOrExit() throws Exception {
        MainActivity home = homeWithServerVersion("2.7.10.0", true);
        AlertDialog modal = showingDialog();
        // Not cancelable, so Back cannot dismiss it.
        assertFalse(shadowOf(modal).isCancelable());
        assertEquals("This version (2.7.3.36) is out of date. Please update to version 2.7.10.0 to continue.",
                ((TextView) modal.findViewById(R.id.force_update_body)).getText().toString());
        modal.findViewById(R.id.force_update_ok).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.jalvora.id_638564403804898758", store.getDataString());
        // OK opens the store and leaves the home running; Exit finishes it.
        assertFalse(home.isFinishing());
        modal.findViewById(R.id.force_update_exit).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void olderServerVersionShowsNoModal() throws Exception {
        homeWithServerVersion("2.7.3.9", false);
        assertNull(showingDialog());
    }
}
