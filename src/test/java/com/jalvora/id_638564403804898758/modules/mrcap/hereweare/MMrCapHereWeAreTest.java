/*
 * Robolectric tests of MMrCapHereWeAre, module "114" of the sample app, which shows places as a
 * list and on a map, switched by two buttons. Every test goes through open. It puts the device at
 * IN_UPPSALA, loads the app, optionally alters the stored module, opens it and waits until the map
 * camera reaches that position. host is kept for waitForLunch, with which both tests that open a
 * place end on module 120.
 */
package com.jalvora.id_638564403804898758.modules.mrcap.hereweare;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.jalvora.id_638564403804898758.AppTestSupport;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_638564403804898758.modules.MapTestSupport;
import com.jalvora.id_638564403804898758.modules.ModuleTestSupport;
import com.jalvora.id_638564403804898758.modules.mContent.MContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MMrCapHereWeAreTest {

    /**
     * The device position; the distances expected at 151 are measured from here.
     */
    private static final LatLng IN_UPPSALA = new LatLng(59.85, 17.65);
    private static final LatLng STOCKHOLM = new LatLng(59.3326, 18.0649);
    private static final LatLng GOTEBORG = new LatLng(57.7089, 11.9746);

    /**
     * Set by open and read by waitForLunch, so each test must call open first.
     */
    private MainViewAppSlidingMenu host;

    @Test
    public void listsPlacesNearestFirstAndARowOpensItsModule() throws Exception {
        MMrCapHereWeAre hereWeAre = open();
        // Rows keep the module's order until a redraw knows the position: tap the first (Stockholm).
        ListView list = (ListView) hereWeAre.getView().findViewById(R.id.mrcap_hereweare_list);
        // The cast relies on the list's adapter handing out MrCapHereWeAreItems.
        assertEquals("Stockholm workshop", ((MrCapHereWeAreItems) list.getItemAtPosition(0)).getTitle());
        ModuleTestSupport.tapRow(list, "Stockholm workshop");
        waitForLunch();

        host.onBackPressed();
        final MMrCapHereWeAre back = ModuleTestSupport.shown(host, "114", MMrCapHereWeAre.class);
        final ListView sorted = (ListView) back.getView().findViewById(R.id.mrcap_hereweare_list);
        // Waits for drawn rows, since the sorted order is only checked after the list has been
        // redrawn.
        AppTestSupport.waitFor("the rows", () -> sorted.getChildCount() > 0);
        StringBuilder rows = new StringBuilder();
        for (int r = 0; r < sorted.getCount(); r++) {
            MrCapHereWeAreItems item = (MrCapHereWeAreItems) sorted.getItemAtPosition(r);
            rows.append(item.getTitle()).append(' ').append(item.getDistance()).append('|');
        }
        // Nearest first from IN_UPPSALA: 1.1, 62.2 and 405.5 km; [.,] accepts either decimal
        // separator, so the check holds whichever one the formatting uses.
        assertTrue(rows.toString(), rows.toString().matches("Uppsala workshop 1[.,]1km\\|Stockholm workshop 62[.,]2km\\|Göteborg workshop 405[.,]5km\\|"));
    }

    @Test
    public void theMapButtonShowsTheMapWhoseInfoWindowOpensItsModule() throws Exception {
        MMrCapHereWeAre hereWeAre = open();
        View listButton = hereWeAre.getView().findViewById(R.id.mrcap_rb_near);
        View mapButton = hereWeAre.getView().findViewById(R.id.mrcap_rb_map);
        final MapView mapView = (MapView) hereWeAre.getView().findViewById(R.id.mrcap_hereweare_mapview);
        View list = hereWeAre.getView().findViewById(R.id.mrcap_hereweare_list);
        // Heights above zero show that both buttons were laid out with room, not only present in
        // the view tree.
        assertTrue("the buttons can be seen", mapButton.getHeight() > 0 && listButton.getHeight() > 0);

        mapButton.performClick();
        // The map button hides the list with GONE; the camera must then show GOTEBORG and
        // STOCKHOLM together.
        assertEquals(View.GONE, list.getVisibility());
        AppTestSupport.waitFor("the camera on all places", () -> MapTestSupport.onScreen(mapView, GOTEBORG) && MapTestSupport.onScreen(mapView, STOCKHOLM));
        listButton.performClick();
        // The list button reverses the switch: the list is shown and the map is not.
        assertTrue(list.isShown() && !mapView.isShown());
        mapButton.performClick();
        MapTestSupport.tapMarker(mapView, STOCKHOLM);
        AppTestSupport.waitFor("the info window", () -> AppTestSupport.screenText(mapView).contains("Drop-in 7-17"));
        MapTestSupport.tapInfoWindow(mapView);
        waitForLunch();
    }

    @Test
    public void aPlaceWithoutANumericPositionIsLeftOut() throws Exception {
        // Replaces Göteborg's numeric lat with a string, so that place has no usable position: the
        // list keeps two rows, and the map camera must leave GOTEBORG off screen.
        MMrCapHereWeAre hereWeAre = open("\"lat\": 57.7089", "\"lat\": \"west coast\"");
        ListView list = (ListView) hereWeAre.getView().findViewById(R.id.mrcap_hereweare_list);
        assertEquals(2, list.getCount());
        hereWeAre.getView().findViewById(R.id.mrcap_rb_map).performClick();
        MapView mapView = (MapView) hereWeAre.getView().findViewById(R.id.mrcap_hereweare_mapview);
        AppTestSupport.waitFor("the camera on both places", () -> MapTestSupport.onScreen(mapView, STOCKHOLM) && !MapTestSupport.onScreen(mapView, GOTEBORG));
    }

    private MMrCapHereWeAre open() throws Exception {
        // A null from skips storeModule, so the sample module is used unchanged.
        return open(null, null);
    }

    /** Opens the module, stored with the text from replaced by to when from is given. */
    private MMrCapHereWeAre open(String from, String to) throws Exception {
        // The device position is set before the app loads, and the module is altered before it is
        // opened, so the opened module sees both.
        MapTestSupport.device(true, IN_UPPSALA.latitude, IN_UPPSALA.longitude);
        host = ModuleTestSupport.loadSampleApp();
        if (from != null) {
            MapTestSupport.storeModule(host, "114", from, to);
        }
        MMrCapHereWeAre hereWeAre = ModuleTestSupport.open(host, "114", MMrCapHereWeAre.class);
        final MapView mapView = (MapView) hereWeAre.getView().findViewById(R.id.mrcap_hereweare_mapview);
        // Returns only once the camera sits exactly on IN_UPPSALA, so each test starts with the
        // position known.
        AppTestSupport.waitFor("the position", () -> mapView.getMap().getCameraPosition().target.equals(IN_UPPSALA));
        return hereWeAre;
    }

    /**
     * Polls until the fragment tagged "120" is a resumed MContent with its lunch text on screen;
     * unlike the MLocations test, it does not check the downloaded file.
     */
    private void waitForLunch() {
        AppTestSupport.waitFor("the target module", () -> {
            Fragment f = host.getFragmentManager().findFragmentByTag("120");
            return f instanceof MContent && f.isResumed()
                    && AppTestSupport.screenText(host.getWindow().getDecorView()).contains("Today's lunch");
        });
    }
}
