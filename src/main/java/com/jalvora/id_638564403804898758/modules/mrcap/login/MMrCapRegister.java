/*
 * Verification screen: the user types a number, which is posted as "id" to the verify URL, and a
 * 200 reply marks the app as registered and moves on to WelcomeFragment. A request starts in
 * doRegisterEvent, reached from the OK button (tag 567) or from the keyboard's Done/Go action with
 * non-empty text. The reply is handled in the overridden simplePostCallBack. That callback uses
 * the preferences editor created in onCreateView, so a view must have been built before a reply
 * arrives. Unlike the other login screens, nothing is kept: the whole tree is rebuilt on every
 * onCreateView.
 */
package com.jalvora.id_638564403804898758.modules.mrcap.login;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Response;
import com.jalvora.id_638564403804898758.application.util.ScreenSize;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.modules.MainFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class MMrCapRegister extends MainFragment implements TextView.OnEditorActionListener {

    public static MMrCapRegister newInstance() {
        return new MMrCapRegister();
    }

    /**
     * Design content fetched again in every onCreateView; it supplies colours and font sizes.
     */
    JsonHelper.Content designHelper;
    /**
     * Read by doRegisterEvent and onClickListener, and replaced on each view build.
     */
    private EditText editTextAccountNo;
    /**
     * Created in onCreateView but committed only in simplePostCallBack, hence the lint suppression
     * below.
     */
    SharedPreferences.Editor sprefsEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        designHelper = super.getLayoutHelper().getContent();

        SharedPreferences prefs = getActivity().getSharedPreferences(getAppId(), Context.MODE_PRIVATE);
        sprefsEditor = prefs.edit();

        ScreenSize screenSize = Units.getScreenSize(getActivity());
        // Padding is the screen's X value divided by 17 with integer division, e.g. 1080 gives 63
        // px on every side.
        int padding = screenSize.getX() / 17;
        int viewMargin = Units.dpToPx(this.getActivity(), 8);
        int buttonHeight = Units.dpToPx(this.getActivity(), 55);

        // -1 is the value of MATCH_PARENT; on screens wider than 680 by Units.pxToDp the
        // field and buttons are capped instead.
        int buttonWidth = ViewGroup.LayoutParams.MATCH_PARENT; // Match Parent is the default
        // For example, if pxToDp reports 800, the width becomes dpToPx(680) instead of filling the
        // parent.
        if (Units.pxToDp(this.getActivity(), screenSize.getX()) > 680) {
            buttonWidth = Units.dpToPx(this.getActivity(), 680);
        }

        LinearLayout ll = new LinearLayout(this.getActivity());
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(padding, padding, padding, padding);
        ll.setBackgroundColor(Color.parseColor(designHelper.getColors().getForeground()));

        CustomTextView textViewHeaderText = new CustomTextView(this.getActivity());
        textViewHeaderText.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textViewHeaderText.setFontStyle(designHelper.getFonts().getText().getName());
        textViewHeaderText.setTextColor(Color.parseColor(designHelper.getColors().getText()));
        textViewHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getButton().getSize());
        textViewHeaderText.setGravity(Gravity.CENTER);
        textViewHeaderText.setText(this.getString(R.string.mrcap_register_info));


        editTextAccountNo = new EditText(this.getActivity());
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
                buttonWidth,
                buttonHeight);
        editTextParams.setMargins(0, viewMargin, 0, viewMargin);
        editTextAccountNo.setLayoutParams(editTextParams);
        // TYPE_CLASS_NUMBER gives a numeric keyboard, so the typed id contains digits only.
        editTextAccountNo.setInputType(InputType.TYPE_CLASS_NUMBER);
        editTextAccountNo.setBackgroundColor(Color.parseColor(designHelper.getColors().getInput_background()));
        editTextAccountNo.setTextColor(Color.parseColor(designHelper.getColors().getInput_text()));

        // One params object is shared by both buttons, so any change to it resizes both.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                buttonWidth,
                buttonHeight);
        buttonParams.setMargins(0, viewMargin, 0, viewMargin);

        CustomTextView textViewButtonRegister = new CustomTextView(this.getActivity());
        textViewButtonRegister.setLayoutParams(buttonParams);
        textViewButtonRegister.setBackgroundColor(Color.parseColor(designHelper.getColors().getButton_background()));
        textViewButtonRegister.setTextColor(Color.parseColor(designHelper.getColors().getButton_text()));
        textViewButtonRegister.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getButton().getSize());
        textViewButtonRegister.setGravity(Gravity.CENTER);
        textViewButtonRegister.setText(this.getString(R.string.ok).toUpperCase());

        CustomTextView textViewButtonBack = new CustomTextView(this.getActivity());
        // The back button reuses the register button's params and swaps its text and background
        // colours.
        textViewButtonBack.setLayoutParams(buttonParams);
        textViewButtonBack.setTextColor(Color.parseColor(designHelper.getColors().getButton_background()));
        textViewButtonBack.setBackgroundColor(Color.parseColor(designHelper.getColors().getButton_text()));
        textViewButtonBack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getButton().getSize());
        textViewButtonBack.setText(this.getString(R.string.go_back).toUpperCase());
        textViewButtonBack.setGravity(Gravity.CENTER);


        ll.addView(textViewHeaderText);
        ll.addView(editTextAccountNo);
        ll.addView(textViewButtonRegister);
        ll.addView(textViewButtonBack);

        // These tag values are the case labels in onClickListener; they must stay in step with it.
        textViewButtonRegister.setTag(567);
        textViewButtonBack.setTag(456);

        textViewButtonRegister.setOnClickListener(onClickListener);
        textViewButtonBack.setOnClickListener(onClickListener);

        // Set focus to editTextField so the user can start typing right away
        editTextAccountNo.setFocusableInTouchMode(true);
        editTextAccountNo.requestFocus();

        editTextAccountNo.setOnEditorActionListener(this);

        super.onCreateView(inflater, container, savedInstanceState);
        return ll;
    }


    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The cast unboxes the tag, so this listener must only be set on views tagged with an
            // Integer.
            int btnID = (Integer) view.getTag();
            switch (btnID) {
                case 456: {
                    FragmentManager fm = getActivity().getFragmentManager();
                    // Back pops the last back-stack entry, which returns the user to the previous
                    // screen.
                    fm.popBackStack();
                    break;
                }
                case 567: {
                    doRegisterEvent();
                    break;
                }
            }
            // Runs after either button, so the field loses focus and the keyboard closes in both
            // cases.
            editTextAccountNo.clearFocus();
            hideKeyboard();

        }
    };

    private void hideKeyboard() {
        // The focused view supplies the window token; with no focused view the keyboard is left
        // alone.
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void doRegisterEvent() {

        ContentValues contentValues = new ContentValues();
        // The button path sends whatever is typed, including an empty string; only the keyboard
        // path checks the length.
        contentValues.put("id", editTextAccountNo.getText().toString());

        // The endpoint is the base URL resource followed by the verify path resource, and the
        // request carries this fragment's tag.
        this.startSimplePostRequest(this.getString(R.string.mrcap_base_url)+this.getString(R.string.mrcap_verify_url),contentValues, getTag(), true);
    }

    @Override
    public void simplePostCallBack(Response result){
        // Only code 200 counts as success; any other code shows the "customer not found" toast.
        if (result.getResponseCode() == 200) {
            String name = "";
            try {
                // If the body is not JSON or lacks "name", the exception is printed and
                // registration continues with an empty name.
                name = (new JSONObject(result.getResult())).getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // apply() writes asynchronously; this key is what MMrCapNotRegistered reads to skip
            // its prompt.
            sprefsEditor.putBoolean("MRCAP_registered", true);
            sprefsEditor.apply();

            Fragment welcomeFragment= new WelcomeFragment();
            Bundle args= new Bundle();
            args.putString("name", name);
            welcomeFragment.setArguments(args);
            // false: no back-stack entry, and the back stack is cleared first.
            this.switchFragmentInContainer(welcomeFragment, getTag(), false);
        }
        else {
            Toast.makeText(this.getActivity(), this.getString(R.string.mrcap_could_not_find_customer), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        return;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done or Go with text starts the request and returns false, which lets the system's
        // default action follow. Every other action, and Done or Go on an empty field, returns
        // true and is consumed with no request.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
            if(v.getText().length() > 0) {
                this.doRegisterEvent();
                return false;
            }
        }
        return true;
    }
}
