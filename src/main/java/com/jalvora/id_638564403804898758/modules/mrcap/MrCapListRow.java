/*
 * Builds or refills the row view shared by the Mr CAP news, service and offer lists. getView
 * creates the row tree only when no view is passed in. It then finds the parts by child position
 * and sets the image, title and date. Each call with a non-empty image URL starts a load through
 * ASBmpHandler into the image view.
 */
package com.jalvora.id_638564403804898758.modules.mrcap;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_638564403804898758.font.CustomTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The list row of the Mr CAP news, service and offer lists: image on the left, title and date on
 * the right.
 */
public final class MrCapListRow {

    /**
     * Side of the square image in dp. It is converted to pixels for the layout params but passed
     * to ASBmpHandler.withDimensions as 80 without conversion.
     */
    private static final int IMAGE_SIZE = 80;

    /**
     * Fills convertView, or a new row when it is null. An empty image URL hides the image and a
     * null date hides the date.
     */
    public static View getView(Context context, View convertView, JsonHelper.Content design, String appId,
                               String title, String imageUrl, Date date) {
        // convertView must be a row this method built, because the lookups below expect child 0 to
        // be the image and child 1 the text column holding the title and then the date.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = Units.dpToPx(context, 10);
            row.setPadding(padding, padding, padding, padding);
            row.setBackgroundColor(Color.parseColor(design.getColors().getForeground()));

            APSImageView imageView = new APSImageView(context);
            int imageSize = Units.dpToPx(context, IMAGE_SIZE);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
            imageParams.setMargins(0, 0, padding, 0);
            imageView.setLayoutParams(imageParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(imageView);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 gives the text column all the width left after the image and
            // its right margin.
            texts.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(texts);

            CustomTextView textViewTitle = new CustomTextView(context);
            textViewTitle.setFontStyle(design.getFonts().getTitle().getName());
            textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, design.getFonts().getTitle().getSize());
            textViewTitle.setTextColor(Color.parseColor(design.getColors().getTitle()));
            texts.addView(textViewTitle);

            CustomTextView textViewDate = new CustomTextView(context);
            textViewDate.setFontStyle(design.getFonts().getDetail().getName());
            textViewDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, design.getFonts().getDetail().getSize());
            textViewDate.setTextColor(Color.parseColor(design.getColors().getDetail()));
            texts.addView(textViewDate);
        }

        APSImageView imageView = (APSImageView) row.getChildAt(0);
        LinearLayout texts = (LinearLayout) row.getChildAt(1);
        CustomTextView textViewTitle = (CustomTextView) texts.getChildAt(0);
        CustomTextView textViewDate = (CustomTextView) texts.getChildAt(1);

        // imageUrl must not be null, since isEmpty is called on it. An empty URL sets the image
        // view to GONE.
        if (!imageUrl.isEmpty()) {
            new ASBmpHandler.Builder(context, appId).withUrl(imageUrl).setImageScaling(ASBMP.FILL_WIDTH_HEIGHT)
                    .withDimensions(IMAGE_SIZE, IMAGE_SIZE).intoImageView(imageView).build();
        } else {
            imageView.setVisibility(View.GONE);
        }

        textViewTitle.setText(title);
        if (date != null) {
            textViewDate.setVisibility(View.VISIBLE);
            // Formatted as dd MMM yyyy. The no-argument-locale SimpleDateFormat takes the month
            // abbreviation from the device's default locale.
            textViewDate.setText(new SimpleDateFormat("dd MMM yyyy").format(date));
        } else {
            // GONE rather than INVISIBLE, so the text column shrinks to the title and is centred
            // vertically in the row.
            textViewDate.setVisibility(View.GONE);
        }
        return row;
    }
}
