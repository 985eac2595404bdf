package com.jalvora.id_638564403804898758.modules.mrcap.says;

import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Util;
import com.jalvora.id_638564403804898758.modules.GenericContentFragment;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.jalvora.id_638564403804898758.modules.mrcap.MrCapListRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of items; opening one shows it in a generic content page, and Back jumps to the "base"
 * entry.
 */
public class MMRCapSays extends MainFragment {
	
	/*
	 * Holds all the necessary design attributes 
	 * i.e.: the background, font and color for text, etc
	 */
	JsonHelper.Content designHelper;
	
	LinearLayout ll;
	ListView mListView;

	
	/*
	 * OnItemClickListener event, listens to items click of listView object
	 */
	OnItemClickListener onClickList = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			
			MMrCapSaysListItems item = (MMrCapSaysListItems) adapterView.getAdapter()
					.getItem(position);
			
			GenericContentFragment fragment = new GenericContentFragment();

			String html = item.getHtml();

			html = "<h1>" + item.getTitle() + "</h1>" + "<img src=\"" + item.getImageURL()
					+ "\"/>" + html;
			
			Bundle args = new Bundle();
			
			args.putString("html", html);
			args.putString("title", item.getTitle());
		
			fragment.setArguments(args);

			// Uses a fixed tag and adds to the back stack.
			switchFragmentInContainer(fragment, "serviceStuff", true);

		}
	};
	
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		designHelper = super.getLayoutHelper().getContent();
	}


	/*
	 * (non-Javadoc)
	 * @see com.jalvora.id_638564403804898758.modules.MainFragment#onCreateView
	 * (android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View  onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The instance is retained across configuration changes, but onDestroyView lets go of ll
		// and mListView, so each new view is built with the current activity.
		setRetainInstance(true);
	
			// First layout on which all others will be placed
		if (ll == null) {
			ll = new LinearLayout(getActivity());

			ll.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			ll.setOrientation(LinearLayout.VERTICAL);

			//// listview of offers
			mListView = new ListView(getActivity());
			mListView.setDivider(null);
			mListView.setBackgroundColor(Color.parseColor(designHelper.getColors().getBackground()));
			mListView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// ////////add new Layouts///////////
			ll.addView(mListView);
			// ////////add listener//////////
			mListView.setOnItemClickListener(onClickList);
		}else{
			// The retained view may still be attached to the old container; it is removed so it
			// can be added again.
			ViewGroup parent = (ViewGroup) ll.getParent();
			
			if(parent != null){
				parent.removeView(ll);
			}
		}
		
		

		super.onCreateView(inflater, container, savedInstanceState);
		return ll;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroyView() {
		// The retained instance outlives the activity; its views must not, so they are built anew.
		ll = null;
		mListView = null;
		super.onDestroyView();
	}

	@Override
	public void onRedrawView(APSModuleClasses moduleData) {
		if (moduleData == null) return;
		ArrayList<MMrCapSaysListItems> items = new ArrayList<MMrCapSaysListItems>();
		try {
			JSONArray offers = moduleData.getModuleClasses().getJSONArray("offer");
			for (int i = 0; i < offers.length(); i++) {
				JSONObject offer = offers.getJSONObject(i);
				MMrCapSaysListItems item = new MMrCapSaysListItems();
				item.title = offer.optString("title");
				item.imageURL = offer.optString("image");
				item.html = offer.optString("html");
				// An item without a date is given the oldest one, so it sorts last.
				item.createdAt = Util.isoStringToDateInstance(offer.optString("created_at"));
				if (item.createdAt == null) item.createdAt = new Date(0);
				items.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Collections.sort(items);
		final String appId = getAppId();
		mListView.setAdapter(new ArrayAdapter<MMrCapSaysListItems>(getActivity(), 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				MMrCapSaysListItems item = getItem(position);
				return MrCapListRow.getView(getContext(), convertView, designHelper, appId,
						item.getTitle(), item.getImageURL(), item.getCreated());
			}
		});
		setScreenShotReady();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.jalvora.id_638564403804898758.modules.MainFragment#onBackPressed()
	 */
	@Override
	public boolean onBackPressed() {
		
		FragmentManager fragmentManager = getActivity().getFragmentManager();
		// Pops every entry above "base", leaving "base" itself in place because the flag is 0; if
		// no such entry exists, nothing is popped.
		fragmentManager.popBackStack("base", 0);
		
		// Always reports Back as handled.
		return true;
	}

}
