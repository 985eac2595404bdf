/*
 * A fragment that shows the entries of a module's JSON "list" array as a scrolling list and opens
 * the module a row points to when it is tapped. onCreate must run first because it supplies
 * designHelper, which onCreateView uses for the divider colour. onCreateView builds the view once
 * and reuses it on later calls. onRedrawView parses the JSON into ListItem, Target and TargetValue
 * objects and sorts them. It turns them into MlistItems for the adapter and records each module
 * target's type in idContentHM. The click listener reads that map to pick the module to download
 * or switch to, and the scroll position is kept in index and topPos across state saves and clicks.
 */
package com.jalvora.id_638564403804898758.modules.mListview;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.ModuleHandler;
import com.jalvora.id_638564403804898758.application.util.ViewId;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.jalvora.id_638564403804898758.modules.ModulesList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MListView extends MainFragment {

    ListView                    mListView;
    LinearLayout                ll;
    MListViewArrayAdapter       adapter;
    JsonHelper.DesignHelper    designHelper;

    /**
     * Maps a target id to its module type. It is filled only for targets whose type equals
     * "module" (case-insensitive), so a row with any other target type gets a null type when
     * onItemClick looks it up. If two entries share an id, the later entry's type wins.
     */
    private HashMap<String,String> idContentHM = new HashMap<>();
    /**
     * A value of -1 means no position has been saved yet, and onCreateView then skips restoring
     * the scroll.
     */
    int                         index   = -1;
    int                         topPos  ;
    View childView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must be set before onCreateView, which reads the foreground colour from it, and
        // onRedrawView refreshes it before building rows.
        designHelper = super.getLayoutHelper();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // save index and top position
        if (mListView != null) {
            // Saving both the row and its pixel offset lets setSelectionFromTop put the same row
            // at the same spot. For example, row 7 scrolled 30px above the top is saved as index 7
            // and topPos -30.
            index = mListView.getFirstVisiblePosition();
            childView = mListView.getChildAt(0);
            topPos = (childView == null) ? 0 : childView.getTop();
        }
        else {
            // Uses 0 rather than -1, so a fragment restored before its list existed still scrolls
            // to the top.
            index = 0;
            topPos = 0;
        }
        outState.putInt("index", index);
        outState.putInt("topPos", topPos);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Build the view only on the first call
        if (ll == null){

            if (!isSwipeTabs()){
                // A retained fragment keeps ll and mListView across configuration changes, which
                // is what lets the else branch reuse them. Swipe tabs skip retaining.
                setRetainInstance(true);
            }

            // Set LinearLayout
            ll = new LinearLayout(getActivity());
            ll.setId(ViewId.generateViewId());
            ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // create listView
            mListView = new ListView(getActivity());
            mListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            ll.addView(mListView);

            // Set divider color based on the item background (foreground) color, slightly darkened
            int dividerColor = Color.parseColor(designHelper.getContent().getColors().getForeground());
            float[] hsv = new float[3];
            Color.colorToHSV(dividerColor, hsv);
            // Scales the HSV value channel by 0.9, so a white foreground gives a light grey
            // divider of roughly 230 per channel.
            hsv[2] *= 0.9f;
            dividerColor = Color.HSVToColor(hsv);
            mListView.setDivider(new ColorDrawable(dividerColor));
            mListView.setDividerHeight(1);

            mListView.setOnItemClickListener(onClickList);

            // retrieve index and top position
            if (savedInstanceState != null) {
                // The saved state is read only on the first build, because a retained instance
                // already keeps these fields in memory.
                index = savedInstanceState.getInt("index");
                topPos = savedInstanceState.getInt("topPos");
            }
        }
        else {
            // remove view from parent
            ViewGroup parent = (ViewGroup) ll.getParent();
            if (parent != null) {
                parent.removeView(ll);
            }
        }

        // set previous position
        if (index != -1)
            mListView.setSelectionFromTop(index, topPos);

        super.onCreateView(inflater, container, savedInstanceState);
        return ll;
    }

    /**
     * Sets up adapter and populates listView
     *
     * @param mlistItems list template for items
     */
    private void setUpAdapter(ArrayList<MlistItems> mlistItems){

        // Only the null assignment depends on the check; a new adapter is always built and set,
        // replacing any previous one.
        if (adapter != null)
            adapter = null;
            adapter = new MListViewArrayAdapter(getActivity(), mlistItems, super.getAppId(), designHelper);
            mListView.setAdapter(adapter);
    }

    /**
     * Parses JSON file to retrieve list items and sort them by name
     *
     * @param moduleClasses JSON file
     * @return list with items retrieved by JSON file
     * @throws JSONException
     */
    private ArrayList<ListItem> getListItems(JSONObject moduleClasses) throws JSONException {
        // getJSONArray throws if "list" is absent. onRedrawView catches that and leaves listItems
        // null, so no adapter is installed.
        JSONArray jsListItems = moduleClasses.getJSONArray("list");
        ArrayList<ListItem> listItems = new ArrayList<>();
        boolean hasTarget;
        Target target;

        for (int i = 0; i < jsListItems.length(); i++){

            JSONObject currentObj = jsListItems.getJSONObject(i);
            // A target counts only when "target" and its "value" are both JSON objects. Anything
            // else, such as a string target or a missing value, gives the item a null target and
            // later an empty id.
            hasTarget = currentObj.has("target") && currentObj.get("target") instanceof JSONObject && currentObj.getJSONObject("target").has("value") && currentObj.getJSONObject("target").get("value") instanceof JSONObject;

            ListItem listItem;
            if (!hasTarget){
                // getString throws for a missing name, description or icon, which aborts the parse
                // of the whole list, not just this entry.
                listItem = new ListItem(currentObj.getString("name"),currentObj.getString("description"),currentObj.getString("icon"),null);
                listItems.add(listItem);
            }
            else {
                JSONObject targetData = currentObj.getJSONObject("target");
                JSONObject targetValueData = targetData.getJSONObject("value");
                TargetValue targetValue = null;
                if (targetValueData != null){
                     targetValue = new TargetValue(targetValueData.getString("mod_type"),targetValueData.getString("name"),targetValueData.getString("id"));
                }

                target = new Target(targetData.getString("type"),targetValue);
                listItem = new ListItem(currentObj.getString("name"),currentObj.getString("description"),currentObj.getString("icon"),target);
                listItems.add(listItem);
            }
        }
        // Sorts by the full lower-cased name. The adapter later re-sorts by first letter only, and
        // because Collections.sort is stable this order survives within each letter.
        Collections.sort(listItems);
        return listItems;
    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData){

        designHelper = super.getLayoutHelper();

        ArrayList<ListItem> listItems = null;
        try {
            listItems = getListItems(moduleData.getModuleClasses());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (listItems != null){
            ArrayList<MlistItems> mlistItems = new ArrayList<>();

            for (ListItem item : listItems){

                String targetId;

                // Rows without a usable target get an empty id, and onItemClick ignores a tap on
                // them.
                if ((item.getTarget() != null) && (item.getTarget().getValue() != null)){
                    targetId = item.getTarget().getValue().getId();
                }
                else {targetId = "";}
                mlistItems.add(new MlistItems(item.getName(),item.getDescription(),item.getIcon(),targetId));

                String type;
                if (item.getTarget() != null)
                    type = item.getTarget().getType();
                else
                    type = null;

                if ((type != null) && (type.equalsIgnoreCase("module") && item.getTarget().getValue() != null)){
                    String modType = item.getTarget().getValue().getType();
                    idContentHM.put(item.getTarget().getValue().getId(), modType);
                    if (!item.getTarget().getValue().getId().equals(this.getTag())){
                    }
                }
            }
            setUpAdapter(mlistItems);
            // This is reached only after a successful parse, so a JSON error leaves the previous
            // adapter in place.
            setScreenShotReady();
        }

    }

    AdapterView.OnItemClickListener onClickList = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // A null result means the module is not available locally, which triggers a download
            // below.
            APSModuleClasses classes =
                    ModuleHandler.getModule(getActivity(), adapter.getItem(position).getId(), getAppId());

            String mListItemID = adapter.getItem(position).getId();
            String type = idContentHM.get(mListItemID);

            // An empty id marks a row without a target, so the tap does nothing.
            if ((mListItemID != null) && (!mListItemID.isEmpty())){
                if (classes == null) {
                    // Execution continues after the download starts, so the type check and the
                    // fragment switch below still run.
                    startModuleDownload(new String[]{mListItemID}, new String[]{type});
                }

                // A row whose module type this app does not know is ignored.
                if ((new ModulesList()).getModuleForKey(type) == null) {
                    return;
                }

                // Save the index and top position
                index = mListView.getFirstVisiblePosition();
                childView = mListView.getChildAt(0);
                topPos = (childView == null) ? 0 : childView.getTop();

                switchFragmentInContainer(mListItemID, type);
            }
        }
    };

    //
    // Other Classes
    //

    /**
     * Represents the items displayed in the list
     */
    private class ListItem implements Comparable<ListItem>{

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getIcon() {
            return icon;
        }

        public Target getTarget() {
            return target;
        }

        String name;
        String description;
        String icon;
        Target target;

        private ListItem(String name, String description, String icon, Target target) {
            this.name = name;
            this.description = description;
            this.icon = icon;
            this.target = target;
        }

        @Override
        public int compareTo(ListItem another) {
            // Compares whole names case-insensitively; lower-casing uses the default locale.
            String sAnother = another.getName().toLowerCase();
            return this.getName().toLowerCase().compareTo(sAnother);
        }
    }

    private class Target {


        public String getType() {
            return type;
        }

        public TargetValue getValue() {
            return value;
        }

        String type;
        TargetValue value;

        private Target(String type, TargetValue value) {
            this.type = type;
            this.value = value;
        }
    }

    private class TargetValue {

        String name;
        String modType;
        String id;

        /**
         * The parameter order (modType, name, id) matches the call that reads "mod_type", "name"
         * and "id".
         */
        private TargetValue(String modType, String name, String id){

            this.modType = modType;
            this.name = name;
            this.id = id;
        }

        public String getType(){
            return modType;
        }
        public String getId() {return id;}
    }
}
