package com.jalvora.id_638564403804898758.modules;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvora.id_638564403804898758.ApplicationSpottr;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSwipeTabs;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.BackPressSwipeTabs;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.OnBackPressSwipeTabsListener;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.ModuleHandler;
import com.jalvora.id_638564403804898758.application.util.Response;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for module screens. Hosting activities must implement OnActivityInteractionListener
 * and OnTitleChangedListener; every request and title change a module makes goes through them.
 */
public abstract class MainFragment extends Fragment implements OnBackPressSwipeTabsListener {

    /**
     * Static, so every MainFragment shares the listeners of the activity attached most recently.
     * Calls made before any attach throw a NullPointerException.
     */
    private static OnActivityInteractionListener mCallbackActivityInteraction;
    private static OnTitleChangedListener mCallbackTitleChanged;
    private ApplicationSpottr applicationContext;

    private String modID;

    /**
     * True when hosted by MainViewAppSwipeTabs, where fragments are found by mod ID instead of by
     * fragment tag.
     */
    protected boolean isSwipeTabs() {
        if (getActivity() instanceof MainViewAppSwipeTabs) return true;
        return false;
    }

    /**
     * Back presses are handled here only under swipe tabs; returning false leaves the press to the
     * activity.
     */
    @Override
    public boolean onBackPressed() {
        if (getActivity() instanceof MainViewAppSwipeTabs) {
            BackPressSwipeTabs backPressHelper = new BackPressSwipeTabs(this);
            return backPressHelper.onBackPressed();
        }
        return false;
    }

    public void setModID(String modID) {
        this.modID = modID;
    }

    public String getModID() {
        return modID;
    }

    public interface OnActivityInteractionListener {
        void changeFragmentInModule(Fragment fragment, String tag, boolean addBackButton);

        void startModuleDownload(String[] modIDs, String[] moduleJSONs, int buildType);

        void changeFragmentInModule(String fragmentTag, String modID);

        void startSimpleDownload(String urlTag, String fragmentTag);

        void startSimpleDownload(ArrayList<String> urlTags, String fragmentTag);

        void startSimplePostRequest(String url, ContentValues contentValuesBody, String fragmentTag, JSONObject jsonBody, boolean firstRequest);

        void subscribeToLiveUpdate(String modID);

        void unsubscribeFromLiveUpdate(String fragmentTag);

        void setScreenShotReady();

    }

    public interface OnTitleChangedListener {
        void onTopBarTitleChanged(String title);
    }

    public void onSimpleDownloadCallBack(String[] content) {
    }

    public void simplePostCallBack(Response response) {
    }

    /**
     * Cached here for getAppId and getHelper, which fail if called before onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationSpottr) getActivity().getApplication();

    }

    /**
     * Returns null, so the base class creates no view; subclasses build the layout themselves.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Runs only on a fresh create. After a restore, the module is not loaded again here.
        if (savedInstanceState == null) {
            APSModuleClasses moduleClasses = null;
            // Under swipe tabs the lookup key is the mod ID set through setModID; otherwise the
            // fragment tag serves as the module ID.
            if (getActivity() instanceof MainViewAppSwipeTabs) {
                moduleClasses = ModuleHandler.getModule(getActivity(), getModID(), getAppId());
            } else {
                moduleClasses = ModuleHandler.getModule(getActivity(), getTag(), getAppId());
            }
            // No stored module (for example, not downloaded yet) means nothing is initialised;
            // onModuleDownloaded does it later.
            if (moduleClasses != null) { // only initialize when the module data is available
                initializeFragment(moduleClasses);
            }
        }
        return null;
    }

    public abstract void onRedrawView(APSModuleClasses module);

    /**
     * Returns the id of the app, or an empty string if none is set.
     */
    public String getAppId() {
        // Null is mapped to an empty string, so callers always get a non-null ID.
        String id = applicationContext.getHelper().getId();
        if (id == null) {
            id = "";
        }
        return id;
    }

    /*
     * Callback for when a module has been downloaded: saves it and initializes the fragment with it.
     */
    public void onModuleDownloaded(String modID, String moduleJSON) {
        // The module is saved before it is read back, so initializeFragment sees the downloaded
        // data.
        ModuleHandler.saveModule(getActivity(), getAppId(), modID, moduleJSON);
        APSModuleClasses moduleClasses = ModuleHandler.getModule(getActivity(), modID, getAppId());
        initializeFragment(moduleClasses);

    }

    /**
     * Initiate the fragment because the data of the module has already been downloaded
     */
    public void initializeFragment(APSModuleClasses moduleClasses) {
        // The subscription uses the module ID, while onPause unsubscribes by getTag(). The two
        // only match when the tag equals the module ID.
        mCallbackActivityInteraction.subscribeToLiveUpdate(moduleClasses.getModuleID());
        String modTitle;
        // A missing "name" field skips the title change but does not stop initialisation.
        try {
            modTitle = moduleClasses.getModuleData().getString("name");
            mCallbackTitleChanged.onTopBarTitleChanged(modTitle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Crashlytics.log("APP ID: " + getAppId());
        // Redraw is delegated to the fragment found for this module ID, which need not be this
        // instance.
        getModuleData(moduleClasses.getModuleID());

    }

    /**
     * Looks up the fragment for the given module and lets it redraw with the stored module data.
     */
    protected void getModuleData(String modID) {
        APSModuleClasses moduleData = null;
        MainFragment f;
        // Swipe tabs keep fragments in their own container, so the FragmentManager tag lookup
        // would not find them there.
        if (getActivity() instanceof MainViewAppSwipeTabs) {
            f = (MainFragment) ((MainViewAppSwipeTabs) getActivity()).getCurrentFragment(modID);
        } else {
            f = (MainFragment) getActivity().getFragmentManager().findFragmentByTag(modID);
        }
        moduleData = ModuleHandler.getModule(getActivity(), modID, getAppId());

        // Nothing happens if the fragment is not attached under that key or the module is not
        // stored.
        if (f != null && moduleData != null) {
            f.onRedrawView(moduleData);
        }

    }

    /**
     * Initiate a download request with the given Module NameTags and specifiy what the download request is for
     *
     * @param modIDs           The modules that need to be downloaded and saved
     * @param moduleNameTags   One tag per module, mostly its ModulesList content key (MListView passes the module type)
     */
    protected void startModuleDownload(String[] modIDs, String[] moduleNameTags) {
        // Default build type passed to the activity when the caller gives none.
        startModuleDownload(modIDs, moduleNameTags, 545699);
    }

    protected void startModuleDownload(String[] modIDs, String[] moduleNameTags, int buildJSONType) {
        mCallbackActivityInteraction.startModuleDownload(modIDs, moduleNameTags, buildJSONType);

    }

    protected void switchFragmentInContainer(String fragmentName, String fragmentTitle) {
        mCallbackActivityInteraction.changeFragmentInModule(fragmentName, fragmentTitle);
    }

    protected void switchFragmentInContainer(Fragment fragment, String fragmentTag, boolean addBackButton) {
        mCallbackActivityInteraction.changeFragmentInModule(fragment, fragmentTag, addBackButton);
    }

    /**
     * Function that can be used to start a simple download (not needing to do a handshake so the request is faster)
     * After this method is called the callbackdownload should fire whenever the download request is returned.
     *
     * @param urlTag Requires a tag (string) from which the url can be generated.
     */
    protected void startSimpleDownload(String urlTag, String fragmentTag) {
        mCallbackActivityInteraction.startSimpleDownload(urlTag, fragmentTag);
    }

    /**
     * Function that can be used to start a simple download (not needing to do a handshake so the request is faster)
     * This variant is required when you want to download multiple files. (e.g download all the news items)
     * After this method is called the callbackdownload should fire whenever the download request is returned.
     *
     * @param urlTags     A bulk of tags from which the urls can be generated so they can be downloaded.
     * @param fragmentTag The tag that references to the file that has been downloaded. Every fragment implements its own callback handler.
     */
    protected void startSimpleDownload(ArrayList<String> urlTags, String fragmentTag) {
        mCallbackActivityInteraction.startSimpleDownload(urlTags, fragmentTag);
    }

    /**
     * @param url                 The endpoint.
     * @param contentValueParams  The ContentValues that will be send as urlencoded parameters
     * @param fragmentTag         The tag of the fragment that started the upload. The callback will be sent to the module that started the upload.
     */
    protected void startSimplePostRequest(String url, ContentValues contentValueParams, String fragmentTag, boolean firstRequest) {
        mCallbackActivityInteraction.startSimplePostRequest(url, contentValueParams, fragmentTag, null, firstRequest);
    }

    /**
     * @param url                 The endpoint.
     * @param contentValueParams  The ContentValues that will be send as urlencoded parameters
     * @param fragmentTag         The tag of the fragment that started the upload. The callback will be sent to the module that started the upload.
     * @param jsonBody            The json object that will be send as body
     */
    protected void startSimplePostRequest(String url, ContentValues contentValueParams, String fragmentTag, JSONObject jsonBody, boolean firstRequest) {
        mCallbackActivityInteraction.startSimplePostRequest(url, contentValueParams, fragmentTag, jsonBody, firstRequest);
    }

    /**
     * Can be used to allow the appmenu to be opened, needs to be called before the files from the first, next activity are downloaded successfully
     * e.g if a slideshow needs to be loaded on the next screen the screenshot needs to be ready when this slideshow is goind to be loaded
     */
    protected void setScreenShotReady() {
        mCallbackActivityInteraction.setScreenShotReady();
    }

    /**
     * The getLayoutHelper, use this if you need any layout helper.
     */
    protected JsonHelper.DesignHelper getLayoutHelper() {
        // Falls back when called before onCreate has set the field.
        if (applicationContext == null) {
            this.applicationContext = (ApplicationSpottr) getActivity().getApplicationContext();
        }
        return applicationContext.getDesignHelper();
    }



    protected JsonHelper getHelper() {
        //Getting the default helper
        return applicationContext.getHelper();

    }

    /**
     * Unsubscribe comes before super.onPause, while the listener and tag are still usable.
     */
    @Override
    public void onPause() {
        mCallbackActivityInteraction.unsubscribeFromLiveUpdate(getTag());
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * From API 23 the system calls onAttach(Context). Older versions only call onAttach(Activity).
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Guard so that on API 23+, where both overloads run, the listeners are set only once,
        // from onAttach(Context).
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    protected void onAttachToContext(Context context) {
        // Non-AppCompat contexts leave the listeners as they were before.
        if (context instanceof AppCompatActivity) {
            try {
                mCallbackActivityInteraction = (OnActivityInteractionListener)
                        context;
                mCallbackTitleChanged = (OnTitleChangedListener)
                        context;
            } catch (ClassCastException e) {
                // getActivity() may still be null during attach, so this log line can itself
                // throw.
                Log.e("MAINFRAGMENT", getActivity().toString()
                        + " Must implement OnActivityInteractionListener");
            }
        }
    }
}
