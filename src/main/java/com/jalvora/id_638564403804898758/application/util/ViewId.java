package com.jalvora.id_638564403804898758.application.util;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for views built in code, unique in the process and clear of aapt's 0x7F... ids.
 */
public class ViewId {

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * On API 17 and up the platform counter is used. Below that, ids run from 1 to 0x00FFFFFF and
     * then start again at 1.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= 17) {
            return View.generateViewId();
        }
        for (;;) {
            final int result = sNextGeneratedId.get();
            // Values above 0x00FFFFFF are reserved for aapt-generated ids; wrap back to 1.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            // If another thread changed the counter since the read, the loop retries, so two
            // callers never get the same value.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
