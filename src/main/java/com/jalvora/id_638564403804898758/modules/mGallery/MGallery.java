/*
 * Shows a module's gallery as a three-column grid of thumbnails and opens a full-screen pager at
 * the tapped entry. onCreateView builds the frame and the grid, and it must run before
 * onRedrawView because initializeGallery sets the adapter on gv. Each redraw with module data
 * parses the "gallery" array into MGalleryItems, keeps the array's text in
 * serializedJsonForGallery and swaps in a new MGalleryGridViewArrayAdapter. A tap hands that saved
 * text and the tapped position to MGalleryImageViewer, which parses the array again.
 */
package com.jalvora.id_638564403804898758.modules.mGallery;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.ViewId;
import com.jalvora.id_638564403804898758.modules.MainFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MGallery extends MainFragment {
    /**
     * Null until a parse succeeds; afterwards it holds the whole gallery array as text and is the
     * only data the viewer receives.
     */
    private String serializedJsonForGallery;
    GridView gv;
    JsonHelper.DesignHelper helper;
    MGalleryGridViewArrayAdapter adapter;

    public MGallery() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = super.getLayoutHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        int gvSpacing = (int) (5 * scale + 0.5f);

        FrameLayout fl = new FrameLayout(getActivity());
        fl.setId(ViewId.generateViewId());
        ViewGroup.LayoutParams flParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        fl.setLayoutParams(flParams);

        gv = new GridView(getActivity());
        FrameLayout.LayoutParams gvLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        gv.setLayoutParams(gvLayoutParams);

        gv.setNumColumns(3);
        gv.setVerticalSpacing(gvSpacing);
        gv.setHorizontalSpacing(gvSpacing);
        gv.setGravity(Gravity.CENTER_HORIZONTAL);
        // Requests a quarter of the screen size's X value per column, but STRETCH_COLUMN_WIDTH
        // then widens the three columns to share the row's leftover space.
        gv.setColumnWidth(Units.getScreenSize(getActivity()).getX() / 4);
        gv.setDrawSelectorOnTop(true);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        fl.addView(gv);

        gv.setOnItemClickListener(onGridViewClick);
        // The superclass result is ignored, and this fragment's own frame is what gets returned.
        super.onCreateView(inflater, container, savedInstanceState);

        return fl;
    }

    AdapterView.OnItemClickListener onGridViewClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                long l) {
            MGalleryImageViewer mGalleryImageViewer = MGalleryImageViewer
                    .newInstance();
            Bundle bundle = new Bundle();
            // pos works as an index into this array because initializeGallery adds exactly one
            // item per array entry, in array order.
            bundle.putString("gallery_json", serializedJsonForGallery);
            bundle.putInt("arg_to_open", pos);
            mGalleryImageViewer.setArguments(bundle);
            switchFragmentInContainer(mGalleryImageViewer, getTag(), true);
        }
    };

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        // Null module data empties the grid and drops the adapter, so the next redraw sets a new
        // one.
        if (moduleData == null) {
            if (adapter != null) {
                adapter.clear();
                adapter = null;
            }
        } else {
            try {
                // A JSONException is only logged, so the old adapter and saved text stay in place,
                // while setScreenShotReady below still runs.
                initializeGallery(moduleData.getModuleClasses());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setScreenShotReady();
        }

    }
    /**
     * Each entry must have "thumb", "name" and "description", and a single missing key throws,
     * aborting the whole rebuild. Entries with a non-empty "images" array use the images
     * constructor. Entries whose "images" array is empty, or that have no "images" key, use "src"
     * instead.
     */
    private void initializeGallery(JSONObject moduleClasses) throws JSONException {

        ArrayList<MGalleryItems> mListItems = new ArrayList<MGalleryItems>();

        JSONArray imageData = moduleClasses.getJSONArray("gallery");
        for (int i = 0; i < imageData.length(); i++) {
            JSONObject currentImage = imageData.getJSONObject(i);
            String thumb = currentImage.getString("thumb");
            String name = currentImage.getString("name");
            String description = currentImage.getString("description");
            if (currentImage.has("images")) { //new json form
                if (currentImage.getJSONArray("images").length() > 0) {
                    JSONArray images = currentImage.getJSONArray("images");
                    mListItems.add(new MGalleryItems(thumb, images, name, description));
                } else {
                    String src = currentImage.getString("src");
                    mListItems.add(new MGalleryItems(src, thumb, name, description));
                }
            } else {// old json - backwards compatibility
                String src = currentImage.getString("src");
                mListItems.add(new MGalleryItems(src, thumb, name, description));
            }
        }
        // Saved only after every entry parsed, so a failed parse leaves the previous text for the
        // viewer.
        serializedJsonForGallery = imageData.toString();
        // The old adapter is emptied before a fresh one replaces it, rather than reused.
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }

        adapter = new MGalleryGridViewArrayAdapter(getActivity(), mListItems,
                getAppId());

        gv.setAdapter(adapter);
        // On a successful redraw this runs once here and again in onRedrawView.
        setScreenShotReady();
    }
}
