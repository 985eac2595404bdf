/*
 * Exercises the page modules of the sample app inside a MainViewAppSlidingMenu host: a module is
 * opened by id, then links are followed, rows tapped or the host recreated, and the shown fragment
 * or started intent is checked. Started intents are taken in order through nextStarted.
 * checkActivities(true) makes starts that no activity can handle fail, which exercises the toast
 * path; it is switched off again so later starts succeed. Tests that recreate the host load
 * through loadInNewProcess, the others through loadSampleApp directly.
 */
package com.jalvora.id_638564403804898758.modules;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.jalvora.id_638564403804898758.AppTestSupport;
import com.jalvora.id_638564403804898758.ApplicationLoaderTest;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_638564403804898758.application.util.ModuleHandler;
import com.jalvora.id_638564403804898758.modules.mContent.MContent;
import com.jalvora.id_638564403804898758.modules.mListview.MListView;
import com.jalvora.id_638564403804898758.modules.mListview.MlistItems;
import com.jalvora.id_638564403804898758.modules.mNews.MNews;
import com.jalvora.id_638564403804898758.modules.mWeb.MWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.find;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.followLink;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.loadedHtml;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.nextStarted;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.open;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page modules: content pages, their detail pages, the list and the web module. */
@RunWith(RobolectricTestRunner.class)
public class ContentModulesTest {

    @Test
    public void contentPageShowsItsHtmlInTheDesignAndRoutesItsLinks() throws Exception {
        // This test recreates the host later, so it needs a fresh worker.
        MainViewAppSlidingMenu host = loadInNewProcess();
        MContent start = shown(host, "101", MContent.class);
        String html = loadedHtml(start);
        assertTrue(html, html.contains("<p>Fresh coffee and pastries by the water since 1998.</p>"));
        // The design's foreground and text colours; titles in the title font and colour.
        assertTrue(html, html.contains("body { width:100%; margin:0; background-color:#FFFFFF; color:#333333; font-size:15px; font-family:Roboto; }"));
        assertTrue(html, html.contains("h1, h2, h3 { font-family:Roboto-Bold; font-size:22px; font-weight:normal; color:#1E2A38;"));

        assertTrue(followLink(start, "external://example.com/menu"));
        assertLink(Intent.ACTION_VIEW, "http://example.com/menu", nextStarted());
        followLink(start, "external://https://example.com/menu");
        assertLink(Intent.ACTION_VIEW, "https://example.com/menu", nextStarted());
        followLink(start, "tel:+4681234567");
        assertLink(Intent.ACTION_DIAL, "tel:+4681234567", nextStarted());
        // The mailto link is wrapped: the started intent carries an ACTION_SEND intent in
        // EXTRA_INTENT, whose first EXTRA_EMAIL entry is the address before '?'.
        followLink(start, "mailto:hello@example.com?subject=Table");
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("hello@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // A link to a module the page does not know is ignored.
        followLink(start, "sptevent://module.event?id=999");
        // Still the same fragment instance, so no transaction replaced the page.
        assertSame(start, shown(host, "101", MContent.class));
        // Without a dialer the tap says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        followLink(start, "tel:+4681234567");
        // The toast text is the intent_fail string formatted with the link that failed.
        assertEquals(host.getString(R.string.intent_fail, "tel:+4681234567"), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Turned, the page draws itself again in the new activity.
        turnAndCheck(host, start, "Fresh coffee and pastries");

        // Module 120 is not in the app's module list: the page fetches what it links to.
        followLink(start, "sptevent://module.event?id=120");
        // The new page is found through start.getActivity(), because turnAndCheck replaced the
        // activity that host refers to.
        waitForPage(shown(start.getActivity(), "120", MContent.class), "Fish soup with aioli");
    }

    @Test
    public void newsItemOpensAsDetailPageThatDownloadsTheModulesItLinksAndOpensThem() throws Exception {
        MainViewAppSlidingMenu host = loadInNewProcess();
        // Module 107 is a news module whose rows load into a ListView; waiting for one title
        // ensures the list is filled.
        MNews news = open(host, "107", MNews.class);
        ListView list = find(news.getView(), ListView.class);
        ModuleTestSupport.waitForText(list, "New espresso blend");
        // Newest first.
        String rows = AppTestSupport.screenText(list);
        // Newest first: the terrace item's title must appear before the espresso item's in the
        // list's text.
        assertTrue(rows, rows.indexOf("Summer terrace is open") < rows.indexOf("New espresso blend"));
        // Item dates are shown as day, month name and year.
        assertTrue(rows, rows.contains("20 May 2016"));

        // Removing the stored copy of 120 makes the later waitForStored prove that opening the
        // detail page downloads the modules its HTML links to.
        ModuleTestSupport.forget("120");
        ModuleTestSupport.tapRow(list, "Summer terrace is open");
        // The detail page is shown under the news id with "_content" appended.
        GenericContentFragment detail = shown(host, "107_content", GenericContentFragment.class);
        // The detail HTML is built as the title in h1, then the item's image, then its text.
        assertTrue(loadedHtml(detail).contains("<h1>Summer terrace is open</h1><img src=\"http://localhost:18080/img/orange.png\"/><p>Find us outside"));
        ModuleTestSupport.waitForStored("120");

        followLink(detail, "external://example.com/menu");
        assertLink(Intent.ACTION_VIEW, "http://example.com/menu", nextStarted());
        followLink(detail, "external://https://example.com/menu");
        assertLink(Intent.ACTION_VIEW, "https://example.com/menu", nextStarted());
        // A link to a module the page did not download is ignored.
        followLink(detail, "sptevent://module.event?id=999");
        // Same instance, so the unknown id opened nothing.
        assertSame(detail, shown(host, "107_content", GenericContentFragment.class));
        // Links no app on the device opens say so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Both a geo: link and a tel: link fall back to the intent_fail toast when no app can take
        // them.
        followLink(detail, "geo:0,0?q=cafe");
        assertEquals(host.getString(R.string.intent_fail, "geo:0,0?q=cafe"), ShadowToast.getTextOfLatestToast());
        followLink(detail, "tel:+4681234567");
        assertEquals(host.getString(R.string.intent_fail, "tel:+4681234567"), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Turned, the page is built again in the new activity.
        turnAndCheck(host, detail, "Summer terrace is open");

        // 120 was downloaded above, so following its link opens it as an MContent page in the
        // recreated activity.
        followLink(detail, "sptevent://module.event?id=120");
        waitForPage(shown(detail.getActivity(), "120", MContent.class), "Fish soup with aioli");
    }

    @Test
    public void listRowWithAModuleOpensItAndDownloadsItWhenNotStored() throws Exception {
        // No recreation happens in this test, so the plain sample-app load is enough.
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MListView menu = open(host, "102", MListView.class);
        ListView list = find(menu.getView(), ListView.class);
        ModuleTestSupport.waitForText(list, "Mon-Sun 8-18");

        // Idling lets any fragment transaction posted by the tap run before the check, so the
        // assert really shows that the list stayed in the sliding pane.
        ModuleTestSupport.tapRow(list, "Opening hours");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(menu, host.getFragmentManager().findFragmentById(R.id.container_slidingpane));

        // With 120 forgotten, tapping Lunch must both download and open it.
        ModuleTestSupport.forget("120");
        ModuleTestSupport.tapRow(list, "Lunch");
        waitForPage(shown(host, "120", MContent.class), "Fish soup with aioli");

        // A row opening a module type this app does not have does nothing.
        host.onBackPressed();
        // The list is fetched again after going back, then rebuilt from a saved module 102 holding
        // a single row whose target module has mod_type 999.
        menu = shown(host, "102", MListView.class);
        menu.onRedrawView(ModuleHandler.saveModule(host, ModuleTestSupport.APP_ID, "102", "{\"id\":\"102\",\"mod_type\":\"208476396106810519\",\"name\":\"Menu\","
                + "\"classes\":{\"list\":[{\"name\":\"Loyalty card\",\"description\":\"\",\"icon\":\"\","
                + "\"target\":{\"type\":\"module\",\"value\":{\"mod_type\":\"999\",\"name\":\"Card\",\"id\":\"130\"}}}]}}"));
        ModuleTestSupport.tapRow(find(menu.getView(), ListView.class), "Loyalty card");
        shadowOf(Looper.getMainLooper()).idle();
        // The list is still in the pane, so the unknown type opened nothing.
        assertSame(menu, host.getFragmentManager().findFragmentById(R.id.container_slidingpane));
    }

    @Test
    public void listItemsSortByFirstLetterWithEmptyTitlesFirst() {
        // Sorting puts the empty title first, then orders the rest by title: "", "Apple pie",
        // "Brunch".
        ArrayList<MlistItems> items = new ArrayList<>(Arrays.asList(new MlistItems("Brunch", "", "", ""),
                new MlistItems("", "", "", ""), new MlistItems("Apple pie", "", "", "")));
        Collections.sort(items);
        assertEquals("", items.get(0).getTitle());
        assertEquals("Apple pie", items.get(1).getTitle());
        assertEquals("Brunch", items.get(2).getTitle());
    }

    @Test
    public void webModuleLoadsItsPageBehindAWheelAndKeepsWebLinksInside() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MWeb web = open(host, "103", MWeb.class);
        WebView view = find(web.getView(), WebView.class);
        // The module loads its page URL straight away but keeps the WebView invisible until
        // loading finishes.
        assertEquals("http://localhost:18080/pages/about.html", shadowOf(view).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, view.getVisibility());
        // The shadow WebView loads nothing, so the page-finished callback is called by hand to
        // show the view again.
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://localhost:18080/pages/about.html");
        assertEquals(View.VISIBLE, view.getVisibility());

        // false means the WebView handles the link itself, so a plain http link loads in the same
        // view.
        assertFalse(followLink(web, "http://localhost:18080/pages/terrace.html"));
        assertEquals("http://localhost:18080/pages/terrace.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(followLink(web, "tel:+4681234567"));
        assertLink(Intent.ACTION_DIAL, "tel:+4681234567", nextStarted());
        assertTrue(followLink(web, "external://www.example.org/order"));
        assertLink(Intent.ACTION_VIEW, "http://www.example.org/order", nextStarted());
        // smsto: is turned into an ACTION_VIEW intent with an sms: URI.
        assertTrue(followLink(web, "smsto:+4681234567"));
        assertLink(Intent.ACTION_VIEW, "sms:+4681234567", nextStarted());
        // Without a dialer the tap says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(followLink(web, "tel:+4681234567"));
        assertEquals(host.getString(R.string.intent_fail, "tel:+4681234567"), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }

    /**
     * The app keeps one worker fragment for its process, and a host left by an earlier test still
     * holds it; a host that is recreated needs its own, so the app starts as in a new process.
     */
    private static MainViewAppSlidingMenu loadInNewProcess() throws Exception {
        ApplicationLoaderTest.freshWorker();
        return ModuleTestSupport.loadSampleApp();
    }

    /**
     * Recreates the host as a configuration change does; the kept page then shows its text in
     * views of the new activity.
     */
    private static void turnAndCheck(Activity host, Fragment page, String text) {
        // recreate() is queued; idling the main looper carries it out before the checks.
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment survives, but its activity is a new one, and both its root view and its
        // WebView have that new activity as their context.
        assertNotSame(host, page.getActivity());
        assertSame(page.getActivity(), page.getView().getContext());
        assertSame(page.getActivity(), find(page.getView(), WebView.class).getContext());
        assertTrue(loadedHtml(page).contains(text));
    }

    /**
     * Compares only the intent's action and its data string.
     */
    private static void assertLink(String action, String url, Intent intent) {
        assertEquals(action, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * Polls, because the page's HTML may arrive after the fragment is shown.
     */
    private static void waitForPage(final MContent page, final String text) {
        AppTestSupport.waitFor("the page with " + text, new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return loadedHtml(page).contains(text);
            }
        });
    }
}
