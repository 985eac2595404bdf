/*
 * An ImageView that reports its visibility changes to one optional listener, so other code can
 * react when the image is shown or hidden; the listener is attached through the setter and called
 * from the framework's visibility callback.
 */
package com.jalvora.id_638564403804898758.application.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class APSImageView extends ImageView {

    private OnVisibilityChangedListener onVisibilityChangedListener;

    public APSImageView(Context context) {
        super(context);
    }

    public APSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public APSImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(value = 21)
    public APSImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnVisibilityChangedListener(OnVisibilityChangedListener onVisibilityChangedListener){
        this.onVisibilityChangedListener = onVisibilityChangedListener;
    }

    /**
     * Android calls this when this view or one of its ancestors changes visibility; the listener
     * gets only the new value, not which view changed.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(onVisibilityChangedListener != null){
            onVisibilityChangedListener.visibilityChanged(visibility);
        }
    }

    public interface OnVisibilityChangedListener{
        void visibilityChanged(int visibility);
    }
}
