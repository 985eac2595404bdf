/*
 * Provides a static factory for an already-spinning ProgressWheel tinted with a given color. It is
 * sized 35dp square and centered for use inside a FrameLayout.
 */
package com.jalvora.id_638564403804898758.graphics;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jalvora.id_638564403804898758.application.util.Units;
import com.pnikosis.materialishprogress.ProgressWheel;

public class LoadingView extends View {

    public LoadingView(Context context) {
        super(context);
    }

    /**
     * Starts spinning before returning, so callers only add it to a layout. The FrameLayout params
     * can be replaced by the caller, as the login screen does with 25dp.
     */
    public static ProgressWheel getLoadingView(Context context, int colorStart) {
        ProgressWheel progressWheel = new ProgressWheel(context);
        progressWheel.spin();
        progressWheel.setBarColor(colorStart);
        int progressBarSize = Units.dpToPx(context, 35);
        FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(progressBarSize, progressBarSize);
        progressBarParams.gravity = Gravity.CENTER;
        progressWheel.setLayoutParams(progressBarParams);
        return progressWheel;
    }
}
