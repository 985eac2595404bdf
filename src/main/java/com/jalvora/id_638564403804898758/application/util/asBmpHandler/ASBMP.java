/*
 * Chooses how ASBmpBitmapAsyncHandler scales a decoded image to its target.
 */
package com.jalvora.id_638564403804898758.application.util.asBmpHandler;

public enum ASBMP {
    FIT_WIDTH, FIT_HEIGHT, FILL_WIDTH_HEIGHT
}
