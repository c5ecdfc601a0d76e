/*
 * Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which no registry here serves:
 * only the members that GestureCamera calls. The README names it.
 */
package com.google.mediapipe.tasks.components.containers;

/** A point of the hand, x and y from 0 to 1 across the frame. */
public class NormalizedLandmark {
    private final float x;
    private final float y;

    public NormalizedLandmark(float x, float y) { this.x = x; this.y = y; }

    public float x() { return x; }

    public float y() { return y; }
}
