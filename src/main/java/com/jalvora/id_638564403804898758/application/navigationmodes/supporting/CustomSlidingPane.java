/*
 * Extends SlidingPaneLayout without adding behaviour; each constructor passes its arguments
 * unchanged to the matching SlidingPaneLayout constructor.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes.supporting;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;

/**
 * The sliding menu's pane layout, inflated from application_activity_main_slidingpane.
 */
public class CustomSlidingPane extends SlidingPaneLayout {

    public CustomSlidingPane(Context context) {
        super(context);
    }

    /**
     * LayoutInflater calls this one when the pane is built from a layout file.
     */
    public CustomSlidingPane(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSlidingPane(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
