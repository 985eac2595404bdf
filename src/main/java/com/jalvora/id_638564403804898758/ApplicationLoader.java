/*
 * Boots an app built from downloaded JSON. It fetches the app description through a retained
 * worker fragment, or reads the cached copy when offline, and parses it into the application
 * object. It then downloads any modules that are not cached, prefetches menu and module images,
 * and starts the activity for the menu's navigation mode. Viewer builds opened without the scanner
 * flag or a notification app id skip all of this and just forward to MainActivity. Results arrive
 * asynchronously through onPostExecute, image downloads and a splash timer, so each path calls
 * startApplication, which launches only once every readiness flag is set and no launch has begun.
 */
package com.jalvora.id_638564403804898758;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalvora.id_638564403804898758.application.navigationmodes.NavigationModeHandler;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.Network;
import com.jalvora.id_638564403804898758.application.util.APSApplicationHelper;
import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.ModuleHandler;
import com.jalvora.id_638564403804898758.application.util.ModuleHelper;
import com.jalvora.id_638564403804898758.application.util.Response;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.Util;
import com.jalvora.id_638564403804898758.application.util.WorkerFragmentApplication;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_638564403804898758.modules.ModulesList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.onesignal.OneSignal;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the Application and Modules (if Network connection is present). With a few little bells and whistles ;)
 */
public class ApplicationLoader extends AppCompatActivity implements WorkerFragmentApplication.TaskCallback {
    private SharedPreferences prefs;
    private ApplicationSpottr applicationContext;
    private JsonHelper helper;
    private JsonHelper.DesignHelper designHelper;
    /**
     * Readiness flag set by modulesFinished; one of the conditions startApplication checks before
     * launching.
     */
    private boolean didDownloadModules = false; //state
    /**
     * Set when the splash view reports VISIBLE or when there is no splash URL at all; the wait
     * loop in delayStart polls it.
     */
    private boolean imageShown = false;
    /**
     * Set at once for non-viewer builds, and otherwise by the splash wait loop once imageShown is
     * true.
     */
    private boolean hasDelayed = false;
    /**
     * Set by onBackPressed and read by the splash wait loop.
     */
    private boolean shouldCancel = false;
    private Handler mHandler;
    /**
     * Chosen in startApp: the notification app id, else the intent's app_id in viewer builds, else
     * the app_id string resource. Every API URL and cache lookup uses it.
     */
    private String APP_ID = "";
    private String fromNotificationModId = ""; //receiving this will mean start application with this module
    private String fromNotificationModType = ""; //type of the notification specified with from_notification
    private String fromNotificationAppID = ""; //app id from the notification
    private boolean doScreenshots = false; //should start screenshot mode?
    private boolean isLaunching = false; //to kill the loader (don't start two times)
    /**
     * Set when every prefetched image has finished, when there is nothing to prefetch, or when the
     * pre_download preference is off.
     */
    private boolean didPreDownload = false;
    /**
     * Keeps preDownloadImages from starting a second batch while one is running; it is cleared
     * only after the last image completes.
     */
    private boolean isWorking = false;

    private FragmentManager fm;

    ProgressBar progressBar;

    /**
     * Runs the downloads and reports back through TaskCallback. It is looked up or added under the
     * worker_fragment tag, and removed in onPause and before launch.
     */
    private WorkerFragmentApplication mWorkerFragment;
    private boolean IS_VIEWER;
    private AlertDialog alertDialog;
    private APSImageView imageViewSplash;
    /**
     * Colour string taken from the design and parsed with Color.parseColor to tint the progress
     * bar and progress wheel.
     */
    String dominantColor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        // A notification launch reads all three extras; a non-empty for_app later routes a viewer
        // build into startApp instead of MainActivity.
        if(action != null && action.equals("com.appspotrviewer.fromnotification")){
            this.fromNotificationModId = getIntent().getStringExtra("from_notification");
            this.fromNotificationModType = getIntent().getStringExtra("from_notification_type");
            this.fromNotificationAppID = getIntent().getStringExtra("for_app");
        } else if (getIntent().getExtras() != null) {
            this.fromNotificationModId = getIntent().getStringExtra("from_notification");
            this.doScreenshots = getIntent().getStringExtra("do_screenshots") != null;
        }
        fm = this.getFragmentManager();
        IS_VIEWER = getResources().getBoolean(R.bool.is_viewer);

        setContentView(R.layout.layout_applicationloader);

        progressBar = (ProgressBar) findViewById(R.id.applicationLoaderProgressBar);
        if(progressBar != null){
            // The bar stays gray until the design is parsed, after which doInitialSetup retints it
            // with the dominant colour.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
        boolean fromScanner = getIntent().getBooleanExtra("from_viewer", false);

        /**
         * Checks if Viewer should load or not
         */
        if(IS_VIEWER && !fromScanner && this.fromNotificationAppID.isEmpty()){
            Date date = new Date();
            prefs = getSharedPreferences("jalvora", MODE_PRIVATE);
            long timeNow = date.getTime();
            long delay = prefs.getLong("last_start", 0);

            // last_start holds the end of a window, not a start time. A new window of 10,800,000
            // ms (three hours) begins only when none is stored or the stored end has passed, and
            // rate_count rises once per window. Example: a stored end of 5,000 and a current time
            // of 8,000 give -3,000, so a new window starts and the count goes from 2 to 3.
            if(delay == 0 || delay - timeNow < 0){
                long rateWindowEnd = date.getTime() + 10800000;
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong("last_start", rateWindowEnd);
                edit.apply();

                int i = prefs.getInt("rate_count", 0) + 1;
                edit.putInt("rate_count", i);
                edit.apply();
            }

            startViewer();
        } else {
            startApp();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Picks the app id and preferences file, makes sure one worker fragment exists and points back
     * to this activity, then either requests the app JSON or falls back to the cache.
     */
    private void startApp(){
        imageViewSplash = (APSImageView) findViewById(R.id.applicationloader_splash);
        applicationContext = (ApplicationSpottr) this.getApplicationContext();
        if (!this.fromNotificationAppID.isEmpty()) {
            this.APP_ID = this.fromNotificationAppID;
            prefs = getSharedPreferences("jalvora", MODE_PRIVATE);
        } else if(IS_VIEWER){
            APP_ID = getIntent().getStringExtra("app_id");

            //Sending tags for One Signal
            OneSignal.sendTag("id", APP_ID);

            prefs = getSharedPreferences("jalvora", MODE_PRIVATE);
        } else {
            APP_ID = this.getString(R.string.app_id);
            // Production builds keep their preferences in a file named after the app id rather
            // than in the shared jalvora file.
            prefs = getSharedPreferences(APP_ID, MODE_PRIVATE);
            setSplashScreenProductionApp();
        }

        // Records the chosen id under app_id in whichever preferences file was picked above.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("app_id", APP_ID);
        editor.apply();

        // Reuses a worker fragment that survived a configuration change before adding a new one,
        // so only one is registered under the tag.
        if(mWorkerFragment == null) {
            mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");
        }
        if(mWorkerFragment == null){
            mWorkerFragment = WorkerFragmentApplication.getInstance();
            fm.beginTransaction().add(mWorkerFragment, "worker_fragment").commit();
        }

        // The Context overload of onAttach exists only from API 23, so older versions get the
        // Activity overload. Calling it here hands the fragment this activity before any download
        // starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mWorkerFragment.onAttach(this);
        } else {
            mWorkerFragment.onAttach((Context)this);
        }
        mWorkerFragment.setWorkerCallbacks(this);

        // The reply comes back in onPostExecute under kind 343633; offline starts go straight to
        // the cached JSON.
        if (Network.isUserConnected(this)){
            String baseURL = getString(R.string.api_url) + getString(R.string.api_app_url) + "/" + APP_ID;
            startDownload(new String[]{baseURL}, null, 343633); //app data download
        } else {
            tryCacheMethod();
        }
    }

    /**
     * Uses the app JSON cached for APP_ID. With none cached, it shows a non-cancelable error
     * dialog whose OK button closes the loader.
     */
    private void tryCacheMethod(){
        String app = APSApplicationHelper.getAppString(this, APP_ID);
        if(!TextUtils.isEmpty(app)){
            doInitialSetup(app);
        } else {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ApplicationLoader.this)
                    .setMessage(this.getString(R.string.alert_unknown_error))
                    .setTitle(this.getString(R.string.alert_title))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeLoader();
                        }
                    }).setCancelable(false);
            alertDialog = alertBuilder.create();
            alertBuilder.show();
        }
    }

    /**
     * Shows a bundled splash for production builds, picked by device class (is_tablet) and by
     * whether the screen is taller than it is wide. Equal sides count as landscape.
     */
    private void setSplashScreenProductionApp(){
        imageViewSplash.setVisibility(View.VISIBLE);
        imageViewSplash.setScaleType(ImageView.ScaleType.FIT_XY);
        int scrX = Units.getScreenSize(this).getX();
        int scrY = Units.getScreenSize(this).getY();
        if(!getResources().getBoolean(R.bool.is_tablet)){
            imageViewSplash.setImageResource((scrX < scrY) ? R.drawable.phone_splash_port : R.drawable.phone_splash_land);
        } else {
            imageViewSplash.setImageResource((scrX < scrY) ? R.drawable.tablet_splash_port : R.drawable.tablet_splash_land);
        }
    }

    /**
     * Replaces the current task with MainActivity through the NEW_TASK and CLEAR_TASK flags.
     */
    private void startViewer(){
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Stops the splash wait loop in delayStart, so no launch gets scheduled after the user
        // leaves.
        shouldCancel = true;
        if(IS_VIEWER) {
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Removes the worker fragment whenever the loader pauses; startApp adds a fresh one if it
        // needs to.
        if(mWorkerFragment == null){
            mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");
        }
        if(mWorkerFragment != null) {
            fm.beginTransaction().remove(mWorkerFragment).commit();
        }
        super.onPause();
    }

    /**
     * Dismisses the stored dialog, then returns viewer builds to MainActivity and simply finishes
     * production builds.
     */
    private void closeLoader(){
        if(alertDialog != null){
            alertDialog.dismiss();
        }
        if(IS_VIEWER) {
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else {
            finish();
        }
    }

    @Override
    public void onSimpleStringPostExecute(String[] receivedString, String fragmentTag) {

    }

    @Override
    public void onSimplePostRequestPostExecute(Response response, String fragmentTag) {

    }

    /**
     * Parses the app JSON twice with Gson, once as JsonHelper and once as ModuleHelper, and stores
     * both on the application object. It then tints the progress views, starts the splash path and
     * checks every module against the local cache to choose between a batch download and finishing
     * at once.
     */
    private void doInitialSetup(String app){
        if(!TextUtils.isEmpty(app)) {
            Gson gson = new GsonBuilder().create();
            applicationContext.setHelper(gson.fromJson(app, JsonHelper.class));
            applicationContext.setModuleHelper(gson.fromJson(app, ModuleHelper.class));
        } else {
            // Empty input falls back to the cached app string, which runs the setup once; if that
            // is empty too, an error dialog is shown. Either way this call ends here.
            String appRetry = APSApplicationHelper.getAppString(this, APP_ID);
            if(!TextUtils.isEmpty(appRetry)){
                doInitialSetup(appRetry);
            } else {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ApplicationLoader.this)
                        .setMessage(this.getString(R.string.alert_unknown_error))
                        .setTitle(this.getString(R.string.alert_title))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeLoader();
                            }
                        }).setCancelable(false);
                alertDialog = alertBuilder.create();
                alertBuilder.show();
            }
            return;
        }

        // Reads the values back from the application object rather than from the parsed objects,
        // so later code uses whatever setHelper and setModuleHelper stored.
        helper = applicationContext.getHelper();
        designHelper = applicationContext.getDesignHelper();
        List<ModuleHelper.Modules> moduleHelper = applicationContext.getModuleHelper();

        //get dominant color for loading
        dominantColor = Util.findDominantColor(designHelper);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(dominantColor), PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(Color.parseColor(dominantColor), PorterDuff.Mode.SRC_IN);
        ProgressWheel progressWheel = (ProgressWheel) findViewById(R.id.applicationLoaderProgressWheel);
        if(progressWheel != null){
            progressWheel.setBarColor(Color.parseColor(dominantColor));
        }

        // Non-viewer builds already show the bundled splash, so they need no wait and are marked
        // as delayed right away.
        if (IS_VIEWER){ //only show imageview if VIEWER
            downloadAppGraphics();
        } else {
            hasDelayed = true;
        }

        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> content = new ArrayList<>();
        ModulesList modulesList = new ModulesList();
        // Cleared when any module is missing from the local cache; a single missing module
        // triggers one batch download of all modules for the app.
        boolean goodToGo = true;
        for(int i = 0; i < moduleHelper.size(); i++){
            String id = moduleHelper.get(i).getId();
            ids.add(id);
            try {
                // If either call throws NullPointerException, the module is skipped and goodToGo
                // keeps its value. Example: with ids [a, b] and content [A, B], a failure in
                // getModule for b trims both lists back to [a] and [A].
                content.add(modulesList.getModuleForKey(moduleHelper.get(i).getMod_type()).getClassName());
                if(ModuleHandler.getModule(this, id, APP_ID) == null) goodToGo = false;
            } catch (NullPointerException npe){
                // Drops what this module added: its id, and its class name if that was found.
                ids.remove(ids.size() - 1);
                if (content.size() > ids.size()) content.remove(content.size() - 1);
            }
        }
        String[] arrids = new String[ids.size()];
        ids.toArray(arrids);

        // Both branches reach modulesFinished; with the download, that happens later in
        // onPostExecute.
        if(!goodToGo) {
            startModuleDownload(434849); //batch module download
        } else {
            modulesFinished();
        }

        // This call usually returns without launching because a flag is still false. The launch
        // comes from whichever callback sets the last flag.
        startApplication();
    }

    /**
     * Launches only when modules are done, the splash wait has passed, images are prefetched and
     * no launch has begun. Setting isLaunching makes every later call return without effect.
     */
    private void startApplication(){
        if(didDownloadModules && hasDelayed && !isLaunching && didPreDownload){
            isLaunching = true;
            // The target activity is chosen from the menu layout named in the design.
            Class launchClass = NavigationModeHandler.getClassForNavMode(designHelper.getMenu().getLayout());
            Intent i = new Intent(ApplicationLoader.this, launchClass);
            try {
                // Allowing state loss lets the launch go ahead even if the activity's state was
                // already saved; an IllegalStateException is only logged.
                fm.beginTransaction().remove(mWorkerFragment).commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // Passes the app id as dl_url, along with the notification module, its type and the
            // screenshot flag.
            i.putExtra("dl_url", APP_ID);
            i.putExtra("from_notification", this.fromNotificationModId);
            i.putExtra("from_notification_type", this.fromNotificationModType);
            i.putExtra("do_screenshots", this.doScreenshots);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }

    }

    /**
     * Collects the menu backgrounds (landscape, then portrait), the logo and every module icon
     * that has a URL. It starts one download per URL and counts completions to know when all are
     * done.
     */
    private void preDownloadImages(final JsonHelper.DesignHelper designHelper, final List<ModuleHelper.Modules> moduleHelperModules){
        if(!isWorking) {
            isWorking = true;
            ArrayList<String> urls = new ArrayList<>();
            String backgroundPort = designHelper.getMenu().getBackground_image().getPortrait().getUrl();
            String backgroundLand = designHelper.getMenu().getBackground_image().getLandscape().getUrl();
            String logo = designHelper.getMenu().getLogo().getUrl();
            //backgrounds
            if (!TextUtils.isEmpty(backgroundLand)) {
                urls.add(backgroundLand);
            }
            if (!TextUtils.isEmpty(backgroundPort)) {
                urls.add(backgroundPort);
            }
            //logo
            if (!TextUtils.isEmpty(logo)) {
                urls.add(logo);
            }
            //modules
            for (ModuleHelper.Modules module : moduleHelperModules) {
                if (!TextUtils.isEmpty(module.getIcon().getUrl())) {
                    urls.add(module.getIcon().getUrl());
                }
            }

            // With nothing to fetch, the bar is shown full and the flag is set at once.
            if (urls.size() == 0) {
                progressBar.setMax(1);
                progressBar.setProgress(1);
                didPreDownload = true;
                startApplication();
            } else {
                // copy serves only as a countdown: each completion removes one entry, whichever
                // URL finished. Example: three URLs give a max of 3; after the third completion
                // copy is empty, the bar reads 3/3 and the launch is attempted.
                final ArrayList<String> copy = new ArrayList<>(urls);

                progressBar.setIndeterminate(false);
                progressBar.setMax(copy.size());
                progressBar.setProgress(0);

                for (String url : urls) {
                    new ASBmpHandler.Builder(ApplicationLoader.this, APP_ID)
                            .withUrl(url)
                            .setOnDownloadCompleteListener(new ASBmpHandler.OnDownloadCompletedListener() {
                                @Override
                                public void downloadComplete(File file) {
                                    progressBar.setProgress(progressBar.getProgress() + 1);

                                    copy.remove(0);
                                    if (copy.size() < 1) {
                                        didPreDownload = true;
                                        startApplication();
                                        isWorking = false;
                                    }
                                }
                            })
                            .build();
                }
            }
        }
    }

    /**
     * Downloads application splash screen
     */
    private void downloadAppGraphics(){
        ASBmpHandler.Builder bmpBuilder = new ASBmpHandler.Builder(ApplicationLoader.this, helper.getId());

        JsonHelper.Image[] splashScreen = designHelper.getSplash().getItems();
        int orientation = ApplicationLoader.this.getResources().getConfiguration().orientation;
        imageViewSplash.setOnVisibilityChangedListener(onVisibilityChangedListener);

        String url = null;

        // Items 0 and 1 are taken as portrait and landscape; any orientation other than landscape
        // uses item 0.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) //0 - Portrait // 1 - Landscape
            url = splashScreen[1].getUrl();
        else
            url =  splashScreen[0].getUrl();

        // With a URL, the splash is loaded at the full screen size in dp, and imageShown becomes
        // true through onVisibilityChangedListener once the view reports VISIBLE.
        if(url != null && !url.isEmpty()){
            bmpBuilder
                    .withUrl(url)
                    .intoImageView(this.imageViewSplash)
                    .setImageScaling(ASBMP.FILL_WIDTH_HEIGHT)
                    .withDimensions(Units.pxToDp(ApplicationLoader.this, Units.getScreenSize(ApplicationLoader.this).getX()), Units.pxToDp(ApplicationLoader.this, Units.getScreenSize(ApplicationLoader.this).getY()));

            bmpBuilder.build();

        } else {
            // No splash to show: the wait counts it as shown.
            imageShown = true;
        }

        // Runs in both cases; when there is no splash, the first poll already sees imageShown.
        delayStart();
    }

    /**
     * Attached to the splash view in downloadAppGraphics; only a change to VISIBLE counts.
     */
    APSImageView.OnVisibilityChangedListener onVisibilityChangedListener = new APSImageView.OnVisibilityChangedListener() {
        @Override
        public void visibilityChanged(int visibility) {
            if(visibility == View.VISIBLE){
                imageShown = true;
            }
        }
    };

    /**
     * Polls on the main thread. The first check comes after 250 ms, then one every 1,500 ms until
     * the splash is shown, then a launch attempt 2,000 ms later. Example: a splash that becomes
     * visible at 1,000 ms is seen at the 1,750 ms poll, so startApplication runs at about 3,750
     * ms.
     */
    private void delayStart(){
        mHandler = new Handler();

        final Runnable startRunnable = new Runnable() {
            @Override
            public void run() {
                // Drops any other queued copy of this runnable before trying the launch.
                mHandler.removeCallbacks(this);
                startApplication();
            }
        };

        final Runnable waitRunnable = new Runnable() {
            @Override
            public void run() {
                if(imageShown) {
                    hasDelayed = true;
                }

                // Back press sets shouldCancel, which ends this loop without scheduling the launch.
                if(shouldCancel){
                    mHandler.removeCallbacks(this);
                } else if(!imageShown){
                    mHandler.postDelayed(this, 1500);
                } else {
                    mHandler.removeCallbacks(this);
                    mHandler.postDelayed(startRunnable, 2000);
                }
            }
        };

        mHandler.postDelayed(waitRunnable, 250);
    }



    /**
     * Re-reads is_viewer from resources and passes it on together with the URLs, the optional
     * timestamps and the kind code the result comes back under.
     */
    private void startDownload(final String[] url, final HashMap<String, Date> updatedAts, final int type) {

        boolean isViewer = getResources().getBoolean(R.bool.is_viewer);
        mWorkerFragment.startDownload(url, updatedAts, type, isViewer);

    }

    /**
     * Builds the batch URL from the api_url, api_modules_url and api_batch_url strings followed by
     * /APP_ID; the result returns as kind 434849.
     */
    private void startModuleDownload(int typeOfModule) {
        String baseURL = getString(R.string.api_url) + getString(R.string.api_modules_url) + getString(R.string.api_batch_url) + "/" + APP_ID;
        startDownload(new String[]{baseURL}, null, typeOfModule);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(alertDialog != null){
            alertDialog.dismiss();
        }
    }

    @Override
    public void onPostExecute(Response[] responses, int kindOfDownload) {
        switch (kindOfDownload){
            case 343633: //app data download
                // Any status other than 200 falls back to the cached app JSON.
                if(responses[0].getResponseCode() == 200){
                    doInitialSetup(responses[0].getResult());
                } else {
                    tryCacheMethod();
                }
                startApplication();
                break;
            case 434849: //batch module download
                // Results that arrive after the loader has begun finishing are ignored.
                if(!isFinishing()) {
                    if (responses[0].getResponseCode() != 200) {
                        //this is where module comes for cache method if no page was received
                        modulesFinished();
                        startApplication();
                    } else {
                        // Reloads the design if the setup had not yet filled these fields.
                        if(helper == null){
                            helper = applicationContext.getHelper();
                            designHelper = applicationContext.getDesignHelper();
                        }

                        // Runs before saveModules, so image prefetching starts from the module
                        // list parsed earlier. A JSONException while saving is only logged.
                        modulesFinished();

                        try {
                            saveModules(responses[0].getResult());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startApplication();
                    }
                }
                break;
        }
    }

    /**
     * Stores each object of the JSON array under its id for APP_ID. An object without an id throws
     * JSONException, so earlier objects stay saved and later ones are not. Empty text saves
     * nothing.
     */
    private void saveModules(String jsonString) throws JSONException {
        if(!TextUtils.isEmpty(jsonString)) {
            JSONArray jsArr = new JSONArray(jsonString);
            for (int i = 0; i < jsArr.length(); i++) {
                JSONObject mod = jsArr.getJSONObject(i);
                String modID = mod.getString("id");
                ModuleHandler.saveModule(this, APP_ID, modID, mod);
            }
        }
    }

    /**
     * Marks modules as done, then either prefetches images or, when pre_download is false in the
     * jalvora preferences (it defaults to true), marks prefetching as done too.
     */
    private void modulesFinished(){
        this.didDownloadModules = true; //module download is done
        SharedPreferences sharedPreferences = getSharedPreferences("jalvora", Context.MODE_PRIVATE);
        if(sharedPreferences.getBoolean("pre_download", true)) {
            preDownloadImages(designHelper, applicationContext.getModuleHelper());
        } else {
            didPreDownload = true;
        }

        startApplication(); //try to start application
    }
}
