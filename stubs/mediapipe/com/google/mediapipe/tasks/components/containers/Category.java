/*
 * Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which no registry here serves:
 * only the members that GestureCamera calls. The README names it.
 */
package com.google.mediapipe.tasks.components.containers;

public class Category {
    private final float score;
    private final String categoryName;

    public Category(float score, String categoryName) { this.score = score; this.categoryName = categoryName; }

    public float score() { return score; }

    public String categoryName() { return categoryName; }
}
