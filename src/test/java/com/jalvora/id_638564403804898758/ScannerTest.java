/*
 * Robolectric tests of the QR scanner activity, from opening it to the popup a scanned code opens.
 * setUp registers one back-facing camera whose only preview size is 640x480. openScanner taps
 * "Scan" on the home and takes the started ActivityZXing. scan waits until the scanner view
 * reports a finder rectangle, draws a QR code of the given text inside it on a synthetic NV21
 * frame, and feeds that frame to the view's preview callback. It then waits for a popup newer than
 * the one seen before. The tests check the popup's text and icon, the apps database, the JSON
 * files saved per app, the started intents, the error toast and the camera permission flow.
 */
package com.jalvora.id_638564403804898758;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalvora.id_638564403804898758.application.util.AppsListSQLiteHelper;
import com.jalvora.id_638564403804898758.scanner.ActivityZXing;
import com.jalvora.id_638564403804898758.scanner.ZXingScannerView;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The QR scanner: a camera frame with an app id adds that app and offers to start it. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Ids the server knows; their digits are the text encoded in the scanned codes.
     */
    private static final String HARBOUR = "638564403804898758";
    private static final String BIKES = "638564403804898801";

    /**
     * The shadow of this application records popups, granted permissions and started activities
     * for the assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing so that Camera.open(0) and the scanner find a camera.
        ShadowCamera.addCameraInfo(0, back);
        // The camera's one preview size is the frames' size, so the scanner keeps it when it resumes.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Starts an empty list of supported sizes, so 640x480 added next is the only one.
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        camera.setParameters(parameters);
        // Released here so the scanner can open the camera itself.
        camera.release();
    }

    /** Opens the scanner from the home's Scan button. */
    private ActivityZXing openScanner() {
        // setup runs create, start and resume, so the home's views exist before the search.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // findText returns null when no view reads "Scan", and the click would then throw.
        View scan = findText(home.getWindow().getDecorView(), "Scan");
        scan.performClick();
        return AppTestSupport.nextActivity(ActivityZXing.class);
    }

    /**
     * Depth-first search in child order that returns the first match. contentEquals compares
     * characters, so styled text such as a Spannable still matches.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A preview frame (NV21, as the camera delivers it) showing a QR code of the text inside the finder. */
    private static byte[] frameWithCode(String text, Rect finder, int width, int height) throws Exception {
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes:
        // for 640x480, 307200 + 153600 = 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is the neutral chroma value, so the frame has no color; the next fill then makes the
        // whole luma plane white.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 255);
        // The code is 10 pixels smaller than the finder's shorter side, leaving about 5 white
        // pixels around it: a 400x300 finder gives a 290x290 code.
        int size = Math.min(finder.width(), finder.height()) - 10;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // Centers the code on the finder, using integer division. There is no bounds check, so the
        // finder must lie inside the frame.
        int left = finder.centerX() - size / 2;
        int top = finder.centerY() - size / 2;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (code.get(x, y)) {
                    // Only dark modules are written, as black luma; the chroma bytes stay neutral.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** Holds a QR code of the text in front of the scanner's camera; returns the popup it opens. */
    private PopupWindow scan(ActivityZXing scanner, String text) throws Exception {
        // The content view's first child is taken to be the scanner view; any other view makes the
        // cast throw.
        final ZXingScannerView view = (ZXingScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        AppTestSupport.waitFor("the camera preview and its finder", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                // The finder rectangle is null until the preview is ready; without this wait
                // frameWithCode would get a null finder.
                return view.getFramingRectInPreview(640, 480) != null;
            }
        });
        // Keeping the current popup lets the wait notice a new one even after an earlier scan left
        // its own popup behind.
        final PopupWindow before = shadowOf(app).getLatestPopupWindow();
        // The camera's preview callback, as dm7 registers it: the frame goes through its own decoding.
        view.onPreviewFrame(frameWithCode(text, view.getFramingRectInPreview(640, 480), 640, 480), Camera.open(0));
        AppTestSupport.waitFor("the popup", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return shadowOf(app).getLatestPopupWindow() != before;
            }
        });
        return shadowOf(app).getLatestPopupWindow();
    }

    @Test
    public void scannedCodeDownloadsStoresAndShowsTheAppAndStartOpensIt() throws Exception {
        // An app opened earlier: its saved JSON must survive the scan of another one.
        app.getSharedPreferences("jalvora", Context.MODE_PRIVATE).edit().putString("app_id", HARBOUR).apply();
        File harbourJson = new File(app.getDir(HARBOUR, Context.MODE_PRIVATE), HARBOUR + "_json.json");
        Files.write(harbourJson.toPath(), "{\"id\": \"638564403804898758\"}".getBytes(StandardCharsets.UTF_8));
        // Granted before the scanner opens, so it does not ask for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        PopupWindow popup = scan(openScanner(), BIKES);
        final View shown = popup.getContentView();
        AppTestSupport.waitFor("the app's name and icon in the popup", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                ImageView icon = (ImageView) shown.findViewById(R.id.imageViewAppIconPopUp);
                // screenText ends each text with a newline. The wait also needs the icon's bitmap
                // loaded, since the name and the icon can arrive at different times.
                return AppTestSupport.screenText(shown).equals("Nordic Bikes\nStart\n")
                        && icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null;
            }
        });
        AppsListSQLiteHelper db = new AppsListSQLiteHelper(app);
        db.open();
        ArrayList<JalvoRaApp> apps = db.getAllApps();
        db.close();
        // HARBOUR exists only in the prefs and a file, not in the database, so the scanned app is
        // the only row.
        assertEquals(1, apps.size());
        assertEquals(BIKES, apps.get(0).getId());
        assertEquals("Nordic Bikes", apps.get(0).getAppName());
        assertEquals("http://localhost:18080/img/orange.png", apps.get(0).getImageAppIconURI());
        // The scanned app's JSON is saved in its own private directory under its id plus
        // "_json.json".
        assertTrue(new String(Files.readAllBytes(new File(app.getDir(BIKES, Context.MODE_PRIVATE), BIKES + "_json.json").toPath()),
                StandardCharsets.UTF_8).contains("Nordic Bikes"));
        assertEquals("{\"id\": \"638564403804898758\"}", new String(Files.readAllBytes(harbourJson.toPath()), StandardCharsets.UTF_8));

        // Start opens the loader for the scanned app, flagged as coming from the viewer.
        shown.findViewById(R.id.buttonStartAppPopUp).performClick();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(ApplicationLoader.class.getName(), start.getComponent().getClassName());
        assertEquals(BIKES, start.getStringExtra("app_id"));
        assertTrue(start.getBooleanExtra("from_viewer", false));
    }

    @Test
    public void backOnThePopupReturnsToScanningForTheNextCode() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityZXing scanner = openScanner();
        PopupWindow first = scan(scanner, BIKES);
        // Back closes the popup but keeps the scanner running, so the same view can take the next
        // frame.
        scanner.onBackPressed();
        assertFalse(first.isShowing());
        assertFalse(scanner.isFinishing());

        final View shown = scan(scanner, HARBOUR).getContentView();
        AppTestSupport.waitFor("the second app in the popup", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return AppTestSupport.screenText(shown).equals("Harbour Café\nStart\n");
            }
        });
    }

    @Test
    public void cameraFocusesByItselfOnceItsPreviewShows() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        final ZXingScannerView view = (ZXingScannerView) ((ViewGroup) openScanner().findViewById(android.R.id.content)).getChildAt(0);
        AppTestSupport.waitFor("the camera preview", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                // find returns null until the scanner has added its preview view.
                return NavigationTest.find(view, CameraPreview.class) != null;
            }
        });
        // The system creates the preview's surface, and dm7 shows the preview on it.
        CameraPreview preview = NavigationTest.find(view, CameraPreview.class);
        preview.surfaceCreated(preview.getHolder());
        preview.showCameraPreview();
        // Reads dm7's private camera wrapper by name; if the library renames the field this throws
        // NoSuchFieldException.
        Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        wrapper.setAccessible(true);
        assertTrue(shadowOf(((CameraWrapper) wrapper.get(view)).mCamera).hasRequestedAutoFocus());
    }

    @Test
    public void unknownIdClosesThePopupWithTheErrorToast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // An id the server does not know: the popup opens, then closes with the generic error
        // toast and nothing stored.
        final PopupWindow popup = scan(openScanner(), "424242");
        AppTestSupport.waitFor("the popup to close", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return !popup.isShowing();
            }
        });
        assertEquals(app.getString(R.string.alert_unknown_error), ShadowToast.getTextOfLatestToast());
        AppsListSQLiteHelper db = new AppsListSQLiteHelper(app);
        db.open();
        assertEquals(0, db.getAllApps().size());
        db.close();
    }

    @Test
    public void withoutCameraPermissionTheUserIsSentHome() {
        // Denied, so opening the scanner makes it ask for the camera permission.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityZXing scanner = openScanner();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        // Answers that request as the system would, reusing its request code, with the permission
        // denied.
        scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Waits for the home to be started as the scanner's answer to the denial.
        AppTestSupport.nextActivity(MainActivity.class);
    }
}
