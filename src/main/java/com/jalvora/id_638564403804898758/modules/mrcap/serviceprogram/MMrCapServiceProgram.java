/*
 * Shows the module's service entries as a list, newest first, and opens a detail page when an
 * entry is tapped. onCreate fetches the design helper. onCreateView uses that helper for colors
 * and builds the ListView that onRedrawView later fills, so a redraw assumes the view already
 * exists. onRedrawView turns the "service" JSON array into ServiceListItems and hands row drawing
 * to MrCapListRow. The click listener builds an HTML page from the tapped item and passes it to a
 * GenericContentFragment.
 */
package com.jalvora.id_638564403804898758.modules.mrcap.serviceprogram;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.modules.GenericContentFragment;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.jalvora.id_638564403804898758.modules.mrcap.MrCapListRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMrCapServiceProgram extends MainFragment {

    /**
     * Set in onCreate and read later by onCreateView and by the row adapter, so it must be
     * assigned before the view is built.
     */
    JsonHelper.DesignHelper designHelper;
    ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        designHelper = super.getLayoutHelper();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Kept in a field because onRedrawView sets its adapter after the view exists.
        mListView = new ListView(getActivity());
        mListView.setDivider(null);
        // Color.parseColor throws IllegalArgumentException when the configured background string
        // is not a color it understands.
        mListView.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getBackground()));
        mListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ll.addView(mListView);

        mListView.setOnItemClickListener(onClickList);

        // The superclass result is discarded; the LinearLayout built here is the fragment's view.
        super.onCreateView(inflater, container, savedInstanceState);
        return ll;

    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        // A null module leaves whatever list is already shown unchanged.
        if (moduleData == null) return;
        ArrayList<JSONObject> services = new ArrayList<JSONObject>();
        try {
            // If "service" is missing or an element is not an object, the JSONException is only
            // logged, and any entries parsed before it are still sorted and shown.
            JSONArray array = moduleData.getModuleClasses().getJSONArray("service");
            for (int i = 0; i < array.length(); i++) {
                services.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // ServiceListItems has no date, so the entries are sorted before they become items,
        // newest first. ISO 8601 dates in one format sort as text.
        Collections.sort(services, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // Comparing b to a reverses the natural string order, so the lexically larger
                // created_at value comes first.
                return b.optString("created_at").compareTo(a.optString("created_at"));
            }
        });
        ArrayList<ServiceListItems> items = new ArrayList<ServiceListItems>();
        for (JSONObject service : services) {
            ServiceListItems item = new ServiceListItems();
            // optString never yields null for a missing key, so the getters used by the rows and
            // the detail page do not return null.
            item.title = service.optString("title");
            item.imageURL = service.optString("image");
            item.html = service.optString("html");
            items.add(item);
        }
        final String appId = getAppId();
        // The layout resource 0 is never inflated, because getView is overridden and builds each
        // row itself.
        mListView.setAdapter(new ArrayAdapter<ServiceListItems>(getActivity(), 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ServiceListItems item = getItem(position);
                // convertView is passed on so MrCapListRow can reuse recycled rows.
                return MrCapListRow.getView(getContext(), convertView, designHelper.getContent(), appId,
                        item.getTitle(), item.getImageURL(), null);
            }
        });
        setScreenShotReady();
    }

    AdapterView.OnItemClickListener onClickList = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            ServiceListItems item = (ServiceListItems) parent.getAdapter().getItem(position);
            GenericContentFragment fragment = new GenericContentFragment();
            String html = item.getHtml();
            // The detail page gets a heading and an image before the entry's own markup. For
            // example, title "Oil", image "a.png" and html "<p>x</p>" give "<h1>Oil</h1><img
            // src="a.png"/><p>x</p>".
            html = "<h1>" + item.getTitle() + "</h1><img src=\""+ item.getImageURL() +"\"/>" + html;
            Bundle args = new Bundle();
            args.putString("html", html);
            args.putString("title", item.getTitle());
            fragment.setArguments(args);
            switchFragmentInContainer(fragment, "serviceStuff", true);
        }
    };
}
