/*
 * Shows a camera preview with a landmark overlay and feeds each analysis frame to an on-device
 * MediaPipe gesture recognizer. It turns the single recognized hand into a movement code through
 * ControlRules.Palm and reports it to Listener on the main thread. start() loads the model on the
 * worker thread, then binds the camera on the main thread, and frames are analyzed on that same
 * worker. Results are applied on the main thread, the only place that touches palm, lastResult and
 * the overlay. A main-looper watchdog pauses tracking when results stop, and close() stops
 * everything, releasing the recognizer after queued work.
 */
package io.milalia.usuarios;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.gesturerecognizer.GestureRecognizer;
import com.google.mediapipe.tasks.vision.gesturerecognizer.GestureRecognizerResult;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** CameraX + MediaPipe Tasks, sin telemetría ni modelo remoto. */
final class GestureCamera implements AutoCloseable {
    /**
     * Both callbacks are always invoked on the main thread; code 0 means no movement.
     */
    interface Listener { void movement(int code, String message); void error(String message); }
    private final ComponentActivity activity; private final Listener listener;
    private final PreviewView previewView; private final Overlay overlay;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread creates the recognizer, runs the analyzer and closes the recognizer, so
     * these never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ControlRules.Palm palm = new ControlRules.Palm();
    private ProcessCameraProvider provider; private Preview preview; private ImageAnalysis analysis;
    /**
     * closed is volatile because the worker reads it; lastResult is the uptime in ms of the last
     * applied result and is used only on the main thread.
     */
    private GestureRecognizer recognizer; private volatile boolean closed; private long lastResult;
    /**
     * Cleared when only the back camera exists, so the control x coordinate and the overlay are
     * flipped only for the front camera.
     */
    private boolean mirror = true;
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (closed) return;
            // If no result has been applied for 300 ms, checked every 100 ms, hand state and
            // overlay are cleared and a stop code is sent, so a stalled camera cannot leave a
            // movement active.
            if (SystemClock.uptimeMillis() - lastResult >= 300) {
                palm.reset();
                overlay.points = Collections.emptyList();
                overlay.invalidate();
                listener.movement(0, "Seguimiento en pausa. Vuelve a centrar la mano.");
            }
            main.postDelayed(this, 100);
        }
    };

    GestureCamera(ComponentActivity activity, FrameLayout root, Listener listener) {
        this.activity = activity; this.listener = listener;
        previewView = new PreviewView(activity);
        previewView.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        overlay = new Overlay(activity); root.removeAllViews();
        root.addView(previewView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
    void start() {
        // lastResult is set first so the watchdog does not fire before the first frame can arrive.
        lastResult = SystemClock.uptimeMillis(); main.post(watchdog);
        worker.execute(() -> {
            try {
                recognizer = GestureRecognizer.createFromOptions(activity, GestureRecognizer.GestureRecognizerOptions.builder()
                        .setBaseOptions(BaseOptions.builder().setModelAssetPath("gesture_recognizer.task").build())
                        .setRunningMode(RunningMode.VIDEO).setNumHands(2)
                        .setMinHandDetectionConfidence(.65f).setMinTrackingConfidence(.65f).build());
                // Binding only after the recognizer exists means analyze never sees a null
                // recognizer; the closed check skips binding if close ran in the meantime.
                main.post(() -> { if (!closed) bind(); });
            } catch (RuntimeException | LinkageError e) {
                main.post(() -> { if (!closed) listener.error("No se pudo iniciar el reconocimiento de manos."); });
            }
        });
    }
    private void bind() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(activity);
        future.addListener(() -> {
            if (closed) return;
            try {
                provider = future.get();
                CameraSelector selector = CameraSelector.DEFAULT_FRONT_CAMERA;
                // Falls back to the rear camera, whose image is not flipped.
                if (!provider.hasCamera(selector)) { selector = CameraSelector.DEFAULT_BACK_CAMERA;
                    mirror = false; }
                // Preview and analysis share the display rotation and the 4:3 ratio, so landmarks
                // from the analyzed frame line up with the FIT_CENTER preview.
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                preview = new Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3)
                        .setTargetRotation(rotation).build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                analysis = new ImageAnalysis.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3)
                        .setTargetRotation(rotation).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888).build();
                analysis.setAnalyzer(worker, this::analyze);
                // Any exception from obtaining the provider or binding the use cases is reported
                // through listener.error.
                provider.bindToLifecycle(activity, selector, preview, analysis);
            } catch (Exception e) { listener.error("No se pudo abrir la cámara. Revisa su permiso y disponibilidad."); }
        }, ContextCompat.getMainExecutor(activity));
    }
    private void analyze(ImageProxy image) {
        // The capture time serves both as the monotonic timestamp that VIDEO mode requires and as
        // the age check for the result.
        long started = SystemClock.uptimeMillis();
        Bitmap raw = null; Bitmap rotated = null; MPImage mp = null;
        try {
            if (closed) return;
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            // Con RGBA_8888, cada píxel ocupa cuatro bytes. La copia por filas
            // descarta el relleno al final de cada fila. Si una cámara
            // devuelve otro formato, se omite el fotograma en vez convertirlo mal.
            if (plane.getPixelStride() != 4)
                throw new IllegalStateException("Formato de cámara incompatible.");
            // For width 640 each packed row is 2560 bytes; with a row stride of 2688, each copy
            // starts at row * 2688 and the 128 padding bytes are skipped.
            int packed = image.getWidth() * 4;
            byte[] bytes = new byte[image.getHeight() * packed];
            ByteBuffer source = plane.getBuffer().duplicate();
            for (int row = 0; row < image.getHeight(); row++) {
                source.position(row * plane.getRowStride());
                source.get(bytes, row * packed, packed);
            }
            raw = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            raw.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
            // Rotates the frame upright, so landmarks share the preview's orientation.
            Matrix m = new Matrix(); m.postRotate(image.getImageInfo().getRotationDegrees());
            rotated = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), m, true);
            mp = new BitmapImageBuilder(rotated).build();
            GestureRecognizerResult result = recognizer.recognizeForVideo(mp, started);
            int width = rotated.getWidth(); int height = rotated.getHeight();
            main.post(() -> {
                // Results applied 250 ms or more after capture are dropped as stale and do not
                // refresh lastResult, so the watchdog pauses tracking if every result is late.
                if (closed || SystemClock.uptimeMillis() - started >= 250) return;
                lastResult = SystemClock.uptimeMillis(); overlay.points = result.landmarks();
                overlay.imageWidth = width; overlay.imageHeight = height; overlay.invalidate();
                // Zero hands, several hands, or no gesture category resets the filter and sends a
                // stop code.
                if (result.landmarks().size() != 1 || result.gestures().isEmpty() || result.gestures().get(0).isEmpty()) {
                    palm.reset(); listener.movement(0, "Muestra una sola mano y céntrala."); return;
                }
                Category gesture = result.gestures().get(0).get(0); List<NormalizedLandmark> hand = result.landmarks().get(0);
                // Averages the wrist and the four finger-base landmarks of the 21-point hand
                // model, giving a centroid steadier than any single point.
                int[] ids = {0, 5, 9, 13, 17}; float x = 0; float y = 0;
                for (int id : ids) { x += hand.get(id).x(); y += hand.get(id).y(); }
                x /= 5; y /= 5;
                // A top gesture below 0.65 confidence is passed as null, which Palm treats as no
                // gesture and resets on. x is flipped for the front camera so control matches the
                // on-screen view.
                int code = palm.update(gesture.score() >= .65 ? gesture.categoryName() : null, mirror ? 1 - x : x, y);
                String name = "Pointing_Up".equals(palm.mode) ? "Pala" : "Vehículo";
                listener.movement(code, palm.mode == null ? "Abre la palma o levanta solo el índice." :
                        name + (palm.centered ? " · seguimiento activo" : " · centra la mano primero"));
            });
        } catch (RuntimeException ignored) {
            main.post(() -> { if (!closed) { palm.reset(); listener.movement(0, "Seguimiento en pausa. Centra de nuevo la mano."); } });
        }
        finally { if (mp != null) mp.close(); if (rotated != null && rotated != raw) rotated.recycle();
            if (raw != null) raw.recycle(); image.close(); }
    }
    @Override public void close() {
        // A second call returns at once.
        if (closed) return; closed = true; main.removeCallbacks(watchdog);
        if (analysis != null) analysis.clearAnalyzer(); if (provider != null && preview != null && analysis != null) provider.unbind(preview, analysis);
        // Closing the recognizer is queued behind any frame already on the worker, and shutdown
        // lets the queue finish, so a running analyze completes before the recognizer closes.
        worker.execute(() -> { if (recognizer != null) { recognizer.close(); recognizer = null; } }); worker.shutdown();
    }
    private final class Overlay extends View {
        /**
         * The sizes start at 1 so onDraw never divides by zero before the first frame.
         */
        List<List<NormalizedLandmark>> points = Collections.emptyList(); int imageWidth = 1; int imageHeight = 1;
        /**
         * Pairs of landmark indices forming the hand skeleton: the thumb, each finger and the palm
         * outline.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final int[][] connections = {{0,1},{1,2},{2,3},{3,4},{0,5},{5,6},{6,7},{7,8},{5,9},{9,10},{10,11},{11,12},{9,13},{13,14},{14,15},{15,16},{13,17},{0,17},{17,18},{18,19},{19,20}};
        /**
         * Hidden from accessibility services, since it only decorates the camera image.
         */
        Overlay(ComponentActivity context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            // Uses the same fit-center math as the preview. For a 480x640 frame in a 1080x1920
            // view, scale is min(2.25, 3) = 2.25, which gives a 1080x1440 image at left 0 and top
            // 240.
            float scale = Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
            float width = imageWidth * scale; float height = imageHeight * scale; float left = (getWidth() - width) / 2f; float top = (getHeight() - height) / 2f;
            paint.setColor(0xFF5DFFC1); paint.setStrokeWidth(4f);
            for (List<NormalizedLandmark> hand : points) {
                // x is flipped exactly as in the control path, so the drawn skeleton matches the
                // centroid used for control.
                for (int[] c : connections) { NormalizedLandmark a = hand.get(c[0]), b = hand.get(c[1]); canvas.drawLine(left + (mirror ? 1 - a.x() : a.x()) * width, top + a.y() * height, left + (mirror ? 1 - b.x() : b.x()) * width, top + b.y() * height, paint); }
                for (NormalizedLandmark p : hand) canvas.drawCircle(left + (mirror ? 1 - p.x() : p.x()) * width, top + p.y() * height, 5f, paint);
            }
        }
    }
}
