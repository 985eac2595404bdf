/*
 * Gate screen of the login flow: it decides from the stored "MRCAP_registered" flag whether to
 * show a verification prompt or to move straight on. onCreateView reads the flag from the
 * SharedPreferences file named by getAppId(); MMrCapRegister writes the same key to the same file
 * after a successful verification. When the flag is set, onCreateView returns no view and onResume
 * replaces this fragment with MMRCapSays. Otherwise the layout shows a fixed info text and a
 * button that opens MMrCapRegister. The layout is kept in ll between onCreateView calls until
 * onDestroyView drops it.
 */
package com.jalvora.id_638564403804898758.modules.mrcap.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.ScreenSize;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.jalvora.id_638564403804898758.modules.mrcap.says.MMRCapSays;

public class MMrCapNotRegistered extends MainFragment {

    /**
     * Root layout and "already built" flag in one; set to null by onDestroyView.
     */
    LinearLayout ll;
    JsonHelper.Content designHelper;
    SharedPreferences prefs;
    /**
     * Re-read on every onCreateView, and onResume depends on that value, so onResume sees the flag
     * as it stood at the last view creation.
     */
    private boolean hasLoggedIn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        designHelper = super.getLayoutHelper().getContent();

        prefs = getActivity().getSharedPreferences(getAppId(), Context.MODE_PRIVATE);
        // A missing key counts as not registered.
        hasLoggedIn = prefs.getBoolean("MRCAP_registered", false);

        ScreenSize screenSize = Units.getScreenSize(getActivity());
        // The button is a tenth of the screen's Y value high, e.g. 1920 gives 192 px; the 2 dp
        // margin is converted by density.
        int buttonHeight = screenSize.getY() / 10;
        int viewMargin = Units.dpToPx(this.getActivity(), 2);

        // The layout is built whenever there is none: onDestroyView lets go of it, so after a
        // configuration change it is rebuilt with the new activity. A layout still kept is detached
        // from its old parent before being returned, because a view can have only one parent.
        if (ll == null) {
            setRetainInstance(true);
            ll = new LinearLayout(getActivity());
            ll.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER);

            CustomTextView customTextViewInfo = new CustomTextView(getActivity());
            // Weight 1.0 lets the info text absorb the leftover vertical space of the full-height
            // layout, so the button sits below it at the bottom.
            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f);
            viewParams.setMargins(viewMargin, viewMargin, viewMargin, viewMargin);
            customTextViewInfo.setLayoutParams(viewParams);
            customTextViewInfo.setGravity(Gravity.CENTER);
            // The text is a literal rather than a string resource, so it does not follow the app's
            // localisation.
            customTextViewInfo.setText("Du är ännu inte verifierad som kund hos Exempelbolaget och kan därför inte ta del av våra premier.\n\nFör att bli verifierad krävs att ditt fordon behandlats hos Exempelbolaget. Klicka nedan för att påbörja verifieringen.");
            customTextViewInfo.setFontStyle(designHelper.getFonts().getTitle().getName());
            customTextViewInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            customTextViewInfo.setTextColor(Color.parseColor(designHelper.getColors().getText()));

            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    buttonHeight);
            buttonParams.setMargins(0, viewMargin, 0, viewMargin);
            CustomTextView customTextViewButtonRegister = new CustomTextView(getActivity());
            customTextViewButtonRegister.setLayoutParams(buttonParams);
            customTextViewButtonRegister.setGravity(Gravity.CENTER);
            customTextViewButtonRegister.setText("Jag är kund");
            customTextViewButtonRegister.setFontStyle(designHelper.getFonts().getTitle().getName());
            customTextViewButtonRegister.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            customTextViewButtonRegister.setBackgroundColor(Color.parseColor(designHelper.getColors().getButton_background()));
            customTextViewButtonRegister.setTextColor(Color.parseColor(designHelper.getColors().getButton_text()));

            ll.addView(customTextViewInfo);
            ll.addView(customTextViewButtonRegister);
            // The listener is a field initialised at construction, so it already exists when the
            // build branch runs.
            customTextViewButtonRegister.setOnClickListener(onClickListener);

        } else {
            // detach the retained view from its old parent before returning it again
            ViewGroup parent = (ViewGroup) ll.getParent();
            if (parent != null) {
                parent.removeView(ll);
            }
        }

        super.onCreateView(inflater, container, savedInstanceState);

        // A registered user gets a null view even though the layout was built and kept; onResume
        // then does the switch.
        return !this.hasLoggedIn ? ll: null;
    }

    /**
     * One shared listener whose only job is to open the register screen.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            goToLoginScreen();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the user is already logged in, switch to MMRCapSays without waiting for click event.
        if (this.hasLoggedIn) {
            Fragment fragmentOffers = new MMRCapSays();
            // Passes this fragment's own tag and true to switchFragmentInContainer, the same
            // arguments goToLoginScreen uses.
            switchFragmentInContainer(fragmentOffers, this.getTag(), true);
        }
    }

    private void goToLoginScreen() {
        Fragment fragmentLogin = new MMrCapRegister();
        // A fresh MMrCapRegister is created on every click; nothing is passed to it.
        super.switchFragmentInContainer(fragmentLogin, this.getTag(), true);
    }

    @Override
    public void onDestroyView() {
        // The retained instance outlives the activity; its views must not, so they are built anew.
        ll = null;
        super.onDestroyView();
    }

    /**
     * Ignores moduleData; the screen changes only when the view is built again.
     */
    @Override
    public void onRedrawView(APSModuleClasses moduleData) {

    }
}
