/*
 * onCreate asks for the camera permission when it is missing. onCreateView builds a new scanner
 * view limited to QR codes on every call. onResume registers this fragment as the result handler
 * and starts the camera only while the permission is held, and onPause stops it. handleResult
 * turns the text into a web or content fragment, using the title that onRedrawView stores.
 */
package com.jalvora.id_638564403804898758.modules.mQRScanner;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.modules.GenericContentFragment;
import com.jalvora.id_638564403804898758.modules.GenericWebFragment;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.jalvora.id_638564403804898758.scanner.ZXingScannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collections;

/**
 * QR scanner module: a camera view that reads QR codes. A scanned http(s) address opens in a
 * GenericWebFragment, any other text in a GenericContentFragment.
 */
public class MQRScanner extends MainFragment implements ZXingScannerView.ResultHandler {

    /**
     * The camera permission request code, the same as ActivityZXing's.
     */
    private static final int REQUEST_CAMERA = 111;

    private ZXingScannerView mScannerView;
    /**
     * Set by onRedrawView; a content fragment opened before that gets "".
     */
    private String title = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asked in onCreate, before any view exists, so the answer can come in before the first
        // onResume.
        if (!hasCameraPermission()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mScannerView = new ZXingScannerView(getActivity(), false);
        mScannerView.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE));
        super.onCreateView(inflater, container, savedInstanceState);
        return mScannerView;
    }

    private boolean hasCameraPermission() {
        // Before Android 6 permissions are granted at install, so the check always passes there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A granted permission needs nothing here: the activity resumes when the dialog closes, and
     * onResume starts the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request is cancelled, which counts as a denial here.
        if (requestCode == REQUEST_CAMERA && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(getActivity(), getString(R.string.qr_camera_denied), Toast.LENGTH_LONG).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the permission the view stays blank, and the handler is not set.
        if (hasCameraPermission()) {
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        // Stopped on every pause so the camera is released while the fragment is not in front.
        mScannerView.stopCamera();
        super.onPause();
    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        if (moduleData == null) return;
        title = moduleData.getModuleData().optString("name");
        setScreenShotReady();
    }

    @Override
    public void handleResult(Result rawResult) {
        String text = rawResult.getText();
        Fragment fragment;
        Bundle args = new Bundle();
        if (text.toLowerCase().startsWith("http://") || text.toLowerCase().startsWith("https://")) {
            fragment = new GenericWebFragment();
            args.putString("url", text);
        } else {
            fragment = new GenericContentFragment();
            // htmlEncode escapes the markup characters, so "a<b" shows as text, as a&lt;b, and not
            // as a tag.
            args.putString("html", "<p>" + TextUtils.htmlEncode(text) + "</p>");
            args.putString("title", title);
        }
        fragment.setArguments(args);
        // The result fragment is tagged with this fragment's tag plus "_result".
        switchFragmentInContainer(fragment, getTag() + "_result", true);
    }
}
