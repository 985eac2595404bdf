/*
 * Shows a list of topics where each row holds a title and a round toggle button that marks whether
 * the device is subscribed to that topic's push channel. getView builds each row in code once,
 * caches its views in a ViewHolder, and rebinds the text, colours and subscription state on every
 * call. A tap on the button animates the toggle and calls PushChannelHelper to subscribe to or
 * unsubscribe from the channel named by the item's object id. The styling helpers produce mutated
 * drawables that the animation helpers later recolour in place, so a button must be styled before
 * it is animated. All colours and fonts come from the design helper given to the constructor.
 */
package com.jalvora.id_638564403804898758.modules.mTopics;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.GenericAdapterCallBack;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.PushChannelHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.Util;
import com.jalvora.id_638564403804898758.font.CustomTextView;

import java.util.ArrayList;
import java.util.List;

public class MTopicsArrayAdapter extends ArrayAdapter<MTopicItems> {

    private Context context;
    /**
     * The same list is handed to ArrayAdapter, and getView and the click listener index it by
     * position, so it must stay in step with the adapter's items.
     */
    private ArrayList<MTopicItems> mListItems;
    PushChannelHelper pushChannelHelper;
    /**
     * Legacy subscriptions stored as topicPrefix plus object id; getView only reads it and treats
     * null as having no subscriptions.
     */
    List<String> pushSubscriptionsOld;
    /**
     * Current subscriptions as bare object ids, taken from the push helper once at construction.
     * The click handler tests membership here to choose between subscribe and unsubscribe, and
     * does nothing when it is null.
     */
    ArrayList<String> pushSubscriptionsNew;
    private JsonHelper.DesignHelper designHelper;
    GenericAdapterCallBack mCallBack;
    String topicPrefix;
    /**
     * Cross stroke width: 2dp converted to pixels. styleLayerDrawable and every stroke colour
     * update reuse it, so the width stays fixed while the colour animates.
     */
    int strokeWidth;

    public MTopicsArrayAdapter(Context context, ArrayList<MTopicItems> mListItems, PushChannelHelper pushChannelHelper, JsonHelper.DesignHelper designHelper, String topicPrefix) {
        // The -1 resource and text view ids are not used for inflation, because getView is
        // overridden and builds its rows in code.
        super(context, -1, -1, mListItems);

        this.pushChannelHelper = pushChannelHelper;
        this.context = context;
        this.designHelper = designHelper;
        this.mListItems = mListItems;
        this.topicPrefix = topicPrefix;
        // The cast requires getChannelList to return an ArrayList at runtime; any other List type
        // throws ClassCastException here.
        this.pushSubscriptionsNew = (ArrayList<String>) pushChannelHelper.getChannelList();
        strokeWidth = Units.dpToPx(context, 2);
    }

    public void setGenericAdapterCallBack(GenericAdapterCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Returns one row with the title on the left and the toggle on the right. A new row is built
     * only when convertView is null. Otherwise the ViewHolder in its tag is reused, and the
     * drawables, click listener, text and colours are set again below.
     */
    @Override

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {

            LinearLayout llBase = new LinearLayout(context);
            llBase.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            llBase.setOrientation(LinearLayout.HORIZONTAL);
            int padding = Units.dpToPx(context, 8);
            llBase.setPadding(padding, padding, padding, padding);

            // Width 0 with weight 3 gives the title three quarters of the space left over after
            // the 30dp button frame, which takes the remaining quarter on top of its own width.
            LinearLayout.LayoutParams layoutParamsTextView = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3);
            layoutParamsTextView.gravity = Gravity.CENTER_VERTICAL;

            CustomTextView customTextViewTitle = new CustomTextView(context);
            customTextViewTitle.setLayoutParams(layoutParamsTextView);

            llBase.addView(customTextViewTitle);

            FrameLayout frameLayoutButton = new FrameLayout(context);
            LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(Units.dpToPx(context, 30), Units.dpToPx(context, 30), 1);
            layoutParamsButton.gravity = Gravity.CENTER;

            llBase.addView(frameLayoutButton, layoutParamsButton);

            int widthHeightImage = Units.dpToPx(context, 30);
            FrameLayout.LayoutParams layoutParamsImage = new FrameLayout.LayoutParams(widthHeightImage, widthHeightImage);
            layoutParamsImage.gravity = Gravity.CENTER;

            // The circle and the cross share one set of LayoutParams and overlap at the centre of
            // the frame; the cross's 4dp padding draws it smaller than the circle.
            ImageView imageViewCircle = new ImageView(context);
            imageViewCircle.setLayoutParams(layoutParamsImage);

            ImageView imageViewCross = new ImageView(context);
            imageViewCross.setLayoutParams(layoutParamsImage);
            int crossPadding = Units.dpToPx(context, 4);
            imageViewCross.setPadding(crossPadding, crossPadding, crossPadding, crossPadding);

            // Child order matters: index 0 is the circle and index 1 the cross, and both getView
            // and the click listener fetch them by these indexes.
            frameLayoutButton.addView(imageViewCircle);
            frameLayoutButton.addView(imageViewCross);

            viewHolder = new ViewHolder();
            viewHolder.textViewTitle = customTextViewTitle;
            viewHolder.frameLayoutButton = frameLayoutButton;

            convertView = llBase;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ImageView imageViewCircle = (ImageView) viewHolder.frameLayoutButton.getChildAt(0);
        ImageView imageViewCross = (ImageView) viewHolder.frameLayoutButton.getChildAt(1);

        // A row counts as subscribed if the legacy list holds the prefixed id or the current
        // list holds the bare id. This state is applied on every call, so a recycled view shows
        // the row it is now bound to.
        if ((pushSubscriptionsOld != null && pushSubscriptionsOld.contains(topicPrefix + mListItems.get(position).getObjectId())) || (pushSubscriptionsNew != null && !pushSubscriptionsNew.isEmpty() && pushSubscriptionsNew.contains(mListItems.get(position).getObjectId()))) {

            // Both drawables are rebuilt unstyled on each bind. The forward animations then turn
            // the cross to 135 degrees and fade the circle to the foreground colour, so a
            // subscribed row replays its animation whenever it is bound.
            GradientDrawable gradientDrawableCircle = styleButtonBg(R.drawable.circle, false);
            imageViewCircle.setImageDrawable(gradientDrawableCircle);

            LayerDrawable layerDrawableCross = styleLayerDrawable(R.drawable.cross_deactivated, false);
            imageViewCross.setImageDrawable(layerDrawableCross);

            startRotateAnim(imageViewCross, false);
            animateButtonBackGroundColor(imageViewCircle, false);
        } else {
            GradientDrawable gradientDrawableCircle = styleButtonBg(R.drawable.circle, false);
            imageViewCircle.setImageDrawable(gradientDrawableCircle);

            LayerDrawable layerDrawableCross = styleLayerDrawable(R.drawable.cross_deactivated, false);
            imageViewCross.setImageDrawable(layerDrawableCross);
            // A recycled cross may still be held at the subscribed angle.
            imageViewCross.clearAnimation();
        }

        // The listener is set on every getView call, so a recycled view always captures the
        // current position.
        viewHolder.frameLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Membership is tested in pushSubscriptionsNew alone; pushSubscriptionsOld and the
                // prefix play no part in a tap.
                if (pushSubscriptionsNew != null) {
                    ImageView imageViewCross = (ImageView) ((FrameLayout) v).getChildAt(1);
                    ImageView imageViewCircle = (ImageView) ((FrameLayout) v).getChildAt(0);

                    // The bare object id is the channel name, the same form getView looks up in
                    // pushSubscriptionsNew.
                    String channel = mListItems.get(position).getObjectId();

                    // A subscribed channel runs the reverse animations, which turn the cross back
                    // to 0 degrees and the circle back to button_background, before unsubscribing.
                    // An unsubscribed channel runs the forward animations and is then subscribed.
                    if (pushSubscriptionsNew.contains(channel)) {
                        startRotateAnim(imageViewCross, true);
                        animateButtonBackGroundColor(imageViewCircle, true);
                        pushChannelHelper.unsubscribeFromChannel(channel);
                    } else {
                        startRotateAnim(imageViewCross, false);
                        animateButtonBackGroundColor(imageViewCircle, false);
                        pushChannelHelper.subscribeToChannel(channel);
                    }
                }
            }
        });

        //get values from position
        String title = mListItems.get(position).getTitle();

        //fill view
        viewHolder.textViewTitle.setText(title);
        // Font and text colour are applied on every bind; Color.parseColor throws
        // IllegalArgumentException if the design's text colour is not a valid colour string.
        viewHolder.textViewTitle.setFontStyle(designHelper.getContent().getFonts().getText().getName());
        viewHolder.textViewTitle.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
        return convertView;
    }


    /**
     * The fill is button_text when active and button_background otherwise. A null or empty colour
     * string keeps the fill defined in the resource, while a non-empty invalid one makes
     * parseColor throw.
     */
    private GradientDrawable styleButtonBg(int resourceId, boolean active) {

        // The cast requires the resource to resolve to a GradientDrawable. It is mutated so that
        // its colour changes stay on this row's button.
        GradientDrawable gradientDrawable = (GradientDrawable) Util.getDrawable(context, resourceId).mutate();

        String fillColor;
        if (active) {
            fillColor = designHelper.getContent().getColors().getButton_text();
        } else {
            fillColor = designHelper.getContent().getColors().getButton_background();
        }
        if (!TextUtils.isEmpty(fillColor)) {
            gradientDrawable.setColor(Color.parseColor(fillColor));
        }
        return gradientDrawable;
    }

    /**
     * Turns the cross about its centre, forward from 0 to 135 degrees or in reverse from 135 back
     * to 0, over 300 ms. The pivot is half of 30dp in pixels, so if 30dp converts to 60px the
     * pivot is (30, 30), the centre of the 30dp image.
     */
    private void startRotateAnim(ImageView imageView, boolean reverse) {
        int pivotPoint = Units.dpToPx(context, 30) / 2;

        int previousDegrees;
        if (reverse) previousDegrees = 135;
        else {
            previousDegrees = 0;
        }

        int degrees;
        if (reverse) degrees = 0;
        else {
            degrees = 135;
        }

        RotateAnimation ra = new RotateAnimation(previousDegrees, degrees, pivotPoint, pivotPoint);

        ra.setDuration(300);
        // Fill-after holds the cross at its end angle once the animation finishes, which keeps a
        // subscribed row turned until getView calls clearAnimation.
        ra.setFillEnabled(true);
        ra.setFillAfter(true);

        imageView.startAnimation(ra);

        // Holen Sie sich das LayerDrawable ihres ImageViews und setzen Sie die Farbe auf eine animierte Farbe
        final LayerDrawable layerDrawable = (LayerDrawable) imageView.getDrawable();
        final RotateDrawable rotateDrawableTop = (RotateDrawable) layerDrawable.getDrawable(0);
        final RotateDrawable rotateDrawableBottom = (RotateDrawable) layerDrawable.getDrawable(1);

        Integer colorFrom;
        Integer colorTo;

        // Forward fades the strokes from button_text to button_background and reverse goes the
        // other way, so each direction starts where the other ends.
        if(!reverse) {
            colorFrom = Color.parseColor(designHelper.getContent().getColors().getButton_text());
            colorTo = Color.parseColor(designHelper.getContent().getColors().getButton_background());
        } else {
            colorFrom = Color.parseColor(designHelper.getContent().getColors().getButton_background());
            colorTo =  Color.parseColor(designHelper.getContent().getColors().getButton_text());
        }

        // No duration is set, so ValueAnimator's default of 300 ms applies, the same as the
        // rotation.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                ((GradientDrawable) rotateDrawableTop.getDrawable()).setStroke(strokeWidth, (Integer) animator.getAnimatedValue());
                ((GradientDrawable) rotateDrawableBottom.getDrawable()).setStroke(strokeWidth, (Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    /**
     * Fades the circle's fill. Forward goes from button_background, the fill styleButtonBg gives
     * it, to foreground, and reverse goes back. It recolours the GradientDrawable already on the
     * image, so styleButtonBg must run first, and the cast fails for any other drawable type.
     */
    private void animateButtonBackGroundColor(ImageView imageView, boolean reverse) {

        Integer colorFrom;
        Integer colorTo;

        if (reverse) {
            colorFrom = Color.parseColor(designHelper.getContent().getColors().getForeground());
            colorTo = Color.parseColor(designHelper.getContent().getColors().getButton_background());
        } else {
            colorFrom = Color.parseColor(designHelper.getContent().getColors().getButton_background());
            colorTo = Color.parseColor(designHelper.getContent().getColors().getForeground());
        }

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);

        final GradientDrawable gradientDrawableBg = (GradientDrawable) imageView.getDrawable();

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                gradientDrawableBg.setColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    /**
     * Loads a mutated copy of the layer resource and sets the strokes of both layers to
     * strokeWidth. The stroke colour is button_background when active and button_text otherwise.
     * Layers 0 and 1 must be RotateDrawables over GradientDrawables.
     */
    @SuppressWarnings("deprecation")
    private LayerDrawable styleLayerDrawable(int resourceId, boolean active) {
        LayerDrawable layerDrawable;
        // The two-argument getDrawable exists from API 21; older versions use the deprecated
        // one-argument form, which is why the deprecation warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layerDrawable = (LayerDrawable) context.getResources().getDrawable(resourceId, null).mutate();
        } else {
            layerDrawable = (LayerDrawable) context.getResources().getDrawable(resourceId).mutate();
        }

        RotateDrawable rotateDrawableTop = (RotateDrawable) layerDrawable.getDrawable(0);
        RotateDrawable rotateDrawableBottom = (RotateDrawable) layerDrawable.getDrawable(1);

        ((GradientDrawable) rotateDrawableTop.getDrawable()).setStroke(strokeWidth, Color.parseColor(active ? designHelper.getContent().getColors().getButton_background() : designHelper.getContent().getColors().getButton_text()));
        ((GradientDrawable) rotateDrawableBottom.getDrawable()).setStroke(strokeWidth, Color.parseColor(active ? designHelper.getContent().getColors().getButton_background() : designHelper.getContent().getColors().getButton_text()));

        return layerDrawable;
    }


    /**
     * Caches only the title and the button frame; the frame's two images are reached by child
     * index.
     */
    private static class ViewHolder {
        CustomTextView textViewTitle;
        FrameLayout frameLayoutButton;
    }
}
