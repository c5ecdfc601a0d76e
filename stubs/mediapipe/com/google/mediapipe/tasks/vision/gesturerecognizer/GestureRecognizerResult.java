/*
 * Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which no registry here serves:
 * only the members that GestureCamera calls. The README names it.
 */
package com.google.mediapipe.tasks.vision.gesturerecognizer;

import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

/** One list of landmarks and one list of gesture categories per hand found. */
public class GestureRecognizerResult {
    private final List<List<NormalizedLandmark>> landmarks;
    private final List<List<Category>> gestures;

    GestureRecognizerResult(List<List<NormalizedLandmark>> landmarks, List<List<Category>> gestures) {
        this.landmarks = landmarks;
        this.gestures = gestures;
    }

    public List<List<NormalizedLandmark>> landmarks() { return landmarks; }

    public List<List<Category>> gestures() { return gestures; }
}
