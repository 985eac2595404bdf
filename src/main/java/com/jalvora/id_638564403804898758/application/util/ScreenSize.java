package com.jalvora.id_638564403804898758.application.util;

/**
 * Width and height of the screen in pixels, in the current orientation.
 */
public class ScreenSize {

    /**
     * The values are fixed at creation, so after a rotation a new instance is needed.
     */
    private final int x;
    private final int y;

    public ScreenSize(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
