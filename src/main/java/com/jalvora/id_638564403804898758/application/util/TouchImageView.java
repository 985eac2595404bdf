package com.jalvora.id_638564403804898758.application.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image view for the full-screen gallery: the image is fitted into the view and can be zoomed
 * with a pinch or a double tap, and panned while zoomed without leaving the view's edges.
 */
public class TouchImageView extends APSImageView {

    /**
     * Zoom stays between 1, the fitted size, and 4 times that.
     */
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix matrix = new Matrix();
    private final PointF last = new PointF();
    // Zoom relative to the fitted image; 1 means fitted.
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        // MATRIX lets setImageMatrix alone decide how the image is drawn.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor applies to each event, so successive pinch steps multiply into zoom.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles. Any zoom above fitted resets; when fitted, it zooms 2.5x
                // around the tapped point.
                if (zoom > 1f) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Every new drawable resets the zoom and is fitted again.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size, such as after rotation, refits the image and drops the zoom.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; the switch below handles only panning.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning during a pinch or while fitted.
                if (!scaleDetector.isInProgress() && zoom > 1f) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    clampAndApply();
                }
                // Updated on every move, so each move translates only by its own delta.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue the pan from the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(remaining), event.getY(remaining));
                break;
        }
        // Always consumes the event; returning false on ACTION_DOWN would stop the later moves and
        // the pinch reaching this view.
        return true;
    }

    /**
     * True only while zoomed and the image still extends past the view's edge on that side, so a
     * parent pager swipes only when the image is fitted or panned to its edge.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = getImageRect();
        if (rect == null || zoom <= 1f) {
            return false;
        }
        // Half a pixel of slack, so rounding at a clamped edge does not count as more to scroll.
        return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
    }

    /**
     * Scales and centres the image to fit the view. Drawables without a size, such as the
     * loader's placeholder, are left alone.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        // For example, a 2000x1000 image in a 1000x1000 view gets scale 0.5, then moves down 250
        // to centre.
        float scale = Math.min(getWidth() / dw, getHeight() / dh);
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (getImageRect() == null) {
            return;
        }
        // Clamped to [1, MAX_ZOOM], then factor is recomputed so the matrix scales only by what
        // was applied. For example, zoom 3 with factor 2 becomes 4, applying 1.333.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = newZoom / zoom;
        zoom = newZoom;
        matrix.postScale(factor, factor, focusX, focusY);
        clampAndApply();
    }

    /**
     * Keeps the image over the view: a side smaller than the view is centred, a larger side may
     * not uncover the view's edges.
     */
    private void clampAndApply() {
        RectF rect = getImageRect();
        if (rect == null) {
            return;
        }
        matrix.postTranslate(clampDelta(rect.left, rect.right, getWidth()), clampDelta(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float clampDelta(float start, float end, int viewSize) {
        // For example, in a 1000 px view, an 800 px image with left at 0 moves +100 to centre; a
        // 2000 px image with left at 50 moves -50.
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // The image's bounds in view coordinates under the current matrix.
        matrix.mapRect(rect);
        return rect;
    }
}
