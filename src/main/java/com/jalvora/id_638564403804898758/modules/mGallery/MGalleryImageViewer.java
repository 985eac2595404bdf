/*
 * Shows the gallery full screen as swipeable pages, starting at the entry tapped in the grid.
 * onCreate rebuilds the item list from the "gallery_json" argument using the same rules as
 * MGallery. onCreateView creates the pager, sizes SectionsPagerAdapter to that list and jumps to
 * "arg_to_open". Each page is a PlaceholderFragment holding one position and one URL, shown in a
 * TouchImageView under a wheel that hides once the image view turns visible. onRedrawView does
 * nothing, so the viewer's data comes only from its arguments.
 */
package com.jalvora.id_638564403804898758.modules.mGallery;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.ImagesHelper;
import com.jalvora.id_638564403804898758.application.util.ScreenSize;
import com.jalvora.id_638564403804898758.application.util.TouchImageView;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.ViewId;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_638564403804898758.graphics.LoadingView;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MGalleryImageViewer extends MainFragment {
    SectionsPagerAdapter mSectionsPagerAdapter;

    MGalleryCustomViewPager mViewPager;
    private ArrayList<MGalleryItems> mListItems;

    public static MGalleryImageViewer newInstance() {
        return new MGalleryImageViewer();
    }

    public MGalleryImageViewer() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get json
        String jsonString = getArguments().getString("gallery_json");
        //populate arrays
        mListItems = new ArrayList<MGalleryItems>();
        JSONArray jsonArray;
        try {
            // On a parse failure the exception is only logged, and the list keeps whatever entries
            // came before it, possibly none, which gives a pager with no pages.
            jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                //old json compatibility
                if (obj.has("images")) { //new json form
                    if (obj.getJSONArray("images").length() > 0) {
                        // This branching mirrors MGallery.initializeGallery, so each page index
                        // lines up with the grid position passed in "arg_to_open".
                        mListItems.add(new MGalleryItems(obj.getString("thumb"), obj.getJSONArray("images"), obj.getString("name"), obj.getString("description")));
                    } else {
                        mListItems.add(new MGalleryItems(obj.getString("src"), obj.getString("thumb"), obj.getString("name"), obj.getString("description")));
                    }
                } else { //old json form
                    mListItems.add(new MGalleryItems(obj.getString("src"), obj.getString("thumb"), obj.getString("name"), obj.getString("description")));
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mViewPager = new MGalleryCustomViewPager(getActivity());
        mViewPager.setId(ViewId.generateViewId());
        mViewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ll.addView(mViewPager);
        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getActivity().getFragmentManager());
        // Must be set before setAdapter, because the count defaults to 3 and the pager would
        // otherwise ask for three pages whatever the list size.
        mSectionsPagerAdapter.setCount(mListItems.size());
        mSectionsPagerAdapter.setListItems(mListItems);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(getArguments().getInt("arg_to_open"));
        return ll;
    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {

    }

    /**
     * Inner rather than static, because getItem reads the enclosing fragment's activity to get the
     * screen size.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<MGalleryItems> mListItems;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setListItems(ArrayList<MGalleryItems> mListItems) {
            this.mListItems = mListItems;
        }

        @Override
        public Fragment getItem(int position) {
            PlaceholderFragment f;
            // Items with an images array get a URL that ImagesHelper picks for the full screen
            // size. Other items use their src URL, and unlike the grid the thumb is never used
            // here.
            if (mListItems.get(position).getImages() != null) {
                ImagesHelper imagesHelper = new ImagesHelper();
                ScreenSize screenSize = Units.getScreenSize(getActivity());
                String url = imagesHelper.getAppropriateURL(screenSize.getX(), screenSize.getY(), mListItems.get(position).getImages(), false);
                f = PlaceholderFragment.newInstance(position, url);
            } else {
                f = PlaceholderFragment.newInstance(position, mListItems.get(position).getImageURL());
            }
            return f;
        }

        /**
         * Placeholder default that setCount overrides with the real list size.
         */
        private int count = 3;

        public void setCount(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages carry no titles.
            return null;
        }
    }


    /**
     * Static and fed only through arguments, so the framework can recreate it with the no-argument
     * constructor.
     */
    public static class PlaceholderFragment extends MainFragment {
        private String imgURI;
        private int pos;

        public PlaceholderFragment() {
        }

        public static PlaceholderFragment newInstance(int sectionNumber,
                                                      String imageURI) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putString("image_uri", imageURI);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onRedrawView(APSModuleClasses moduleData) {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // GET ARGUMENTS
            pos = getArguments().getInt("section_number");
            imgURI = getArguments().getString("image_uri");

            FrameLayout rootView = new FrameLayout(getActivity());
            rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            // The page background comes from the layout helper, while the wheel's colors below
            // come from getHelper().getDesign().
            rootView.setBackgroundColor(Color.parseColor(getLayoutHelper().getContent().getColors().getBackground()));

            TouchImageView img = new TouchImageView(getActivity());
            img.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            rootView.addView(img);

            // The same foreground color is also applied again as the bar color on the next line.
            final ProgressWheel progressWheel = LoadingView.getLoadingView(getActivity(), Color.parseColor(getHelper().getDesign().getContent().getColors().getForeground()));
            progressWheel.setBarColor(Color.parseColor(getHelper().getDesign().getContent().getColors().getForeground()));
            // The wheel fills the page and is centered, and because it is added after the image it
            // covers it until hidden.
            FrameLayout.LayoutParams layoutParamsWheel = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParamsWheel.gravity=Gravity.CENTER;
            progressWheel.setLayoutParams(layoutParamsWheel);
            rootView.addView(progressWheel);

            // Hides the wheel once the image view reports it became visible, which signals the
            // bitmap is shown.
            img.setOnVisibilityChangedListener(new APSImageView.OnVisibilityChangedListener() {
                @Override
                public void visibilityChanged(int visibility) {
                    if (visibility == View.VISIBLE) {
                        progressWheel.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // The screen size's X value converted to dp, which is the width the FIT_WIDTH load
            // below targets.
            int width = Units.pxToDp(getActivity(),Units.getScreenSize(getActivity()).getX());
            ASBmpHandler.Builder bmpBuilder = new ASBmpHandler.Builder(getActivity(), getAppId())
                    .intoImageView(img)
                    .setImageScaling(ASBMP.FIT_WIDTH)
                    .withUrl(imgURI)
                    .withDimensions(width);
            bmpBuilder.build();
            return rootView;
        }
    }
}
