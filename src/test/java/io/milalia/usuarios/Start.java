/*
 * The app's start on this machine: Robolectric is its host. Brings up the API stand-in, opens
 * MainActivity through its real lifecycle, carries out the user's actions given in -Dacciones, and
 * prints the screen after each one; the last screen goes to target/screen.png. Not named like a
 * test, so the test command leaves it out; the tests use its helpers.
 */
package io.milalia.usuarios;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import standin.AndroidKeyStore;
import standin.ApiServer;
import standin.DeviceCredentials;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** The lifecycle of the app that launch() opened last. */
    static ActivityController<MainActivity> lifecycle;
    /**
     * The device's rotation-vector sensor, as the host offers it: held at pitch and roll (degrees),
     * it reports every 50 ms of pass() while sensorOn.
     */
    static SensorManager sensors; static Sensor rotationSensor; static float pitch, roll; static boolean sensorOn;
    /**
     * The device's front camera: CameraX binds to it, but the host delivers it no frames. In their
     * place, while hand is set, each 50 ms of pass() hands the camera's analyzer one RGBA frame with
     * a bright hand ("palma" wide, "indice" tall, "nada" none) at handX, handY of the screen.
     */
    static MainActivity current; static String hand; static float handX, handY;
    /** The speech service tells each new recognizer that it is ready, as the device's does. */
    static SpeechRecognizer listening;

    /**
     * Actions, split by ';': "escribe <hint>=<text>", "toca <text>" (a button, box or any text),
     * "mueve <Vehículo|Pala> <arriba|abajo|izquierda|derecha>", "suelta <Vehículo|Pala>",
     * "atras", "espera <ms>", "inclina <adelante|atras|izquierda|derecha|centro>" (the phone),
     * "permite" and "rechaza" (the permission dialog), "dice <frase>" (what the microphone hears),
     * "muestra <palma|indice|nada> <centro|izquierda|derecha|arriba|abajo>" (to the camera),
     * "guarda <correo>=<clave>" (a password saved in the device's password manager).
     */
    @Test public void open() throws Exception {
        MainActivity app = launch();
        print(app, "inicio");
        for (String action : System.getProperty("acciones", "").split(";")) {
            action = action.trim(); if (action.isEmpty()) continue;
            String verb = action.split(" ", 2)[0], rest = action.substring(verb.length()).trim();
            switch (verb) {
                case "escribe": ((EditText) hinted(app, rest.split("=", 2)[0])).setText(rest.split("=", 2)[1]); break;
                case "toca": tap(app, rest); break;
                case "mueve": drag(app, rest.split(" ")[0], rest.split(" ")[1]); break;
                case "suelta": release(app, rest); break;
                case "atras": app.onBackPressed(); break;
                case "espera": pass(Long.parseLong(rest)); break;
                case "inclina": pitch = rest.equals("adelante") ? 20 : rest.equals("atras") ? -20 : 0; roll = rest.equals("derecha") ? 20 : rest.equals("izquierda") ? -20 : 0; break;
                case "permite": case "rechaza": answerPermission(app, verb.equals("permite")); break;
                case "dice": say(rest); break;
                case "guarda": DeviceCredentials.save(rest.split("=", 2)[0], rest.split("=", 2)[1]); break;
                case "muestra": { String place = rest.split(" ")[1]; hand = rest.split(" ")[0];
                    handX = place.equals("izquierda") ? .1f : place.equals("derecha") ? .9f : .5f; handY = place.equals("arriba") ? .1f : place.equals("abajo") ? .9f : .5f; break; }
                default: throw new IllegalArgumentException("Acción desconocida: " + action);
            }
            pass(1000);
            print(app, action);
        }
        View screen = app.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream file = new FileOutputStream("target/screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, file); }
        System.out.println("Pantalla: target/screen.png");
    }

    /**
     * The device keystore and the API stand-in come up first, as on a device with its server; the
     * device offers a speech recognition service, a rotation-vector sensor and a front camera.
     */
    static MainActivity launch() throws Exception {
        AndroidKeyStore.register(); ApiServer.launch();
        lifecycle = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = lifecycle.get();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE); rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotationSensor); pitch = 0; roll = 0; sensorOn = true;
        if (!SpeechRecognizer.isRecognitionAvailable(app)) offerSpeechService();
        CameraManager cameras = app.getSystemService(CameraManager.class); if (cameras.getCameraIdList().length == 0) shadowOf(cameras).addCamera("1", frontCamera());
        current = app; hand = null;
        pass(300); return app;
    }

    private static void offerSpeechService() {
        ResolveInfo speech = new ResolveInfo(); speech.serviceInfo = new ServiceInfo(); speech.serviceInfo.packageName = "standin.voz"; speech.serviceInfo.name = "standin.voz.Reconocimiento";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), speech);
    }

    /** A front camera that CameraX accepts: a limited device with 4:3 outputs of three sizes. */
    private static CameraCharacteristics frontCamera() {
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadowOf(front).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        // 0x21 is the internal format of JPEG output.
        for (int format : new int[]{ImageFormat.YUV_420_888, ImageFormat.PRIVATE, 0x21}) for (int width : new int[]{320, 640, 1280}) streams.addOutputSize(format, new Size(width, width * 3 / 4));
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        return front;
    }

    /**
     * Answers the app's last permission request as the system dialog does: the app pauses under
     * the dialog, gets the result, resumes and regains the focus.
     */
    static void answerPermission(MainActivity app, boolean granted) {
        lifecycle.pause();
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        if (granted) shadowOf(app.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(app).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, android.app.Activity.RESULT_OK, answer);
        lifecycle.resume(); lifecycle.windowFocusChanged(true);
    }

    /** The speech service recognises the phrase, as the latest recognizer's final result. */
    static void say(String phrase) {
        Bundle results = new Bundle(); results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(phrase)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    private static void ready() {
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (latest != null && latest != listening) { listening = latest; shadowOf(latest).triggerOnReadyForSpeech(new Bundle()); }
    }

    /** One frame to the camera's analyzer, as CameraX hands it: RGBA, four bytes a pixel, upright. */
    static void frame() throws Exception {
        if (hand == null) return;
        Field field = MainActivity.class.getDeclaredField("camera"); field.setAccessible(true); Object camera = field.get(current);
        if (camera == null) return;
        int width = 64, height = 48, wide = hand.equals("palma") ? 12 : 4, tall = hand.equals("palma") ? 6 : 12;
        // The front camera's image is mirrored on screen.
        int left = Math.round((1 - handX) * width) - wide / 2, top = Math.round(handY * height) - tall / 2;
        ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            byte level = (byte) (!hand.equals("nada") && x >= left && x < left + wide && y >= top && y < top + tall ? 255 : 30);
            pixels.put(level).put(level).put(level).put((byte) 255);
        }
        ImageProxy.PlaneProxy plane = (ImageProxy.PlaneProxy) Proxy.newProxyInstance(Start.class.getClassLoader(), new Class<?>[]{ImageProxy.PlaneProxy.class},
            (self, method, values) -> method.getName().equals("getBuffer") ? pixels.rewind() : method.getName().equals("getRowStride") ? width * 4 : 4);
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(Start.class.getClassLoader(), new Class<?>[]{ImageInfo.class}, (self, method, values) -> 0);
        ImageProxy image = (ImageProxy) Proxy.newProxyInstance(Start.class.getClassLoader(), new Class<?>[]{ImageProxy.class}, (self, method, values) -> {
            switch (method.getName()) { case "getPlanes": return new ImageProxy.PlaneProxy[]{plane}; case "getImageInfo": return info; case "getWidth": return width; case "getHeight": return height; default: return null; }
        });
        Method analyze = camera.getClass().getDeclaredMethod("analyze", ImageProxy.class); analyze.setAccessible(true); analyze.invoke(camera, image);
    }

    /** One reading of the sensor: a rotation by -pitch about x, then by roll about y, as a unit quaternion. */
    private static void sense() {
        double x = Math.toRadians(-pitch) / 2, y = Math.toRadians(roll) / 2;
        float[] values = {(float) (Math.sin(x) * Math.cos(y)), (float) (Math.cos(x) * Math.sin(y)), (float) (Math.sin(x) * Math.sin(y)), (float) (Math.cos(x) * Math.cos(y))};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationSensor).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    /** Lets the app's clock run with real time, so network answers come in between its timers. */
    static void pass(long ms) throws Exception {
        for (long done = 0; done < ms; done += 50) { Thread.sleep(50); if (sensorOn && sensors != null) sense(); frame(); ready(); shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }
    }

    static List<TextView> texts(MainActivity app) {
        List<TextView> found = new ArrayList<>(); collect(app.getWindow().getDecorView(), found); return found;
    }

    private static void collect(View view, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), found);
    }

    static TextView text(MainActivity app, String value) {
        for (TextView view : texts(app)) if (view.getText().toString().equals(value)) return view;
        throw new AssertionError("No se ve «" + value + "» en " + screen(app));
    }

    static View hinted(MainActivity app, String hint) {
        for (TextView view : texts(app)) if (view.getHint() != null && view.getHint().toString().equals(hint)) return view;
        throw new AssertionError("No hay campo «" + hint + "»");
    }

    static void tap(MainActivity app, String value) {
        TextView view = text(app, value);
        if (!view.isEnabled()) throw new AssertionError("«" + value + "» está desactivado");
        view.performClick();
    }

    private static View stick(MainActivity app, String name) { return app.findViewById(name.equals("Pala") ? R.id.bucket_stick : R.id.vehicle_stick); }

    /** Presses the stick's centre and drags it to the edge of the given side. */
    static void drag(MainActivity app, String name, String side) {
        View stick = stick(app, name); float x = stick.getWidth() / 2f, y = stick.getHeight() / 2f;
        touch(stick, MotionEvent.ACTION_DOWN, x, y);
        touch(stick, MotionEvent.ACTION_MOVE, x + (side.equals("izquierda") ? -x : side.equals("derecha") ? x : 0), y + (side.equals("arriba") ? -y : side.equals("abajo") ? y : 0));
    }

    static void release(MainActivity app, String name) { View stick = stick(app, name); touch(stick, MotionEvent.ACTION_UP, stick.getWidth() / 2f, stick.getHeight() / 2f); }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event); event.recycle();
    }

    static String screen(MainActivity app) {
        StringBuilder line = new StringBuilder();
        for (TextView view : texts(app)) {
            String value = view.getText().toString();
            if (value.isEmpty() && view.getHint() != null) value = "[" + view.getHint() + "]";
            if (!value.isEmpty()) line.append(line.length() == 0 ? "" : " | ").append(value.replace('\n', ' '));
        }
        return line.toString();
    }

    private static void print(MainActivity app, String action) { System.out.println("> " + action + "\n  " + screen(app)); }
}
