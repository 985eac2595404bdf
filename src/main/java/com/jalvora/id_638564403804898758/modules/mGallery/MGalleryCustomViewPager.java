package com.jalvora.id_638564403804898758.modules.mGallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * The pager of the full-screen gallery. A zoomed page keeps horizontal drags for itself: the
 * pager's canScroll asks the TouchImageView's canScrollHorizontally.
 */
public class MGalleryCustomViewPager extends ViewPager {

    public MGalleryCustomViewPager(Context context) {
        super(context);
    }

    // ViewPager can throw "pointerIndex out of range" when a pinch ends; the event is dropped.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The broken event is reported as not consumed.
            return false;
        }
    }
}
