package com.jalvora.id_638564403804898758.application.navigationmodes;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvora.id_638564403804898758.ApplicationSpottr;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.ModuleHandler;
import com.jalvora.id_638564403804898758.application.util.ModuleHelper;
import com.jalvora.id_638564403804898758.application.util.Response;
import com.jalvora.id_638564403804898758.application.util.WorkerFragmentApplication;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.jalvora.id_638564403804898758.modules.ModulesList;
import com.jalvora.id_638564403804898758.modules.ValuePair;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the navigation activities: holds the parsed app, owns the worker fragment and routes
 * every request a module fragment makes, and every result, between the two.
 */
public abstract class MainActivityApplication extends AppCompatActivity implements
        MainFragment.OnActivityInteractionListener,
        MainFragment.OnTitleChangedListener,
        WorkerFragmentApplication.TaskCallback,
        WorkerFragmentApplication.WebSocketCallBacks {

    protected ApplicationSpottr applicationContext;
    protected JsonHelper helper;
    protected JsonHelper.DesignHelper designHelper;
    /**
     * Starts empty so subclasses can call isEmpty before any module list arrives. It is filled
     * with copies, so the application's own list is never changed through it.
     */
    protected ArrayList<ModuleHelper.Modules> moduleHelper = new ArrayList<>();
    private WorkerFragmentApplication mWorkerFragment;
    private boolean doScreenshots;
    private String openedModuleId;
    private String openedModuleType;
    // The worker only hands back the build type, and runs its tasks one after another, so the
    // module ids of each download are queued in request order.
    private final LinkedList<String[]> pendingModuleDownloads = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());
        applicationContext = (ApplicationSpottr) getApplication();
        helper = applicationContext.getHelper();
        designHelper = applicationContext.getDesignHelper();
        if (applicationContext.getModuleHelper() != null) {
            moduleHelper = new ArrayList<>(applicationContext.getModuleHelper());
        }
        // Only when the launching intent asks for it does onResume start the local screenshot
        // server.
        doScreenshots = getIntent().getBooleanExtra("do_screenshots", false);

        // Module fragments make requests from their first onCreate, so the worker is added and
        // attached by hand before any of them runs.
        FragmentManager fm = getFragmentManager();
        // A worker already in the fragment manager, for instance after the activity is recreated,
        // is reused instead of adding a second one.
        mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");
        if (mWorkerFragment == null) {
            mWorkerFragment = WorkerFragmentApplication.getInstance();
            fm.beginTransaction().add(mWorkerFragment, "worker_fragment").commit();
        }
        // commit() only schedules the add, so without this call the worker would not be attached
        // when a module's first request arrives.
        mWorkerFragment.onAttach((Context) this);
        bindWorker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The worker drops its callbacks and stops the screenshot server whenever it pauses.
        bindWorker();
        if (doScreenshots) {
            mWorkerFragment.startLocalScreenshotServer();
        }
    }

    /**
     * Both callbacks point at this activity. This runs again on every resume.
     */
    private void bindWorker() {
        mWorkerFragment.setWorkerCallbacks(this);
        mWorkerFragment.setWebSocketCallBack(this);
    }

    protected abstract int getLayoutResourceId();

    /**
     * The bar shows only the module title, in the app's top bar colours and font once a design is known.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // The title is drawn by the actionbar_title view, not by the bar itself.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Without a design, the toolbar keeps the colours from its layout.
        if (designHelper != null) {
            // The design colours must be strings Color.parseColor accepts, such as "#RRGGBB";
            // anything else throws IllegalArgumentException.
            toolbar.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getTopbar_background()));
            // The layout must hold a CustomTextView with the id actionbar_title.
            CustomTextView title = (CustomTextView) findViewById(R.id.actionbar_title);
            title.setTextColor(Color.parseColor(designHelper.getContent().getColors().getTopbar_title()));
            title.setFontStyle(designHelper.getContent().getFonts().getTopbar().getName());
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getTopbar().getSize());
        }
    }

    // The three below are package-private, as the navigation modes override them; hosts in other
    // packages use them as they are.
    void setTopBarTitle(String title) {
        ((CustomTextView) findViewById(R.id.actionbar_title)).setText(title);
    }

    String getTopBarTitle() {
        return ((CustomTextView) findViewById(R.id.actionbar_title)).getText().toString();
    }

    /**
     * Shows the fragment in the content container; without a back stack entry it becomes the root.
     */
    void changeDisplayedFragment(Fragment fragment, String modId, boolean addBackStack) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (addBackStack) {
            ft.addToBackStack(null);
        } else if (fm.getBackStackEntryCount() > 0) {
            // This pops at once, before the transaction below commits, so the replace lands on an
            // empty stack and is not undone by a later pop.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The tag is the module id; findFragment uses it later to route results back to this
        // fragment.
        ft.replace(R.id.container_main, fragment, modId).commit();
    }

    File getAppFile(String appId) {
        // Each app id gets its own private directory holding <appId>_json.json. For example, app
        // "a1" gives a1_json.json in app_a1.
        return new File(getDir(appId, MODE_PRIVATE), appId + "_json.json");
    }

    private String getAppId() {
        // Falls back to the app id in the resources while no app has been parsed or it has no id.
        return helper != null && helper.getId() != null ? helper.getId() : getString(R.string.app_id);
    }

    void showEmptyAppFragment() {
        changeDisplayedFragment(new EmptyAppFragment(), "EMPTY", false);
        // The socket stays open while nothing is shown, so added content arrives as a message.
        mWorkerFragment.getWebSocketClient();
    }

    void didOpenModule(String modID, String modType) {
        openedModuleId = modID;
        openedModuleType = modType;
        // Logged so that a crash report shows the last module opened.
        Crashlytics.log("Opened module " + openedModuleId + " of type " + openedModuleType);
    }

    private Fragment findFragment(String tag) {
        // The swipe-tabs mode resolves tags itself through getCurrentFragment instead of the
        // fragment manager.
        if (this instanceof MainViewAppSwipeTabs) {
            return ((MainViewAppSwipeTabs) this).getCurrentFragment(tag);
        }
        return getFragmentManager().findFragmentByTag(tag);
    }

    //<editor-fold desc="OnActivityInteractionListener">
    @Override
    public void changeFragmentInModule(Fragment fragment, String tag, boolean addBackButton) {
        changeDisplayedFragment(fragment, tag, addBackButton);
    }

    /**
     * Every caller passes the module id and its type id.
     */
    @Override
    public void changeFragmentInModule(String modID, String modType) {
        // An unknown type id opens nothing.
        ValuePair module = new ModulesList().getModuleForKey(modType);
        if (module == null) {
            return;
        }
        try {
            // newInstance needs a public no-argument constructor. On failure the error is only
            // printed and nothing opens.
            changeDisplayedFragment((Fragment) module.getClazz().newInstance(), modID, true);
            // Recorded only once the fragment has been shown.
            didOpenModule(modID, modType);
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startModuleDownload(String[] modIDs, String[] moduleJSONs, int buildType) {
        String[] urls = new String[modIDs.length];
        for (int i = 0; i < modIDs.length; i++) {
            urls[i] = getString(R.string.api_url) + getString(R.string.api_modules_url) + "/" + modIDs[i];
        }
        // Queued before the download starts, so the default branch of onPostExecute takes the ids
        // in the same order the results come back.
        pendingModuleDownloads.add(modIDs);
        mWorkerFragment.startDownload(urls, null, buildType, getResources().getBoolean(R.bool.is_viewer));
    }

    @Override
    public void startSimpleDownload(String urlTag, String fragmentTag) {
        mWorkerFragment.startSimpleAsynctaskDownload(urlTag, fragmentTag, getResources().getBoolean(R.bool.is_viewer));
    }

    @Override
    public void startSimpleDownload(ArrayList<String> urlTags, String fragmentTag) {
        mWorkerFragment.startSimpleAsynctaskDownload(urlTags, fragmentTag, getResources().getBoolean(R.bool.is_viewer));
    }

    @Override
    public void startSimplePostRequest(String url, ContentValues contentValuesBody, String fragmentTag, JSONObject jsonBody, boolean firstRequest) {
        mWorkerFragment.startSimplePostRequest(url, contentValuesBody, fragmentTag, jsonBody, firstRequest);
    }

    @Override
    public void subscribeToLiveUpdate(String modID) {
        // Set again, since the worker drops its callbacks whenever it pauses.
        mWorkerFragment.setWebSocketCallBack(this);
        // The module id is the whole message.
        mWorkerFragment.sendWebSocketMessage(modID);
    }

    /**
     * The server keeps a subscription for the life of the socket, so there is nothing to send.
     */
    @Override
    public void unsubscribeFromLiveUpdate(String fragmentTag) {
    }

    @Override
    public void setScreenShotReady() {
        mWorkerFragment.setLocalResponseScreenshotReady();
    }

    @Override
    public void onTopBarTitleChanged(String title) {
        setTopBarTitle(title);
    }
    //</editor-fold>

    //<editor-fold desc="Worker callbacks">
    @Override
    public void onPostExecute(Response[] results, int which) {
        // A null result array from the worker is ignored.
        if (results == null) {
            return;
        }
        switch (which) {
            // This is the app download started by a socket message. The same body is parsed as
            // both the app and its module list, and the fields are then refreshed from the
            // application.
            case 343633:
                if (results[0].getResponseCode() == 200) {
                    applicationContext.setHelper(new Gson().fromJson(results[0].getResult(), JsonHelper.class));
                    applicationContext.setModuleHelper(new Gson().fromJson(results[0].getResult(), ModuleHelper.class));
                    helper = applicationContext.getHelper();
                    designHelper = applicationContext.getDesignHelper();
                    moduleHelper = new ArrayList<>(applicationContext.getModuleHelper());
                }
                break;
            // This is the batch module download: an array of module objects, each routed by its
            // "id". A JSONException stops the rest of the array.
            case 434849:
                if (results[0].getResponseCode() == 200) {
                    try {
                        JSONArray modules = new JSONArray(results[0].getResult());
                        for (int i = 0; i < modules.length(); i++) {
                            JSONObject module = modules.getJSONObject(i);
                            onModuleReceived(module.getString("id"), module.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                // Any other value comes from startModuleDownload and takes the oldest queued ids.
                // Results and ids are paired by index, stopping at the shorter array; a non-200
                // result is skipped.
                String[] modIDs = pendingModuleDownloads.poll();
                for (int i = 0; modIDs != null && i < results.length && i < modIDs.length; i++) {
                    if (results[i].getResponseCode() == 200) {
                        onModuleReceived(modIDs[i], results[i].getResult());
                    }
                }
                break;
        }
    }

    /**
     * A shown fragment of the module saves and redraws it; otherwise the module is only saved.
     */
    private void onModuleReceived(String modID, String moduleJSON) {
        // Only an added fragment gets the module. A missing or detached one leaves it stored under
        // the app id.
        Fragment f = findFragment(modID);
        if (f instanceof MainFragment && f.isAdded()) {
            ((MainFragment) f).onModuleDownloaded(modID, moduleJSON);
        } else {
            ModuleHandler.saveModule(this, getAppId(), modID, moduleJSON);
        }
    }

    @Override
    public void onSimpleStringPostExecute(String[] result, String requestID) {
        Fragment f = findFragment(requestID);
        // A response whose fragment is gone, or is not a MainFragment, is dropped.
        if (f instanceof MainFragment) {
            ((MainFragment) f).onSimpleDownloadCallBack(result);
        }
    }

    @Override
    public void onSimplePostRequestPostExecute(Response result, String requestID) {
        Fragment f = findFragment(requestID);
        if (f instanceof MainFragment) {
            ((MainFragment) f).simplePostCallBack(result);
        }
    }

    /**
     * Arrives on the socket's thread. "42" is the server's heartbeat; any other message means the
     * app or a module changed, so both are downloaded again and the shown module is redrawn.
     */
    @Override
    public void onWebSocketMessageReceived(final String message) {
        if (message.equals("42")) {
            return;
        }
        // Moved to the UI thread, which is where the worker's downloads are started from
        // everywhere else.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isViewer = getResources().getBoolean(R.bool.is_viewer);
                String appId = getAppId();
                // The two results come back through onPostExecute under these two build types.
                mWorkerFragment.startDownload(new String[]{getString(R.string.api_url) + getString(R.string.api_app_url) + "/" + appId}, null, 343633, isViewer);
                mWorkerFragment.startDownload(new String[]{getString(R.string.api_url) + getString(R.string.api_modules_url) + getString(R.string.api_batch_url) + "/" + appId}, null, 434849, isViewer);
            }
        });
    }
    //</editor-fold>

    /**
     * Shown in place of a module while the app has none.
     */
    public static class EmptyAppFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.empty_app_message, container, false);
        }
    }
}
