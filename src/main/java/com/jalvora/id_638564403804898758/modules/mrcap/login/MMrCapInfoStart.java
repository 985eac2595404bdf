/*
 * Builds the first login screen entirely in code: a scroll view holding a centred column with an
 * optional logo, a title, an info text and a continue button. Colours, fonts and the logo URL all
 * come from the design helper fetched from getLayoutHelper at the start of onCreateView. The
 * finished tree lives in the scrollView field, which doubles as the "already built" flag.
 * onDestroyView clears it, so each new view lifetime builds the tree afresh. Clicking continue is
 * the only way forward; it hands the container to MMrCAPConfirmCustomer.
 */
package com.jalvora.id_638564403804898758.modules.mrcap.login;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.modules.MainFragment;

/**
 * Start screen of the login flow: logo, welcome title, info text and a button that opens the
 * customer confirmation screen. The view tree is kept while the view lives and built again with the
 * new activity when the view is created anew (for example after a configuration change).
 */
public class MMrCapInfoStart extends MainFragment {

    /**
     * Takes no arguments and sets nothing on the new fragment, so every instance starts with no
     * view and builds one on its first onCreateView.
     */
    public static MMrCapInfoStart newInstance(){
        return new MMrCapInfoStart();
    }

    /**
     * Refreshed at the top of every onCreateView, but only read while building, so a design change
     * shows only on the next build.
     */
    JsonHelper.DesignHelper designHelper;
    /**
     * Root view and the only view kept in a field; null means onCreateView must build the tree
     * before returning it.
     */
    ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        designHelper = super.getLayoutHelper();

        // The view is built whenever there is none; the instance is retained across configuration
        // changes, but onDestroyView lets go of scrollView so it is rebuilt with the new activity.
        if (scrollView == null) {

            // Reached only on the build branch, so the fragment is marked retained the first time
            // a view is made.
            setRetainInstance(true);

            scrollView = new ScrollView(getActivity());
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            scrollView.setFillViewport(true);

            scrollView.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
            // Color.parseColor throws IllegalArgumentException if the design string is not a
            // colour it can parse, so a malformed design value fails the whole build.
            scrollView.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));


            LinearLayout linearLayoutContainer = new LinearLayout(getActivity());
            // FrameLayout params are used because ScrollView extends FrameLayout, so its parent
            // honours the gravity and margins set here.
            FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            containerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            int margin = 15;
            // The 15 passes through Units.dpToPx on each side, so the real margin depends on
            // screen density rather than being 15 raw pixels.
            containerLayoutParams.setMargins(Units.dpToPx(this.getActivity(), margin), 0, Units.dpToPx(this.getActivity(), margin), 0);

            linearLayoutContainer.setOrientation(LinearLayout.VERTICAL);
            linearLayoutContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            linearLayoutContainer.setLayoutParams(containerLayoutParams);


            // Load logo
            String logoUrl = designHelper.getMenu().getLogo().getUrl();
            // With a null URL no header is added and the welcome title becomes the first child; an
            // empty string still passes this test.
            if(logoUrl != null) {
                APSImageView imageViewHeader = new APSImageView(this.getActivity());
                // The height is a quarter of the Y value from Units.getScreenSize, e.g. 1920 gives
                // 480 px, and the same value is passed to the bitmap handler below.
                imageViewHeader.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Units.getScreenSize(this.getActivity()).getY() / 4));
                imageViewHeader.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageViewHeader.setPadding(0, Units.dpToPx(this.getActivity(), 15), 0, 0);
                linearLayoutContainer.addView(imageViewHeader);
                // The builder receives the target view, the app id, FIT_WIDTH scaling, the
                // quarter-screen dimension and the URL; build() hands them all over at once, and
                // nothing here waits for the image.
                new ASBmpHandler.Builder(this.getActivity(), getAppId()).intoImageView(imageViewHeader).setImageScaling(ASBMP.FIT_WIDTH)
                        .withDimensions(Units.getScreenSize(this.getActivity()).getY() / 4)
                        .withUrl(logoUrl).build();
            }

            CustomTextView customTextViewWelcome = new CustomTextView(this.getActivity());

            customTextViewWelcome.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            customTextViewWelcome.setGravity(Gravity.CENTER);
            // Equal 15 dp padding above and below separates the title from the logo and from the
            // info text.
            customTextViewWelcome.setPadding(0, Units.dpToPx(this.getActivity(), 15), 0, Units.dpToPx(this.getActivity(), 15));
            customTextViewWelcome.setFontStyle(designHelper.getContent().getFonts().getTitle().getName());
            customTextViewWelcome.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getTitle().getSize());
            customTextViewWelcome.setTextColor(Color.parseColor(designHelper.getContent().getColors().getTitle()));
            customTextViewWelcome.setText(this.getString(R.string.mrcap_welcome));


            // 'Info'; textview with info text.
            CustomTextView textViewInfo = new CustomTextView(this.getActivity());
            textViewInfo.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int infoPadding = 25;

            // The same converted 25 is applied to all four sides, so the text is inset from the
            // container's own 15 dp side margins as well.
            textViewInfo.setPadding(Units.dpToPx(this.getActivity(), infoPadding),
                    Units.dpToPx(this.getActivity(), infoPadding),
                    Units.dpToPx(this.getActivity(), infoPadding),
                    Units.dpToPx(this.getActivity(), infoPadding));

            textViewInfo.setText(this.getString(R.string.info_very_long_start));
            textViewInfo.setGravity(Gravity.CENTER_HORIZONTAL);
            textViewInfo.setFontStyle(designHelper.getContent().getFonts().getText().getName());
            textViewInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getText().getSize());
            textViewInfo.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));


            // 'Continue' button
            CustomTextView textViewContinueButton = new CustomTextView(this.getActivity());
            // A fixed 190 by 45 dp box that does not stretch to the width; the container's
            // CENTER_HORIZONTAL gravity centres it.
            LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(
                    Units.dpToPx(this.getActivity(), 190),
                    Units.dpToPx(this.getActivity(), 45));

            layoutParamsButton.setMargins(0, 0, 0, Units.dpToPx(this.getActivity(), 15));
            textViewContinueButton.setLayoutParams(layoutParamsButton);
            textViewContinueButton.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getButton_background()));
            textViewContinueButton.setFontStyle(designHelper.getContent().getFonts().getButton().getName());
            textViewContinueButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getButton().getSize());
            textViewContinueButton.setGravity(Gravity.CENTER);
            textViewContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MMrCAPConfirmCustomer confirmFragment = MMrCAPConfirmCustomer.newInstance();
                    // The confirm screen is swapped in under the fixed tag "mrcap_login" rather
                    // than this fragment's own tag.
                    switchFragmentInContainer(confirmFragment, "mrcap_login", true);
                }
            });

            // toUpperCase uses the default locale, so the label's casing follows the device
            // language settings.
            textViewContinueButton.setText(this.getString(R.string.mrcap_info_continue).toUpperCase());

            // ScrollView accepts a single direct child, so the container is its only child and all
            // further views go into the container; the logo, added earlier, stays above them.
            scrollView.addView(linearLayoutContainer);

            linearLayoutContainer.addView(customTextViewWelcome);
            linearLayoutContainer.addView(textViewInfo);
            linearLayoutContainer.addView(textViewContinueButton);
        }

        else {
            // detach the retained view from its old parent before returning it again
            ViewGroup parent = (ViewGroup) scrollView.getParent();
            // The parent is null when the kept view is not attached, and then nothing needs
            // removing.
            if (parent != null) {
                parent.removeView(scrollView);
            }
        }
        // The superclass is called after the tree is ready, and its return value is ignored in
        // favour of scrollView.
        super.onCreateView(inflater, container, savedInstanceState);

        return scrollView;
    }

    @Override
    public void onDestroyView() {
        // The retained instance outlives the activity; its views must not, so they are built anew.
        scrollView = null;
        super.onDestroyView();
    }

    /**
     * Ignores moduleData, so redraw requests leave the built screen unchanged.
     */
    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        return;
    }
}
