/*
 * Builds a three-column grid menu of the app's modules, styled by the application's design data.
 * An optional logo header and an orientation-specific background image are included. Tapping a
 * cell creates the fragment class registered for that module type and switches to it. The fragment
 * retains its instance and reuses its root view, so the grid, adapter and saved scroll position
 * outlive recreation of the view. doInitialSetup rebuilds the background, header and adapter on
 * every onCreateView.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes.supporting;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvora.id_638564403804898758.ApplicationSpottr;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.ModuleHelper;
import com.jalvora.id_638564403804898758.application.util.ScreenSize;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.jalvora.id_638564403804898758.modules.ModulesList;

import java.util.ArrayList;

public class GridViewFragment extends MainFragment {
    private static final String TAG = GridViewFragment.class.toString();
    private JsonHelper appInfoHelper;
    private ApplicationSpottr applicationContext ;
    private JsonHelper.DesignHelper designHelper;
    private HeaderGridView gridView;
    private View rootView;
    private FrameLayout flViewHolder;
    private final ModulesList modulesList = new ModulesList();
    GridViewNavigationAdapter adapter;

    /**
     * First visible grid position and its top offset, filled in by onSaveInstanceState. An index
     * of -1 means nothing has been saved, so no scroll is restored.
     */
    int index = -1;
    int topPos;
    View childView;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        designHelper = getLayoutHelper();
        applicationContext = (ApplicationSpottr) getActivity().getApplicationContext();
        appInfoHelper = applicationContext.getHelper();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With the instance retained, these fields and rootView survive a configuration change,
        // which lets the saved scroll position be restored from fields.
        setRetainInstance(true);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.application_fragment_main, container, false);
            flViewHolder = (FrameLayout) rootView.findViewById(R.id.frameLayoutMain);
            flViewHolder.setForegroundGravity(Gravity.CENTER);

            gridView = new HeaderGridView(getActivity());

            gridView.setFastScrollEnabled(false);
            gridView.setVerticalScrollBarEnabled(false);
            gridView.setNumColumns(3);

            flViewHolder.addView(gridView);
        } else {
            // A reused root view may still be attached to its previous parent. It is detached so
            // the container can add it again without an error.
            ViewGroup parentView = (ViewGroup) rootView.getParent();
            if (parentView != null) {
                parentView.removeView(rootView);
            }
        }

        gridView.setPadding(Units.dpToPx(getActivity(),15), 0, Units.dpToPx(getActivity(),15), 0);
        gridView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        doInitialSetup();

        // On Lollipop and later, the pixel offset of the first visible cell is restored as well.
        // Older versions only scroll that item into view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && index != -1) {
            gridView.setSelectionFromTop(index, topPos);
        } else if (index != -1){
            gridView.setSelection(index);
        }

            return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(gridView != null)
            gridView.refreshDrawableState();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(gridView != null) {
            // getChildAt(0) is the first visible child, so its top gives the scroll offset of the
            // first visible position within the grid.
            index = gridView.getFirstVisiblePosition();
            childView = gridView.getChildAt(0);
            topPos = (childView == null) ? 0 : childView.getTop();
        } else {
            index = 0;
            topPos = 0;
        }

        outState.putInt("index", index);
        outState.putInt("topPos", topPos);

        super.onSaveInstanceState(outState);
    }

    APSImageView imageViewLogo;
    private View getHeaderView(String logoUrl) {
        imageViewLogo = new APSImageView(getActivity());
        imageViewLogo.setClickable(false);
        imageViewLogo.setFocusable(false);

        // The header is a quarter of the screen height, for example 480 px on a 1920 px tall
        // screen.
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (Units.getScreenSize(getActivity()).getY() / 4));
        imageViewLogo.setPadding(0, Units.dpToPx(getActivity(),12), 0, 0);
        imageViewLogo.setLayoutParams(headerParams);
        imageViewLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);

        ASBmpHandler.Builder bmpBuilder = new ASBmpHandler.Builder(getActivity(), appInfoHelper.getId());
        bmpBuilder.intoImageView(imageViewLogo)
                .setImageScaling(ASBMP.FIT_WIDTH)
                .withDimensions((Units.getScreenSize(getActivity()).getY() / 4))
                .withUrl(logoUrl)
                .build();

        return imageViewLogo;
    }

    private void doInitialSetup() {

        // The design is reloaded from the application each time, replacing the value set in
        // onCreate.
        designHelper = applicationContext.getDesignHelper();

        //Background
        JsonHelper.MenuBackground backgroundHelper = designHelper.getMenu().getBackground_image();

        APSImageView imageViewBG = (APSImageView) flViewHolder.findViewById(R.id.imageview_gridview_background);

        // The background is cleared when no background data exists or both the portrait and
        // landscape URLs are null or empty.
        if(backgroundHelper == null || ((backgroundHelper.getPortrait().getUrl() == null || backgroundHelper.getPortrait().getUrl().isEmpty()) && (backgroundHelper.getLandscape().getUrl() == null || backgroundHelper.getLandscape().getUrl().isEmpty()))) {
            imageViewBG.setImageDrawable(null);
        } else {
            ScreenSize screenSize = Units.getScreenSize(getActivity());
            int widthDP = Units.pxToDp(getActivity(), screenSize.getX());
            int heightDP = Units.pxToDp(getActivity(), screenSize.getY());

            String backgroundUrl = "";
            // Orientation is judged by comparing dp sizes. For example, 731 by 411 dp counts as
            // landscape and uses the landscape URL, while a square or taller screen uses the
            // portrait URL.
            if(widthDP > heightDP) {
                backgroundUrl = backgroundHelper.getLandscape().getUrl();
            } else {
                backgroundUrl = backgroundHelper.getPortrait().getUrl();
            }

            // The chosen orientation's URL can still be empty even when the other one is set, so
            // it is checked again.
            if(backgroundUrl == null || backgroundUrl.isEmpty()) {
                imageViewBG.setImageDrawable(null);
            } else {
                ASBmpHandler.Builder bmpBackgroundBuilder = new ASBmpHandler.Builder(getActivity(), appInfoHelper.getId());
                bmpBackgroundBuilder.intoImageView(imageViewBG)
                        .setImageScaling(ASBMP.FILL_WIDTH_HEIGHT)
                        .withDimensions(widthDP, heightDP)
                        .withUrl(backgroundUrl)
                        .build();
            }
        }

        flViewHolder.setBackgroundColor(Color.parseColor(designHelper.getMenu().getColors().getBackground()));

        // Grid
        gridView.setVerticalSpacing(Units.dpToPx(getActivity(), 12));

        // Logo/Header img
        String logoUrl = designHelper.getMenu().getLogo().getUrl();

        // Any previous adapter is emptied and replaced, because this method runs again whenever
        // the view is created.
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }

        adapter = new GridViewNavigationAdapter(getActivity(),
                        getMenuItems(), appInfoHelper.getId(), designHelper.getMenu());

        // The old logo header is removed before a new one is added, so repeated setups never stack
        // headers.
        if(gridView.getHeaderViewCount() > 0)
            gridView.removeHeaderView(imageViewLogo);

        if (logoUrl != null && !logoUrl.isEmpty() && gridView.getHeaderViewCount() < 1)
            gridView.addHeaderView(getHeaderView(logoUrl), null, false);

        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(onClickListener);
    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {

    }


    /**
     * Makes a copy of the application's module list and maps each entry, in order, to a MenuItems
     * holding its icon URL, name, id and module type.
     */
    private ArrayList<MenuItems> getMenuItems() {
        ArrayList<MenuItems> menuItems = new ArrayList<MenuItems>();

        ArrayList<ModuleHelper.Modules> moduleHelper = new ArrayList<ModuleHelper.Modules>(applicationContext.getModuleHelper());
        for (ModuleHelper.Modules item : moduleHelper) {
            menuItems.add(new MenuItems(item.getIcon().getUrl(), item.getName(), item.getId(), item.getMod_type()));
        }

        return menuItems;
    }

    AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            Class<?> currentFrag = null;
            // The cell's MenuItems comes from the grid's adapter, and its module type selects the
            // fragment class.
            MenuItems currentItem = (MenuItems) adapterView.getAdapter().getItem(pos);

            if (currentItem != null) {
                try {
                    // If getModuleForKey yields nothing for this type, the NullPointerException is
                    // logged and currentFrag stays null, so the tap does nothing.
                    currentFrag = modulesList.getModuleForKey(currentItem.getModuleType()).getClazz();
                } catch (NullPointerException e) {
                    Log.e(TAG, "Could not find module: '" + currentItem.getModuleType() + "' in <ModulesList>");
                    e.printStackTrace();
                }

                if (currentFrag != null) {
                    try {
                        // newInstance needs a public no-argument constructor. If creation fails,
                        // the stack trace is printed and no switch happens.
                        Fragment f = (Fragment) currentFrag.newInstance();
                        switchFragmentInContainer(f, currentItem.getModuleID(), true);
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

}
