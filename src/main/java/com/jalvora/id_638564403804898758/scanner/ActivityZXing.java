/*
 * Scans a barcode with the camera and treats the decoded text as an app id. The app's description
 * is fetched through a worker fragment and stored as the application-wide helper and in the local
 * apps database. A popup shows progress, then the app's name and icon, and a button that launches
 * ApplicationLoader. The camera only starts once the camera permission is held, and the flash,
 * autofocus and selected-format settings survive activity recreation through the saved-state
 * bundle. handleResult opens the popup first, and the asynchronous onPostExecute then fills it in
 * or dismisses it.
 */
package com.jalvora.id_638564403804898758.scanner;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.ApplicationLoader;
import com.jalvora.id_638564403804898758.ApplicationSpottr;
import com.jalvora.id_638564403804898758.MainActivity;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.AppsListSQLiteHelper;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Response;
import com.jalvora.id_638564403804898758.application.util.WorkerFragmentApplication;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpHandler;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityZXing extends AppCompatActivity implements WorkerFragmentApplication.TaskCallback, ZXingScannerView.ResultHandler {

    /**
     * Every camera call goes through this view, which prepareMainView creates.
     */
    private ZXingScannerView mScannerView;
    /**
     * Indices into ZXingScannerView.ALL_FORMATS; null or empty means every format, as setupFormats
     * resolves it.
     */
    private ArrayList<Integer>mSelectedIndices;
    private boolean mFlash;
    private boolean mAutoFocus;

    private APSImageView imageViewAppIcon;
    private ProgressBar progressBar;
    private TextView textViewAppName;
    private TextView textViewLoadingData;
    private CardView buttonStartAppPopUp;
    /**
     * Holds the decoded text of the latest scan; the start button passes it to ApplicationLoader.
     */
    private String appID;
    /**
     * Replaced on each scan; dismissed on pause, on back and when a download fails.
     */
    private PopupWindow popupWindow;

    /**
     * Found by the tag "task_fragment", so a recreated activity reuses the existing worker instead
     * of adding a second one.
     */
    private WorkerFragmentApplication mTaskFragment;

    public void onCreate(Bundle state) {

        super.onCreate(state);
        // Without saved state, the defaults are flash off, autofocus on and all formats.
        if(state != null) {
            mFlash = state.getBoolean("FLASH_STATE", false);
            mAutoFocus = state.getBoolean("AUTO_FOCUS_STATE", true);
            mSelectedIndices = state.getIntegerArrayList("SELECTED_FORMATS");
        } else {
            mFlash = false;
            mAutoFocus = true;
            mSelectedIndices = null;
        }

        FragmentManager fm = getFragmentManager();
        mTaskFragment = (WorkerFragmentApplication) fm.findFragmentByTag("task_fragment");

        // An existing worker does not get its callbacks set here; handleResult sets them again
        // before each download.
        if (mTaskFragment == null) {
            mTaskFragment = new WorkerFragmentApplication();
            mTaskFragment.setWorkerCallbacks(this);
            fm.beginTransaction().add(mTaskFragment, "task_fragment").commit();
        }


        // When the permission is already held, checkPermissions calls prepareMainView again,
        // replacing the content view with a new scanner.
        prepareMainView();
        checkPermissions();
    }

    private void prepareMainView(){
        mScannerView = new ZXingScannerView(this, false);   // Programmatically initialize the scanner view
        // Must follow the assignment above, because setupFormats only applies formats when
        // mScannerView is non-null.
        setupFormats();
        setContentView(mScannerView);
    }

    private void checkPermissions() {
        // Before API 23 the permission is granted at install, so no runtime request is made. The
        // request code 111 is matched in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
        }else{
            prepareMainView();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 111){
            // An empty grantResults array, as in an interrupted request, is treated as a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                prepareCamera();
                mScannerView.initialize(false);
                prepareCamera();
            }else{
                Toast.makeText(this, "You must allow camera access for the qr-code scanner to work", Toast.LENGTH_LONG).show();
                // After a denial the user is sent to MainActivity; this activity is not finished
                // here.
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();
        // Without the permission the camera is not started here; the permission result starts it
        // instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
           prepareCamera();
        }
    }

    private void prepareCamera(){
        mScannerView.setResultHandler(this);    // Register ourselves as a handler for scan results.
        mScannerView.startCamera();             // Start camera
        mScannerView.setFlash(mFlash);
        // The saved autofocus setting is applied whenever the camera starts.
        mScannerView.setAutoFocus(mAutoFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("FLASH_STATE", mFlash);
        outState.putBoolean("AUTO_FOCUS_STATE", mAutoFocus);
        outState.putIntegerArrayList("SELECTED_FORMATS", mSelectedIndices);
    }

    private void initializeCameraStuff(){
        mScannerView.setAutoFocus(mAutoFocus);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only the autofocus setting is applied here; the camera itself is started in onResume.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            mScannerView.setAutoFocus(mAutoFocus);
            initializeCameraStuff();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mScannerView != null) {
            mScannerView.stopCamera();           // Stop camera on pause
        }
        // The popup is closed so it does not outlive the paused window.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(250);
        popUpView();
        // The popup is shown before the download starts, so its loading state is visible while the
        // request runs.
        appID = rawResult.getText();

        // For example, a scan of "abc" gives api_url + api_app_url + "/abc"; the scanned text is
        // appended as it is.
        String url = getString(R.string.api_url);
        url += getString(R.string.api_app_url);
        url += "/" + appID;

        // The callbacks are set again because the worker may have been created for an earlier
        // instance of this activity; this routes onPostExecute here.
        mTaskFragment.setWorkerCallbacks(this);
        mTaskFragment.startDownload(new String[]{url}, null, 343633, getResources().getBoolean(R.bool.is_viewer));

    }

    private void popUpView(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.scanner_popup_layout, null);
        // A full-screen popup covers the scanner; its views are kept in fields so updatePopUp can
        // reveal them after the download.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setAnimationStyle(R.style.Animation);
        popupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, 0, 0);

        progressBar = (ProgressBar) popupView.findViewById(R.id.progressbarPopUp);
        textViewAppName = (TextView) popupView.findViewById(R.id.textViewAppNamePopUp);
        textViewLoadingData = (TextView) popupView.findViewById(R.id.textViewLoadingAppDataPopUp);
        imageViewAppIcon = (APSImageView) popupView.findViewById(R.id.imageViewAppIconPopUp);

        buttonStartAppPopUp = (CardView) popupView.findViewById(R.id.buttonStartAppPopUp);
        buttonStartAppPopUp.setOnClickListener(onClickStartApp);
    }

    private void updatePopUp(String appName, String iconURL){
        // The spinner is hidden in any case, but the rest changes only while the popup is still
        // showing, since pause or back may have dismissed it.
        if(progressBar != null) { progressBar.setVisibility(View.GONE); }

        if(popupWindow != null && popupWindow.isShowing()){
            textViewLoadingData.setVisibility(View.GONE);
            textViewAppName.setVisibility(View.VISIBLE);
            imageViewAppIcon.setVisibility(View.VISIBLE);
            buttonStartAppPopUp.setVisibility(View.VISIBLE);

            // This local id comes from the helper stored in onPostExecute, not from the scanned
            // text in the field.
            String appID = ((ApplicationSpottr) getApplicationContext()).getHelper().getId();
            ASBmpHandler.Builder bmpBuilder = new ASBmpHandler.Builder(this, appID)
                    .withUrl(iconURL)
                    .intoImageView(imageViewAppIcon)
                    .setImageScaling(ASBMP.FILL_WIDTH_HEIGHT)
                    .withDimensions(150,150);
            bmpBuilder.build();
            textViewAppName.setText(appName);
        }
    }

    @Override
    public void onBackPressed() {
        // Back while the popup is open closes it and restarts the camera for another scan;
        // otherwise the camera is stopped and the activity leaves.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            mScannerView.startCamera();
        } else {
            mScannerView.stopCamera();
            super.onBackPressed();
        }
    }

    private void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        // For example, if ALL_FORMATS has n entries, the indices 0 to n-1 are filled in, selecting
        // every format.
        if(mSelectedIndices == null || mSelectedIndices.isEmpty()) {
            mSelectedIndices = new ArrayList<Integer>();
            for(int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                mSelectedIndices.add(i);
            }
        }

        for(int index : mSelectedIndices) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }
        if(mScannerView != null) {
            mScannerView.setFormats(formats);
        }
    }

    @Override
    public void onPostExecute(Response[] responses, int kindOfDownload) {
        // Only the first response is checked, and only code 200 counts as success; any other code,
        // or an empty array, dismisses the popup and shows a toast.
        if (responses.length >= 1 && responses[0].getResponseCode() == 200) {
            Response response = responses[0];

            ((ApplicationSpottr) getApplicationContext()).setHelper(new Gson().fromJson(response.getResult(), JsonHelper.class));

            // These reads depend on the helper just stored by setHelper above.
            JsonHelper helper = ((ApplicationSpottr) getApplicationContext()).getHelper();
            JsonHelper.DesignHelper designHelper = ((ApplicationSpottr) getApplicationContext()).getDesignHelper();
            String appName = helper.getName();
            String appId = helper.getId();
            String iconURL = designHelper.getIcon().getUrl();

            AppsListSQLiteHelper dataSource = new AppsListSQLiteHelper(this);
            // An SQLException from open is only logged, and the entry is still written.
            try { dataSource.open(); } catch (SQLException e) { e.printStackTrace(); }
            Date d = new Date();
            // The pattern yields 15 characters: eight date digits, a literal T and six time
            // digits, in the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());
            String dateString = sdf.format(d);
            dataSource.createOrUpdateAppEntry(appId, appName, dateString, iconURL);
            dataSource.close();

            updatePopUp(appName, iconURL);

        } else {
            if (popupWindow != null && popupWindow.isShowing()) { popupWindow.dismiss(); }
            Toast.makeText(this, getString(R.string.alert_unknown_error), Toast.LENGTH_LONG).show();
        }
    }

    private View.OnClickListener onClickStartApp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ActivityZXing.this, ApplicationLoader.class);
            intent.putExtra("app_id", appID);
            intent.putExtra("from_viewer", true);
            // NEW_TASK together with CLEAR_TASK replaces the current task, so the loaded app
            // becomes its root and back does not return to the scanner.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };

    /**
     * Required by TaskCallback; this activity handles only onPostExecute.
     */
    @Override
    public void onSimpleStringPostExecute(String[] receivedString, String fragmentTag) {

    }

    @Override
    public void onSimplePostRequestPostExecute(Response response, String fragmentTag) {

    }


}
