/*
 * Provides a TextView that renders its text in the bundled fontawesome-webfont.ttf asset, loaded
 * for each instance on construction.
 */
package com.jalvora.id_638564403804898758.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontAwesomeTextView extends TextView {


    public FontAwesomeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Skipped in the layout editor preview, where loading the asset typeface is avoided.
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    public FontAwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    public FontAwesomeTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(null);
        }
    }

    /**
     * The attrs argument is not read; every instance gets the same asset font, applied only when
     * typeface creation returns non-null.
     */
    private void init(AttributeSet attrs) {
        String fontName = "fontawesome-webfont.ttf";
        Typeface myTypeface = Typeface.createFromAsset(getContext()
                .getAssets(), fontName);
        if (myTypeface != null) {
            setTypeface(myTypeface);
        }
    }

}
