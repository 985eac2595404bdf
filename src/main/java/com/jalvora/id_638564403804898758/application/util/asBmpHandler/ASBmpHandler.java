/*
 * Loads a remote image into an APSImageView, or hands its local file to a listener; all the work
 * starts in the constructor, which Builder.build calls. initialize first checks the shared
 * ASBmpImageCache under a key, which is the given file name or the URL's last segment plus ".png",
 * and shows a cached bitmap of close enough size directly. Otherwise it decodes a
 * private-directory file of that name larger than 1 KB. Failing that, it copies a URL-named file
 * when a custom name is set, and in that case always starts a download. handleFile places an
 * AsyncDrawable in the view that links it to its ASBmpBitmapAsyncHandler, so a later request can
 * find and cancel that task.
 */
package com.jalvora.id_638564403804898758.application.util.asBmpHandler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.Network;
import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.Units;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class ASBmpHandler {

    private final Context context;
    private final String appID;
    private final APSImageView imageView;
    private final String url;
    private final ASBMP mode;
    private final int width;
    private final int height;
    private final boolean circle;
    /**
     * Applied to the view before loading; the view turns VISIBLE only once a bitmap is shown.
     */
    private final int imageViewVisibility;
    private final OnDownloadCompletedListener onDownloadCompletedListener;
    /**
     * Empty means the key comes from the URL.
     */
    private String fileName = "";

    private ASBmpHandler(Builder builder) {
        this.context = builder.context;
        this.appID = builder.appID;
        this.imageView = builder.imageView;
        this.url = builder.url;
        this.mode = builder.mode;
        this.fileName = builder.filename;
        this.width = builder.width;
        this.height = builder.height;
        this.circle = builder.circle;
        this.imageViewVisibility = builder.imageViewVisibility;

        // The default listener shows a downloaded file in the view, if there is one, and only warns
        // about a missing connection when no file arrived.
        if (builder.onDownloadCompletedListener == null) {
            this.onDownloadCompletedListener = new OnDownloadCompletedListener() {
                @Override
                public void downloadComplete(File file) {
                    if (file != null && file.exists()) {
                        // Without a view handleFile hands the file back to this listener.
                        if (imageView != null)
                            handleFile(file);
                    } else if (!Network.isUserConnected(context)) {
                        // Shown only when no usable file arrived and there is no connection; other
                        // failures stay silent.
                        Toast.makeText(context, context.getString(R.string.alert_no_internet_connection_not_fatal), Toast.LENGTH_SHORT).show();
                    }

                }
            };
        } else {
            this.onDownloadCompletedListener = builder.onDownloadCompletedListener;
        }

        // build calls this constructor, so loading has begun by the time build returns the
        // handler.
        initialize();
    }

    /**
     * A cached bitmap is returned at its own size; only one read from disk is resized, and that
     * one is not added to the cache.
     */
    public static Bitmap getBitmapLocallyFromFile(Context context, String url, String appId) {

        ASBmpImageCache asBmpImageCache = ASBmpImageCache.getInstance();
        // The cache must be set up before getBitmapFromMemCache, or the lookup has no cache to
        // use.
        asBmpImageCache.setUp();

        // The cache key is the last URL segment plus ".png".
        File dir = context.getDir(appId, Context.MODE_PRIVATE);
        String path = url.substring(url.lastIndexOf("/") + 1, url.length()) + ".png";

        Bitmap bm = asBmpImageCache.getBitmapFromMemCache(path);
        if (bm == null) {
            File bmpFile = new File(dir, path);
            Bitmap bmOut = null;
            try {
                FileInputStream inFileStream = new FileInputStream(bmpFile);
                // The result is always resized to 50x50 after conversion; a missing file is an
                // IOException and, like a file that does not decode, gives null.
                Bitmap decoded = BitmapFactory.decodeStream(inFileStream);
                inFileStream.close();
                if (decoded != null)
                    bmOut = Bitmap.createScaledBitmap(decoded, Units.dpToPx(context, 50), Units.dpToPx(context, 50), true);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            bm = bmOut;
        }
        return bm;
    }

    private void initialize() {

        final ASBmpImageCache asBmpImageCache = ASBmpImageCache.getInstance();
        asBmpImageCache.setUp();


        // Without a context nothing is loaded.
        if (context != null) {
            if (imageView != null) {
                imageView.setVisibility(imageViewVisibility);
            }
            // E.g. a URL ending in /photo gives photo.png; a URL with no slash gives the whole URL
            // plus .png.
            String urlPath = url.substring(url.lastIndexOf("/") + 1, url.length()) + ".png";
            File dir = context.getDir(this.appID, Context.MODE_PRIVATE);
            String path = fileName.isEmpty() ? urlPath : fileName;


            Bitmap bm = asBmpImageCache.getBitmapFromMemCache(path);
            if (bm != null && imageView != null) {
                // dimensions of temp cache object differ from required, download new
                int sizeDiffWidth = bm.getWidth() - Units.dpToPx(context, this.width);
                // The cached bitmap is kept when its width or its height is 0 to 49 px above the
                // target, and dropped only when both miss that window. E.g. target 200x150 px: a
                // 230x120 bitmap is kept (width diff 30); a 190x120 one is dropped (diffs -10 and
                // -30). With height 0 the width is compared instead.
                int sizeDiffHeight = height != 0 ? bm.getHeight() - Units.dpToPx(context, this.height) : bm.getWidth() - Units.dpToPx(context, this.height);
                if (!(sizeDiffWidth < 50 && sizeDiffWidth > -1) && !(sizeDiffHeight < 50 && sizeDiffHeight > -1))
                    bm = null;
            }
            // Also taken whenever there is no view, so a listener still receives a file.
            if (bm == null || imageView == null) {
                File bmpFile = new File(dir, path);

                // Files of 1024 bytes or less are treated as absent.
                if (bmpFile.exists() && bmpFile.length() > 1024) {
                    handleFile(bmpFile);
                } else {
                    File full = getFullSize(urlPath, dir);
                    // Only with a custom file name: a URL-named copy over 1 KB is duplicated under
                    // that name and decoded at once.
                    if (!fileName.isEmpty() && full.exists() && (full.length() > 1024)) {
                        copyFile(full, bmpFile);
                        handleFile(bmpFile);
                    }

                    // The download starts in this branch whether or not the copy above was shown,
                    // and the listener is passed to it.
                    AsBmpHandlerDownload download = new AsBmpHandlerDownload(context, appID, onDownloadCompletedListener);
                    download.execute(url, path);
                }
            } else {
                // A task still loading an earlier image into this view would cover this one.
                cancelPotentialWork(null, imageView);
                if (!circle) {
                    imageView.setImageBitmap(bm);
                } else {
                    StreamDrawable drawableRound = new StreamDrawable(bm, Units.dpToPx(context, 180), 0);
                    imageView.setImageDrawable(drawableRound);
                }
                imageView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Same directory, URL-derived name; it differs from bmpFile only when a custom file name is
     * set.
     */
    private File getFullSize(String path, File dir) {
        return new File(dir, path);
    }

    /**
     * Errors are only printed; both streams are closed when a read or write fails.
     */
    private void copyFile(File src, File dst) {
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];

            int len;
            try {
                // read returns -1 at end of stream; the test also stops on a zero-length read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } finally {
                in.close();
                out.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    private void handleFile(File f) {

        // With no view, the file goes straight to the listener; the default one then does nothing.
        if (imageView == null) {
            onDownloadCompletedListener.downloadComplete(f);
        } else if (cancelPotentialWork(f, imageView)) {
            final ASBmpBitmapAsyncHandler bitmapTask = new ASBmpBitmapAsyncHandler(this.context, imageView, this.mode, width, height, this.circle);
            // The placeholder has no bitmap; it lets getBitmapAsyncHandler find this task from the
            // view later.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), null, bitmapTask);
            imageView.setImageDrawable(asyncDrawable);
            // THREAD_POOL_EXECUTOR lets several views decode at once instead of queueing on
            // AsyncTask's default serial executor.
            bitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, f);
        }
    }


    /**
     * Returns false when the view's current task already works on this same File object; identity
     * is checked, not path. A task that has not started yet is cancelled.
     */
    private static boolean cancelPotentialWork(File fileData, APSImageView imageView) {
        final ASBmpBitmapAsyncHandler asyncBitmapHandler = getBitmapAsyncHandler(imageView);

        if (asyncBitmapHandler != null) {
            final File bitmapData = asyncBitmapHandler.data;

            // initialize passes null, so from there any existing task is cancelled.
            if (bitmapData == null || bitmapData != fileData) {
                // With cancel(true) the worker thread may be interrupted, and AsyncTask does not
                // deliver a cancelled task's result to onPostExecute.
                asyncBitmapHandler.cancel(true);
            } else {
                // The existing task works on this same file
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Returns null when the view shows anything other than an AsyncDrawable, or when the task has
     * already been garbage-collected.
     */
    private static ASBmpBitmapAsyncHandler getBitmapAsyncHandler(APSImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapTask();
            }
        }
        return null;
    }

    public interface OnDownloadCompletedListener {
        void downloadComplete(File file);
    }

    /**
     * The weak reference lets a finished task be collected while the view still shows this
     * drawable.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ASBmpBitmapAsyncHandler> bitmapAsyncWeakReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, ASBmpBitmapAsyncHandler asyncBmpHandler) {
            super(res, bitmap);
            bitmapAsyncWeakReference = new WeakReference<>(asyncBmpHandler);
        }

        public ASBmpBitmapAsyncHandler getBitmapTask() {
            return bitmapAsyncWeakReference.get();
        }
    }

    public static class Builder {
        private final Context context;
        private final String appID;
        private String url = "";
        private APSImageView imageView;
        /**
         * Width and height are in dp; they are converted to px where used.
         */
        private int width;
        private int height;
        private ASBMP mode = ASBMP.FIT_WIDTH;
        private String filename = "";
        private boolean circle = false;
        private int imageViewVisibility = View.INVISIBLE;
        private OnDownloadCompletedListener onDownloadCompletedListener;

        public Builder(Context context, String appID) {
            this.context = context;
            this.appID = appID;
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setImageScaling(ASBMP mode) {
            this.mode = mode;
            return this;
        }

        public Builder withDimensions(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Sets only the width; height keeps its previous value, 0 by default, which scaleXY treats
         * as a square target.
         */
        public Builder withDimensions(int size) {
            this.width = size;
            return this;
        }

        public Builder setOnDownloadCompleteListener(OnDownloadCompletedListener onDownloadComplete) {
            this.onDownloadCompletedListener = onDownloadComplete;
            return this;
        }

        public Builder intoImageView(APSImageView imageView) {
            this.imageView = imageView;
            return this;
        }

        public Builder circle(boolean circle) {
            this.circle = circle;
            return this;
        }

        public ASBmpHandler build() {
            // Returns null unless the URL starts with http, which includes https.
            return !this.url.isEmpty() && this.url.startsWith("http") ? new ASBmpHandler(this) : null;
        }

        public Builder setImageViewVisibility(int imageViewVisibility) {
            this.imageViewVisibility = imageViewVisibility;
            return this;
        }
    }
}
