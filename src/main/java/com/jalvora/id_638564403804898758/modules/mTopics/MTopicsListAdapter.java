/*
 * Renders topic content entries as stacked cards. Each card has an optional cropped image with a
 * triangular marker, and a coloured box along its bottom holding the title, an author line and a
 * creation date. The constructor works out the card width and heights once from the screen width;
 * every row and every requested bitmap size reuses them. getView builds the card hierarchy only
 * when it has no view to recycle and stores the views in a ViewHolder. On every call it resets
 * image visibility, text, colours and fonts for the item at that position. Colours and fonts come
 * from the JsonHelper.Content given to the constructor.
 */
package com.jalvora.id_638564403804898758.modules.mTopics;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.ViewId;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.font.FontAwesomeTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MTopicsListAdapter extends ArrayAdapter<MTopicContent> {

    private Context context;
    private ArrayList<MTopicContent> mListItems;
    private JsonHelper.Content designHelper;
    /**
     * Passed to ASBmpHandler with each image request.
     */
    private String appID;

    private int listItemWidth;
    private int listItemHeight;
    private int textBoxHeight;

    public MTopicsListAdapter(Context context, ArrayList<MTopicContent> mListItems, String appID, JsonHelper.Content designHelper) {
        super(context, -1, -1, mListItems);

        this.context = context;
        this.mListItems = mListItems;
        this.designHelper = designHelper;
        this.appID = appID;
        // The card is as wide as the screen when the screen is under 700dp wide, and 700dp
        // otherwise. Its height is 90% of the width and the text box is a third of the height. For
        // example, a 1080px screen that converts to 360dp gives width 1080, height round(972.0) =
        // 972 and a text box of 972 / 3 = 324.
        boolean isScreenSmall = Units.pxToDp(context, Units.getScreenSize(context).getX()) < 700;
        listItemWidth = (isScreenSmall ? Units.getScreenSize(context).getX() : Units.dpToPx(context, 700));
        listItemHeight = (int) Math.round(listItemWidth * 0.9);
        textBoxHeight = listItemHeight / 3;
    }

    /**
     * Each row is a full-width holder with the fixed-width card centred at its top, so on wide
     * screens the card stays at 700dp with space on either side.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {

            FrameLayout flHolder = new FrameLayout(context);
            flHolder.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            FrameLayout flBase = new FrameLayout(context);
            FrameLayout.LayoutParams llBaseParams = new FrameLayout.LayoutParams(listItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            llBaseParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            flBase.setLayoutParams(llBaseParams);
            flHolder.addView(flBase);

            APSImageView imageViewBackground = new APSImageView(context);
            // The image spans the full card height. Because FrameLayout draws later children on
            // top, the triangle and the info box are drawn over its lower part.
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(listItemWidth, listItemHeight);
            imageParams.gravity = Gravity.CENTER;
            imageViewBackground.setLayoutParams(imageParams);
            imageViewBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
            flBase.addView(imageViewBackground);

            APSImageView imageViewTriangle = new APSImageView(context);
            int triangleSize = Units.dpToPx(context, 50);
            // The marker is twice as wide as it is tall, 100dp by 50dp, and sits at the bottom
            // left. Its bottom margin of textBoxHeight puts its lower edge at the top of the info
            // box; the left margin of 40 is in raw pixels.
            FrameLayout.LayoutParams triangleParams = new FrameLayout.LayoutParams(triangleSize + triangleSize, triangleSize);
            triangleParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            triangleParams.setMargins(40, 0, 0, textBoxHeight);
            imageViewTriangle.setLayoutParams(triangleParams);

            LayerDrawable drawableTriangleLayers;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                drawableTriangleLayers = (LayerDrawable) context.getResources().getDrawable(R.drawable.triangle, null);
            }
            else
            {
                drawableTriangleLayers = (LayerDrawable) context.getResources().getDrawable(R.drawable.triangle);
            }

            // Layer 0 of the triangle resource must be a RotateDrawable wrapping a
            // GradientDrawable. It is filled with the foreground colour, the same colour later
            // given to the info box background.
            GradientDrawable drawableTriangle = (GradientDrawable) ((RotateDrawable) drawableTriangleLayers.getDrawable(0)).getDrawable();
            drawableTriangle.setColor(Color.parseColor(designHelper.getColors().getForeground()));
            imageViewTriangle.setImageDrawable(drawableTriangleLayers);

            flBase.addView(imageViewTriangle);

            FrameLayout llInfoContainer = new FrameLayout(context);
            // Full card width, textBoxHeight tall and aligned to the bottom, so it covers the
            // lowest third of the image.
            FrameLayout.LayoutParams llInfoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textBoxHeight);
            int infoPadding = Units.dpToPx(context, 6);
            llInfoContainer.setPadding(infoPadding, infoPadding, infoPadding, infoPadding);
            llInfoParams.gravity = Gravity.BOTTOM;
            llInfoContainer.setLayoutParams(llInfoParams);

            flBase.addView(llInfoContainer);

            CustomTextView textViewTitle = new CustomTextView(context);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textViewTitle.setLayoutParams(textParams);
            textViewTitle.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            // This 24dip size holds only until the first bind, which replaces it with the design's
            // title size.
            textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            textViewTitle.setPadding(0, Units.dpToPx(context, 20), 0, 0);
            llInfoContainer.addView(textViewTitle);

            llInfoContainer.setBackgroundColor(Color.parseColor(designHelper.getColors().getForeground()));

            RelativeLayout llBottomRowContainer = new RelativeLayout(context);
            FrameLayout.LayoutParams llBottomRowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llBottomRowParams.gravity = Gravity.BOTTOM;
            llBottomRowContainer.setLayoutParams(llBottomRowParams);
            llBottomRowContainer.setGravity(Gravity.BOTTOM);
            llInfoContainer.addView(llBottomRowContainer);

            FontAwesomeTextView faIconAuthor = new FontAwesomeTextView(context);
            RelativeLayout.LayoutParams llParamsTextViewIconAuthor = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // This one value serves as the margin and padding, in pixels, for all four views in
            // the bottom row.
            int marginTextViews = Units.pxToDp(context, 22);
            llParamsTextViewIconAuthor.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            llParamsTextViewIconAuthor.addRule(RelativeLayout.CENTER_VERTICAL);
            llParamsTextViewIconAuthor.setMargins(marginTextViews, 0, 0, 0);
            faIconAuthor.setLayoutParams(llParamsTextViewIconAuthor);
            faIconAuthor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getSubtitle().getSize());
            faIconAuthor.setText(context.getString(R.string.icon_user));
            faIconAuthor.setGravity(Gravity.CENTER_VERTICAL);
            faIconAuthor.setPadding(0, 0, marginTextViews, 0);
            // Generated ids let the author text be placed RIGHT_OF this icon and the date text
            // LEFT_OF the date icon; RelativeLayout resolves these rules by id, not by the order
            // of addView.
            faIconAuthor.setId(ViewId.generateViewId());

            CustomTextView textViewAuthor = new CustomTextView(context);
            RelativeLayout.LayoutParams llParamsTextViewAuthor = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llParamsTextViewAuthor.addRule(RelativeLayout.RIGHT_OF, faIconAuthor.getId());
            llParamsTextViewAuthor.addRule(RelativeLayout.CENTER_VERTICAL);
            textViewAuthor.setLayoutParams(llParamsTextViewAuthor);
            textViewAuthor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getSubtitle().getSize());
            textViewAuthor.setPadding(marginTextViews, 0, 0, 0);
            textViewAuthor.setGravity(Gravity.CENTER_VERTICAL);

            RelativeLayout.LayoutParams llParamsTextViewIconRight = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llParamsTextViewIconRight.setMargins(0, 0, marginTextViews, 0);
            llParamsTextViewIconRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            llParamsTextViewIconRight.addRule(RelativeLayout.CENTER_VERTICAL);
            FontAwesomeTextView faIconDate = new FontAwesomeTextView(context);
            faIconDate.setLayoutParams(llParamsTextViewIconRight);
            faIconDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getSubtitle().getSize());
            faIconDate.setText(context.getString(R.string.icon_time));
            faIconDate.setGravity(Gravity.CENTER_VERTICAL);
            faIconDate.setId(ViewId.generateViewId());
            faIconDate.setPadding(marginTextViews, 0, 0, 0);

            CustomTextView textViewDate = new CustomTextView(context);
            RelativeLayout.LayoutParams llParamsTextViewRight = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The date icon is pinned to the right edge and its text sits to its left, mirroring
            // the author pair on the left.
            llParamsTextViewRight.addRule(RelativeLayout.LEFT_OF, faIconDate.getId());
            llParamsTextViewRight.addRule(RelativeLayout.CENTER_VERTICAL);
            llParamsTextViewRight.setMargins(0, 0, marginTextViews, 0);
            textViewDate.setLayoutParams(llParamsTextViewRight);
            textViewDate.setPadding(0, 0, marginTextViews, 0);
            textViewDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getSubtitle().getSize());
            textViewDate.setGravity(Gravity.CENTER_VERTICAL);

            llBottomRowContainer.addView(faIconAuthor);
            llBottomRowContainer.addView(textViewAuthor);
            llBottomRowContainer.addView(textViewDate);
            llBottomRowContainer.addView(faIconDate);

            viewHolder = new ViewHolder();
            viewHolder.imageViewBackground = imageViewBackground;
            viewHolder.imageViewTriangle = imageViewTriangle;
            viewHolder.textViewTitle = textViewTitle;
            viewHolder.faIconAuthor = faIconAuthor;
            viewHolder.textViewAuthor = textViewAuthor;
            viewHolder.textViewDate = textViewDate;
            viewHolder.faIconTime = faIconDate;

            convertView = flHolder;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //get values from position
        MTopicContent data = getItem(position);
        String title = data.getTitle();

        //fill view
        viewHolder.imageViewBackground.setVisibility(View.INVISIBLE);
        // The image starts each bind hidden with INVISIBLE, keeping its space, so a recycled row
        // does not keep showing the previous item's bitmap. An empty URL then removes both the
        // image and the triangle with GONE. getImage() must not be null, because isEmpty is called
        // on it.
        String imageUrl = data.getImage();
        if (!imageUrl.isEmpty()) {
            // The triangle is made visible again explicitly, because a recycled row may have had
            // it set to GONE.
            viewHolder.imageViewTriangle.setVisibility(View.VISIBLE);
            // The pixel sizes are converted with pxToDp before being passed as the
            // requested bitmap dimensions.
            new ASBmpHandler.Builder(context, appID).withUrl(imageUrl).setImageScaling(ASBMP.FILL_WIDTH_HEIGHT).withDimensions(Units.pxToDp(context, listItemWidth), Units.pxToDp(context, listItemHeight)).intoImageView(viewHolder.imageViewBackground).build();
        } else {
            viewHolder.imageViewBackground.setVisibility(View.GONE);
            viewHolder.imageViewTriangle.setVisibility(View.GONE);
        }
        viewHolder.textViewTitle.setText(title);
        viewHolder.textViewTitle.setTextColor(Color.parseColor(designHelper.getColors().getTitle()));
        viewHolder.textViewTitle.setFontStyle(designHelper.getFonts().getTitle().getName());
        // The one-argument setTextSize uses scaled pixels and replaces the 24dip set when the row
        // was built.
        viewHolder.textViewTitle.setTextSize(designHelper.getFonts().getTitle().getSize());

        // One detail colour is shared by both icons and both text views.
        int detailColor = Color.parseColor(designHelper.getColors().getDetail());
        viewHolder.faIconAuthor.setTextColor(detailColor);
        viewHolder.faIconTime.setTextColor(detailColor);

        viewHolder.textViewAuthor.setTextColor(detailColor);
        viewHolder.textViewDate.setTextColor(detailColor);

        // Without an author the icon turns INVISIBLE, keeping its space, and the text is cleared
        // so a recycled row does not show an earlier item's author.
        if (data.getAuthor() != null && !data.getAuthor().isEmpty()) {
            viewHolder.faIconAuthor.setVisibility(View.VISIBLE);
            viewHolder.textViewAuthor.setText(data.getAuthor());
        } else {
            viewHolder.faIconAuthor.setVisibility(View.INVISIBLE);
            viewHolder.textViewAuthor.setText("");
        }

        Date dateTime = data.getCreatedAt();
        // A new formatter is made on each bind with the default locale. The pattern gives a
        // two-digit day, an abbreviated month name and a four-digit year. getCreatedAt() must not
        // be null, as format throws on null.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        simpleDateFormat.applyPattern("dd MMM yyyy");
        viewHolder.textViewDate.setText(simpleDateFormat.format(dateTime));

        return convertView;
    }

    /**
     * Caches the seven views that getView rebinds, so a recycled row needs no child lookups.
     */
    static class ViewHolder {
        private APSImageView imageViewBackground;
        private CustomTextView textViewTitle;
        private FontAwesomeTextView faIconAuthor;
        private CustomTextView textViewAuthor;
        private CustomTextView textViewDate;
        private FontAwesomeTextView faIconTime;
        private APSImageView imageViewTriangle;
    }
}
