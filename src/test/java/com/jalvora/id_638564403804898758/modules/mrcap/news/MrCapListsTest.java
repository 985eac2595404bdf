/*
 * Robolectric tests of two list modules of the sample app: MMrCapNews as module "116" and
 * MMrCapServiceProgram as module "115". Each test waits until the list shows an exact text and
 * taps a row by its title. assertShowsItem then checks that a GenericContentFragment under the
 * given tag loaded HTML holding the item's body. The news list is also checked after a rotation.
 */
package com.jalvora.id_638564403804898758.modules.mrcap.news;

import android.webkit.WebView;
import android.widget.ListView;

import com.jalvora.id_638564403804898758.AppTestSupport;
import com.jalvora.id_638564403804898758.ApplicationLoaderTest;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_638564403804898758.modules.GenericContentFragment;
import com.jalvora.id_638564403804898758.modules.MapTestSupport;
import com.jalvora.id_638564403804898758.modules.ModuleTestSupport;
import com.jalvora.id_638564403804898758.modules.mrcap.serviceprogram.MMrCapServiceProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MrCapListsTest {

    @Test
    public void newsListsItsItemsWithTheirDateAndATapOpensOne() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MMrCapNews news = ModuleTestSupport.open(host, "116", MMrCapNews.class);
        // equals, not contains: the view must hold exactly one item, its title and its date each
        // followed by a newline.
        AppTestSupport.waitFor("the item", () -> AppTestSupport.screenText(news.getView()).equals("Open on Saturdays\n15 Apr 2016\n"));
        ModuleTestSupport.tapRow(MapTestSupport.find(news.getView(), ListView.class, null), "Open on Saturdays");
        // A news item opens under the tag "116_content".
        assertShowsItem(host, "116_content", "From May we are open 9-13 on Saturdays.");
    }

    @Test
    public void afterARotationTheNewsAreShownInViewsOfTheNewActivity() throws Exception {
        ApplicationLoaderTest.freshWorker();
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MMrCapNews news = ModuleTestSupport.open(host, "116", MMrCapNews.class);
        AppTestSupport.waitFor("the item", () -> AppTestSupport.screenText(news.getView()).contains("Open on Saturdays"));
        MMrCapNews rotated = MapTestSupport.rotate(host, "116", MMrCapNews.class);
        // The rotated fragment must rebuild the same row in the new activity's views.
        AppTestSupport.waitFor("the item again", () -> AppTestSupport.screenText(rotated.getView()).equals("Open on Saturdays\n15 Apr 2016\n"));
    }

    @Test
    public void serviceProgrammeListsItsItemsAndATapOpensOne() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MMrCapServiceProgram service = ModuleTestSupport.open(host, "115", MMrCapServiceProgram.class);
        // Exactly two items, in this order.
        AppTestSupport.waitFor("the items", () -> AppTestSupport.screenText(service.getView()).equals("Yearly service\nTyre change\n"));
        ModuleTestSupport.tapRow(MapTestSupport.find(service.getView(), ListView.class, null), "Tyre change");
        // Service items open under the tag "serviceStuff", not one built from 115.
        assertShowsItem(host, "serviceStuff", "Summer and winter tyres fitted and stored.");
    }

    /**
     * Finds the fragment by tag, takes the WebView that MapTestSupport.find locates in it, and
     * reads the HTML last passed to loadDataWithBaseURL through Robolectric's shadow; that HTML is
     * also the failure message.
     */
    private static void assertShowsItem(MainViewAppSlidingMenu host, String tag, String text) {
        GenericContentFragment page = ModuleTestSupport.shown(host, tag, GenericContentFragment.class);
        WebView web = MapTestSupport.find(page.getView(), WebView.class, null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains(text));
    }
}
