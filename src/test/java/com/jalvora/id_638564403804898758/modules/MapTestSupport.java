package com.jalvora.id_638564403804898758.modules;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.jalvora.id_638564403804898758.AppTestSupport;
import com.jalvora.id_638564403804898758.ApplicationLoader;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.MenuItems;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the map and Mr CAP tests share: the sample app opened in viewer mode, a module opened from
 * its menu, and the device position and location setting as Robolectric's location shadow holds them.
 */
public final class MapTestSupport {

    public static final String APP_ID = "638564403804898758";

    private MapTestSupport() {
    }

    /** Loads the sample app as the viewer opens a scanned app and returns its sliding-menu host. */
    public static MainViewAppSlidingMenu openApp() throws Exception {
        AppTestSupport.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationLoader.class)
                .putExtra("app_id", APP_ID).putExtra("from_viewer", true);
        Robolectric.buildActivity(ApplicationLoader.class, intent).setup();
        return AppTestSupport.nextActivity(MainViewAppSlidingMenu.class);
    }

    /** Taps the module's row in the menu and waits until the host shows its fragment. */
    public static <T extends Fragment> T openModule(MainViewAppSlidingMenu host, String modId, Class<T> type) {
        openModule(host, modId);
        return shown(host, modId, type);
    }

    /** Taps the module's row in the menu and waits until the host has put a fragment under its id. */
    public static void openModule(final MainViewAppSlidingMenu host, final String modId) {
        final ListView menu = (ListView) host.findViewById(R.id.listViewDrawer);
        final int[] position = {-1};
        AppTestSupport.waitFor("the menu row of module " + modId, () -> {
            for (int i = 0; i < menu.getCount(); i++) {
                Object item = menu.getItemAtPosition(i);
                if (item instanceof MenuItems && modId.equals(((MenuItems) item).getModuleID())) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        menu.setSelection(position[0]);
        AppTestSupport.waitFor("the row scrolled into view", () -> {
            View row = menu.getChildAt(position[0] - menu.getFirstVisiblePosition());
            return row != null && menu.performItemClick(row, position[0], menu.getItemIdAtPosition(position[0]));
        });
        // No surface draws the window here, so the pane's closing slide is stepped as frames would.
        final View pane = host.findViewById(R.id.sliding_pane_layout);
        AppTestSupport.waitFor("the menu to close", () -> {
            pane.computeScroll();
            return host.getFragmentManager().findFragmentByTag(modId) != null;
        });
    }

    /** Waits until the host shows the module's fragment, resumed. */
    public static <T extends Fragment> T shown(final Activity host, final String modId, final Class<T> type) {
        AppTestSupport.waitFor("module " + modId + " on screen", () -> {
            Fragment f = host.getFragmentManager().findFragmentByTag(modId);
            return type.isInstance(f) && f.isResumed();
        });
        return type.cast(host.getFragmentManager().findFragmentByTag(modId));
    }

    /** Grants the location permission, turns GPS on or off and puts the device at the given place. */
    public static void device(boolean gpsOn, double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
    }

    public static void assertNear(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 2e-5);
        assertEquals(expected.longitude, actual.longitude, 2e-5);
    }

    /** Where the map shows a point: Web Mercator, a 256 dp world at zoom 0, centred on the camera. */
    public static float[] toScreen(MapView mapView, LatLng p) {
        CameraPosition c = mapView.getMap().getCameraPosition();
        double world = 256 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, c.zoom);
        return new float[]{(float) (mapView.getWidth() / 2.0 + (p.longitude - c.target.longitude) / 360.0 * world),
                (float) (mapView.getHeight() / 2.0 + (mercatorY(p.latitude) - mercatorY(c.target.latitude)) * world)};
    }

    public static boolean onScreen(MapView mapView, LatLng p) {
        float[] xy = toScreen(mapView, p);
        return xy[0] >= 0 && xy[0] <= mapView.getWidth() && xy[1] >= 0 && xy[1] <= mapView.getHeight();
    }

    /** Taps the map at a point of its own view, as a finger would, and lets the app handle it. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the pin the map draws for a marker at the point (its head sits 24 dp above it). */
    public static void tapMarker(MapView mapView, LatLng p) {
        float[] xy = toScreen(mapView, p);
        tap(mapView, xy[0], xy[1] - 24 * mapView.getResources().getDisplayMetrics().density);
    }

    /** Taps the middle of the info window the map shows (its newest child view). */
    public static void tapInfoWindow(MapView mapView) {
        View info = mapView.getChildAt(mapView.getChildCount() - 1);
        tap(mapView, (info.getLeft() + info.getRight()) / 2f, (info.getTop() + info.getBottom()) / 2f);
    }

    /** The shown view under root whose text is exactly the given one, or null. */
    public static TextView findText(View root, String text) {
        return root.isShown() ? find(root, TextView.class, text) : null;
    }

    /** The first view of the type under root, depth first, with the given text unless that is null. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View child = ((ViewGroup) root).getChildAt(i);
            T found = child.getVisibility() == View.VISIBLE ? find(child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the text on the activity's screen and taps it. */
    public static void tapText(final Activity activity, final String text) {
        final TextView[] view = new TextView[1];
        AppTestSupport.waitFor("\"" + text + "\" on screen", () -> (view[0] = findText(activity.getWindow().getDecorView(), text)) != null);
        view[0].performClick();
    }

    /** Taps the list row that shows the text, as a finger on that row would. */
    public static void tapRow(final ListView list, final String text) {
        AppTestSupport.waitFor("a row \"" + text + "\"", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (findText(list.getChildAt(i), text) != null) {
                    int position = list.getFirstVisiblePosition() + i;
                    return list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                }
            }
            return false;
        });
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(latitude);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }
}
