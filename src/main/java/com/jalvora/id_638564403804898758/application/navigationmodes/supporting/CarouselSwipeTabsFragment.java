/*
 * Shows modules as swipeable pages in a ViewPagerSwipeTabs, with a TabLayout above it kept in
 * step. onCreateView inflates the layout, creates the pager adapter on the child fragment manager
 * and reads the design helper from the hosting MainViewAppSwipeTabs activity. onActivityCreated
 * then styles the tabs and the action bar, hands the module list to the adapter and links the tabs
 * to the pager. From then on, a tab selection scrolls the pager, and a page change redraws that
 * page's fragment and records it as current for the back-press and current-fragment queries.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes.supporting;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSwipeTabs;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.ModuleHandler;
import com.jalvora.id_638564403804898758.application.util.ModuleHelper;
import com.jalvora.id_638564403804898758.modules.MainFragment;

import java.util.ArrayList;

public class CarouselSwipeTabsFragment extends Fragment {

    JsonHelper helper;
    JsonHelper.DesignHelper designHelper;
    TabLayout tabLayout;
    private ViewPagerSwipeTabs mViewPagerSwipeTabs;
    private SwipeTabPagerAdapter swipeTabPagerAdapter;
    /**
     * Index of the last page reported by onPageSelected. It starts at 0, so the first page counts
     * as current before any swipe.
     */
    int mCurPosition = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.swipe_carousel_layout, container, false);

        mViewPagerSwipeTabs = (ViewPagerSwipeTabs) rootView.findViewById(R.id.mainSwipeLayoutViewPager);
        // Built on the child fragment manager so the page fragments are nested in this fragment.
        swipeTabPagerAdapter = new SwipeTabPagerAdapter(getChildFragmentManager(), getActivity());

        tabLayout = (TabLayout) rootView.findViewById(R.id.mainTabLayout);
        // The cast requires the hosting activity to be a MainViewAppSwipeTabs.
        helper = ((MainViewAppSwipeTabs) getActivity()).getHelper();
        designHelper = helper.getDesign();

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setColors();
    }

    private void setColors(){
        // Color.parseColor throws IllegalArgumentException if the design supplies a colour string
        // it cannot parse.
        tabLayout.setBackgroundColor(Color.parseColor(designHelper.getMenu().getColors().getBackground()));

        tabLayout.setTabFont(getActivity(),swipeTabPagerAdapter, designHelper.getMenu().getFonts().getText().getName(), designHelper.getMenu().getFonts().getText().getSize());

        tabLayout.setTabTextColors(Color.parseColor(designHelper.getMenu().getColors().getText()), Color.parseColor(designHelper.getMenu().getColors().getText_selected()));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(designHelper.getMenu().getColors().getText_selected()));

        tabLayout.setOnTabSelectedListener(tabSelectedListener);

        //Set Adapter
        if(swipeTabPagerAdapter == null){
            swipeTabPagerAdapter = new SwipeTabPagerAdapter(getFragmentManager(), getActivity());
        }
        // setModuleHelper must have been called before onActivityCreated. The adapter's pages and
        // updateFragmentAtPosition both index this list.
        swipeTabPagerAdapter.setModules(moduleHelper);
        mViewPagerSwipeTabs.setAdapter(swipeTabPagerAdapter);
        mViewPagerSwipeTabs.addOnPageChangeListener(onPageChangeListener);

        // Set tabLayout
        tabLayout.setupWithViewPager(mViewPagerSwipeTabs);

        ((MainViewAppSwipeTabs)getActivity()).getActionBarTextView().setFontStyle(designHelper.getContent().getFonts().getTopbar().getName());
        ((MainViewAppSwipeTabs)getActivity()).getActionBarTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getTopbar().getSize());
        ((MainViewAppSwipeTabs)getActivity()).getActionBarTextView().setText(helper.getName());

    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageSelected(int position) {
            updateFragmentAtPosition(position);
            mCurPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Only a selection has an effect: it moves the pager, and the pager's page-change listener
     * then does the redraw.
     */
    android.support.design.widget.TabLayout.OnTabSelectedListener tabSelectedListener = new android.support.design.widget.TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(android.support.design.widget.TabLayout.Tab tab) {
            // The true flag makes the pager scroll smoothly to the page instead of jumping to it.
            mViewPagerSwipeTabs.setCurrentItem(tab.getPosition(), true);
        }

        @Override
        public void onTabUnselected(android.support.design.widget.TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(android.support.design.widget.TabLayout.Tab tab) {

        }
    };

    ArrayList<ModuleHelper.Modules> moduleHelper;

    public void setModuleHelper(ArrayList<ModuleHelper.Modules> moduleHelper){
        this.moduleHelper = moduleHelper;
    }

    /**
     * Returns the current page only if its module id matches. For example, if the current page
     * holds "a" and modID is "b", the result is null.
     */
    public Fragment getCurrentFragment(String modID) {
        MainFragment fragment = swipeTabPagerAdapter.getFragment(mCurPosition);
        return (fragment == null) ? null : (fragment.getModID().equals(modID) ? fragment : null);
    }

    public MainFragment getCurrentFragment() {
        return swipeTabPagerAdapter.getFragment(mCurPosition);
    }

    private void updateFragmentAtPosition(int position) {
        // Looks up the module for this page, loads its module data through ModuleHandler and
        // passes it to the page's fragment. Nothing is redrawn if the adapter has no fragment yet.
        ModuleHelper.Modules module = moduleHelper.get(position);
        APSModuleClasses moduleClasses = ModuleHandler.getModule(getActivity(), module.getId(), module.getApp_id());
        MainFragment fragment = swipeTabPagerAdapter.getFragment(position);

        if (fragment != null)
            fragment.onRedrawView(moduleClasses);
    }

    public void changeFragmentInside(Fragment fragment, String modID) {
        getChildFragmentManager();
    }

    public boolean onBackPressed () {
        // Forwards the press to the current page's fragment and returns false when that page has
        // no fragment.
        OnBackPressSwipeTabsListener currentFragment = swipeTabPagerAdapter.getFragment(mCurPosition);
        return (currentFragment != null) ? currentFragment.onBackPressed() : false;
    }

}
