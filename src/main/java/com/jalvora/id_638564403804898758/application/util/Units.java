package com.jalvora.id_638564403804898758.application.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.jalvora.id_638564403804898758.R;

/**
 * Unit conversions and screen measures.
 */
public class Units {

    /**
     * Converts a size in dp to pixels, e.g. 50 dp on a density of 2.0 gives 100.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Converts a size in pixels to dp, e.g. 1080 px on a density of 3.0 gives 360.
     */
    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static ScreenSize getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new ScreenSize(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Pixel width of the slide-right menu pane: a quarter of the screen on a landscape tablet,
     * else 240 dp (as SlidingPaneFragment sizes it).
     */
    public static int getSideBarWidth(Context context) {
        ScreenSize screenSize = getScreenSize(context);
        // Landscape means width greater than height, so a square screen counts as portrait.
        if (context.getResources().getBoolean(R.bool.is_tablet) && screenSize.getX() > screenSize.getY()) {
            // For example, 2560 px wide gives 640.
            return screenSize.getX() / 4;
        }
        // For example, 240 dp is 480 px at density 2.0.
        return dpToPx(context, 240);
    }
}
