package com.jalvora.id_638564403804898758.modules;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.jalvora.id_638564403804898758.AppTestSupport;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_638564403804898758.modules.mContent.MContent;
import com.jalvora.id_638564403804898758.modules.mListview.MListView;
import com.jalvora.id_638564403804898758.modules.mNews.MNews;
import com.jalvora.id_638564403804898758.modules.mWeb.MWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.find;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.followLink;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.loadedHtml;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.nextStarted;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.open;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page modules: content pages, their detail pages, the list and the web module. */
@RunWith(RobolectricTestRunner.class)
public class ContentModulesTest {

    @Test
    public void contentPageShowsItsHtmlInTheDesignAndRoutesItsLinks() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MContent start = shown(host, "101", MContent.class);
        String html = loadedHtml(start);
        assertTrue(html, html.contains("<p>Fresh coffee and pastries by the water since 1998.</p>"));
        // The design's foreground and text colours; titles in the title font and colour.
        assertTrue(html, html.contains("body { width:100%; margin:0; background-color:#FFFFFF; color:#333333; font-size:15px; font-family:Roboto; }"));
        assertTrue(html, html.contains("h1, h2, h3 { font-family:Roboto-Bold; font-size:22px; font-weight:normal; color:#1E2A38;"));

        assertTrue(followLink(start, "external://example.com/menu"));
        assertLink(Intent.ACTION_VIEW, "http://example.com/menu", nextStarted());
        followLink(start, "tel:+4681234567");
        assertLink(Intent.ACTION_DIAL, "tel:+4681234567", nextStarted());
        followLink(start, "mailto:hello@example.com?subject=Table");
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("hello@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Module 120 is not in the app's module list: the page fetches what it links to.
        followLink(start, "sptevent://module.event?id=120");
        waitForPage(shown(host, "120", MContent.class), "Fish soup with aioli");
    }

    @Test
    public void newsItemOpensAsDetailPageThatDownloadsTheModulesItLinksAndOpensThem() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MNews news = open(host, "107", MNews.class);
        ListView list = find(news.getView(), ListView.class);
        ModuleTestSupport.waitForText(list, "New espresso blend");
        // Newest first.
        String rows = AppTestSupport.screenText(list);
        assertTrue(rows, rows.indexOf("Summer terrace is open") < rows.indexOf("New espresso blend"));
        assertTrue(rows, rows.contains("20 May 2016"));

        ModuleTestSupport.forget("120");
        ModuleTestSupport.tapRow(list, "Summer terrace is open");
        GenericContentFragment detail = shown(host, "107_content", GenericContentFragment.class);
        assertTrue(loadedHtml(detail).contains("<h1>Summer terrace is open</h1><img src=\"http://localhost:18080/img/orange.png\"/><p>Find us outside"));
        ModuleTestSupport.waitForStored("120");

        followLink(detail, "external://example.com/menu");
        assertLink(Intent.ACTION_VIEW, "http://example.com/menu", nextStarted());
        followLink(detail, "sptevent://module.event?id=120");
        waitForPage(shown(host, "120", MContent.class), "Fish soup with aioli");
    }

    @Test
    public void listRowWithAModuleOpensItAndDownloadsItWhenNotStored() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MListView menu = open(host, "102", MListView.class);
        ListView list = find(menu.getView(), ListView.class);
        ModuleTestSupport.waitForText(list, "Mon-Sun 8-18");

        ModuleTestSupport.tapRow(list, "Opening hours");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(menu, host.getFragmentManager().findFragmentById(R.id.container_slidingpane));

        ModuleTestSupport.forget("120");
        ModuleTestSupport.tapRow(list, "Lunch");
        waitForPage(shown(host, "120", MContent.class), "Fish soup with aioli");
    }

    @Test
    public void webModuleLoadsItsPageBehindAWheelAndKeepsWebLinksInside() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MWeb web = open(host, "103", MWeb.class);
        WebView view = find(web.getView(), WebView.class);
        assertEquals("http://localhost:18080/pages/about.html", shadowOf(view).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, view.getVisibility());
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://localhost:18080/pages/about.html");
        assertEquals(View.VISIBLE, view.getVisibility());

        assertFalse(followLink(web, "http://localhost:18080/pages/terrace.html"));
        assertEquals("http://localhost:18080/pages/terrace.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(followLink(web, "tel:+4681234567"));
        assertLink(Intent.ACTION_DIAL, "tel:+4681234567", nextStarted());
        assertTrue(followLink(web, "external://www.example.org/order"));
        assertLink(Intent.ACTION_VIEW, "http://www.example.org/order", nextStarted());
    }

    private static void assertLink(String action, String url, Intent intent) {
        assertEquals(action, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static void waitForPage(final MContent page, final String text) {
        AppTestSupport.waitFor("the page with " + text, new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return loadedHtml(page).contains(text);
            }
        });
    }
}
