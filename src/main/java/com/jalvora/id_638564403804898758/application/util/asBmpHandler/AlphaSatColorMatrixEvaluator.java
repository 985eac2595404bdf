package com.jalvora.id_638564403804898758.application.util.asBmpHandler;

import android.animation.TypeEvaluator;
import android.graphics.ColorMatrix;

/**
 * Fades an image in: over the animation the image goes from grey to full colour, its alpha rises
 * over the first two thirds, and a darkening fades out over the first 2.5 thirds. evaluate
 * changes and returns the one matrix that getColorMatrix hands out.
 */
public class AlphaSatColorMatrixEvaluator implements TypeEvaluator<ColorMatrix> {

    private final ColorMatrix colorMatrix = new ColorMatrix();
    private final ColorMatrix scaleMatrix = new ColorMatrix();

    public ColorMatrix getColorMatrix() {
        return colorMatrix;
    }

    @Override
    public ColorMatrix evaluate(float fraction, ColorMatrix startValue, ColorMatrix endValue) {
        // Worked example at fraction 0.5: alpha is 0.75, darkening is 1 - 0.6 = 0.4, and
        // brightness is 0.8.
        float alpha = Math.min(fraction * 3f / 2f, 1f);
        float darkening = 1f - Math.min(fraction * 3f / 2.5f, 1f);
        // At the start the colours are at half brightness.
        float brightness = 1f - darkening / 2f;

        // setSaturation resets the matrix first, so the postConcat below does not build up across
        // frames.
        colorMatrix.setSaturation(fraction);
        scaleMatrix.setScale(brightness, brightness, brightness, alpha);
        colorMatrix.postConcat(scaleMatrix);
        return colorMatrix;
    }
}
