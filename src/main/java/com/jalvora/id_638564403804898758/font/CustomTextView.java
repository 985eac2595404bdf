package com.jalvora.id_638564403804898758.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.jalvora.id_638564403804898758.R;

import java.util.HashMap;

/**
 * A TextView whose typeface is picked by the font name of the app design.
 */
public class CustomTextView extends TextView {

    // Typefaces loaded so far, by asset file name; shared by all instances.
    private static final HashMap<String, Typeface> typefaceCache = new HashMap<>();

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context) {
        super(context);
    }

    /**
     * Applies the asset font "fonts/<file>" for a design font name, looked up as TabLayout does:
     * a string resource named after the font (lowercased, dashes as underscores) holds the file
     * name; without one, a Roboto variant is picked by keyword ("bold", "list" for light, else
     * regular). A null name counts as regular. If the asset cannot be loaded the current
     * typeface stays.
     */
    public void setFontStyle(String fontName) {
        // Asset fonts cannot be loaded in the layout editor preview.
        if (isInEditMode()) {
            return;
        }
        Context context = getContext();
        // Example: "Open-Sans" is looked up as the string resource "open_sans".
        String newFontStyle = fontName == null ? "" : fontName.toLowerCase().replace("-", "_");
        // getIdentifier returns 0 when no such resource exists. An empty name skips the lookup and
        // falls back to regular.
        int resId = newFontStyle.isEmpty() ? 0 : context.getResources().getIdentifier(newFontStyle, "string", context.getPackageName());
        // "bold" is checked first, so a name containing both "bold" and "list" gets the bold face.
        String typeface = resId == 0 ?
                newFontStyle.contains("bold") ?
                        context.getString(R.string.roboto_bold)
                        : newFontStyle.contains("list") ?
                                context.getString(R.string.roboto_light)
                                : context.getString(R.string.roboto)
                : context.getString(resId);

        Typeface myTypeface;
        // The cache is a static HashMap shared by all instances, so reads and writes happen under
        // this lock.
        synchronized (typefaceCache) {
            myTypeface = typefaceCache.get(typeface);
            if (myTypeface == null) {
                try {
                    myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + typeface);
                    // Only loaded typefaces are cached, so a failing asset is tried again on every
                    // call.
                    typefaceCache.put(typeface, myTypeface);
                } catch (RuntimeException e) {
                    // createFromAsset throws when the asset is missing or not a font.
                    Log.w("CustomTextView", "Font asset not loaded: fonts/" + typeface);
                }
            }
        }
        if (myTypeface != null) {
            setTypeface(myTypeface);
        }
    }
}
