/*
 * onCreateView builds the scroll view and its vertical content once, then returns the same views
 * on later calls. onRedrawView reads the first form's title, action and fields, rebuilds every
 * view, and fills inputs in step with fields. send pairs inputs and fields by index, so both lists
 * must come from the same redraw. action, fields and inputs are shared by redraw, send and
 * simplePostCallBack.
 */
package com.jalvora.id_638564403804898758.modules.mForms;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Response;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.modules.MainFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Form module: a labelled input for each field of classes.forms[0]; the button checks the
 * required fields and posts {name: value, ...} as a JSON body to the form's action.
 */
public class MForm extends MainFragment {

    /**
     * Stays null until the first onCreateView and then marks the views as already built.
     */
    ScrollView scrollView;
    LinearLayout llContent;
    JsonHelper.Content designHelper;

    /**
     * Empty until onRedrawView parses a form.
     */
    String action = "";
    JSONArray fields = new JSONArray();
    /**
     * The input of each field, in the order of fields.
     */
    ArrayList<EditText> inputs = new ArrayList<EditText>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on every call, because onRedrawView styles its views with it.
        designHelper = getLayoutHelper().getContent();

        if (scrollView == null) {
            if (!isSwipeTabs()) {
                // A retained instance keeps these views and the parsed form across configuration
                // changes.
                setRetainInstance(true);
            }
            scrollView = new ScrollView(getActivity());
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            scrollView.setFillViewport(true);
            scrollView.setBackgroundColor(Color.parseColor(designHelper.getColors().getForeground()));

            llContent = new LinearLayout(getActivity());
            llContent.setOrientation(LinearLayout.VERTICAL);
            llContent.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding = Units.dpToPx(getActivity(), 20);
            llContent.setPadding(padding, padding, padding, padding);
            scrollView.addView(llContent);
        } else {
            // The reused view may still hang in its old container, and adding a view that has a
            // parent throws.
            ViewGroup parent = (ViewGroup) scrollView.getParent();
            if (parent != null) {
                parent.removeView(scrollView);
            }
        }

        super.onCreateView(inflater, container, savedInstanceState);
        return scrollView;
    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        if (moduleData == null) return;
        String title = "";
        try {
            // The values are set in order: if "fields" is missing, the new title and action are
            // kept, but fields keeps its earlier value.
            JSONObject form = moduleData.getModuleClasses().getJSONArray("forms").getJSONObject(0);
            title = form.optString("title");
            action = form.optString("action");
            fields = form.getJSONArray("fields");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both are cleared together, so input i stays the box of field i.
        llContent.removeAllViews();
        inputs.clear();
        int margin = Units.dpToPx(getActivity(), 8);

        CustomTextView textViewTitle = newText(designHelper.getFonts().getTitle(), designHelper.getColors().getTitle());
        textViewTitle.setGravity(Gravity.CENTER);
        textViewTitle.setText(title);
        llContent.addView(textViewTitle);

        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            CustomTextView label = newText(designHelper.getFonts().getText(), designHelper.getColors().getText());
            label.setPadding(0, margin, 0, 0);
            // A required field labelled "Email" shows "Email *".
            label.setText(field.optString("label") + (field.optBoolean("required") ? " *" : ""));
            llContent.addView(label);

            EditText editText = new EditText(getActivity());
            editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            editText.setPadding(margin, margin, margin, margin);
            // optString gives "" for a missing type, which falls to the default plain text.
            editText.setInputType(inputTypeFor(field.optString("type")));
            editText.setBackgroundColor(Color.parseColor(designHelper.getColors().getInput_background()));
            editText.setTextColor(Color.parseColor(designHelper.getColors().getInput_text()));
            llContent.addView(editText);
            inputs.add(editText);
        }

        CustomTextView buttonSend = newText(designHelper.getFonts().getButton(), designHelper.getColors().getButton_text());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Units.dpToPx(getActivity(), 55));
        buttonParams.setMargins(0, margin * 2, 0, 0);
        buttonSend.setLayoutParams(buttonParams);
        buttonSend.setGravity(Gravity.CENTER);
        buttonSend.setBackgroundColor(Color.parseColor(designHelper.getColors().getButton_background()));
        buttonSend.setText(getString(R.string.ok).toUpperCase());
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        llContent.addView(buttonSend);

        setScreenShotReady();
    }

    /**
     * Any type not listed, such as "date", gets a single-line text input.
     */
    private static int inputTypeFor(String type) {
        switch (type) {
            case "email":
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case "number":
                return InputType.TYPE_CLASS_NUMBER;
            case "textarea":
            case "multiline":
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }

    private CustomTextView newText(JsonHelper.FontProperties font, String color) {
        CustomTextView textView = new CustomTextView(getActivity());
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setFontStyle(font.getName());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font.getSize());
        textView.setTextColor(Color.parseColor(color));
        return textView;
    }

    /**
     * Stops at the first empty required field with a toast; otherwise posts the values.
     */
    private void send() {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < inputs.size(); i++) {
                JSONObject field = fields.getJSONObject(i);
                String value = inputs.get(i).getText().toString();
                // A value of only spaces counts as empty, but a value that passes is posted
                // untrimmed.
                if (field.optBoolean("required") && value.trim().isEmpty()) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.form_required_missing),
                            field.optString("label")), Toast.LENGTH_LONG).show();
                    // Focus goes to the first missing box, and nothing is sent.
                    inputs.get(i).requestFocus();
                    return;
                }
                // Keys come from each field's "name", so two fields with the same name leave only
                // the later value.
                body.put(field.getString("name"), value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startSimplePostRequest(action, null, getTag(), body, true);
    }

    @Override
    public void simplePostCallBack(Response response) {
        // Any 2xx code passes: 201 / 100 = 2 and 204 / 100 = 2, but 302 / 100 = 3.
        if (response.getResponseCode() / 100 == 2) {
            Toast.makeText(getActivity(), getString(R.string.form_sent), Toast.LENGTH_LONG).show();
            for (EditText input : inputs) {
                // Inputs are cleared only on success, so after an error the user can send again
                // without retyping.
                input.setText("");
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.alert_unknown_error), Toast.LENGTH_LONG).show();
        }
    }
}
