/*
 * Renders each drawer menu row as a title styled from the menu design settings, plus an optional
 * icon loaded from a URL. The constructor reads the app-wide JSON helper and the design helper
 * once from the application object. getView then reuses rows through a ViewHolder stored as the
 * view's tag. The selected index set by setSelectedItem decides whether the normal or the selected
 * colour, font and size are applied. Callers must follow setSelectedItem with notifyDataSetChanged
 * for the change to show.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes.supporting;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.jalvora.id_638564403804898758.ApplicationSpottr;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_638564403804898758.font.CustomTextView;

import java.util.ArrayList;

public class SlidingPaneArrayAdapter extends ArrayAdapter<MenuItems> {
	private Context context;
	private ArrayList<MenuItems> menuItems;
	private JsonHelper jsonHelper;
	private JsonHelper.DesignHelper designHelper;
	/**
	 * Compared with adapter positions, which exclude any list header; -1 highlights no row.
	 */
	private int selectedItem = -1;
	
	/**
	 * Holds a row's two child views so a recycled row needs no findViewById lookups.
	 */
	static class ViewHolder {
		CustomTextView	textViewItemName;
		APSImageView		imageViewIcon;
	}
	
	public SlidingPaneArrayAdapter(Context context, ArrayList<MenuItems> menuItems) {
		super(context, R.layout.application_drawer_listitem, menuItems);
		this.context = context;
		this.menuItems = menuItems;
		// Casts the application context to ApplicationSpottr; any other Application type throws
		// ClassCastException here.
		this.jsonHelper = ((ApplicationSpottr) context.getApplicationContext()).getHelper();
		this.designHelper = ((ApplicationSpottr) context.getApplicationContext()).getDesignHelper();
	}
	
	public void setSelectedItem(int position){
		this.selectedItem = position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ViewHolder holder;
		
		if(v == null){
			v = inflater.inflate(R.layout.application_drawer_listitem, parent, false);

			holder = new ViewHolder();
			holder.textViewItemName = (CustomTextView) v.findViewById(R.id.textViewSlidingMenuItemTitle);
			holder.imageViewIcon	= (APSImageView) v.findViewById(R.id.imageViewSlidingMenuItemIcon);

			// This first size comes from the selected font, but it is overwritten on every bind
			// below, so it only lasts until the first bind.
			holder.textViewItemName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getMenu().getFonts().getText_selected().getSize());
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		MenuItems item = menuItems.get(position);
		holder.textViewItemName.setText(item.getItemName());
		
		// The icon edge is twice the normal text font size in dp, converted to pixels; a size of
		// 16 gives a 32 dp square, the same for selected and unselected rows.
		int sizeDimension = designHelper.getMenu().getFonts().getText().getSize() * 2;
		sizeDimension = Units.dpToPx(context, sizeDimension);

		// Assumes the icon's parent in the row layout is a LinearLayout; the existing params
		// object is changed in place.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.imageViewIcon.getLayoutParams();
		lp.height = sizeDimension;
		lp.width = sizeDimension;
		// Both branches set colour, font and size, so a recycled row never keeps the style of the
		// position it showed before.
		if(position != selectedItem){
			holder.textViewItemName.setTextColor(Color.parseColor(designHelper.getMenu().getColors().getText()));
			holder.textViewItemName.setFontStyle(designHelper.getMenu().getFonts().getText().getName());
			holder.textViewItemName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getMenu().getFonts().getText().getSize());
		} else {
			holder.textViewItemName.setTextColor(Color.parseColor(designHelper.getMenu().getColors().getText_selected()));
			holder.textViewItemName.setFontStyle(designHelper.getMenu().getFonts().getText_selected().getName());
			holder.textViewItemName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getMenu().getFonts().getText_selected().getSize());
		}
		
		// With a URL the icon is INVISIBLE while the bitmap handler loads it, so the row keeps the
		// icon's space; with no URL it is GONE and takes no space.
		if(item.getIconURL() != null && ! item.getIconURL().isEmpty()){
			holder.imageViewIcon.setVisibility(View.INVISIBLE);
			
			// The handler gets the doubled font size as it stands, whereas the layout params above
			// use the pixel-converted value.
			ASBmpHandler.Builder bmpBuilder = new ASBmpHandler.Builder(context, jsonHelper.getId())
							.intoImageView(holder.imageViewIcon)
							.withUrl(item.getIconURL())
							.withDimensions(designHelper.getMenu().getFonts().getText().getSize() * 2, designHelper.getMenu().getFonts().getText().getSize() * 2)
							.setImageScaling(ASBMP.FILL_WIDTH_HEIGHT);
			bmpBuilder.build();
		} else {
			holder.imageViewIcon.setVisibility(View.GONE);
		}

		return v;
	}
}
