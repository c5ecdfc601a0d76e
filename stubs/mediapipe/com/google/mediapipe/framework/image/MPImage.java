/*
 * Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which no registry here serves:
 * only the members that GestureCamera calls. The README names it.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** A frame handed to the recognizer; here it only holds the bitmap it was built from. */
public class MPImage implements AutoCloseable {
    private Bitmap bitmap;

    MPImage(Bitmap bitmap) { this.bitmap = bitmap; }

    /** The frame's pixels, for the stand-in recognizer; null once closed. */
    public Bitmap bitmap() { return bitmap; }

    @Override public void close() { bitmap = null; }
}
