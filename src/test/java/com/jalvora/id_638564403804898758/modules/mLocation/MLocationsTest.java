/*
 * Robolectric tests of the MLocations map module, which the sample app from
 * ModuleTestSupport.loadSampleApp opens as module "112". Each test first sets the device state
 * with MapTestSupport.device: location on or off, and the position it reports. It then loads the
 * app, opens the module and waits on the map's camera before checking markers, info windows or
 * navigation. MLocations.markers is a static field that the tests read directly to count what the
 * module placed on the map.
 */
package com.jalvora.id_638564403804898758.modules.mLocation;

import android.app.AlertDialog;
import android.app.Fragment;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.jalvora.id_638564403804898758.AppTestSupport;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_638564403804898758.application.util.Util;
import com.jalvora.id_638564403804898758.modules.MapTestSupport;
import com.jalvora.id_638564403804898758.modules.ModuleTestSupport;
import com.jalvora.id_638564403804898758.modules.mContent.MContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MLocationsTest {

    /**
     * The position given to the device; whenever location is on, the test waits until the camera
     * target equals it exactly.
     */
    private static final LatLng HERE = new LatLng(59.3293, 18.0686);
    /**
     * A place the tests expect a marker at: it is tapped to open its info window, and it and
     * SODERMALM must both be on screen once the camera fits the markers.
     */
    private static final LatLng GAMLA_STAN = new LatLng(59.3251, 18.0711);
    private static final LatLng SODERMALM = new LatLng(59.3150, 18.0717);

    @Test
    public void zoomsToTheUserAndAnInfoWindowOpensItsModuleDownloadedFirst() throws Exception {
        MapTestSupport.device(true, HERE.latitude, HERE.longitude);
        final MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MLocations locations = ModuleTestSupport.open(host, "112", MLocations.class);
        final MapView mapView = (MapView) locations.getView().findViewById(R.id.mapViewGenericMap);
        // settings: show the user, start there, zoom 60 on the 0-100 scale of the map's 2-21 range
        AppTestSupport.waitFor("the camera on the user", () -> mapView.getMap().getCameraPosition().target.equals(HERE));
        // With the setting 60 this is 60 * 19 / 100f + 2: the integer product 1140 comes first,
        // then 1140 / 100f = 11.4, and 11.4 + 2 = 13.4, with 0.01 allowed for float rounding.
        assertEquals(60 * 19 / 100f + 2, mapView.getMap().getCameraPosition().zoom, 0.01f);

        MapTestSupport.tapMarker(mapView, GAMLA_STAN);
        AppTestSupport.waitFor("the info window", () -> AppTestSupport.screenText(mapView).contains("Gamla stan"));
        String window = AppTestSupport.screenText(mapView);
        // The window text is the assertion message, so a failure shows what the info window held;
        // the check wants both the opening hours and a km figure.
        assertTrue(window, window.contains("Open 8-18") && window.contains("km"));

        // The start page downloads the modules it links to, 120 among them: drop that copy.
        Util.getFile(host, ModuleTestSupport.APP_ID, "120").delete();
        // With the stored copy gone, the wait below can only succeed once the info-window tap has
        // downloaded module 120 again before showing it.
        MapTestSupport.tapInfoWindow(mapView);
        AppTestSupport.waitFor("the target module, downloaded", () -> {
            Fragment f = host.getFragmentManager().findFragmentByTag("120");
            // All must hold at once: the fragment tagged "120" is a resumed MContent, its file
            // exists again and its text is on screen.
            return f instanceof MContent && f.isResumed() && Util.getFile(host, ModuleTestSupport.APP_ID, "120").exists()
                    && AppTestSupport.screenText(host.getWindow().getDecorView()).contains("Today's lunch");
        });

        host.onBackPressed();
        // Back returns to module 112, and shown checks that it is an MLocations again; the wait
        // then expects the static markers list to hold both places.
        ModuleTestSupport.shown(host, "112", MLocations.class);
        AppTestSupport.waitFor("the markers again", () -> MLocations.markers != null && MLocations.markers.size() == 2);
    }

    @Test
    public void aPlaceThatIsNoMarkerIsLeftOffTheMapAndTheMarkersStayOverAPause() throws Exception {
        MapTestSupport.device(true, HERE.latitude, HERE.longitude);
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        // Stores module 112 with the text from replaced by to, so the place whose marker_type
        // followed "blue.png" as "marker" becomes an "area"; the count at 69 then expects one
        // marker instead of two.
        MapTestSupport.storeModule(host, "112", "blue.png\", \"marker_type\": \"marker\"", "blue.png\", \"marker_type\": \"area\"");
        MLocations locations = ModuleTestSupport.open(host, "112", MLocations.class);
        final MapView mapView = (MapView) locations.getView().findViewById(R.id.mapViewGenericMap);
        AppTestSupport.waitFor("the camera on the user", () -> mapView.getMap().getCameraPosition().target.equals(HERE));
        assertEquals(1, MLocations.markers.size());

        // Pauses and resumes the activity; tapping GAMLA_STAN afterwards must still open its info
        // window, so the marker outlives the pause.
        MapTestSupport.controller(host).pause().resume();
        MapTestSupport.tapMarker(mapView, GAMLA_STAN);
        AppTestSupport.waitFor("the info window", () -> AppTestSupport.screenText(mapView).contains("Gamla stan"));
    }

    @Test
    public void aFirstFixAfterConnectingSetsTheMapUp() throws Exception {
        MapTestSupport.device(true, HERE.latitude, HERE.longitude);
        // The device reports no fix while the module connects; the second device call at 83 then
        // supplies HERE, and the camera and both markers must follow from that first fix.
        MapTestSupport.noFixYet();
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MLocations locations = ModuleTestSupport.open(host, "112", MLocations.class);
        final MapView mapView = (MapView) locations.getView().findViewById(R.id.mapViewGenericMap);
        MapTestSupport.device(true, HERE.latitude, HERE.longitude);
        AppTestSupport.waitFor("the camera on the user", () -> mapView.getMap().getCameraPosition().target.equals(HERE));
        assertEquals(2, MLocations.markers.size());
    }

    @Test
    public void withoutLocationFitsTheMarkers() throws Exception {
        // Location is off here, so the module shows a dialog; its negative button is clicked
        // before the map is checked.
        MapTestSupport.device(false, HERE.latitude, HERE.longitude);
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MLocations locations = ModuleTestSupport.open(host, "112", MLocations.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        final MapView mapView = (MapView) locations.getView().findViewById(R.id.mapViewGenericMap);
        // A zoom above 10 shows the camera has moved to fit the markers; after that, both places
        // must be on screen.
        AppTestSupport.waitFor("the camera on the markers", () -> mapView.getMap().getCameraPosition().zoom > 10);
        assertTrue(MapTestSupport.onScreen(mapView, GAMLA_STAN) && MapTestSupport.onScreen(mapView, SODERMALM));
    }
}
