/*
 * Runs the home screen: it reads the locally stored apps from an SQLite helper, sorts them and
 * shows them in a RecyclerView whose cards open an app in ApplicationLoader or offer to delete it.
 * Each onStart opens the database and attaches a headless worker fragment. Through that fragment
 * it asks the server for the current version, which may raise a blocking update dialog, and, while
 * connected, asks for each stored app's details. Results come back through the TaskCallback
 * methods, which compare versions or refresh names and icons. A rating prompt is driven by flags
 * in the "jalvora" preferences, and onPause closes the database, removes the worker fragment and
 * dismisses both dialogs.
 */
package com.jalvora.id_638564403804898758;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.Network;
import com.jalvora.id_638564403804898758.application.util.AppsListSQLiteHelper;
import com.jalvora.id_638564403804898758.application.util.Response;
import com.jalvora.id_638564403804898758.application.util.WorkerFragmentApplication;
import com.jalvora.id_638564403804898758.scanner.ActivityZXing;

import java.io.File;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TaskCallback so the worker fragment can deliver its results to onPostExecute and
 * onSimpleStringPostExecute.
 */
public class MainActivity extends AppCompatActivity implements WorkerFragmentApplication.TaskCallback {

    /**
     * Built over the jalvoRaApps list object itself, so removeAt and changeIconImage change the
     * list this activity holds.
     */
    private RecyclerAdapterMainView adapter;
    /**
     * Recreated in every onStart; it is opened in onStart and onResume and closed in onPause.
     */
    private AppsListSQLiteHelper dataSource;
    /**
     * Both dialogs are kept as fields so each can check the other: the force update dialog
     * dismisses the rating dialog, and the rating dialog will not open while the force update
     * dialog is showing.
     */
    AlertDialog forceUpdateAlert, ratingAlert;

    View rootView;
    CheckBox checkBoxPreDownload;
    /**
     * Null after onPause; onStart finds it again by tag or creates a new one.
     */
    WorkerFragmentApplication mWorkerFragment;
    /**
     * Filled and sorted in doInitialSetup, then read by parseFetchedData and the delete dialog.
     */
    private ArrayList<JalvoRaApp> jalvoRaApps;


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout_recyclerview);

        // Below Lollipop the bar colours are left alone and rootView stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootView = findViewById(R.id.mainRoot);

            Window window = this.getWindow();
            // From Marshmallow on, the getColor overload that takes a theme is used; older
            // versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setStatusBarColor(getResources().getColor(R.color.jalvora_blue_dark_tint, null));
                window.setNavigationBarColor(getResources().getColor(R.color.jalvora_blue_dark_tint, null));
            } else {
                window.setStatusBarColor(getResources().getColor(R.color.jalvora_blue_dark_tint));
                window.setNavigationBarColor(getResources().getColor(R.color.jalvora_blue_dark_tint));
            }
        }


        ImageView viewSettings = (ImageView) findViewById(R.id.viewerSettings);
        viewSettings.setOnClickListener(onClickSettings);

        // The pre-download toggle and the rating flags share this one preferences file.
        final SharedPreferences prefs = getSharedPreferences("jalvora", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        checkBoxPreDownload = (CheckBox) findViewById(R.id.checkBoxPreDownload);
        checkBoxPreDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored value instead of reading the checkbox. Both reads default to
                // true, so the first tap on an unset preference stores false, which matches the
                // box going from checked to unchecked.
                editor.putBoolean("pre_download", !prefs.getBoolean("pre_download", true));
                editor.apply();
            }
        });
        checkBoxPreDownload.setChecked(prefs.getBoolean("pre_download", true));

        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.viewerContainerWrapped);
        // Makes the settings panel below animate when onClickSettings shows or hides it.
        setSettingsAnimation(viewGroup);
    }

    /**
     * Hides the panel for any visibility other than GONE, so a panel that is INVISIBLE is also set
     * to GONE.
     */
    View.OnClickListener onClickSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RelativeLayout relativeLayoutMenu = (RelativeLayout) findViewById(R.id.viewerSettingsView);
            if (relativeLayoutMenu.getVisibility() == View.GONE) {
                relativeLayoutMenu.setVisibility(View.VISIBLE);
            } else {
                relativeLayoutMenu.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Children that are added to the group grow in height from 0 to 1, and children that are
     * removed shrink from 1 to 0. Each animation takes 200 ms and starts with no delay.
     */
    private void setSettingsAnimation(ViewGroup viewGroup) {
        LayoutTransition transitioner = new LayoutTransition();
        // The target is null here because LayoutTransition applies the animator to each child that
        // appears.
        ObjectAnimator appearingAnimation = ObjectAnimator.ofFloat(null, "scaleY", 0f, 1f);
        appearingAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Putting the pivot at the top edge makes the view unfold downward instead of
                // scaling from its centre.
                View view = (View) ((ObjectAnimator) animation).getTarget();
                if (view != null) {
                    view.setPivotY(0f);
                }
            }
        });
        transitioner.setAnimator(LayoutTransition.APPEARING, appearingAnimation);
        transitioner.setDuration(LayoutTransition.APPEARING, 200L);
        transitioner.setStartDelay(LayoutTransition.APPEARING, 0L);

        // Mirrors the appearing animation, also pivoted at the top, so the panel folds up toward
        // its top edge.
        ObjectAnimator disappearingAnimation = ObjectAnimator.ofFloat(null, "scaleY", 1f, 0f);
        disappearingAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                View view = (View) ((ObjectAnimator) animation).getTarget();
                if (view != null) {
                    view.setPivotY(0f);
                }
            }
        });
        transitioner.setAnimator(LayoutTransition.DISAPPEARING, disappearingAnimation);
        transitioner.setDuration(LayoutTransition.DISAPPEARING, 200L);
        transitioner.setStartDelay(LayoutTransition.DISAPPEARING, 0L);

        viewGroup.setLayoutTransition(transitioner);
    }

    /**
     * The dialog cannot be cancelled, so the only ways out are its two buttons: open the store or
     * finish the activity.
     */
    private void showForceUpdateModal(String newVersion, String oldVersion) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        View v = LayoutInflater.from(this)
                .inflate(R.layout.force_update_dialog, null);
        alertBuilder.setView(v);
        alertBuilder.setCancelable(false);

        CardView buttonExit = (CardView) v.findViewById(R.id.force_update_exit);
        CardView buttonUpdate = (CardView) v.findViewById(R.id.force_update_ok);
        TextView tvBody = (TextView) v.findViewById(R.id.force_update_body);

        // The format string receives the installed version first and the server version second.
        tvBody.setText(String.format(Locale.getDefault(),
                getString(R.string.force_update_body),
                oldVersion,
                newVersion
        ));

        buttonExit.setOnClickListener(onClickListenerForceUpdate);
        buttonUpdate.setOnClickListener(onClickListenerForceUpdate);

        forceUpdateAlert = alertBuilder.create();
        // Closes any open rating prompt so that the update dialog is the only one on screen.
        if (ratingAlert != null && ratingAlert.isShowing())
            ratingAlert.dismiss();

        forceUpdateAlert.show();
    }

    /**
     * Shared by both buttons of the update dialog and chooses the action by view id.
     */
    View.OnClickListener onClickListenerForceUpdate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.force_update_ok:
                    // The store link uses a fixed package id rather than getPackageName().
                    String market = "market://details?id=com.jalvora.id_638564403804898758";
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
                    try {
                        startActivity(storeIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(MainActivity.this, getString(R.string.no_store), Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;
                case R.id.force_update_exit:
                    finish();
                    break;
            }
        }
    };
    /**
     * Asynchronous; the reply arrives in onSimpleStringPostExecute, which passes the "value" field
     * to compareVersions.
     */
    private void getServerVersion() {
        mWorkerFragment.startSimpleAsynctaskDownload(getString(R.string.api_url) +
                getString(R.string.api_version_endpoint), null, true);
    }

    private void compareVersions(String newVersion) {
        String[] arrNewV = newVersion.split("\\.");
        String[] thisVersion = "2.7.3.36".split("\\.");

        for (int i = 0; i < arrNewV.length; i++) {
            if (Integer.valueOf(thisVersion[i]) < Integer.valueOf(arrNewV[i])) {
                showForceUpdateModal(newVersion, "2.7.3.36");
                break;
            } else if (Integer.valueOf(thisVersion[i]) > Integer.valueOf(arrNewV[i])) {
                break;
            }
        }
    }

    /**
     * The order matters: the database must be open and the worker fragment attached before
     * getServerVersion and doInitialSetup use them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        dataSource = new AppsListSQLiteHelper(this);

        // Runs before the version reply comes back; if an update is then required,
        // showForceUpdateModal dismisses this prompt.
        ratingDialog();

        try {
            // A failure to open is only logged, and setup continues.
            dataSource.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        FragmentManager fm = this.getFragmentManager();

        // After onPause the field is null, so an existing fragment is looked up by tag before a
        // new one is created.
        if (mWorkerFragment == null)
            mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");

        if (mWorkerFragment == null) {
            mWorkerFragment = WorkerFragmentApplication.getInstance();
            // commit() only schedules the add, so the callback is attached by hand just below,
            // before any download is started through the fragment.
            fm.beginTransaction().add(mWorkerFragment, "worker_fragment").commit();
        }
        // Below Marshmallow the Activity overload of onAttach is called; from Marshmallow on, the
        // Context overload is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mWorkerFragment.onAttach(this);
        } else {
            mWorkerFragment.onAttach((Context) this);
        }
        getServerVersion();
        doInitialSetup();
    }

    /**
     * Never prompts once "did_rate" is true. If "delayed_rate" is set, the prompt waits until that
     * time has passed and "rate_count" is ignored. Otherwise "rate_count" must be at least 3.
     */
    private void ratingDialog() {
        SharedPreferences prefs = getSharedPreferences("jalvora", Context.MODE_PRIVATE);
        boolean ratingDisabled = prefs.getBoolean("did_rate", false);

        if (!ratingDisabled) {
            long dateDelayRating = prefs.getLong("delayed_rate", 0);
            // A non-zero time means "Later" was tapped. The value is not cleared when the prompt
            // shows, so after that time the prompt returns on every start until Rate or Cancel is
            // tapped.
            if (dateDelayRating != 0) {
                long timeNow = System.currentTimeMillis();
                if (timeNow > dateDelayRating) {
                    showRatingDialog();
                }
            } else if (prefs.getInt("rate_count", 0) > 2) {
                showRatingDialog();
            }
        }
    }

    private void showRatingDialog() {
        // Does not stack on top of a showing force update dialog.
        if (forceUpdateAlert != null && forceUpdateAlert.isShowing())
            return;

        // This dialog can be cancelled; backing out writes no preference, so the prompt is shown
        // again on the next start.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        View v = LayoutInflater.from(this)
                .inflate(R.layout.rating_dialog, null);
        alertBuilder.setView(v);

        CardView buttonCancel = (CardView) v.findViewById(R.id.rating_button_cancel);
        CardView buttonRate = (CardView) v.findViewById(R.id.rating_button_ok);
        CardView buttonLater = (CardView) v.findViewById(R.id.rating_button_later);

        buttonCancel.setOnClickListener(onClickListener);
        buttonRate.setOnClickListener(onClickListener);
        buttonLater.setOnClickListener(onClickListener);

        ratingAlert = alertBuilder.create();
        ratingAlert.show();
    }

    /**
     * Each button writes one preference, and a single apply() at the end saves it.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences prefs = getSharedPreferences("jalvora", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            switch (v.getId()) {
                case R.id.rating_button_ok:
                    ratingAlert.dismiss();
                    // Opens the store page for this package; the dialog is closed first.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(MainActivity.this, getString(R.string.no_store), Toast.LENGTH_LONG).show();
                    }
                    // Recorded even when no store app was found, so the prompt does not come back.
                    prefsEdit.putBoolean("did_rate", true);
                    break;
                case R.id.rating_button_later:
                    // All factors are ints: 3 × 1000 × 60 × 60 × 24 = 259,200,000 ms, which is
                    // three days and fits in an int before it is added to the long time.
                    long currentPlusThreeDays = System.currentTimeMillis() + 3 * 1000 * 60 * 60 * 24;
                    prefsEdit.putLong("delayed_rate", currentPlusThreeDays);
                    ratingAlert.dismiss();
                    break;
                // Cancel counts the same as rating: the prompt is never shown again.
                case R.id.rating_button_cancel:
                    prefsEdit.putBoolean("did_rate", true);
                    ratingAlert.dismiss();
                    break;
            }
            prefsEdit.apply();
        }
    };

    /**
     * Uses a one-column list on phones and a two-column grid on tablets, then loads, sorts and
     * binds the stored apps and asks the server for each app's details.
     */
    private void doInitialSetup() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerViewMain);
        recyclerView.setHasFixedSize(false);

        RecyclerView.LayoutManager layoutManager;

        if (!getResources().getBoolean(R.bool.is_tablet)) {
            layoutManager = new LinearLayoutManager(this);
        } else {
            layoutManager = new GridLayoutManager(this, 2);
        }

        recyclerView.setLayoutManager(layoutManager);

        // Fill adapter with apps
        jalvoRaApps = dataSource.getAllApps();
        // Sorted by the natural order of JalvoRaApp.
        Collections.sort(jalvoRaApps);
        adapter = new RecyclerAdapterMainView(jalvoRaApps, onCardClick);
        recyclerView.setAdapter(adapter);

        // Sends one request per stored app to api_url + api_app_url + "/" + id. Connectivity is
        // checked again for each app, and the replies reach onPostExecute, which ignores the kind
        // value 555.
        if (jalvoRaApps.size() > 0) {
            for (JalvoRaApp app : jalvoRaApps) {
                if (Network.isUserConnected(this)) {
                    mWorkerFragment.startDownload(new String[]{getString(R.string.api_url)
                            + getString(R.string.api_app_url)
                            + "/"
                            + app.getId()},
                            null,
                            555,
                            getResources().getBoolean(R.bool.is_viewer));
                }
            }
        }
    }

    /**
     * Called after the last app is deleted; it inflates the list header layout and tags it with
     * -1.
     */
    private void addFooterView() {
        // inflate footer view
        View v = getLayoutInflater().inflate(
                R.layout.jalvora_applist_header, null);

        v.setTag(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The database is opened again in onResume (and onStart). The worker fragment is removed
        // here and re-added on the next onStart.
        dataSource.close();
        // Looks the fragment up by tag in case the field is null.
        FragmentManager fm = this.getFragmentManager();

        if (mWorkerFragment == null)
            mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");

        if (mWorkerFragment != null) {
            // The field is cleared so that the next onStart looks up or creates a fragment again.
            fm.beginTransaction().remove(mWorkerFragment).commit();
            mWorkerFragment = null;
        }
        // The rating prompt is decided again in the next onStart, and the update dialog comes back
        // when the next version reply arrives.
        if (forceUpdateAlert != null && forceUpdateAlert.isShowing()) {
            forceUpdateAlert.dismiss();
        }
        if (ratingAlert != null && ratingAlert.isShowing()) {
            ratingAlert.dismiss();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the database after onPause closed it; on a fresh start, open() is called here as
        // well as in onStart.
        try {
            dataSource.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (jalvoRaApps.size() > 0) {
        }
    }


    RecyclerAdapterMainView.OnCardClick onCardClick = new RecyclerAdapterMainView.OnCardClick() {
        @Override
        public void onItemClick(JalvoRaApp appObject) {
            // Records the open in the database before the loader starts.
            dataSource.updateUpdatedAt(appObject.getId());
            Intent i = new Intent(MainActivity.this, ApplicationLoader.class);
            // The app id is passed both as the download reference and as the app id.
            i.putExtra("dl_url", appObject.getId());
            i.putExtra("is_viewer", true);
            i.putExtra("app_id", appObject.getId());
            i.putExtra("from_viewer", true);
            // These flags clear the existing task, so this screen is not left on the back stack
            // under the loaded app.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            MainActivity.this.startActivity(i);
        }

        // A long press and the remove button both lead to the same confirmation dialog.
        @Override
        public void onItemLongClick(JalvoRaApp appObject, int pos) {
            showDeleteDialog(appObject, pos);
        }

        @Override
        public void onRemoveClick(JalvoRaApp appObject, int pos) {
            showDeleteDialog(appObject, pos);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    /**
     * On confirmation, the row is deleted, then the app's stored files, then the card. Cancel does
     * nothing.
     */
    private void showDeleteDialog(final JalvoRaApp app, final int pos) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(String.format(
                getString(R.string.delete_message),
                app.getAppName())
        )
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // The database is open while the home is resumed, and stays open
                            // for the taps that follow the delete.
                            dataSource.open();
                            dataSource.deleteWithId(app.getId());
                            // Runs only after the database row has been deleted; if deleteWithId
                            // throws SQLException, the files and the card stay.
                            deleteFilesWithID(app.getId());
                            // removeAt removes from the same list object held in jalvoRaApps, so
                            // the isEmpty check below sees the deletion.
                            adapter.removeAt(pos);

                            if (jalvoRaApps.isEmpty()) {
                                addFooterView();
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

        alertBuilder.show();
    }

    /**
     * Deletes only the files directly inside the app's private directory. File.delete() fails on
     * subdirectories that are not empty, and the directory itself remains.
     */
    private void deleteFilesWithID(String id) {
        File dir = getDir(id, MODE_PRIVATE);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    /**
     * Opens the barcode scanner. The public method with a View parameter has the signature of a
     * layout onClick handler.
     */
    public void onScanButtonClick(View v) {
        Intent captureIntent = new Intent(this, ActivityZXing.class);
        startActivity(captureIntent);
    }

    /**
     * Reads id, name and design.icon.url from an app's JSON. A missing key throws before url is
     * set, so url stays null and nothing is changed. For example, if "design" is absent, all three
     * values stay null.
     */
    private void parseFetchedData(String json) {
        String id = null, name = null, url = null;
        try {

            JSONObject jObject = new JSONObject(json);
            JSONObject design = jObject.getJSONObject("design");
            id = jObject.getString("id");
            name = jObject.getString("name");
            JSONObject icon = design.getJSONObject("icon");
            url = icon.getString("url");

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        // Only the first app whose id matches is handled. If its icon and name are unchanged, it
        // returns without a database write; otherwise it updates the model, refreshes the card and
        // saves the app.
        if (!TextUtils.isEmpty(url)) {
            for (JalvoRaApp app : jalvoRaApps) {
                if (app.getId().equals(id)) {
                    if (app.getImageAppIconURI().equals(url) && app.getAppName().equals(name))
                        return;
                    app.setImageAppIconURI(url);
                    app.setAppName(name);
                    adapter.changeIconImage(app);
                    dataSource.updateApp(app);
                    return;
                }
            }
        }
    }


    @Override
    public void onPostExecute(Response[] responses, int kindOfDownload) {
        // Only the first response is used, and only when it is HTTP 200.
        if (responses.length > 0 && responses[0].getResponseCode() == HttpURLConnection.HTTP_OK) {
            parseFetchedData(responses[0].getResult());
        }
    }

    /**
     * Handles the version reply: the JSON field "value" is compared with the installed version.
     */
    @Override
    public void onSimpleStringPostExecute(String[] receivedString, String fragmentTag) {
        if (receivedString != null && receivedString.length > 0) {
            if (receivedString[0] != null) {
                try {
                    // Comparing retrieved server-version with current app-version.
                    String version = new JSONObject(receivedString[0]).getString("value");
                    if (!TextUtils.isEmpty(version)) {
                        compareVersions(version);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSimplePostRequestPostExecute(Response response, String fragmentTag) {

    }
}
