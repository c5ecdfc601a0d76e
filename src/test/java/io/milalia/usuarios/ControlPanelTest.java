package io.milalia.usuarios;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {
    private static boolean received(String part) {
        for (String line : ApiServer.OUTPUT) if (line.contains(part)) return true;
        return false;
    }

    @Test public void joystickAndQuickFunctionReachTheVehicle() throws Exception {
        MainActivity app = SignInTest.signIn("ana@ejemplo.com", "excava-2026");
        Start.tap(app, "Excavadora 2 · EX-350"); Start.tap(app, "Manual · Joysticks"); Start.pass(1500);
        Start.text(app, "Mando activo.");
        Start.drag(app, "Vehículo", "arriba"); Start.pass(1000); Start.release(app, "Vehículo");
        Start.tap(app, "Apagar"); Start.pass(1000);
        assertTrue(received("vehiculo 2 recibe") && received("\"codigo\":2,") && received("\"accion\":\"latido\""));
        assertTrue(received("\"codigo\":9,\"intencion\":3,\"pulso_ms\":2000"));
        Start.text(app, "Orden recibida sin confirmación del dispositivo.");
        Start.tap(app, "DETENER"); Start.pass(500);
        Start.text(app, "Mando desarmado. Sin confirmación física de detención.");
    }
}
