package com.jalvora.id_638564403804898758.scanner;

import android.content.Context;

/**
 * dm7's ZXing scanner view, built in code with the flash state it starts with.
 */
public class ZXingScannerView extends me.dm7.barcodescanner.zxing.ZXingScannerView {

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
}
