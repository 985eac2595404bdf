/*
 * Tests the scanner, quiz and form modules in the sample-app host. The scanner tests either grant
 * the camera permission and register a back camera with ShadowCamera, or withhold it and answer
 * the system permission request with a denial. A scan result passed to handleResult opens a
 * "106_result" page: plain text is shown escaped in a GenericContentFragment, and a URL is loaded
 * in a GenericWebFragment. The quiz test answers two questions and reads the score; the form test
 * checks required-field handling and a successful post.
 */
package com.jalvora.id_638564403804898758.modules;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.jalvora.id_638564403804898758.AppTestSupport;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_638564403804898758.modules.mForms.MForm;
import com.jalvora.id_638564403804898758.modules.mQRScanner.MQRScanner;
import com.jalvora.id_638564403804898758.modules.mQuiz.MQuiz;
import com.jalvora.id_638564403804898758.scanner.ZXingScannerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.find;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.open;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.shown;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.tap;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.waitForText;
import static com.jalvora.id_638564403804898758.modules.ModuleTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scanner, quiz and form modules. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveModulesTest {

    @Test
    public void scannerOpensTheCameraAndShowsWhatItReads() throws Exception {
        // Camera 0 is registered as facing back and the permission is granted, so the scanner has
        // a camera it can open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MQRScanner scanner = open(host, "106", MQRScanner.class);
        assertNotNull(find(scanner.getView(), ZXingScannerView.class));
        // The camera is opened after the view is built, so the check polls until camera 0 has been
        // opened.
        AppTestSupport.waitFor("the camera", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return ShadowCamera.getLastOpenedCameraId() == 0;
            }
        });

        // Text that is not a URL is HTML-escaped: "<b>" appears as &lt;b&gt; in the page.
        scanner.handleResult(new Result("TABLE-12 <b>", null, null, BarcodeFormat.QR_CODE));
        GenericContentFragment text = shown(host, "106_result", GenericContentFragment.class);
        assertTrue(ModuleTestSupport.loadedHtml(text).contains("<p>TABLE-12 &lt;b&gt;</p>"));
        // Going back shows the scanner again; it is fetched anew because the result page replaced
        // it.
        host.onBackPressed();
        scanner = shown(host, "106", MQRScanner.class);
        scanner.handleResult(new Result("https://example.com/table/12", null, null, BarcodeFormat.QR_CODE));
        GenericWebFragment web = shown(host, "106_result", GenericWebFragment.class);
        assertEquals("https://example.com/table/12", shadowOf(find(web.getView(), android.webkit.WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void scannerWithoutTheCameraPermissionAsksForItAndSaysWhenRefused() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        open(host, "106", MQRScanner.class);
        // The fragment's request goes to the system's permission screen, which answers "denied".
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.CAMERA, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // The reply lists CAMERA with PERMISSION_DENIED, which must lead to the qr_camera_denied
        // toast.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        assertEquals(host.getString(R.string.qr_camera_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quizMarksTheFirstAnswerOfEachQuestionAndEndsWithTheScore() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        View screen = open(host, "111", MQuiz.class).getView();
        waitForText(screen, "Which country grows the most coffee?");
        TextView wrong = withText(screen, "Sweden");
        // Only the first answer counts: Sweden is tapped, then Brazil. Sweden must stay red
        // (0xFFF44336), and the score below shows that the second tap added nothing.
        wrong.performClick();
        tap(screen, "Brazil");
        assertEquals(0xFFF44336, ((ColorDrawable) wrong.getBackground()).getColor());

        waitForText(screen, "What is a cortado?");
        TextView right = withText(screen, "Espresso with a little warm milk");
        right.performClick();
        // A right first answer is marked green, 0xFF4CAF50.
        assertEquals(0xFF4CAF50, ((ColorDrawable) right.getBackground()).getColor());
        // One of two questions was answered right first, so the score reads "1 / 2".
        waitForText(screen, "1 / 2");
    }

    @Test
    public void formChecksItsRequiredFieldsThenPostsTheValues() throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        View screen = open(host, "113", MForm.class).getView();
        waitForText(screen, "E-mail *");
        EditText email = find(screen, EditText.class);
        // The message field is taken as the fifth child, index 4, of the e-mail field's parent, so
        // this depends on the form's layout order.
        EditText message = (EditText) ((android.view.ViewGroup) email.getParent()).getChildAt(4);
        assertTrue((message.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);

        // Only the message is filled, so the required-field toast names the label without its " *"
        // marker: "E-mail".
        message.setText("A table for four at 7, please.");
        tap(screen, "OK");
        assertEquals(host.getString(R.string.form_required_missing, "E-mail"), ShadowToast.getTextOfLatestToast());

        email.setText("anna@example.com");
        tap(screen, "OK");
        ModuleTestSupport.waitForToast(host.getString(R.string.form_sent));
        // After a successful send, both fields are cleared.
        assertEquals("", email.getText().toString());
        assertEquals("", message.getText().toString());

        // A request with both headers and a body is sent as well.
        ShadowToast.reset();
        ContentValues headers = new ContentValues();
        headers.put("X-Form", "113");
        // Posts with a header and a JSON body directly through the host, the same path the form
        // uses, and expects the same form_sent toast.
        host.startSimplePostRequest("http://localhost:18080/forms/113", headers, "113", new JSONObject().put("email", "anna@example.com"), true);
        ModuleTestSupport.waitForToast(host.getString(R.string.form_sent));
    }
}
