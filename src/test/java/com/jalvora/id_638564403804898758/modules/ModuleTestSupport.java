package com.jalvora.id_638564403804898758.modules;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvora.id_638564403804898758.AppTestSupport;
import com.jalvora.id_638564403804898758.ApplicationLoader;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.MenuItems;
import com.jalvora.id_638564403804898758.application.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Loads the sample app as the viewer opens it and opens its modules from the sliding menu.
 */
public final class ModuleTestSupport {

    public static final String APP_ID = "638564403804898758";

    private ModuleTestSupport() {
    }

    /** Starts ApplicationLoader in viewer mode for the sample app and returns the menu host it starts. */
    public static MainViewAppSlidingMenu loadSampleApp() throws Exception {
        // The test server must be running before the loader fetches the app.
        AppTestSupport.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationLoader.class)
                .putExtra("app_id", APP_ID).putExtra("from_viewer", true);
        // setup() drives the loader through create, start and resume; with from_viewer it starts
        // the menu host that is returned next.
        Robolectric.buildActivity(ApplicationLoader.class, intent).setup();
        return AppTestSupport.nextActivity(MainViewAppSlidingMenu.class);
    }

    /** Taps the module's row in the menu, scrolled into view, and waits until its fragment is shown. */
    public static <T extends Fragment> T open(MainViewAppSlidingMenu host, final String modId, Class<T> type) {
        final ListView menu = (ListView) host.findViewById(R.id.listViewDrawer);
        final int[] position = {-1};
        AppTestSupport.waitFor("the menu row of module " + modId, new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                // There is no break, so if the module has more than one row the last one wins.
                for (int i = 0; i < menu.getCount(); i++) {
                    Object item = menu.getItemAtPosition(i);
                    if (item instanceof MenuItems && modId.equals(((MenuItems) item).getModuleID())) {
                        position[0] = i;
                    }
                }
                return position[0] >= 0;
            }
        });
        // The row only becomes a child once the list has laid out after setSelection.
        menu.setSelection(position[0]);
        AppTestSupport.waitFor("the row scrolled into view", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                // Child indexes count from the first visible row, not from position 0.
                View row = menu.getChildAt(position[0] - menu.getFirstVisiblePosition());
                // performItemClick is true only when a listener handled it, so the wait retries
                // until the row is clickable.
                return row != null && menu.performItemClick(row, position[0], menu.getItemIdAtPosition(position[0]));
            }
        });
        return shown(host, modId, type);
    }

    /**
     * Waits until the fragment under the tag is of the type, resumed and has its view. The sliding
     * host navigates from the menu once its pane has closed; Robolectric draws no frames, so the
     * pane's slide is stepped here as each drawn frame would step it (computeScroll).
     */
    public static <T extends Fragment> T shown(final Activity host, final String tag, final Class<T> type) {
        final SlidingPaneLayout pane = (SlidingPaneLayout) host.findViewById(R.id.sliding_pane_layout);
        AppTestSupport.waitFor(type.getSimpleName() + " " + tag, new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                if (pane != null) {
                    pane.computeScroll();
                }
                Fragment f = host.getFragmentManager().findFragmentByTag(tag);
                // The class must match exactly; a subclass under the same tag keeps the wait
                // going.
                return f != null && f.getClass() == type && f.isResumed() && f.getView() != null;
            }
        });
        return type.cast(host.getFragmentManager().findFragmentByTag(tag));
    }

    /** Waits until the text shows under the view. */
    public static void waitForText(final View root, final String text) {
        AppTestSupport.waitFor("\"" + text + "\" on screen", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return AppTestSupport.screenText(root).contains(text);
            }
        });
    }

    /** The shown text view under root whose text is the given one. */
    public static TextView withText(View root, String text) {
        // isShown is checked on each candidate, so text inside a hidden parent is never matched.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the shown view with the text. */
    public static void tap(View root, String text) {
        TextView view = withText(root, text);
        assertNotNull("\"" + text + "\" on screen", view);
        view.performClick();
    }

    /** Taps the list's shown row that has the text, waiting for it to show. */
    public static void tapRow(final ListView list, final String text) {
        AppTestSupport.waitFor("a row \"" + text + "\"", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                // Only rows currently laid out are searched; the list is not scrolled to find the
                // text.
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (AppTestSupport.screenText(list.getChildAt(i)).contains(text)) {
                        int position = list.getFirstVisiblePosition() + i;
                        // The adapter position is the first visible position plus the child index.
                        return list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                    }
                }
                return false;
            }
        });
    }

    /** The first view of the class under root. */
    public static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Follows a link of the fragment's page the way its WebView hands a tap to the module. */
    public static boolean followLink(Fragment fragment, String url) {
        WebView webView = find(fragment.getView(), WebView.class);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The HTML the fragment last loaded into its WebView. */
    public static String loadedHtml(Fragment fragment) {
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(find(fragment.getView(), WebView.class)).getLastLoadDataWithBaseURL();
        // An empty string, not null, when nothing was loaded, so contains() assertions fail
        // cleanly.
        return load == null ? "" : load.data;
    }

    /** The next activity the app started. */
    public static Intent nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        return intent;
    }

    /** Waits until the module is stored on the device. */
    public static void waitForStored(String modId) {
        final File stored = Util.getFile(RuntimeEnvironment.getApplication(), APP_ID, modId);
        AppTestSupport.waitFor("module " + modId + " stored", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return stored.exists();
            }
        });
    }

    /**
     * The start page downloads the modules it links to; waits for the stored copy of the module,
     * then deletes it, so the app has to download it again.
     */
    public static void forget(String modId) {
        waitForStored(modId);
        // The deletion is made only once the stored file exists; otherwise a later download could
        // restore it.
        Util.getFile(RuntimeEnvironment.getApplication(), APP_ID, modId).delete();
    }

    /** Waits until the latest toast says the text. */
    public static void waitForToast(final String text) {
        AppTestSupport.waitFor("the toast " + text, new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                // Only the latest toast is compared, and the text must match exactly.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
