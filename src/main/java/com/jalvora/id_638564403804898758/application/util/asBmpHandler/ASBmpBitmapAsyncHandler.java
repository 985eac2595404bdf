/*
 * Decodes an image file on a background thread, scaled by the chosen mode to target sizes
 * converted from dp to px at construction. On the main thread it caches the bitmap under the
 * file's name and shows it in the view if the view still exists. Each mode first reads only the
 * image bounds, then either decodes unscaled, decodes with a power-of-two inSampleSize, or decodes
 * and resizes with createScaledBitmap. The public data field records the file being decoded, and
 * ASBmpHandler.cancelPotentialWork reads it to decide whether a view's current task matches a new
 * request. Decode failures are printed and yield null, which onPostExecute ignores.
 */
package com.jalvora.id_638564403804898758.application.util.asBmpHandler;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ASBmpBitmapAsyncHandler extends AsyncTask<File, Void, Bitmap> {
    /**
     * Held weakly so a pending decode does not keep the view reachable; onPostExecute checks for
     * null before using it.
     */
    private final WeakReference<APSImageView> imageViewWeakReference;
    private final ASBMP mode;
    private final int widthOrSize;
    /**
     * scaleXY uses widthOrSize instead when this is not positive.
     */
    private final int height;
    private final boolean circle;
    private final Context context;
    /**
     * Set when doInBackground starts and null until then; cancelPotentialWork treats a null value
     * as a different file and cancels the task.
     */
    public File data = null;


    public ASBmpBitmapAsyncHandler(Context context, APSImageView imageView, ASBMP mode, int widthOrSize, int height, boolean circle) {
        this.context = context;
        this.imageViewWeakReference = new WeakReference<APSImageView>(imageView);
        this.mode = mode;
        // Both sizes pass through Units.dpToPx here, so every size check below compares against
        // converted values, not the values given to the builder.
        this.widthOrSize = Units.dpToPx(context, widthOrSize);
        this.height = Units.dpToPx(context, height);
        this.circle = circle;
    }

    @Override
    protected Bitmap doInBackground(File... files) {

        // Only the first file is used; any further arguments are ignored.
        data = files[0];

        Bitmap bitmap = null;
        switch (this.mode) {
            case FIT_HEIGHT:
                bitmap = fitBitmapHeight(files[0]);
                break;
            case FIT_WIDTH:
                bitmap = fitBitmapWidth(files[0]);
                break;
            case FILL_WIDTH_HEIGHT:
                bitmap = scaleXY(files[0]);
                break;

        }
        return bitmap;
    }

    /**
     * Fits file into rect determined by widthOrSize and height
     * (height falls back to widthOrSize when not set)
     *
     * @param f File to scale
     */
    private Bitmap scaleXY(File f) {
        int x = widthOrSize;
        int y = (height > 0) ? height : widthOrSize;

        Bitmap b = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels.
        o.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            int originWidth = o.outWidth;
            int originHeight = o.outHeight;

            // When one side already equals its target and the other is larger, the full image is
            // returned unscaled; e.g. target 200x200 and image 300x200 gives the 300x200 bitmap.
            if ((originHeight == y && originWidth > x) || originWidth == x && originHeight > y)
                return BitmapFactory.decodeFile(f.getAbsolutePath());

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // This tests the fields, not x and y, so with height 0 every image wider than
            // widthOrSize takes this branch.
            if (originWidth > widthOrSize && originHeight > height) {
                // E.g. image 1600x1200, target 200x200: halves 800 and 600 allow samples 2 and 4,
                // then 150 is not above 200, so 4 is used and the 400x300 decode is stretched to
                // 200x200.
                o2.inSampleSize = calculateInSampleSizeWithWidthHeight(originWidth, originHeight, x, y);
                // A sample of 1 means at least one side is under about twice its target.
                if (o2.inSampleSize == 1) {
                    // Only a square image going into a square target is resized; any other shape
                    // is returned at full size.
                    if (originHeight == originWidth && x == y) {
                        FileInputStream inFileStream = new FileInputStream(f);
                        b = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(inFileStream, null, o2), x, y, false);
                        inFileStream.close();
                        return b;
                    } else {
                        return BitmapFactory.decodeFile(f.getAbsolutePath());
                    }
                } else {
                    FileInputStream inFileStream = new FileInputStream(f);
                    // Resizes to exactly x by y, whatever the aspect ratio.
                    b = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(inFileStream, null, o2), x, y, false);
                    inFileStream.close();
                    return b;
                }
            } else {

                // grow y in steps until the scaled width covers x, then derive x from the aspect ratio
                if (y > originHeight) {
                    float scale = (float) originWidth / originHeight;
                    // E.g. image 100x50 (scale 2), target 300x100: y steps 100, 110, ... 150 until
                    // 150*2 is no longer below 300, so the result is 300x150.
                    while (y * scale < x)
                        y += 10;
                    x = Math.round(y * scale);
                    // grow x in steps until the scaled height covers y, then derive y from the aspect ratio
                } else if (x > originWidth) {
                    float scale = (float) originHeight / originWidth;
                    while (x * scale < y)
                        x += 10;
                    y = Math.round(x * scale);
                }

                // When neither side needed growing, x and y keep the target and o2 has default
                // sampling, so the whole image is decoded and stretched to x by y.
                FileInputStream inFileStream = new FileInputStream(f);
                try {
                    b = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(inFileStream, null, o2), x, y, false);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
                inFileStream.close();

                return b;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // Each caught failure is only printed and ends here with null.
        return null;
    }

    /***
     * Fit bitmap width to widthOrSize
     * @param f file containing bitmap
     */
    private Bitmap fitBitmapWidth(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            int originWidth = o.outWidth;
            int originHeight = o.outHeight;

            // Within 100 px of the target either way, the image is decoded at full size; e.g.
            // target 400 and width 480 returns the 480-wide bitmap.
            if (Math.abs(widthOrSize - originWidth) < 100) {
                return BitmapFactory.decodeFile(f.getAbsolutePath());
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            //origin is bigger
            if (originWidth > widthOrSize) {
                // E.g. width 2000, target 400: half 1000 allows samples 2 and 4, then 250 is not
                // above 400, so 4 is used and the result is 500 wide.
                int insampleSize = calculateInSampleSizeWithWidth(originWidth, widthOrSize);
                // 1 means the image is at most about twice the target width, so it is kept at full
                // size.
                if (insampleSize == 1) {
                    return BitmapFactory.decodeFile(f.getAbsolutePath());
                } else {
                    o2.inSampleSize = insampleSize;
                    FileInputStream inFileStream = new FileInputStream(f);
                    Bitmap b = BitmapFactory.decodeStream(inFileStream, null, o2);
                    inFileStream.close();
                    return b;
                }
            } else {
                // Narrower images are enlarged to exactly widthOrSize, keeping the aspect ratio;
                // e.g. 200x150 with target 300 gives height round(300*0.75) = 225.
                float heightScale = (float) originHeight / originWidth;
                int newHeight = Math.round(widthOrSize * heightScale);
                FileInputStream inFileStream = new FileInputStream(f);
                Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(inFileStream), widthOrSize, newHeight, true);
                inFileStream.close();
                return b;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
            // Only this mode also reports a decode failure to Crashlytics.
            Crashlytics.logException(e);
        }

        return null;
    }

    /***
     * Fit bitmap height to widthOrSize
     */
    private Bitmap fitBitmapHeight(File f) {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        try {
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            int originWidth = o.outWidth;
            int originHeight = o.outHeight;

            // As fitBitmapWidth does with the width: images within 100 of the target height are
            // decoded unscaled, taller ones are sampled down by their height.
            if (Math.abs(widthOrSize - originHeight) < 100) {
                return BitmapFactory.decodeFile(f.getAbsolutePath());
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            //origin is bigger
            if (originHeight > widthOrSize) {
                // The width helper is reused with heights, so the same power-of-two rule applies
                // to the height.
                int insampleSize = calculateInSampleSizeWithWidth(originHeight, widthOrSize);
                if (insampleSize == 1) {
                    return BitmapFactory.decodeFile(f.getAbsolutePath());
                } else {
                    o2.inSampleSize = insampleSize;
                    FileInputStream inFileStream = new FileInputStream(f);
                    Bitmap b = BitmapFactory.decodeStream(inFileStream, null, o2);
                    inFileStream.close();
                    return b;
                }
            } else {
                // E.g. 150x200 with target 300 gives width round(300*0.75) = 225.
                float widthScale = (float) originWidth / originHeight;
                int newWidth = Math.round(widthOrSize * widthScale);
                FileInputStream inFileStream = new FileInputStream(f);
                Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(inFileStream), newWidth, widthOrSize, true);
                inFileStream.close();
                return b;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // a file that does not decode
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns 1 when neither side exceeds its target; otherwise it returns a power of two that
     * still leaves both sampled sides above their targets.
     */
    private static int calculateInSampleSizeWithWidthHeight(int origin_width, int origin_height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (origin_width > reqWidth || origin_height > reqHeight) {
            final int halfHeight = origin_height / 2;
            final int halfWidth = origin_width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * For a sample above 1 the sampled width lands above reqWidth and at most twice it; 1 is
     * returned when the origin is not wider than about twice the target.
     */
    private static int calculateInSampleSizeWithWidth(int origin_width, int reqWidth) {

        int inSampleSize = 1;
        final int halfWidth = origin_width / 2;
        if (origin_width > reqWidth) {
            while ((halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // if cancel was called on this task then bitmap must be null
        if (isCancelled()) {
            bitmap = null;
        }

        if (bitmap != null) {
            // Caches only if the file still exists, keyed by the file's name, which is the key
            // ASBmpHandler.initialize uses for files named directly in the app directory.
            if (data.exists()) {
                ASBmpImageCache asBmpImageCache = ASBmpImageCache.getInstance();
                // setUp creates the cache if needed; addBitmapToCache would fail on a cache that
                // was never set up.
                asBmpImageCache.setUp();
                asBmpImageCache.addBitmapToCache(data.getName(), bitmap);
            }

            final APSImageView imageView = imageViewWeakReference.get();
            if (imageView != null) {
                if (circle) {
                    // Circle images are shown without the color-filter animation below.
                    StreamDrawable drawableRound = new StreamDrawable(bitmap, Units.dpToPx(context, 180), 0);
                    imageView.setImageDrawable(drawableRound);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    final Drawable dr = imageView.getDrawable();
                    // Only above SDK 15: the animator drives the filter's colorMatrix through the
                    // evaluator for 500 ms, and each update sets the filter on the drawable again
                    // so the change is drawn.
                    if (Build.VERSION.SDK_INT > 15) {
                        AlphaSatColorMatrixEvaluator evaluator = new AlphaSatColorMatrixEvaluator();
                        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(evaluator.getColorMatrix());

                        dr.setColorFilter(filter);
                        ObjectAnimator animator = ObjectAnimator.ofObject(filter, "colorMatrix",
                                evaluator, evaluator.getColorMatrix());
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                dr.setColorFilter(filter);
                            }
                        });
                        animator.setDuration(500);
                        animator.start();
                    }
                }
            }
        }
    }
}
