/*
 * Activity that shows modules inside a CarouselSwipeTabsFragment tagged "BASE". On a fresh start
 * doInitialSetup builds that fragment with the current moduleHelper and puts it into
 * swipe_carousel_container. After recreation the fragment is looked up by tag instead. Module
 * changes, the current fragment and back presses are handed to the carousel, while setTopBarTitle
 * and setScreenShotReady do nothing.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.jalvora.id_638564403804898758.ApplicationSpottr;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.CarouselSwipeTabsFragment;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Response;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.modules.MainFragment;

import java.util.ArrayList;

public class MainViewAppSwipeTabs extends MainActivityApplication {

    private int mCurPosition = 0;
    CarouselSwipeTabsFragment carouselSwipeTabsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        applicationContext = (ApplicationSpottr) getApplication();
        helper = applicationContext.getHelper();
        designHelper = applicationContext.getDesignHelper();

        String fileName = getIntent().getStringExtra("dl_url");
        String fromNotificationId =  getIntent().getStringExtra("from_notification");
        String fromNotificationType =  getIntent().getStringExtra("from_notification_type");

        // The FragmentManager restores "BASE" on recreation, so building it again would add a
        // second carousel.
        if ( savedInstanceState == null) {
            doInitialSetup();
        } else {
            carouselSwipeTabsFragment = (CarouselSwipeTabsFragment) getFragmentManager().findFragmentByTag("BASE");
        }
    }

    @Override
    void changeDisplayedFragment(Fragment fragment, String modId, boolean addBackStack) {
        // The carousel's own current fragment and the module id go to the fragment tagged BASE;
        // this needs carouselSwipeTabsFragment set and committed.
        MainFragment f = carouselSwipeTabsFragment.getCurrentFragment();
        getBaseFragment().changeFragmentInside(f, modId);
    }

    private CarouselSwipeTabsFragment getBaseFragment() {
        return (CarouselSwipeTabsFragment) getFragmentManager().findFragmentByTag("BASE");
    }

    private void doInitialSetup() {

        carouselSwipeTabsFragment = new CarouselSwipeTabsFragment();
        // Receives whatever module list is set when setup runs; a later refresh of moduleHelper
        // does not reach it unless setup runs again.
        carouselSwipeTabsFragment.setModuleHelper(moduleHelper);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.swipe_carousel_container, carouselSwipeTabsFragment, "BASE")
                .commit();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.main_swipe_layout;
    }

    public JsonHelper getHelper() {
        return helper;
    }

    public CustomTextView getActionBarTextView() {
        return (CustomTextView) findViewById(R.id.actionbar_title);
    }

    public Fragment getCurrentFragment(String modID) {
        CarouselSwipeTabsFragment f = (CarouselSwipeTabsFragment) getFragmentManager().findFragmentByTag("BASE");
        return f.getCurrentFragment(modID);
    }

    @Override
    void setTopBarTitle(String title) {

    }

    @Override
    String getTopBarTitle() {
        return getActionBarTextView().getText().toString();
    }

    @Override
    public void setScreenShotReady() {

    }

    @Override
    public void onBackPressed() {
        // The carousel returns true to let the activity handle back; false means it handled the
        // press itself.
        if(carouselSwipeTabsFragment.onBackPressed()){
            super.onBackPressed();
        }
    }

    @Override
    public void onPostExecute(Response[] responses, int kindOfDownload){
        super.onPostExecute(responses, kindOfDownload);

        // One download kind rebuilds the carousel, where replace swaps out the old BASE fragment;
        // the other only refreshes the local copy of the module list.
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
}
