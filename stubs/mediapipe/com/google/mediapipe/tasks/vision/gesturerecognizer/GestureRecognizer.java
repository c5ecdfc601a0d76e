/*
 * Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which no registry here serves:
 * only the members that GestureCamera calls. The README names it.
 */
package com.google.mediapipe.tasks.vision.gesturerecognizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.Collections;
import java.util.List;

/**
 * Takes the bright pixels of a frame (each channel at least 200) for one hand: none gives no
 * hand; otherwise the hand's 21 landmarks sit at their normalised centroid, with the gesture
 * Open_Palm (score 1) when they span wider than tall, and Pointing_Up otherwise.
 */
public class GestureRecognizer implements AutoCloseable {
    public static GestureRecognizer createFromOptions(Context context, GestureRecognizerOptions options) {
        return new GestureRecognizer();
    }

    public GestureRecognizerResult recognizeForVideo(MPImage image, long timestampMs) {
        Bitmap frame = image.bitmap();
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        long sumX = 0, sumY = 0, count = 0;
        int left = width, right = -1, top = height, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                if (Color.red(pixel) < 200 || Color.green(pixel) < 200 || Color.blue(pixel) < 200) continue;
                sumX += x; sumY += y; count++;
                left = Math.min(left, x); right = Math.max(right, x); top = Math.min(top, y); bottom = Math.max(bottom, y);
            }
        }
        if (count == 0) return new GestureRecognizerResult(Collections.emptyList(), Collections.emptyList());
        NormalizedLandmark centre = new NormalizedLandmark((sumX / (float) count + .5f) / width, (sumY / (float) count + .5f) / height);
        String gesture = right - left > bottom - top ? "Open_Palm" : "Pointing_Up";
        return new GestureRecognizerResult(List.of(Collections.nCopies(21, centre)), List.of(List.of(new Category(1f, gesture))));
    }

    @Override public void close() {}

    public static class GestureRecognizerOptions {
        public static Builder builder() { return new Builder(); }

        public static class Builder {
            public Builder setBaseOptions(BaseOptions options) { return this; }

            public Builder setRunningMode(RunningMode mode) { return this; }

            public Builder setNumHands(int hands) { return this; }

            public Builder setMinHandDetectionConfidence(float confidence) { return this; }

            public Builder setMinTrackingConfidence(float confidence) { return this; }

            public GestureRecognizerOptions build() { return new GestureRecognizerOptions(); }
        }
    }
}
