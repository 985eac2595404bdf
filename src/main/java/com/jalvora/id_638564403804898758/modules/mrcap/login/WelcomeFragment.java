/*
 * Builds a welcome screen entirely in code: a vertical layout holding a greeting formatted with
 * the "name" argument, a fixed info text and a text view styled as a button. Colors and fonts come
 * from the design content that onCreate stores in designHelper, so onCreateView depends on
 * onCreate having run first. Tapping the button either starts MainViewAppGridMenu as a fresh task
 * when the host is LoginActivity, or otherwise swaps this fragment for MMRCapSays in the same
 * container. Module data updates are ignored.
 */
package com.jalvora.id_638564403804898758.modules.mrcap.login;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppGridMenu;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.ScreenSize;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.jalvora.id_638564403804898758.modules.mrcap.says.MMRCapSays;

public class WelcomeFragment extends MainFragment {

	/**
	 * Design content read once in onCreate; every color and font in onCreateView is taken from it.
	 */
	JsonHelper.Content designHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		designHelper = getLayoutHelper().getContent();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ScreenSize screenSize = Units.getScreenSize(getActivity());
		// The fragment must be created with an arguments bundle, otherwise getArguments() is null
		// here; a bundle without "name" gives null, which is formatted into the greeting as is.
		String name = getArguments().getString("name");
		// //////////create views///////////////

		int buttonHeight = Units.dpToPx(getActivity(), 55);
		// Button width is capped on wide screens. A 800dp-wide screen gives a fixed 680dp button,
		// while a 360dp phone gets MATCH_PARENT.
		int width = Units.pxToDp(getActivity(), screenSize.getX()) > 680 ? Units
				.dpToPx(getActivity(), 680) : LayoutParams.MATCH_PARENT;

		int viewMargin = Units.dpToPx(getActivity(), 8);

		// First layout on which all others will be placed
		LinearLayout ll = new LinearLayout(getActivity());

		ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		// Color.parseColor throws IllegalArgumentException if the design string is not a valid
		// color, so a bad theme value fails the whole view.
		ll.setBackgroundColor(Color.parseColor(designHelper.getColors()
				.getForeground()));

		// Integer division by 15 of the width in pixels. For example, 1080 px gives 72 px of
		// padding on every side.
		int padding = (screenSize.getX() / 15);
		ll.setPadding(padding, padding, padding, padding);

		// Textview register text
		CustomTextView customTextViewInfo = new CustomTextView(getActivity());
		// The same params object is given to both text views, so changing its margins later
		// changes both.
		LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		viewParams.setMargins(viewMargin, viewMargin, viewMargin, viewMargin);

		customTextViewInfo.setLayoutParams(viewParams);
		customTextViewInfo.setGravity(Gravity.CENTER);
		customTextViewInfo.setText(getString(R.string.mrcap_welcome_name, name));
		customTextViewInfo.setFontStyle(designHelper.getFonts().getTitle()
				.getName());
		customTextViewInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper
				.getFonts().getTitle().getSize());
		customTextViewInfo.setTextColor(Color.parseColor(designHelper
				.getColors().getTitle()));

		// CreateTextView
		CustomTextView textViewInfoContinue = new CustomTextView(getActivity());

		textViewInfoContinue.setLayoutParams(viewParams);
		textViewInfoContinue.setGravity(Gravity.CENTER);
		textViewInfoContinue.setFontStyle(designHelper.getFonts().getText()
				.getName());
		textViewInfoContinue.setTextColor(Color.parseColor(designHelper
				.getColors().getText()));
		textViewInfoContinue.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				designHelper.getFonts().getText().getSize());
		textViewInfoContinue.setText(getString(R.string.mrcap_welcome_info));

		// Text View acting as the button
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				width, buttonHeight);

		// The 50dp top margin sets the button apart from the two texts above it.
		buttonParams.setMargins(0, Units.dpToPx(getActivity(), 50), 0,
				viewMargin);

		CustomTextView customTextViewButtonMenu = new CustomTextView(
				getActivity());
		customTextViewButtonMenu.setLayoutParams(buttonParams);
		customTextViewButtonMenu.setGravity(Gravity.CENTER);
		customTextViewButtonMenu.setText(getString(R.string.mrcap_to_menu)
				.toUpperCase());

		customTextViewButtonMenu.setFontStyle(designHelper.getFonts()
				.getTitle().getName());
		// Unlike the other texts, the button size is fixed at 22dp rather than read from the
		// design fonts.
		customTextViewButtonMenu.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		customTextViewButtonMenu.setBackgroundColor(Color
				.parseColor(designHelper.getColors().getButton_background()));
		customTextViewButtonMenu.setTextColor(Color.parseColor(designHelper
				.getColors().getButton_text()));

		// ///////add textviews to layout///////////
		ll.addView(customTextViewInfo);
		ll.addView(textViewInfoContinue);
		ll.addView(customTextViewButtonMenu);

		// ///////add listener//////////
		customTextViewButtonMenu.setOnClickListener(onClickListener);

		// The superclass result is discarded; the locally built layout is what gets shown.
		super.onCreateView(inflater, container, savedInstanceState);
		return ll;
	}

	OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			// The destination depends on the host activity at click time, not when the view was
			// built.
			if (getActivity() instanceof LoginActivity) {
				Intent intent = new Intent(getActivity(),
						MainViewAppGridMenu.class);
				// NEW_TASK together with CLEAR_TASK removes the login task, so Back from the menu
				// cannot return here.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else {
				Fragment fragment = new MMRCapSays();
				switchFragmentInContainer(fragment, getTag(), false);
			}
		}
	};

	@Override
	public void onRedrawView(APSModuleClasses moduleData) {

	}
}
