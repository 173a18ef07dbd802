// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): a width and height.
package com.google.android.exoplayer2.util;

public final class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
