/*
 * Hosts the navigation drawer: a ListView of menu entries with an optional logo header, a
 * background colour or image, and tinted dividers, all styled from the design helper. The view is
 * inflated once and the fragment is retained, so later onCreateView calls detach the kept view
 * from its old parent and return it. updateMenuItems needs mListView and the activity, so it runs
 * only after onCreateView. It rebuilds the adapter and header on each call, and selects the first
 * entry when the previous adapter was absent or empty. selectItem keeps the adapter highlight, the
 * list check state and the host's SlidingPaneCallbacks in step.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes.supporting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvora.id_638564403804898758.ApplicationSpottr;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpHandler;

import java.util.ArrayList;

public class SlidingPaneFragment extends Fragment {
	private SlidingPaneCallbacks mCallbacks;
	ListView mListView;
	SlidingPaneArrayAdapter adapter;
	View v;
	APSImageView mBackgroundImageView;
	/**
	 * List position including the logo header when present; -1 means none. Restored from the saved
	 * bundle in onCreate.
	 */
	private int mCurrentSelectedPosition = -1;
	JsonHelper helper;
	JsonHelper.DesignHelper designHelper;
	/**
	 * Together with topPos, this holds the first visible row and its top offset, captured in
	 * onSaveInstanceState and applied in onCreateView.
	 */
	private int index = -1;
	private int topPos;
	View childView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the selected position is read back; the index and topPos written to the bundle are
		// not read here, so scroll restore relies on the fields surviving in the retained
		// instance.
		if(savedInstanceState != null){
			mCurrentSelectedPosition = savedInstanceState.getInt("selected_pane_position");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(false);
	}

	public int getCurrentPos(){
		return mCurrentSelectedPosition ;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // v survives view recreation because setRetainInstance(true) keeps this fragment object
	    // through configuration changes.
	    if(v == null){
			setRetainInstance(true);
			
			v = inflater.inflate(R.layout.application_fragment_navigation_drawer, container, false);
			
			mListView = (ListView) v.findViewById(R.id.listViewDrawer);
			mBackgroundImageView = (APSImageView) v.findViewById(R.id.imageViewBGDrawer);
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					mCurrentSelectedPosition = position;
					selectItem(position);
				}
			});
	    } else {
			// A view can have only one parent, so the kept view must leave its old container
			// before it is returned for the new one.
			ViewGroup parent = (ViewGroup) this.v.getParent();
			if(parent != null) parent.removeView(this.v);
		}
		// Restores the scroll state; topPos is the pixel offset of that row's top edge.
		if(index!=-1) {
			mListView.setSelectionFromTop(index, topPos);
		}
		mListView.setItemChecked(-1, false);
		
		return v;
	}

	public void updateMenuItems(ArrayList<MenuItems> items) {
		boolean isFirstTime = false;
		
		// Decided before the old adapter is replaced; it triggers the automatic first selection at
		// the end.
		if(adapter == null || adapter.getCount() < 1){
			isFirstTime = true;
		}
		
		ApplicationSpottr applicationContext = (ApplicationSpottr) getActivity().getApplicationContext();
		helper = applicationContext.getHelper();
		designHelper = applicationContext.getDesignHelper();
		
		// With a header present, ListView wraps the adapter in a HeaderViewListAdapter, so the
		// real adapter is unwrapped before its items are cleared.
		if(mListView.getAdapter() != null){
			if(mListView.getAdapter() instanceof HeaderViewListAdapter) {
			    	this.adapter = (SlidingPaneArrayAdapter)((HeaderViewListAdapter)mListView.getAdapter()).getWrappedAdapter();
			} else {
			    	this.adapter = (SlidingPaneArrayAdapter) mListView.getAdapter();
			}

			adapter.clear();
			adapter = null;
		}
		
		adapter = new SlidingPaneArrayAdapter(getActivity(), items);
		
		String logoUrl = designHelper.getMenu().getLogo().getUrl();
		
	    	while (mListView.getHeaderViewsCount() > 0) {
	    	    	mListView.removeHeaderView(mListView.getAdapter().getView(0, null, mListView));
	    	}
	    	
		// The logo header is added only for a non-empty URL, with no data and not selectable. It
		// is added before setAdapter, which older platform versions require for header views.
		if(logoUrl != null && ! logoUrl.isEmpty()){
			mListView.addHeaderView(getHeaderView(logoUrl), null, false);
		}
		
		mListView.setAdapter(adapter);
		
		// Clears any earlier image so the design background colour shows until a new image loads,
		// or stays when none is configured.
		mBackgroundImageView.setImageResource(android.R.color.transparent);
		mBackgroundImageView.setBackgroundColor(Color.parseColor(designHelper.getMenu().getColors().getBackground()));
		
		int screenX = Units.getScreenSize(getActivity()).getX();
		int screenY = Units.getScreenSize(getActivity()).getY();
		
		String imageUrl = null;
		// The portrait image is used when the screen is taller than wide; a square screen takes
		// the landscape image.
		if(screenX < screenY){
			if(designHelper.getMenu().getBackground_image().getPortrait() != null){
				imageUrl = designHelper.getMenu().getBackground_image().getPortrait().getUrl();
			}
		} else {
			JsonHelper.Image landscape = designHelper.getMenu().getBackground_image().getLandscape();
			if(landscape != null){
				imageUrl = landscape.getUrl();
			}
		}
		
		// Target size for the background image: height is the full screen height in dp, and width
		// defaults to 240 dp. On tablets in landscape the width becomes a quarter of the screen
		// width, e.g. 2560 px gives 640 px before conversion to dp.
		int height = Units.pxToDp(getActivity(), screenY);
		int width = 240;
		
		if(getResources().getBoolean(R.bool.is_tablet)){
			if(screenX > screenY){
				width = screenX / 4;			
				width = Units.pxToDp(getActivity(), width);
			}
		}
		
		if(imageUrl != null && ! imageUrl.isEmpty()){
			// Kept hidden while the bitmap handler loads the image.
			mBackgroundImageView.setVisibility(View.INVISIBLE);
			ASBmpHandler.Builder bmpBuilder = new ASBmpHandler.Builder(getActivity(), helper.getId())
				.withUrl(imageUrl)
				.intoImageView(mBackgroundImageView)
				.setImageScaling(ASBMP.FILL_WIDTH_HEIGHT)
				.withDimensions(width,height);
			bmpBuilder.build();
		}

		showGlobalContextActionBar();
		
		// The divider is the background colour with its HSV value cut to 90%, e.g. 1.0 becomes
		// 0.9, giving a slightly darker one-pixel line.
		int color = Color.parseColor(designHelper.getMenu().getColors().getBackground());
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.90f;
		color = Color.HSVToColor(hsv);
		mListView.setDivider(new ColorDrawable(color));
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setDividerHeight(1);
		
		// Only a first fill with entries selects automatically. Later calls leave the new adapter
		// with no highlighted row until selectItem runs again.
		if(isFirstTime) {
			if(items.size() > 0) {
				// The first entry comes after the logo header, if there is one.
				selectItem(mListView.getHeaderViewsCount());
			}
		}
	}
	
	/**
	 * Builds the logo header as an image view as wide as the list and a quarter of the screen
	 * height tall. It has 12 dp padding, is scaled to fit centred, and is filled by the bitmap
	 * handler from the URL.
	 */
	private View getHeaderView(String logoUrl) {
		APSImageView imageViewLogo = new APSImageView(getActivity());
		AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, Units.getScreenSize(getActivity()).getY() / 4);
		headerParams.width = AbsListView.LayoutParams.MATCH_PARENT;
		int padding = Units.dpToPx(getActivity(), 12);
		imageViewLogo.setPadding(padding, padding, padding, padding);
		imageViewLogo.setLayoutParams(headerParams);
		imageViewLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		ASBmpHandler.Builder bmpBuilder = new ASBmpHandler.Builder(getActivity(), helper.getId());
		bmpBuilder.intoImageView(imageViewLogo)
		  		  .setImageScaling(ASBMP.FIT_WIDTH)
		  		  .withDimensions(Units.getScreenSize(getActivity()).getY() / 4)
		  		  .withUrl(logoUrl)
		  		  .build();
		return imageViewLogo;
	}
	
	/**
	 * Skips repeat selection of the current position, so the host is not told twice about the same
	 * entry.
	 */
	public void setSelectedItem(int position){
		if(this.mCurrentSelectedPosition != position){
			selectItem(position);
		}
	}
	
	/**
	 * Positions include the header, as the list's check state does; the adapter takes header-free
	 * positions, hence the minus one when a logo is present.
	 */
	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		if(adapter != null && position != -1) {
			adapter.setSelectedItem(mListView.getHeaderViewsCount() < 1 ? position : position - 1);
			// The rows are drawn again, so the highlight follows even when the check state is
			// unchanged.
			adapter.notifyDataSetChanged();
		}
		
		if(mListView != null && position != -1)
			mListView.setItemChecked(position, true);

		// The host callback runs when a callback is attached or when the start fragment's tag is
		// found in the fragment manager.
		if (mCallbacks != null || getActivity().getFragmentManager().findFragmentByTag(helper.getStart().getId())!=null) {
			MenuItems item = null;
			if(mListView.getAdapter() != null){
				// The item is taken from the list's own adapter, which counts header positions, so
				// the header-inclusive position maps to the right entry; the header position
				// yields its null data object.
				item = (MenuItems) mListView.getAdapter().getItem(position);
			}
			mCallbacks.onNavigationDrawerItemSelected(item);
		}
	}
	
	/**
	 * Puts the support action bar in standard navigation mode; the host must be an
	 * AppCompatActivity or the cast in getActionBar fails.
	 */
	private void showGlobalContextActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
	
	private ActionBar getActionBar() {
		return ((AppCompatActivity)getActivity()).getSupportActionBar();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("selected_pane_position", mCurrentSelectedPosition);
		// save index and top position
		if(mListView!=null) {
			// Records the first visible row and the top of its view in pixels, which is negative
			// when the row is partly scrolled off.
			index = mListView.getFirstVisiblePosition();
			childView = mListView.getChildAt(0);
			topPos = (childView == null) ? 0 : childView.getTop();
		} else {
			index = topPos = 0;
		}

		outState.putInt("index", index);
		outState.putInt("topPos", topPos);
		super.onSaveInstanceState(outState);
	}
	
	public interface SlidingPaneCallbacks {
		void onNavigationDrawerItemSelected(MenuItems menuItem);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /*
     * Deprecated on API 23
     * Use onAttachToContext instead
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach(Context) already runs on API 23 and up, so this check stops the callback setup
        // from running twice there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /*
     * Called when the Fragment is attached to its parent Activity.
     *
     * @param context to attach
     */
    protected void onAttachToContext(Context context) {
    	// Only AppCompatActivity hosts are cast, so any other context leaves mCallbacks null; a
    	// host that does not implement the interface throws with an explanatory message.
    	if(context instanceof AppCompatActivity){
    		try{
    			mCallbacks = (SlidingPaneCallbacks) context;
    		}catch (ClassCastException e){
    			throw new ClassCastException("Activity must implement SlidingPaneCallBacks.");
    		}
    	}
    }
}
