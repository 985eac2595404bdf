/*
 * Robolectric tests that load the sample app, open its gallery, topics, feed and PDF modules from
 * the sliding menu through ModuleTestSupport, and check what each shows and does when tapped. Each
 * test starts with loadSampleApp, waits for the module's fragment under its tag, then drives it
 * with clicks, direct adapter calls or gestures. The gestures are built by doubleTap and swipeLeft
 * from MotionEvents sent through touch. Background loading is awaited with AppTestSupport.waitFor.
 * One test takes over the AsyncTask executor with a list, so queued loads run only when runAll
 * drains it.
 */
package com.jalvora.id_638564403804898758.modules;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalvora.id_638564403804898758.AppTestSupport;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.ModuleHandler;
import com.jalvora.id_638564403804898758.application.util.TouchImageView;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpImageCache;
import com.jalvora.id_638564403804898758.modules.mGallery.MGallery;
import com.jalvora.id_638564403804898758.modules.mGallery.MGalleryCustomViewPager;
import com.jalvora.id_638564403804898758.modules.mGallery.MGalleryImageViewer;
import com.jalvora.id_638564403804898758.modules.mPdfViewer.MPdfViewer;
import com.jalvora.id_638564403804898758.modules.mRSSFeed.MRSSFeed;
import com.jalvora.id_638564403804898758.modules.mTopics.MTopicContent;
import com.jalvora.id_638564403804898758.modules.mTopics.MTopics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.find;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.open;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.shown;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.tapRow;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery, topics, feed and PDF modules. */
@RunWith(RobolectricTestRunner.class)
public class MediaModulesTest {

    @Test
    public void galleryTapOpensASwipePagerOfZoomableImagesAtTheTappedOne() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        // The module id is also the fragment tag, so shown later finds the image viewer under the
        // same "104".
        MGallery gallery = open(host, "104", MGallery.class);
        GridView grid = find(gallery.getView(), GridView.class);
        waitForText(grid, "Harbour view");
        // Emptied and drawn again, the grid shows the gallery anew.
        gallery.onRedrawView(null);
        gallery.onRedrawView(ModuleHandler.getModule(host, "104", ModuleTestSupport.APP_ID));
        waitForText(grid, "Harbour view");

        // Clicking the second tile, position 1, must open the viewer paged to index 1, which the
        // assertion on getCurrentItem checks.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        MGalleryImageViewer viewer = shown(host, "104", MGalleryImageViewer.class);
        MGalleryCustomViewPager pager = find(viewer.getView(), MGalleryCustomViewPager.class);
        assertEquals(1, pager.getCurrentItem());
        // The tag has the form a FragmentPagerAdapter gives its page fragments, so this finds the
        // page at position 1 and reads the image URI it was given.
        Fragment page = host.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1");
        assertEquals("http://localhost:18080/img/blue.png", page.getArguments().getString("image_uri"));
        final TouchImageView image = find(page.getView(), TouchImageView.class);
        // Waits until the page is laid out and its drawable has a non-zero intrinsic width; before
        // that the scroll checks below would test an empty view.
        AppTestSupport.waitFor("the image", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return image.getWidth() > 0 && image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0;
            }
        });

        // Fitted, the image leaves horizontal drags to the pager. Zoomed by a double tap it pans
        // instead, until its edge shows; then the pager swipes again.
        assertFalse(image.canScrollHorizontally(1) || image.canScrollHorizontally(-1));
        // The double tap is sent to the pager, not the image, so it reaches the image the way a
        // finger's touch would.
        doubleTap(pager);
        assertTrue(image.canScrollHorizontally(1) && image.canScrollHorizontally(-1));
        // Two left swipes pan the zoomed image toward its right edge rather than paging, so the
        // pager stays on 1 and afterwards the image can only scroll back (-1).
        swipeLeft(pager);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertFalse(image.canScrollHorizontally(1));
        assertTrue(image.canScrollHorizontally(-1));
        // With the image's right edge showing, this third swipe is left to the pager, which moves
        // on to page 2.
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void galleryTileBoundAgainBeforeItsImageLoadedShowsTheNewImage() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        GridView grid = find(open(host, "104", MGallery.class).getView(), GridView.class);
        waitForText(grid, "Harbour view");
        // The image is stored under this name in the app's directory; the wait for more than 1024
        // bytes comes before the loads are queued below.
        final File blue = new File(host.getDir(ModuleTestSupport.APP_ID, 0), "blue.png.png");
        AppTestSupport.waitFor("the stored images", () -> blue.length() > 1024);
        // Background work waits in a queue, so the tile's first image has not started decoding
        // when a scroll binds the tile to the next item; the memory cache is emptied first.
        Field cache = ASBmpImageCache.class.getDeclaredField("instance");
        // Setting the static "instance" field to null by reflection drops the cache object, so the
        // next loads cannot find item images in memory.
        cache.setAccessible(true);
        cache.set(null, null);
        List<Runnable> queue = new ArrayList<>();
        // From here each AsyncTask is added to the list instead of running, so both binds below
        // happen before either load starts.
        ShadowPausedAsyncTask.overrideExecutor(queue::add);
        View tile = grid.getAdapter().getView(0, null, grid);
        // The view made for item 0 is bound again to item 1, as a scrolling grid reuses a tile,
        // while item 0's load still waits in the queue.
        grid.getAdapter().getView(1, tile, grid);
        runAll(queue);
        // After all queued loads ran, the tile's top-left pixel must have item 1's image colour,
        // not item 0's.
        assertEquals(Color.rgb(0x1e, 0x5a, 0x96), shownColour(tile));
        // The same when the new image comes from the memory cache.
        grid.getAdapter().getView(0, tile, grid);
        grid.getAdapter().getView(1, tile, grid);
        // Draining the queue again runs item 0's pending load after the tile was bound to item 1;
        // the tile must still show item 1's image.
        runAll(queue);
        assertEquals(Color.rgb(0x1e, 0x5a, 0x96), shownColour(tile));
    }

    /**
     * Runs queued tasks in order and idles the main looper after each, so their main-thread
     * results are delivered; it loops until the list is empty, because a task run here may add
     * more.
     */
    private static void runAll(List<Runnable> queue) {
        while (!queue.isEmpty()) {
            queue.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int shownColour(View tile) {
        // The cast expects the tile's APSImageView to hold a BitmapDrawable; a drawable of another
        // type would make this throw ClassCastException.
        return ((BitmapDrawable) find(tile, APSImageView.class).getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void topicPickerSubscribesChannelsWhoseMessagesOpenAsDetailPages() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MTopics topics = open(host, "108", MTopics.class);
        // With no subscription yet the picker opens by itself.
        AppTestSupport.waitFor("the topic picker", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                // The picker is a PopupWindow, found as the application's latest one through
                // Robolectric's shadow.
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return popup != null && popup.isShowing();
            }
        });
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View choices = picker.getContentView();
        waitForText(choices, "Offers");
        ListView list = find(topics.getView(), ListView.class);

        // Turning Events on fills the list with its messages only; turning Events off and Offers
        // on swaps them, and the stored "channels" preference then holds a one-element JSON array.
        toggle(choices, "Events");
        waitForText(list, "Jazz night on Friday");
        assertTrue(AppTestSupport.screenText(list).contains("Coffee tasting"));
        assertFalse(AppTestSupport.screenText(list).contains("Two buns for one"));
        toggle(choices, "Events");
        toggle(choices, "Offers");
        waitForText(list, "Two buns for one");
        assertFalse(AppTestSupport.screenText(list).contains("Jazz night on Friday"));
        assertEquals("[\"t2\"]", host.getSharedPreferences(ModuleTestSupport.APP_ID, 0).getString("channels", null));
        // Each toggle keeps its own colour: Offers is on, Events off; a row view used again for
        // Events shows Events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View offers = (View) ModuleTestSupport.withText(choices, "Offers").getParent();
        assertEquals(Color.parseColor("#FFFFFF"), toggleColour(offers));
        assertEquals(Color.parseColor("#F28C28"), toggleColour((View) ModuleTestSupport.withText(choices, "Events").getParent()));
        ListView topicList = find(choices, ListView.class);
        // Position 0 is asked for with the Offers row as convertView, imitating list recycling;
        // the expected colour equals the one Events showed when off.
        View reused = topicList.getAdapter().getView(0, offers, topicList);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Color.parseColor("#F28C28"), toggleColour(reused));
        // A topic id with an "&" reaches the server's filter whole.
        toggle(choices, "Food & drink");
        waitForText(list, "Soup of the day");

        // Back closes the picker first.
        host.onBackPressed();
        assertFalse(picker.isShowing());
        // Tapping a row opens the message in a GenericContentFragment under the tag
        // "serviceStuff", whose loaded HTML must carry the title, image and text.
        tapRow(list, "Two buns for one");
        GenericContentFragment message = shown(host, "serviceStuff", GenericContentFragment.class);
        assertTrue(ModuleTestSupport.loadedHtml(message).contains("<h1>Two buns for one</h1><img src=\"http://localhost:18080/img/orange.png\"/><p>Every Tuesday"));
    }

    @Test
    public void topicMessagesSortNewestFirstWithUndatedOnesLast() {
        ArrayList<MTopicContent> messages = new ArrayList<>(Arrays.asList(message("Old", new Date(1000)),
                message("Undated", null), message("New", new Date(2000))));
        // Sorting uses MTopicContent's natural order; the assertions require the 2000 ms date
        // before the 1000 ms one and the null date after both.
        Collections.sort(messages);
        assertEquals("New", messages.get(0).getTitle());
        assertEquals("Old", messages.get(1).getTitle());
        assertEquals("Undated", messages.get(2).getTitle());
    }

    @Test
    public void feedListsItsItemsAndOpensTheirLinksInside() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MRSSFeed feed = open(host, "110", MRSSFeed.class);
        ListView list = find(feed.getView(), ListView.class);
        waitForText(list, "New espresso blend");
        String rows = AppTestSupport.screenText(list);
        // Row order is read from the joined screen text: "Summer terrace is open" must come first,
        // and a date must show as day, month name and year.
        assertTrue(rows, rows.indexOf("Summer terrace is open") < rows.indexOf("New espresso blend"));
        assertTrue(rows, rows.contains("20 May 2016"));

        tapRow(list, "New espresso blend");
        // The link opens inside the app in a GenericWebFragment tagged "110_web"; the shadow
        // WebView reports the URL it last loaded.
        GenericWebFragment page = shown(host, "110_web", GenericWebFragment.class);
        assertEquals("http://localhost:18080/pages/about.html", shadowOf(find(page.getView(), android.webkit.WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void feedThatFailsToDownloadSaysSo() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        // The stored feed module is replaced with one whose only content URL is gone.xml, so its
        // download fails.
        ModuleHandler.saveModule(host, ModuleTestSupport.APP_ID, "110", "{\"id\":\"110\",\"mod_type\":\"253318527589549292\",\"name\":\"Feed\","
                + "\"classes\":{\"content\":[{\"url\":\"http://localhost:18080/feeds/gone.xml\"}]}}");
        MRSSFeed feed = open(host, "110", MRSSFeed.class);
        ModuleTestSupport.waitForToast(host.getString(R.string.alert_unknown_error));
        // After the failure the list never receives an adapter.
        assertNull(find(feed.getView(), ListView.class).getAdapter());
    }

    @Test
    public void pdfModuleOpensItsDocumentInAPdfAppOrSaysThatNoneCan() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MPdfViewer pdf = open(host, "109", MPdfViewer.class);
        // Opening the module starts an ACTION_VIEW intent for the PDF at once, with its URL and
        // MIME type.
        Intent view = ModuleTestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:18080/pages/prices.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());

        // checkActivities(true) makes Robolectric reject intents that no activity resolves, so
        // tapping "Price list" finds no PDF app and the module shows intent_fail with the URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ModuleTestSupport.tap(pdf.getView(), "Price list");
        assertEquals(host.getString(R.string.intent_fail, "http://localhost:18080/pages/prices.pdf"), ShadowToast.getTextOfLatestToast());
    }

    private static MTopicContent message(String title, Date updatedAt) {
        // Only title and date matter for sorting; the other arguments are empty or false, and the
        // same date fills both date slots.
        return new MTopicContent(title, "", "", false, "", updatedAt, updatedAt);
    }

    /** The fill colour of the round toggle in a row of the topic picker. */
    private static int toggleColour(View row) {
        // The toggle is the first child of the row's second child; the casts tie this to that
        // layout and throw ClassCastException if it changes.
        ImageView circle = (ImageView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0);
        return ((GradientDrawable) circle.getDrawable()).getColor().getDefaultColor();
    }

    /** Taps the round toggle beside the topic's title in the picker. */
    private static void toggle(View choices, String topic) {
        ViewGroup row = (ViewGroup) ModuleTestSupport.withText(choices, topic).getParent();
        // The row's second child, which holds the round toggle, gets the click, not the row
        // itself.
        row.getChildAt(1).performClick();
    }

    private static void doubleTap(View view) {
        // Two down-up pairs at the view's centre, each 50 ms long with the second starting 150 ms
        // after the first, close enough together to count as a double tap.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(view, t, t + 50, MotionEvent.ACTION_UP, x, y);
        touch(view, t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(view, t + 150, t + 200, MotionEvent.ACTION_UP, x, y);
    }

    private static void swipeLeft(View view) {
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, view.getWidth() * 0.8f, y);
        // Six moves step 10% of the width every 10 ms, so the drag runs from 80% to 20%, 60% of
        // the width in 70 ms.
        for (int i = 1; i <= 6; i++) {
            touch(view, t, t + 10 * i, MotionEvent.ACTION_MOVE, view.getWidth() * (0.8f - 0.1f * i), y);
        }
        touch(view, t, t + 70, MotionEvent.ACTION_UP, view.getWidth() * 0.2f, y);
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycling returns the event to the pool once dispatched, so it must not be used again.
        event.recycle();
    }
}
