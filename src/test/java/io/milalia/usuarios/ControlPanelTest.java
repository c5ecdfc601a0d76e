/*
 * Tests manual joystick mode and each way the panel disarms, checking what reaches
 * ApiServer.OUTPUT and which texts and buttons the screen shows. received() searches the recorded
 * output lines for a fragment. armed() brings the app to an armed panel on vehicle 2 with OUTPUT
 * cleared. call() reaches private MainActivity methods by reflection for orders and screens no
 * button offers. The waits given to Start.pass let API replies and the app's own timers run
 * between steps; a test that stops the API process resumes it in finally.
 */
package io.milalia.usuarios;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {
    /**
     * Matches substrings in any order and any number of times, so fragments end with a comma where
     * needed: "\"codigo\":2," cannot match a code such as 21.
     */
    static boolean received(String part) {
        for (String line : ApiServer.OUTPUT) if (line.contains(part)) return true;
        return false;
    }

    /** Signs in as the user with two vehicles, opens vehicle 2 and arms manual mode. */
    static MainActivity armed() throws Exception {
        MainActivity app = SignInTest.signIn("ana@ejemplo.com", "excava-2026");
        Start.tap(app, "Excavadora 2 · EX-350"); Start.tap(app, "Manual · Joysticks"); Start.pass(1500);
        // Clearing after the text shows drops the connection and arming traffic, so checks see
        // only the test's own orders.
        Start.text(app, "Mando activo."); ApiServer.OUTPUT.clear();
        return app;
    }

    /** Calls one of the app's own private methods, for orders and screens that no button reaches. */
    static void call(MainActivity app, String name, Class<?>[] types, Object... values) throws Exception {
        // getDeclaredMethod needs the exact parameter types, hence int.class for ints; an
        // exception thrown inside comes back wrapped in InvocationTargetException.
        Method method = MainActivity.class.getDeclaredMethod(name, types); method.setAccessible(true); method.invoke(app, values);
    }

    @Test public void joystickAndQuickFunctionReachTheVehicle() throws Exception {
        MainActivity app = armed();
        Start.drag(app, "Vehículo", "arriba"); Start.pass(1000); Start.release(app, "Vehículo");
        Start.tap(app, "Apagar"); Start.pass(1000);
        // The held drag sends code 2 and heartbeat ("latido") lines, and the server's lines name
        // the vehicle as "vehiculo 2 recibe".
        assertTrue(received("vehiculo 2 recibe") && received("\"codigo\":2,") && received("\"accion\":\"latido\""));
        // Apagar is code 9 with a 2000 ms pulse; its intention 3 follows the drag's move and the
        // release's stop.
        assertTrue(received("\"codigo\":9,\"intencion\":3,\"pulso_ms\":2000"));
        Start.text(app, "Orden recibida sin confirmación del dispositivo.");
        // DETENER disarms, and the text states there is no physical confirmation of the stop.
        Start.tap(app, "DETENER"); Start.pass(500);
        Start.text(app, "Mando desarmado. Sin confirmación física de detención.");
    }

    @Test public void bucketStickSendsItsFourCodesAndShowsTheOrder() throws Exception {
        MainActivity app = armed();
        // The order name for the held direction shows after only 100 ms.
        Start.drag(app, "Pala", "arriba"); Start.pass(100); Start.text(app, "Orden: agarra");
        Start.drag(app, "Pala", "abajo"); Start.drag(app, "Pala", "izquierda"); Start.drag(app, "Pala", "derecha"); Start.release(app, "Pala"); Start.pass(1000);
        // Up, down, left and right map to codes 11, 12, 1 and 4.
        for (int code : new int[]{11, 12, 1, 4}) assertTrue(received("\"codigo\":" + code + ",\"intencion\""));
        // The last drag, intention 4, is still held when released, so it carries mantener true;
        // the release then sends code 0.
        assertTrue(received("\"codigo\":4,\"intencion\":4,\"mantener\":true") && received("\"codigo\":0,"));
        Start.text(app, "Sin orden de movimiento");
    }

    @Test public void quickFunctionsOnlyWhileArmedInManualMode() throws Exception {
        MainActivity app = SignInTest.signIn("ana@ejemplo.com", "excava-2026");
        Start.tap(app, "Excavadora 1 · EX-200");
        // Before arming, the quick-function buttons are disabled, so tap() on them would fail its
        // enabled check.
        assertFalse(Start.text(app, "Silencio").isEnabled());
        Start.tap(app, "Manual · Joysticks"); Start.pass(1500); ApiServer.OUTPUT.clear();
        for (String name : new String[]{"Silencio", "Velocidad", "Luces", "Encender"}) { Start.tap(app, name); Start.pass(300); }
        // Encender is code 9 like Apagar, but with a 200 ms pulse and intention 4, after the three
        // toggles.
        for (String order : new String[]{"\"codigo\":5,", "\"codigo\":6,", "\"codigo\":7,", "\"codigo\":9,\"intencion\":4,\"pulso_ms\":200}"}) assertTrue(order, received("vehiculo 1 recibe") && received(order));
    }

    @Test public void refusedOrderDisarmsWithTheServerText() throws Exception {
        MainActivity app = armed();
        // command(8, 0, false) sends a code no button offers; the server refuses it, its text is
        // shown and the panel disarms, which disables Luces.
        call(app, "command", new Class<?>[]{int.class, int.class, boolean.class}, 8, 0, false); Start.pass(1000);
        Start.text(app, "Código 8 no permitido.");
        assertFalse(Start.text(app, "Luces").isEnabled());
    }

    @Test public void silentApiDisarmsAfterFourSeconds() throws Exception {
        MainActivity app = armed();
        String pid = String.valueOf(ApiServer.launch().pid());
        new ProcessBuilder("kill", "-STOP", pid).start().waitFor();
        // 4500 ms with the API frozen passes the four-second limit; the finally block resumes the
        // process even if the check fails.
        try { Start.tap(app, "Luces"); Start.pass(4500); }
        finally { new ProcessBuilder("kill", "-CONT", pid).start().waitFor(); }
        Start.text(app, "La API no respondió a la solicitud. Mando desarmado.");
    }

    @Test public void handshakeForAnotherUsersVehicleIsRefused() throws Exception {
        MainActivity app = SignInTest.signIn("ana@ejemplo.com", "excava-2026");
        // controls(3, …) opens a panel for vehicle 3, which is not among this user's vehicles 1
        // and 2.
        call(app, "controls", new Class<?>[]{int.class, String.class}, 3, "Excavadora 3");
        Start.tap(app, "Manual · Joysticks"); Start.pass(1500);
        // The server logs the refused connection for vehicle 3, and the app reports the connection
        // closed.
        assertTrue(received("vehiculo 3 conexion rechazada"));
        Start.text(app, "Conexión cerrada. Reactiva el mando.");
    }

    @Test public void leavingThePanelDisarms() throws Exception {
        MainActivity app = armed();
        // Going back to the vehicle list disarms; the steps after it re-arm and then leave by back
        // press, focus loss, rotation and pause.
        Start.tap(app, "Mis vehículos"); Start.pass(500); Start.text(app, "Elige una unidad.");
        Start.tap(app, "Excavadora 2 · EX-350"); Start.tap(app, "Manual · Joysticks"); Start.pass(1500);
        app.onBackPressed(); Start.pass(500); Start.text(app, "Elige una unidad.");
        Start.tap(app, "Excavadora 2 · EX-350"); Start.tap(app, "Manual · Joysticks"); Start.pass(1500);
        // Losing window focus disarms at once, since the text is checked with no pass().
        Start.lifecycle.windowFocusChanged(false); Start.text(app, "Mando desarmado al perder el foco de la pantalla.");
        Start.lifecycle.windowFocusChanged(true); Start.tap(app, "Manual · Joysticks"); Start.pass(1500);
        Configuration turned = new Configuration(app.getResources().getConfiguration()); turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same app instance is checked after the landscape change, and it asks for the control
        // mode to be turned on again.
        Start.lifecycle.configurationChange(turned); Start.text(app, "Cambió la orientación. Reactiva el modo de control.");
        Start.tap(app, "Manual · Joysticks"); Start.pass(1500);
        Start.lifecycle.pause(); Start.text(app, "Mando desarmado al salir de pantalla.");
        // After a pause the quick functions are disabled again, as before arming.
        assertFalse(Start.text(app, "Luces").isEnabled());
    }
}
