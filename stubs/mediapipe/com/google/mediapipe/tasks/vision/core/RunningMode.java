/*
 * Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which no registry here serves:
 * only the members that GestureCamera calls. The README names it.
 */
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { IMAGE, VIDEO, LIVE_STREAM }
