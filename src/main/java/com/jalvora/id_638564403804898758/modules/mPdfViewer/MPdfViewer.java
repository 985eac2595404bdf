/*
 * onCreateView builds a centred layout holding a single button, once, and reuses it on later
 * calls. onRedrawView sets the button's text from the module name, reads the address, and opens it
 * automatically only the first time. The tap handler and that first open both go through openPdf,
 * which sends a view intent typed as PDF. url and opened are shared between these steps.
 */
package com.jalvora.id_638564403804898758.modules.mPdfViewer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.modules.MainFragment;

import org.json.JSONException;

/**
 * PDF module: shows the module name as a button and opens classes.content[0].url in a PDF app,
 * once by itself when the module is first drawn and again on every tap.
 */
public class MPdfViewer extends MainFragment {

    LinearLayout ll;
    CustomTextView textViewName;
    /**
     * Null until a redraw reads it; openPdf does nothing while it is null.
     */
    String url;
    /**
     * Set before the first automatic open. With a retained instance it stays true across
     * configuration changes, so a later redraw does not open the PDF again.
     */
    boolean opened = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        JsonHelper.Content designHelper = getLayoutHelper().getContent();

        // Null only on the first call; later calls reuse the built views.
        if (ll == null) {
            if (!isSwipeTabs()) {
                setRetainInstance(true);
            }
            ll = new LinearLayout(getActivity());
            ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ll.setGravity(Gravity.CENTER);
            int padding = Units.dpToPx(getActivity(), 25);
            ll.setPadding(padding, padding, padding, padding);
            ll.setBackgroundColor(Color.parseColor(designHelper.getColors().getBackground()));

            textViewName = new CustomTextView(getActivity());
            textViewName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Units.dpToPx(getActivity(), 55)));
            textViewName.setGravity(Gravity.CENTER);
            textViewName.setFontStyle(designHelper.getFonts().getButton().getName());
            textViewName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getButton().getSize());
            textViewName.setBackgroundColor(Color.parseColor(designHelper.getColors().getButton_background()));
            textViewName.setTextColor(Color.parseColor(designHelper.getColors().getButton_text()));
            textViewName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPdf();
                }
            });
            ll.addView(textViewName);
        } else {
            ViewGroup parent = (ViewGroup) ll.getParent();
            // The reused layout may still be attached to its old container, and adding a view that
            // has a parent throws.
            if (parent != null) {
                parent.removeView(ll);
            }
        }

        super.onCreateView(inflater, container, savedInstanceState);
        return ll;
    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        if (moduleData == null) return;
        textViewName.setText(moduleData.getModuleData().optString("name"));
        try {
            // On a JSONException url keeps its earlier value, null on the first draw, and then
            // openPdf returns without doing anything.
            url = moduleData.getModuleClasses().getJSONArray("content").getJSONObject(0).getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setScreenShotReady();
        // The flag is set before the call, so the PDF opens once even if openPdf fails.
        if (!opened) {
            opened = true;
            openPdf();
        }
    }

    private void openPdf() {
        if (url == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The PDF MIME type lets apps that handle PDFs match the intent; Uri.parse does not check
        // the address.
        intent.setDataAndType(Uri.parse(url), "application/pdf");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles the intent; the toast shows the address.
            Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), url), Toast.LENGTH_LONG).show();
        }
    }
}
