/*
 * Builds each grid cell in code, as a square image with a loading wheel over it and a translucent
 * caption band along the bottom, and binds one MGalleryItems to it. Sizes are computed once in the
 * constructor from the screen size. Colors and fonts come from the application's design helper.
 * Cells are recycled through a ViewHolder kept as the cell's tag. The image URL is picked from the
 * item's images array through ImagesHelper when present, otherwise from the thumb, otherwise from
 * the src URL, and the wheel is hidden once the image view reports becoming visible.
 */
package com.jalvora.id_638564403804898758.modules.mGallery;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvora.id_638564403804898758.ApplicationSpottr;
import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.ImagesHelper;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.graphics.LoadingView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

import org.json.JSONArray;

public class MGalleryGridViewArrayAdapter extends ArrayAdapter<MGalleryItems> {
    private Context context;
    private ArrayList<MGalleryItems> mListItems;
    private int imageViewSizePX;
    private int imageViewSizeDP;
    private JsonHelper.DesignHelper designHelper;
    private String appID;
    /**
     * Starts as a dp value and is overwritten with pixels in the constructor, e.g. density 3.0
     * gives 5 * 3 + 0.5 = 15.5, stored as 15.
     */
    private int marginView = 5;
    private String titleColor = "#000000";
    private String descColor = "#000000";

    public MGalleryGridViewArrayAdapter(Context context,
                                        ArrayList<MGalleryItems> mListItems, String appID) {
        // Passing -1 for the resource ids works only because getView is overridden and builds
        // every view itself, so the base class never inflates a layout.
        super(context, -1, -1, mListItems);
        this.context = context;
        this.mListItems = mListItems;
        this.appID = appID;
        // The cast requires the application context to be an ApplicationSpottr, or construction
        // throws ClassCastException.
        this.designHelper = ((ApplicationSpottr) context
                .getApplicationContext()).getDesignHelper();
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;

        // Each cell is one third of the screen size's X value in pixels. That value also picks the
        // image URL, and its dp form sizes the views and the load request.
        imageViewSizePX = Units.getScreenSize(context).getX() / 3;
        imageViewSizeDP = Units.pxToDp(context, imageViewSizePX);

        // Convert the dps to pixels, based on density scale
        this.marginView = (int) (marginView * scale + 0.5f);

        // Both colors are gated on the design's detail color being non-empty, not on the title or
        // subtitle color itself. When the detail color is empty, both fall back to black.
        titleColor = !designHelper.getContent().getColors().getDetail()
                .isEmpty() ? designHelper.getContent().getColors().getTitle()
                : "#000000";
        descColor = !designHelper.getContent().getColors().getDetail()
                .isEmpty() ? designHelper.getContent().getColors()
                .getSubtitle() : "#000000";

    }

    /**
     * Reuses convertView's holder when the grid passes one in, and otherwise builds the cell tree
     * once. The image, wheel and caption are then rebound on every call, since a recycled cell
     * still shows the last item it displayed.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            FrameLayout fl = new FrameLayout(context);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            // The cell frame neither clicks nor takes focus, leaving taps to the grid's item click
            // handling in MGallery.
            fl.setClickable(false);
            fl.setFocusable(false);
            fl.setLayoutParams(layoutParams);

            APSImageView imageView = new APSImageView(context);
            imageView.setTag("imgview_tag");
            imageView.setLayoutParams(new FrameLayout.LayoutParams(Units
                    .dpToPx(context, imageViewSizeDP), Units.dpToPx(context,
                    imageViewSizeDP)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            fl.addView(imageView);

            // The wheel is the image's size and centered. Because it is added after the image, it
            // is drawn on top until hidden.
            final ProgressWheel progressBarImageView = LoadingView.getLoadingView(context,Color.parseColor(designHelper.getContent().getColors().getForeground()));
            FrameLayout.LayoutParams flProgressBarParams = new FrameLayout.LayoutParams(Units.dpToPx(context,imageViewSizeDP), Units.dpToPx(context,imageViewSizeDP));
            flProgressBarParams.gravity = Gravity.CENTER;
            progressBarImageView.setLayoutParams(flProgressBarParams);
            fl.addView(progressBarImageView);

            LinearLayout titleHolder = new LinearLayout(context);
            FrameLayout.LayoutParams titleHolderParams = new FrameLayout.LayoutParams((FrameLayout.LayoutParams.MATCH_PARENT), Units.dpToPx(context, 35));
            titleHolderParams.gravity = Gravity.BOTTOM;
            titleHolder.setLayoutParams(titleHolderParams);
            // Prefixes alpha 0x66 to the background color, e.g. "#FFFFFF" becomes "#66FFFFFF".
            // This assumes a six-digit RGB string, because any other length makes parseColor throw
            // IllegalArgumentException.
            titleHolder.setBackgroundColor(Color.parseColor("#66" + designHelper.getContent().getColors().getBackground().replace("#", "")));

            CustomTextView customTextViewTitle = new CustomTextView(context);
            customTextViewTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            customTextViewTitle.setGravity(Gravity.CENTER);
            CustomTextView customTextViewDescription = new CustomTextView(context);
            customTextViewDescription.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            titleHolder.addView(customTextViewTitle);
            titleHolder.addView(customTextViewDescription);

            fl.addView(titleHolder);

            convertView = fl;
            // The holder rides on the cell as its tag, so a recycled cell finds its children
            // without searching the view tree.
            convertView.setTag(viewHolder);

            viewHolder.textViewTitle = customTextViewTitle;
            viewHolder.textViewDescription = customTextViewDescription;
            viewHolder.imageViewImage = imageView;
            viewHolder.titleHolder = titleHolder;
            viewHolder.progressBarImageView = progressBarImageView;
        } else
            viewHolder = (ViewHolder) convertView.getTag();
        String imageUrl;
        // Items built from a non-empty images array carry it here. Items built from src carry null
        // and take the thumb-then-src path below.
        JSONArray images = mListItems.get(position).getImages();
        if (images != null) {
            ImagesHelper imagesHelper = new ImagesHelper();
            // The cell's pixel size is passed for both width and height, since cells are square.
            imageUrl = imagesHelper.getAppropriateURL(imageViewSizePX,imageViewSizePX, images, true);
        } else {
            //backwards compatibility.. just in case there are images in thumbs
            String thumb = mListItems.get(position).getThumb();
            // A null or empty thumb falls back to the item's src URL, which itself may be empty
            // and leads to the else branch below.
            if (thumb != null && !thumb.isEmpty()) {
                imageUrl = thumb;
            } else {
                imageUrl = mListItems.get(position).getImageURL();
            }
        }

        // Display the image if it exist
        if (!TextUtils.isEmpty(imageUrl)) {
            // The anonymous listener needs a final reference. Each bind installs a new listener on
            // the recycled image view, replacing the previous one.
            final ViewHolder holder = viewHolder;
            viewHolder.imageViewImage.setOnVisibilityChangedListener(new APSImageView.OnVisibilityChangedListener() {
                @Override
                public void visibilityChanged(int visibility) {
                    if (visibility == View.VISIBLE) {
                        holder.progressBarImageView.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // Requested at imageViewSizeDP with FILL_WIDTH_HEIGHT, matching the view's CENTER_CROP
            // square.
            new ASBmpHandler.Builder(context, appID).withUrl(imageUrl).intoImageView(viewHolder.imageViewImage)
                    .withDimensions(imageViewSizeDP).setImageScaling(ASBMP.FILL_WIDTH_HEIGHT).build();
        } else {
            // A recycled cell drops the previous item's image and shows its wheel again.
            viewHolder.imageViewImage.setImageDrawable(null);
            viewHolder.progressBarImageView.setVisibility(View.VISIBLE);
        }

        // check if you need to hide the titles
        String title = getItem(position).getTitle();
        // Titles from the shown parsers come from getString and are never null. An empty title
        // hides the whole band, so a description without a title is not shown.
        if (title.isEmpty()) {
            viewHolder.titleHolder.setVisibility(View.GONE);

        } else {
            viewHolder.titleHolder.setVisibility(View.VISIBLE);

            // Title and description both take the detail font size. Only their font faces differ,
            // and those are set below.
            viewHolder.textViewTitle.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    designHelper.getContent().getFonts().getDetail().getSize());
            viewHolder.textViewTitle.setTextColor(Color.parseColor(titleColor));
            viewHolder.textViewTitle.setText(title);

            viewHolder.textViewDescription
                    .setTextSize(
                            TypedValue.COMPLEX_UNIT_DIP,
                            designHelper.getContent().getFonts().getDetail()
                                    .getSize());
            viewHolder.textViewDescription.setTextColor(Color
                    .parseColor(descColor));
            viewHolder.textViewDescription.setText(getItem(position)
                    .getDescription());
        }

        // Font faces are applied on every bind, even when the caption band is hidden.
        viewHolder.textViewTitle.setFontStyle(designHelper.getContent().getFonts().getTitle().getName());
        viewHolder.textViewDescription.setFontStyle(designHelper.getContent().getFonts().getSubtitle().getName());
        return convertView;

    }

    /**
     * Holds the per-cell child views, so recycled cells are rebound without rebuilding or
     * searching them.
     */
    static class ViewHolder {
        CustomTextView textViewTitle;
        CustomTextView textViewDescription;
        APSImageView imageViewImage;
        LinearLayout titleHolder;
        ProgressWheel progressBarImageView;

    }
}
