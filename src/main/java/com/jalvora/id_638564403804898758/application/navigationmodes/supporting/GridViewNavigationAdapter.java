/*
 * Builds each grid menu cell in code: a vertical layout holding an icon with a title beneath it,
 * filled from a list of MenuItems. The cell sizes, title colour and title font come from the menu
 * design given to the constructor. Cells are recycled through a ViewHolder stored as the view's
 * tag, so the text style, text and icon are set again on every bind.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes.supporting;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_638564403804898758.font.CustomTextView;

import java.util.ArrayList;

/**
 * Custom ArrayAdapter - GridView
 */
public class GridViewNavigationAdapter extends ArrayAdapter<MenuItems> {
    /**
     * These sizes are converted through Units.dpToPx in the constructor, so the fields hold
     * converted values afterwards.
     */
    private int imageViewSizeDP = 60;
    private int marginView = 8;
    /**
     * A default that the constructor always replaces with the menu design's text colour.
     */
    private String titleColor = "#000000";
    private ArrayList<MenuItems> mListItems;
    private String appID;

    private JsonHelper.Menu helper;
    private String titleFont;
    private int titleFontSize;

    static class ViewHolder {
        CustomTextView textViewTitle;
        APSImageView imageViewImage;
    }

    private Context context;

    public GridViewNavigationAdapter(Context context, ArrayList<MenuItems> mListItems, String appID, JsonHelper.Menu helper) {
        // getView builds every cell in code, so the -1 resource ids passed to ArrayAdapter are not
        // used for cells here.
        super(context, -1, -1, mListItems);
        this.context = context;
        this.mListItems = mListItems;
        this.appID = appID;
        this.helper = helper;
        this.imageViewSizeDP =  Units.dpToPx(context, imageViewSizeDP);
        this.marginView = Units.dpToPx(context, marginView);
        this.titleFontSize = helper.getFonts().getText().getSize();
        this.titleColor = helper.getColors().getText();
        this.titleFont = helper.getFonts().getText().getName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A new cell is created only when there is no view to recycle. A recycled view already
        // carries its ViewHolder as its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LinearLayout linearLayout = new LinearLayout(context);
            // Each cell is one third of the screen width and 150 dp tall. For example, a 1080 px
            // wide screen gives 360 px cells, matching the grid's three columns.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(Units.getScreenSize(context).getX() / 3, Units.dpToPx(context, 150));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(marginView, marginView, marginView, marginView);
            linearLayout.setClickable(false);
            linearLayout.setFocusable(false);
            linearLayout.setGravity(Gravity.CENTER);

            linearLayout.setLayoutParams(layoutParams);

            APSImageView imageView = new APSImageView(context);
            imageView.setTag("imgview_tag");

            imageView.setLayoutParams(new LinearLayout.LayoutParams(imageViewSizeDP, imageViewSizeDP));
            linearLayout.addView(imageView);

            CustomTextView customTextViewTitle = new CustomTextView(context);
            // The title box is a fixed 50 dp tall and shows at most two lines, so long names do
            // not change the cell height.
            customTextViewTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Units.dpToPx(context, 50)));
            customTextViewTitle.setGravity(Gravity.CENTER);
            customTextViewTitle.setMaxLines(2);
            linearLayout.addView(customTextViewTitle);

            convertView = linearLayout;

            viewHolder.textViewTitle = customTextViewTitle;
            viewHolder.imageViewImage = imageView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Applied on every bind because a recycled cell may hold another item's content. The size
        // is in dp units, as the design gives it.
        viewHolder.textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleFontSize);
        viewHolder.textViewTitle.setTextColor(Color.parseColor(titleColor));
        viewHolder.textViewTitle.setText(getItem(position).getItemName());
        viewHolder.textViewTitle.setFontStyle(titleFont);

        String iconURL = mListItems.get(position).getIconURL();
        // A recycled cell with no icon URL is cleared of the image it last showed.
        if (iconURL != null && !iconURL.isEmpty()){
            // Loads the icon into a square of imageViewSizeDP, which the constructor has already
            // converted to pixels.
            ASBmpHandler.Builder bmpBuilder = new ASBmpHandler.Builder(context, appID);
            bmpBuilder.withUrl(mListItems.get(position).getIconURL())
                    .intoImageView(viewHolder.imageViewImage)
                    .setImageScaling(ASBMP.FIT_WIDTH)
                    .withDimensions(imageViewSizeDP)
                    .build();
        } else {
            viewHolder.imageViewImage.setImageDrawable(null);
        }
        return convertView;
    }
}
