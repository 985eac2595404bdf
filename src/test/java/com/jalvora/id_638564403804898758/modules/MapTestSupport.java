package com.jalvora.id_638564403804898758.modules;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.jalvora.id_638564403804898758.AppTestSupport;
import com.jalvora.id_638564403804898758.application.util.ModuleHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the map and Mr CAP tests share, beside ModuleTestSupport's: the device position and location setting as Robolectric's location shadow holds them.
 */
public final class MapTestSupport {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private MapTestSupport() {
    }

    /** Grants the location permission, turns GPS on or off and puts the device at the given place. */
    public static void device(boolean gpsOn, double lat, double lng) {
        // The permission is granted before the provider and position are set, so a module that
        // checks it on opening finds it already held.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // The fix has a 5 m accuracy and the current time, so it reads as recent and precise.
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // The simulated fix becomes the provider's last known location, and it reaches any
        // listeners already registered.
        shadowOf(lm).simulateLocation(here);
    }

    /** Drops the device's last known position, as before its first fix after GPS was turned on. */
    public static void noFixYet() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Call this after device(), whose simulateLocation set the position this clears; the GPS
        // provider stays enabled.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
    }

    /** Stores the sample module on the device with one text of its JSON replaced, as if the server had sent it so. */
    public static void storeModule(Activity host, String modId, String from, String to) throws IOException {
        // The path is relative to the working directory the tests run in.
        String json = new String(Files.readAllBytes(new File("stubs/server/data/modules/" + modId + ".json").toPath()), StandardCharsets.UTF_8);
        // The failure message is the missing text, so a sample file that no longer contains it
        // fails here and not later with an unchanged module. replace() then swaps every
        // occurrence, not only the first.
        assertTrue(from, json.contains(from));
        ModuleHandler.saveModule(host, ModuleTestSupport.APP_ID, modId, json.replace(from, to));
    }

    /** The controller Robolectric drives the activity with, to pause, resume or recreate it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        // This reads a private field of Robolectric's activity shadow by name, so it depends on
        // Robolectric's internals.
        return (ActivityController<T>) ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /**
     * Recreates the activity as a rotation does and returns the fragment under the tag once shown
     * again, checking that its views now belong to the new activity.
     */
    public static <T extends Fragment> T rotate(Activity activity, String tag, Class<T> type) {
        // recreate() destroys the activity and builds a new one from saved state; get() is that
        // new instance.
        Activity rotated = controller(activity).recreate().get();
        T fragment = ModuleTestSupport.shown(rotated, tag, type);
        // Views still inflated with the old activity as their context would fail here.
        assertSame(rotated, fragment.getView().getContext());
        return fragment;
    }

    /**
     * The tolerance is 2e-5 degrees, about 2 m of latitude, so route ends snapped to a nearby road
     * still match.
     */
    public static void assertNear(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 2e-5);
        assertEquals(expected.longitude, actual.longitude, 2e-5);
    }

    /** Where the map shows a point: Web Mercator, a 256 dp world at zoom 0, centred on the camera. */
    public static float[] toScreen(MapView mapView, LatLng p) {
        CameraPosition c = mapView.getMap().getCameraPosition();
        // The world width in pixels doubles with each zoom step. At density 1 it is 256 px at zoom
        // 0 and 256 * 4096 = 1,048,576 px at zoom 12.
        double world = 256 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, c.zoom);
        // A point 90° of longitude east of the camera at density 1 and zoom 0 lands 64 px right of
        // the centre.
        return new float[]{(float) (mapView.getWidth() / 2.0 + (p.longitude - c.target.longitude) / 360.0 * world),
                (float) (mapView.getHeight() / 2.0 + (mercatorY(p.latitude) - mercatorY(c.target.latitude)) * world)};
    }

    public static boolean onScreen(MapView mapView, LatLng p) {
        float[] xy = toScreen(mapView, p);
        // Edges count as on screen; the pin drawn above the point is not checked.
        return xy[0] >= 0 && xy[0] <= mapView.getWidth() && xy[1] >= 0 && xy[1] <= mapView.getHeight();
    }

    /** Taps the map at a point of its own view, as a finger would, and lets the app handle it. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both events share one down time, so they form a single gesture; the up comes 50 ms
        // later, too soon to count as a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Click and marker handlers the map posts run only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the pin the map draws for a marker at the point (its head sits 24 dp above it). */
    public static void tapMarker(MapView mapView, LatLng p) {
        float[] xy = toScreen(mapView, p);
        // The tap is offset 24 dp upward, scaled by density; tapping the point itself would hit
        // the pin's tip.
        tap(mapView, xy[0], xy[1] - 24 * mapView.getResources().getDisplayMetrics().density);
    }

    /** Taps the middle of the info window the map shows (its newest child view). */
    public static void tapInfoWindow(MapView mapView) {
        // The newest view is taken to be the last child, so a view added after the info window
        // would be tapped instead.
        View info = mapView.getChildAt(mapView.getChildCount() - 1);
        tap(mapView, (info.getLeft() + info.getRight()) / 2f, (info.getTop() + info.getBottom()) / 2f);
    }

    /** The shown view under root whose text is exactly the given one, or null. */
    public static TextView findText(View root, String text) {
        // The root itself must be shown. Below it, find() skips only children that are not
        // VISIBLE.
        return root.isShown() ? find(root, TextView.class, text) : null;
    }

    /** The first view of the type under root, depth first, with the given text unless that is null. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        // With a non-null text, type must be TextView or a subclass, because root is cast to
        // TextView to read its text.
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View child = ((ViewGroup) root).getChildAt(i);
            // Invisible and gone subtrees are not searched, so hidden copies of a text are never
            // found.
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
        // A one-element array carries the found view out of the lambda, whose captured locals must
        // be effectively final.
        AppTestSupport.waitFor("\"" + text + "\" on screen", () -> (view[0] = findText(activity.getWindow().getDecorView(), text)) != null);
        view[0].performClick();
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(latitude);
        // Latitude 0 gives tan(π/4) = 1 and log 1 = 0, so y = 0.5. North gives smaller y, matching
        // screen y growing downward.
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }
}
