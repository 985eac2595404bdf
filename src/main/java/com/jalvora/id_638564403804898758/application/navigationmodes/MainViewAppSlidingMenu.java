/*
 * Activity that shows an app's modules as fragments next to a sliding menu pane. onCreate reads
 * the app file named by the "dl_url" extra and runs doInitialSetup, which fills the menu from the
 * application's module list. It then picks the first fragment in this order: a notification
 * target, the configured start module, the first module, or an empty placeholder. A menu tap
 * stores the item; on phones closing the pane fires onPanelClosed, which calls navigationHappened,
 * while on tablets navigation runs at once. Fragments are built by reflection from ModulesList
 * classes and tagged with their module id, and weak references to attached fragments let back
 * presses reach the visible MainFragment first.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.jalvora.id_638564403804898758.ApplicationSpottr;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.CustomSlidingPane;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.MenuItems;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.SlidingPaneFragment;
import com.jalvora.id_638564403804898758.application.util.ModuleHelper;
import com.jalvora.id_638564403804898758.application.util.Response;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.WorkerFragmentApplication;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.jalvora.id_638564403804898758.modules.ModulesList;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainViewAppSlidingMenu extends MainActivityApplication implements SlidingPaneFragment.SlidingPaneCallbacks {

    /**
     * Menu fragment from the layout; when a logo is configured its rows sit one below the module
     * indices (see getStartFragment).
     */
    private SlidingPaneFragment mSlidingMenu;
    private int currentPos = 0;
    /**
     * Set by a menu tap and cleared by navigationHappened; while false, an already present
     * fragment for the item is kept and only the title is restored.
     */
    private boolean didPushDrawerButton = false;
    /**
     * Title shown before the pane opened, restored when the pane closes without a new navigation.
     */
    private String currentTitle = "";
    private CustomSlidingPane mSlidingPane;
    private FragmentManager fm;
    private WorkerFragmentApplication mWorkerFragment;
    private int openedPos;
    private String fromNotificationId;
    /**
     * Static, so all instances share one lookup from module type string to fragment class; a null
     * lookup means the type is unknown.
     */
    private static final ModulesList mList = new ModulesList();
    /**
     * Last tapped menu item, read again by onPanelClosed; stays null until the first tap, and
     * navigationHappened ignores null.
     */
    private MenuItems currentItem;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    ApplicationSpottr applicationContext;

    //<editor-fold desc="Sliding Pane Listener">
    SlidingPaneLayout.PanelSlideListener slidingPaneListener = new SlidingPaneLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelOpened(View panel) {

            // The app name replaces the title only when it is non-null; otherwise currentTitle
            // keeps its earlier value.
            if (helper.getName() != null) {
                currentTitle = getActionBarTextView().getText().toString();
                setTopBarTitle(helper.getName());
            }
            openedPos = mSlidingMenu.getCurrentPos();

        }

        @Override
        public void onPanelClosed(View panel) {
            // Closing the pane without a tap passes the previous item; with didPushDrawerButton
            // false and its fragment present, only the title comes back.
            navigationHappened(currentItem);
        }
    };
    //</editor-fold>

    // <editor-fold desc="OnCreate">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        applicationContext = (ApplicationSpottr) getApplication();
        // Get the sliding pane menu fragment
        mSlidingMenu = (SlidingPaneFragment) getFragmentManager()
                .findFragmentById(R.id.navigation_pane);
        mSlidingPane = (CustomSlidingPane) findViewById(R.id.sliding_pane_layout);
        // The listener must be attached before onResume can open the pane on first launch.
        mSlidingPane.setPanelSlideListener(slidingPaneListener);

        String fileName = getIntent().getStringExtra("dl_url");

        // Preferences are keyed by the download URL extra, so the first-launch flag is kept per
        // app file.
        prefs = getSharedPreferences(fileName, Context.MODE_PRIVATE);
        fromNotificationId =  getIntent().getStringExtra("from_notification");
        String fromNotificationType =  getIntent().getStringExtra("from_notification_type");

        fm = getFragmentManager();

        File f = getAppFile(fileName);

        // Set up from the stored app file only if it has content
        if (f.length() > 3) {
            doInitialSetup();
            // The icon is recoloured on phones, and on tablets only in portrait (width smaller
            // than height); on phones doInitialSetup has already done this once.
            if (!getResources().getBoolean(R.bool.is_tablet) || (Units.getScreenSize(MainViewAppSlidingMenu.this).getX() < Units.getScreenSize(MainViewAppSlidingMenu.this).getY())) {
                updateActionBar();
            }
        }

        // A start fragment is chosen only on a fresh launch; after recreation the FragmentManager
        // restores the shown fragment.
        if (!TextUtils.isEmpty(fromNotificationId) && savedInstanceState == null) {
            if (!TextUtils.isEmpty(fromNotificationType)) {
                getStartFragment(fromNotificationId, fromNotificationType);
            }else {
                // Without a type, the type comes from the module whose id matches; when no id
                // matches, nothing is opened and the later branches are not tried.
                for (int i = 0; i < moduleHelper.size(); i++) {
                    if (moduleHelper.get(i).getId().equals(fromNotificationId)) {
                        getStartFragment(fromNotificationId, moduleHelper.get(i).getMod_type());
                    }
                }
            }
        } else if (savedInstanceState == null && !moduleHelper.isEmpty() && mList.getModuleForKey(helper.getStart().getType()) != null) {
                getStartFragment(helper.getStart().getId(), helper.getStart().getType());

        }else if(savedInstanceState == null){
            if (moduleHelper.isEmpty()) {
                showEmptyAppFragment();
            }else{
                getStartFragment(moduleHelper.get(0).getId(), moduleHelper.get(0).getMod_type());
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Live Cycle Methods">
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the menu position together with a rotation flag.
        outState.putBoolean("did_rotate", true);
        outState.putInt("position", mSlidingMenu.getCurrentPos());
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onPause() {
        // Writing false on every pause means onResume opens the pane only on the first resume for
        // this preferences file.
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("first_launch", false);
        prefsEditor.apply();
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // A notification launch never opens the pane on its own.
        if(prefs.getBoolean("first_launch", true) && fromNotificationId == null){
            mSlidingPane.openPane();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The headless worker is looked up by tag first, so a recreated activity reuses the
        // existing one and adds a new one only when none exists.
        if (fm == null)
            fm = getFragmentManager();
        if (mWorkerFragment == null)
            mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");

        if (mWorkerFragment == null) {
            mWorkerFragment = WorkerFragmentApplication.getInstance();
            fm.beginTransaction()
                .add(mWorkerFragment, "worker_fragment")
                .commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("MainViewAppSlidingMenu", "config changed");
        super.onConfigurationChanged(newConfig);
    }
    //</editor-fold>

    //<editor-fold desc="Housekeeping methods">
    @Override
    public void setScreenShotReady() {
        // Ignored until onResumeFragments has found or added the worker.
        if (mWorkerFragment != null) {
            mWorkerFragment.setLocalResponseScreenshotReady();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Fragment managment">
    private void getStartFragment(String modID, String contentType){

        // Menu row of the module: with a logo URL the logo takes row 0, so module index 2 becomes
        // row 3 while currentPos stays 2.
        int navPos = 0;

        if (!moduleHelper.isEmpty()) {
            for (int i = 0; i < moduleHelper.size(); i++) {
                // The loop does not stop at a match, so with duplicate ids the last match sets the
                // selection.
                if (moduleHelper.get(i).getId().equals(modID)) {
                    if (designHelper.getMenu().getLogo().getUrl() != null && !designHelper.getMenu().getLogo().getUrl().isEmpty()) {
                        navPos = i + 1;
                    } else {
                        navPos = i;
                    }
                    mSlidingMenu.setSelectedItem(navPos);
                    currentPos = i;
                    openedPos = i;
                }
            }
        }

        // A type missing from the modules list opens nothing.
        Class clazz = mList.getModuleForKey(contentType) != null ? mList.getModuleForKey(contentType).getClazz() : null;
        // newInstance needs a public no-argument constructor; on failure the trace is printed and
        // nothing is shown.
        if (clazz != null) {
            try {
                Fragment f = (Fragment) clazz.newInstance();
                changeDisplayedFragment(f, modID, false);
                // Reached only after the replace transaction was committed.
                didOpenModule(modID, contentType);

            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.application_activity_main_slidingpane;
    }

    @Override
    void setTopBarTitle(String title) {
        getActionBarTextView().setText(title);
    }

    @Override
    String getTopBarTitle() {
        return getActionBarTextView().getText().toString();
    }
    //</editor-fold>

    //<editor-fold desc="Action bar methods">
    private CustomTextView getActionBarTextView() {
        return (CustomTextView) findViewById(R.id.actionbar_title);
    }

    private void updateActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        LayerDrawable ld;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getDrawable(int, Theme) exists from Lollipop on; older versions use the
            // single-argument form.
            ld = (LayerDrawable) getResources().getDrawable(R.drawable.lines, null);
        }else{
            ld = (LayerDrawable) getResources().getDrawable(R.drawable.lines);
        }
        // The casts expect the three line layers of R.drawable.lines to be GradientDrawables.
        GradientDrawable gd1 = (GradientDrawable) ld.findDrawableByLayerId(R.id.drawable_three_lines1);
        GradientDrawable gd2 = (GradientDrawable) ld.findDrawableByLayerId(R.id.drawable_three_lines2);
        GradientDrawable gd3 = (GradientDrawable) ld.findDrawableByLayerId(R.id.drawable_three_lines3);

        String topbarColor = designHelper.getContent().getColors().getTopbar_buttons();
        // Keeps the text after the last '#' and puts alpha DD in front, e.g. "#3366FF" becomes
        // "#DD3366FF"; Color.parseColor only takes 6 or 8 hex digits, so the setting must carry
        // six.
        String color = "#DD" + topbarColor.substring(topbarColor.lastIndexOf("#")+1, topbarColor.length());
        gd1.setColor(Color.parseColor(color));
        gd2.setColor(Color.parseColor(color));
        gd3.setColor(Color.parseColor(color));

        ImageView imageView = (ImageView) toolbar.findViewById(R.id.actionbar_imageview_icon);
        imageView.setImageDrawable(ld);
    }

    private void updateMenuFragment(ArrayList<MenuItems> menuItems) {
        mSlidingMenu.updateMenuItems(menuItems);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean action = true;
        // The home item toggles the pane; every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            if (!mSlidingPane.isOpen()) {
                mSlidingPane.openPane();
            } else {
                mSlidingPane.closePane();
            }
        } else {
            action = super.onOptionsItemSelected(item);
        }
        return action;
    }

    public void onHomeButtonPressed(View v) {
        // Same toggle as the home item.
        if (!mSlidingPane.isOpen()) {
            mSlidingPane.openPane();
        } else {
            mSlidingPane.closePane();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Download methods">
    @Override
    public void onPostExecute(Response[] responses, int kindOfDownload){
        super.onPostExecute(responses, kindOfDownload);

        // One download kind reruns doInitialSetup, which rebuilds the menu and may replace the
        // placeholder; the other only refreshes the local copy of the module list.
        switch (kindOfDownload){
            case 343633:
                doInitialSetup();
                break;
            case 434849:
                moduleHelper = new ArrayList<>(applicationContext.getModuleHelper());
            break;
            default:
                break;
        }
    }

    private void doInitialSetup() {
        // moduleHelper is copied into a new ArrayList, so the activity keeps its own list until it
        // is refreshed.
        helper = applicationContext.getHelper();
        designHelper = applicationContext.getDesignHelper();
        moduleHelper = new ArrayList<>(applicationContext.getModuleHelper());
        String colorHex = designHelper.getContent().getColors().getBackground();
        // The configured background must be a colour string that Color.parseColor accepts, or it
        // throws IllegalArgumentException.
        findViewById(R.id.container_slidingpane).setBackgroundColor(Color.parseColor(colorHex));
        ArrayList<MenuItems> menuItems = getMenuItems();
        updateMenuFragment(menuItems);

        // Replaces the empty-app placeholder once modules have arrived, preferring the configured
        // start module when it has an id and a known type.
        if (fm.findFragmentByTag("EMPTY") != null && moduleHelper != null && moduleHelper.size() > 0) {

            String startType;
            String startId;
            if (helper.getStart() != null && !TextUtils.isEmpty(helper.getStart().getId()) && mList.getModuleForKey(helper.getStart().getType()) != null){
                startType = helper.getStart().getType();
                startId = helper.getStart().getId();
            }else{
                startType = moduleHelper.get(0).getMod_type();
                startId = moduleHelper.get(0).getId();
            }

            // When ModulesList does not know the first module's type, the lookup throws
            // NullPointerException, which is caught, and the placeholder stays.
            try {
                Fragment f = (Fragment) mList.getModuleForKey(startType).getClazz().newInstance();
                changeDisplayedFragment(f, startId, false);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else if (fm.findFragmentByTag("EMPTY") == null && (moduleHelper == null || moduleHelper.isEmpty())) {
            showEmptyAppFragment();
        }

        // Phones recolour here; tablets decide in onCreate.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            updateActionBar();
        }
    }

    private ArrayList<MenuItems> getMenuItems() {
        ArrayList<MenuItems> mi = new ArrayList<>();
        // Refreshes moduleHelper and builds rows in the same order, which getStartFragment relies
        // on when mapping module index to row.
        moduleHelper = new ArrayList<>(applicationContext.getModuleHelper());
        for (ModuleHelper.Modules item : moduleHelper) {
            mi.add(new MenuItems(item.getIcon().getUrl(), item.getName(), item.getId(), item.getMod_type()));
        }
        return mi;
    }
    //</editor-fold>

    //<editor-fold desc="Navigation">
    @Override
    public void onNavigationDrawerItemSelected(MenuItems currentItem) {
        // Phones navigate later in onPanelClosed; on tablets navigation runs here, right after the
        // close request.
        this.currentItem = currentItem;
        didPushDrawerButton = true;
        if (mSlidingPane != null && !getResources().getBoolean(R.bool.is_tablet)) {
            mSlidingPane.closePane();
        } else if (mSlidingPane != null) {
            mSlidingPane.closePane();
            navigationHappened(currentItem);
            openedPos = mSlidingMenu.getCurrentPos();
        }
    }

    private void navigationHappened(MenuItems currentItem) {

        // A null list is refilled from the application before use.
        if (moduleHelper == null) {
            moduleHelper = new ArrayList<>(applicationContext.getModuleHelper());
        }

        if (!moduleHelper.isEmpty() && currentItem != null) {

            didOpenModule(currentItem.getModuleID(), currentItem.getModuleType());

            // A fragment already tagged with the module id is kept only when no menu tap happened;
            // a tap always builds a new fragment, even for the module already shown.
            if (fm.findFragmentByTag(currentItem.getModuleID()) != null && !didPushDrawerButton) {
                setTopBarTitle(currentTitle);
            } else {
                Class currentFrag = null;
                Fragment f = null;

                try {
                    // An unknown type gives a null lookup, so getClazz throws; it is logged, and
                    // the displayed fragment stays.
                    currentFrag = mList.getModuleForKey(currentItem.getModuleType()).getClazz();
                } catch (NullPointerException npe) {
                    Log.e("MainViewAppSlidingMenu", "Could not find module: '" + currentItem.getModuleType() + "' in <ModulesList>");
                    npe.printStackTrace();
                }

                if (currentFrag != null) {
                    try {
                        f = (Fragment) currentFrag.newInstance();
                        changeDisplayedFragment(f, currentItem.getModuleID(), false);
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The flag is cleared only on this path; with an empty list or a null item it stays
            // set.
            didPushDrawerButton = false;
        }
    }

    @Override
    void changeDisplayedFragment(Fragment fragment, String modId, boolean addBackStack) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (addBackStack) {
            ft.addToBackStack(null);
        } else if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        ft.replace(R.id.container_slidingpane, fragment, modId)
            .commit();
    }

    /**
     * Weak references let detached fragments be collected; cleared entries are skipped, not
     * removed, so the list only grows.
     */
    List<WeakReference<Fragment>> fragList = new ArrayList<WeakReference<Fragment>>();

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        fragList.add(new WeakReference<Fragment>(fragment));
    }

    /**
     * Returns only fragments that are still referenced and visible.
     */
    public List<Fragment> getActiveFragments() {
        ArrayList<Fragment> ret = new ArrayList<Fragment>();
        for(WeakReference<Fragment> ref : fragList) {
            Fragment f = ref.get();
            if(f != null) {
                if(f.isVisible()) {
                    ret.add(f);
                }
            }
        }
        return ret;
    }

    @Override
    public void onBackPressed() {

        // The first visible, added MainFragment may consume back; if it declines, one pop is
        // queued and the loop stops. popBackStack is asynchronous, so with one entry the count
        // below is still 1 and the activity is not finished by this press.
        List<Fragment> fragments = getActiveFragments();

        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);

            if (fragment instanceof MainFragment && fragment.isAdded()) {
                if(((MainFragment) fragment).onBackPressed()){
                    return;
                } else {
                    fm.popBackStack();
                    break;
                }
            }
        }
        if (fm.getBackStackEntryCount() == 0) {
            super.onBackPressed();
        }
    }
    //</editor-fold>
}
