/*
 * Robolectric tests of the directions module "105": each places the device with
 * MapTestSupport.device, loads the sample app and opens the module from the menu. They check the
 * destination marker, the route polyline, how the camera fits both, the loading text, the error
 * toast and the dialog shown when GPS is off. The module's marker and polyline fields are read
 * directly, and a non-null polyline is what the tests wait for as the sign that the route is
 * drawn. Rotation goes through MapTestSupport.rotate, which returns the fragment of the recreated
 * activity.
 */
package com.jalvora.id_638564403804898758.modules.mDirections;

import android.app.AlertDialog;
import android.provider.Settings;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.jalvora.id_638564403804898758.AppTestSupport;
import com.jalvora.id_638564403804898758.ApplicationLoaderTest;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_638564403804898758.modules.MapTestSupport;
import com.jalvora.id_638564403804898758.modules.ModuleTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MDirectionsTest {

    /**
     * The points differ by 0.001° of latitude and 0.01° of longitude, roughly 0.6 km at this
     * latitude, so a camera fitted to both lands well above zoom 12.
     */
    private static final LatLng HERE = new LatLng(59.3293, 18.0686);
    private static final LatLng DESTINATION = new LatLng(59.3303, 18.0586);

    @Test
    public void drawsTheRouteFromThePositionToTheDestinationAndFitsBoth() throws Exception {
        MapTestSupport.device(true, HERE.latitude, HERE.longitude);
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        final MDirections directions = ModuleTestSupport.open(host, "105", MDirections.class);
        AppTestSupport.waitFor("the route", () -> directions.polyline != null);

        assertEquals(DESTINATION, directions.marker.getPosition());
        assertEquals(60f, directions.marker.getHue(), 0f);
        List<LatLng> route = directions.polyline.getPoints();
        // Route ends are compared within 2e-5 degrees, since the drawn points need not equal the
        // inputs exactly.
        MapTestSupport.assertNear(HERE, route.get(0));
        MapTestSupport.assertNear(DESTINATION, route.get(route.size() - 1));

        MapView mapView = (MapView) directions.getView().findViewById(R.id.mdirections_map);
        CameraPosition camera = mapView.getMap().getCameraPosition();
        // onScreen projects each point from the camera with Web Mercator, so both must fall inside
        // the map view's bounds.
        assertTrue(MapTestSupport.onScreen(mapView, HERE) && MapTestSupport.onScreen(mapView, DESTINATION));
        assertTrue("zoomed to the route, not the world: " + camera.zoom, camera.zoom > 12);
        assertFalse(AppTestSupport.screenText(directions.getView()).contains(host.getString(R.string.calculating_route)));
    }

    @Test
    public void afterARotationTheRouteIsDrawnAgainInViewsOfTheNewActivity() throws Exception {
        ApplicationLoaderTest.freshWorker();
        MapTestSupport.device(true, HERE.latitude, HERE.longitude);
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        final MDirections directions = ModuleTestSupport.open(host, "105", MDirections.class);
        AppTestSupport.waitFor("the route", () -> directions.polyline != null);
        // The first polyline is kept so the wait below can tell a newly drawn route from the old
        // one.
        final Polyline first = directions.polyline;
        MDirections rotated = MapTestSupport.rotate(host, "105", MDirections.class);
        AppTestSupport.waitFor("the route again", () -> rotated.polyline != first);
        MapView mapView = (MapView) rotated.getView().findViewById(R.id.mdirections_map);
        assertTrue(MapTestSupport.onScreen(mapView, HERE) && MapTestSupport.onScreen(mapView, DESTINATION));
        assertEquals(DESTINATION, rotated.marker.getPosition());
    }

    @Test
    public void aDestinationWithoutCoordinatesShowsNoMarkerAndStopsLoading() throws Exception {
        MapTestSupport.device(true, HERE.latitude, HERE.longitude);
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        // The stored module loses its "lat": 59.3303 text, leaving the destination without a
        // latitude.
        MapTestSupport.storeModule(host, "105", "\"lat\": 59.3303, ", "");
        MDirections directions = ModuleTestSupport.open(host, "105", MDirections.class);
        String calculating = host.getString(R.string.calculating_route);
        AppTestSupport.waitFor("the loading view gone", () -> !AppTestSupport.screenText(directions.getView()).contains(calculating));
        assertNull(directions.marker);
        assertNull(directions.polyline);
    }

    @Test
    public void anErrorAnswerOfTheDirectionsServiceSaysSoAndStopsLoading() throws Exception {
        MapTestSupport.device(true, HERE.latitude, HERE.longitude);
        MapTestSupport.noFixYet();
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MDirections directions = ModuleTestSupport.open(host, "105", MDirections.class);
        // The worker hands the service's answer to the host under the fragment's tag.
        host.onSimpleStringPostExecute(new String[]{"{\"status\": \"REQUEST_DENIED\", \"routes\": []}"}, "105");
        // An answer with REQUEST_DENIED and no routes must bring the direction_fail toast and
        // remove the calculating text.
        ModuleTestSupport.waitForToast(host.getString(R.string.direction_fail));
        assertFalse(AppTestSupport.screenText(directions.getView()).contains(host.getString(R.string.calculating_route)));
    }

    @Test
    public void withGpsOffAsksToOpenTheLocationSettings() throws Exception {
        MapTestSupport.device(false, HERE.latitude, HERE.longitude);
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        ModuleTestSupport.open(host, "105", MDirections.class);

        // With GPS off, opening the module shows an AlertDialog with mdirection_no_gps; its
        // positive button starts the location settings for a result with request code 1919.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.getString(R.string.mdirection_no_gps), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The started activity is read only after the dialog has closed following the click.
        AppTestSupport.waitFor("the dialog to close", () -> !dialog.isShowing());
        ShadowActivity.IntentForResult settings = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(1919, settings.requestCode);
    }
}
