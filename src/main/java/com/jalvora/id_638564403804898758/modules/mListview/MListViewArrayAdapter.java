/*
 * An ArrayAdapter that builds each list row in code: a horizontal layout holding a circular icon
 * and a vertical pair of title and description texts. The constructor reads sizes, fonts and
 * colours from the design helper once, and every row is styled from those cached fields. getView
 * builds a row only when no recycled view is given and stores its child views in a ViewHolder tag;
 * on reuse it just rebinds the text and icon. The icon is loaded through ASBmpHandler when the
 * item has a URL and hidden otherwise.
 */
package com.jalvora.id_638564403804898758.modules.mListview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_638564403804898758.font.CustomTextView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Custom adapter template for ListView items in MListView
 *
 */
public class MListViewArrayAdapter extends ArrayAdapter<MlistItems>{

    //
    // Fields
    //

    private int padding = 12;
    private String titleColor = "#000000";
    private String subtitleColor = "#666666";
    private String bgColor = "#FFFFFF";
    private int subTitleSize;
    private int detailSize;
    private int imageViewSize;
    private String appID;
    private JsonHelper.DesignHelper designHelper;
    private Context context;
    private String titleFontResource;
    private String detailFontResource;
    private ArrayList<MlistItems> mlistItems;

    //
    // Constructor
    //

    public MListViewArrayAdapter(Context context, ArrayList<MlistItems> mlistItems, String appID, JsonHelper.DesignHelper designHelper) {
        // The -1 resource ids are never inflated, because getView builds every row itself.
        super(context, -1, -1, mlistItems);

        this.designHelper = designHelper;
        this.context = context;
        this.appID = appID;
        this.mlistItems = mlistItems;
        // Sorts the caller's list in place by first letter. Since the sort is stable, rows that
        // tie on the first letter keep their incoming order.
        Collections.sort(mlistItems);

        subTitleSize    = designHelper.getContent().getFonts().getSubtitle().getSize();
        detailSize      = designHelper.getContent().getFonts().getDetail().getSize();
        // The icon edge is the text font plus the subtitle font plus 5. For example, 16 + 14 + 5 =
        // 35; getView converts that from dp to px for the layout but passes the raw 35 to the
        // bitmap loader.
        imageViewSize   = designHelper.getContent().getFonts().getText().getSize() + designHelper.getContent().getFonts().getSubtitle().getSize() + 5;
        // 12 dp is converted once here, so from this point on the field holds pixels.
        padding = Units.dpToPx(context, padding);
        titleFontResource   = designHelper.getContent().getFonts().getSubtitle().getName();
        detailFontResource  = designHelper.getContent().getFonts().getDetail().getName();

        titleColor          = designHelper.getContent().getColors().getSubtitle();
        subtitleColor       = designHelper.getContent().getColors().getDetail();
        // These assignments replace the defaults declared on the fields, so the rows use the
        // design helper's colours.
        bgColor             = designHelper.getContent().getColors().getForeground();
    }

    /*
     * Cached views of a list row
     */
    static class ViewHolder {
        CustomTextView textViewName;
        CustomTextView textViewDescription;
        APSImageView imageViewIcon;
    }

    //
    // Methods
    //

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null){

            LinearLayout listLayout = new LinearLayout(context);
            listLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            listLayout.setOrientation(LinearLayout.HORIZONTAL);
            listLayout.setPadding(padding, padding, padding, padding);
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot
            // parse, so a bad design colour fails the row build.
            listLayout.setBackgroundColor(Color.parseColor(bgColor));

            // initialise image view icon
            APSImageView imageViewIcon = new APSImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Units.dpToPx(context,imageViewSize), Units.dpToPx(context,imageViewSize));
            imageViewIcon.setLayoutParams(layoutParams);
            imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            listLayout.addView(imageViewIcon);

            // linear layout for textviews
            LinearLayout llTextViews = new LinearLayout(context);
            llTextViews.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParamsTview = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParamsTview.setMargins(padding, 0, 0, 0);
            layoutParamsTview.gravity = Gravity.CENTER_VERTICAL;
            llTextViews.setGravity(Gravity.CENTER_VERTICAL);

            // initialise textviews
            CustomTextView textViewName = new CustomTextView(context);
            CustomTextView textViewDescription = new CustomTextView(context);
            llTextViews.setLayoutParams(layoutParamsTview);
            llTextViews.addView(textViewName);
            llTextViews.addView(textViewDescription);

            textViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, subTitleSize);
            textViewName.setTextColor(Color.parseColor(titleColor));

            textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, detailSize);
            textViewDescription.setTextColor(Color.parseColor(subtitleColor));

            textViewName.setFontStyle(titleFontResource);
            textViewDescription.setFontStyle(detailFontResource);

            // add the text views to the row
            listLayout.addView(llTextViews);
            convertView = listLayout;

            viewHolder = new ViewHolder();
            viewHolder.textViewDescription = textViewDescription;
            viewHolder.textViewName = textViewName;
            viewHolder.imageViewIcon = imageViewIcon;

            convertView.setTag(viewHolder);
        }
        else {
            // Any recycled row came from the branch above, so its tag is always a ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String imageUrl = mlistItems.get(position).getImageURL();

        // An empty URL hides the icon instead of loading anything.
        if (!imageUrl.isEmpty()){
            // a recycled row may have had its icon hidden
            viewHolder.imageViewIcon.setVisibility(View.VISIBLE);
            ASBmpHandler.Builder bmpBuilder = new ASBmpHandler.Builder(context,appID)
                    .withUrl(imageUrl)
                    .withDimensions(imageViewSize)
                    .setImageScaling(ASBMP.FILL_WIDTH_HEIGHT)
                    .intoImageView(viewHolder.imageViewIcon)
                    .circle(true);

            // Starts loading the image into this row's icon view, cropped to a circle and filled
            // to the given size.
            bmpBuilder.build();
        }
        else {
            // GONE frees the icon's space, so the text block shifts left, though it keeps its left
            // margin.
            viewHolder.imageViewIcon.setVisibility(View.GONE);
        }

        viewHolder.textViewName.setText(getItem(position).getTitle());
        viewHolder.textViewDescription.setText(getItem(position).getSubtitle());

        return convertView;
    }
}
