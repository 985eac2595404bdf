package com.jalvora.id_638564403804898758.modules.mrcap.news;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * News list whose instance is kept across recreation and whose scroll position is restored when
 * returning from an article; the view itself is built anew each time.
 */
public class MMrCapNews extends MainFragment {

	/*
	 * Holds all the necessary design attributes
	 * i.e.: the background, font and color for text, etc
	 */
	JsonHelper.Content designHelperContent;

	LinearLayout ll;
	ListView mListView;
	
	/*
	 * Stores the position of the first item visible in the listView  
	 */
	int index = -1;
	
	/*
	 * Stores the offset in pixels from the top of the listView  
	 */
	int topPos;
	
	/*
	 * View of the first child in the listView, 
	 * used to store the offset information 
	 */
	View childView;
	
	/*
	 * OnItemClickListener event, listens to items click of listView object  
	 */
	OnItemClickListener onClickList = new OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {


			MrCapNewsListItems item = (MrCapNewsListItems) adapterView.getAdapter()
					.getItem(position);
			
			GenericContentFragment fragment = new GenericContentFragment();

			String html = item.getHtml();

			// The scroll position is captured before navigating away so onCreateView can restore
			// it on return.
			index = mListView.getFirstVisiblePosition();
			childView = mListView.getChildAt(0);
			// With no visible child the offset falls back to 0.
			topPos = (childView == null ? 0 : childView.getTop());

			
			// Title and image are placed in front of the body; they are concatenated as they are,
			// with no escaping.
			html = "<h1>" + item.getTitle() + "</h1>" + "<img src=\"" + item.getImageURL()
					+ "\"/>" + html;

			Bundle args = new Bundle();

			args.putString("html", html);
			args.putString("title", item.getTitle());

			fragment.setArguments(args);

			// Added to the back stack, so Back returns to this list.
			switchFragmentInContainer(fragment, getTag() + "_content",
					true);

		}
	};
	
	/*
	 * (non-Javadoc)
	 * @see com.jalvora.id_638564403804898758.modules.MainFragment#onCreateView
	 * (android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		designHelperContent = getLayoutHelper().getContent();

		// The fragment is retained, but onDestroyView lets go of the list, so each new view (after a
		// rotation or on return from an article) is built with the current activity and filled by
		// onRedrawView.
		if (ll == null){
			setRetainInstance(true);
			ll = new LinearLayout(getActivity());
			ll.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			
			mListView = new ListView(getActivity());
			mListView.setDivider(null);
			mListView.setBackgroundColor(Color
					.parseColor(designHelperContent.getColors().getBackground()));
			mListView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			
			ll.addView(mListView);
			mListView.setOnItemClickListener(onClickList);
		}else{
			// A reused view must be detached from its old parent before it is returned, or adding
			// it again would throw.
			ViewGroup parent = (ViewGroup) ll.getParent();
			
			if(parent != null){
				parent.removeView(ll);
			}
		}
		
		//Restoring the position in the ListView
		if(index != -1){
			mListView.setSelectionFromTop(index, topPos);
		}
		

		super.onCreateView(inflater, container, savedInstanceState);
		return ll;
	}

	@Override
	public void onDestroyView() {
		// The retained instance outlives the activity; its views must not, so they are built anew.
		ll = null;
		mListView = null;
		childView = null;
		super.onDestroyView();
	}

	@Override
	public void onRedrawView(APSModuleClasses moduleData) {
		if (moduleData == null) return;
		ArrayList<MrCapNewsListItems> items = new ArrayList<MrCapNewsListItems>();
		try {
			JSONArray news = moduleData.getModuleClasses().getJSONArray("newsitem");
			for (int i = 0; i < news.length(); i++) {
				JSONObject newsItem = news.getJSONObject(i);
				MrCapNewsListItems item = new MrCapNewsListItems();
				item.title = newsItem.optString("title");
				item.imageURL = newsItem.optString("image");
				item.html = newsItem.optString("html");
				// An item without a date is given the oldest one, so it sorts last.
				item.createdAt = Util.isoStringToDateInstance(newsItem.optString("created_at"));
				if (item.createdAt == null) item.createdAt = new Date(0);
				items.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Collections.sort(items);
		final String appId = getAppId();
		mListView.setAdapter(new ArrayAdapter<MrCapNewsListItems>(getActivity(), 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				MrCapNewsListItems item = getItem(position);
				return MrCapListRow.getView(getContext(), convertView, designHelperContent, appId,
						item.getTitle(), item.getImageURL(), item.getCreatedAt());
			}
		});
		// A new adapter resets the list, so the position kept from the last tap is applied again.
		if (index != -1) {
			mListView.setSelectionFromTop(index, topPos);
		}
		setScreenShotReady();
	}

}
