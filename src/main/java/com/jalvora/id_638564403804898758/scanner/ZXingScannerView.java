package com.jalvora.id_638564403804898758.scanner;

import android.content.Context;

/**
 * dm7's ZXing scanner view, built in code with the flash state it starts with.
 */
public class ZXingScannerView extends me.dm7.barcodescanner.zxing.ZXingScannerView {

    // dm7 clears its handler after each result, so the one that was set is kept here to re-arm it.
    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZXingScannerView(Context context, boolean flash) {
        super(context);
        initialize(flash);
    }

    /**
     * Sets the flash on or off; it is applied when the camera is open, or else when it starts.
     */
    public void initialize(boolean flash) {
        setFlash(flash);
    }

    @Override
    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
        super.setResultHandler(handler);
    }

    /**
     * Opens the camera; on a camera that is already open, scanning resumes with the handler that was set.
     */
    @Override
    public void startCamera() {
        // A second start without a stop would open the camera again. Instead, the preview resumes
        // with the handler that was stored.
        if (cameraStarted) {
            resumeCameraPreview(resultHandler);
        } else {
            cameraStarted = true;
            super.startCamera();
        }
    }

    @Override
    public void stopCamera() {
        // Cleared so that the next startCamera opens the camera rather than only resuming the
        // preview.
        cameraStarted = false;
        super.stopCamera();
    }
}
