/*
 * The app's start on this machine: Robolectric is its host. Brings up the API stand-in, opens
 * MainActivity through its real lifecycle, carries out the user's actions given in -Dacciones, and
 * prints the screen after each one; the last screen goes to target/screen.png. Not named like a
 * test, so the test command leaves it out; the tests use its helpers.
 */
package io.milalia.usuarios;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.AndroidKeyStore;
import standin.ApiServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** The lifecycle of the app that launch() opened last. */
    static ActivityController<MainActivity> lifecycle;

    /**
     * Actions, split by ';': "escribe <hint>=<text>", "toca <text>" (a button, box or any text),
     * "mueve <Vehículo|Pala> <arriba|abajo|izquierda|derecha>", "suelta <Vehículo|Pala>",
     * "atras", "espera <ms>".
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

    /** The device keystore and the API stand-in come up first, as on a device with its server. */
    static MainActivity launch() throws Exception {
        AndroidKeyStore.register(); ApiServer.launch();
        lifecycle = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = lifecycle.get(); pass(300); return app;
    }

    /** Lets the app's clock run with real time, so network answers come in between its timers. */
    static void pass(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 50) { Thread.sleep(50); shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }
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
