/*
 * Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which no registry here serves:
 * only the members that GestureCamera calls. The README names it.
 */
package com.google.mediapipe.tasks.core;

/** Names the model asset; the stand-in loads no model. */
public class BaseOptions {
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        public Builder setModelAssetPath(String path) { return this; }

        public BaseOptions build() { return new BaseOptions(); }
    }
}
