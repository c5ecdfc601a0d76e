/*
 * Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which no registry here serves:
 * only the members that GestureCamera calls. The README names it.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
    private final Bitmap bitmap;

    public BitmapImageBuilder(Bitmap bitmap) { this.bitmap = bitmap; }

    public MPImage build() { return new MPImage(bitmap); }
}
