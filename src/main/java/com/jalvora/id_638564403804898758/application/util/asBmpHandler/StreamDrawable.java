/*
 * Paints through a BitmapShader. The constructor binds the bitmap to a clamped shader on an
 * anti-aliased paint. onBoundsChange recomputes the inset rectangle and the shader's matrix, both
 * kept in fields. draw fills that rectangle with rounded corners, so nothing shows until bounds
 * have been set.
 */
package com.jalvora.id_638564403804898758.application.util.asBmpHandler;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap clipped to a rounded rectangle (a circle when the radius is at least half the
 * side), inset by a margin. The bitmap is scaled to cover the rectangle, centred.
 */
public class StreamDrawable extends Drawable {

    private final Bitmap bitmap;
    private final float cornerRadius;
    private final int margin;
    private final BitmapShader bitmapShader;
    private final Paint paint;
    /**
     * Empty until onBoundsChange runs; draw reads it as is.
     */
    private final RectF rect = new RectF();

    public StreamDrawable(Bitmap bitmap, float cornerRadius, int margin) {
        this.bitmap = bitmap;
        this.cornerRadius = cornerRadius;
        this.margin = margin;

        // CLAMP repeats edge pixels outside the bitmap, but the cover scale below always spans the
        // whole rectangle.
        bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(bitmapShader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Bounds 0,0,100,100 with margin 5 give a rectangle 5,5,95,95, 90 wide.
        rect.set(bounds.left + margin, bounds.top + margin, bounds.right - margin, bounds.bottom - margin);

        // Centre-crop the bitmap into the rectangle.
        float scale = Math.max(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
        Matrix shaderMatrix = new Matrix();
        shaderMatrix.setScale(scale, scale);
        // A 200x100 bitmap in that 90x90 rectangle: scale = max(0.45, 0.9) = 0.9, so 180x90. dx =
        // 5 + (90 - 180) / 2 = -40 and dy = 5, so 45 px are cut off each side.
        shaderMatrix.postTranslate(rect.left + (rect.width() - bitmap.getWidth() * scale) / 2f,
                rect.top + (rect.height() - bitmap.getHeight() * scale) / 2f);
        bitmapShader.setLocalMatrix(shaderMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The bitmap's own size, without the margin.
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The corners outside the rounded rectangle stay transparent, and setAlpha can lower the
        // paint alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
