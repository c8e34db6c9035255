/*
 * Holds one decoded frame's bitmap and delay, linkable to a following frame through nextFrame.
 */
package com.lenovo.weibo.ui;

import android.graphics.Bitmap;

public class GifFrame {
    public Bitmap image;
    public int delay;
    public GifFrame nextFrame = null;

    public GifFrame(Bitmap im, int del) {
        image = im;
        delay = del;
    }
}
