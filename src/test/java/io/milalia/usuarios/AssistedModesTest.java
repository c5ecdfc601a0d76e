/*
 * Exercises the three assisted modes (tilt, voice and camera) on vehicle 2, and checks both the
 * status texts on screen and the JSON orders that ApiServer.OUTPUT records. Each test starts from
 * panel() and picks its mode button. Start.pass then runs real and looper time together, so sensor
 * readings, recognizer results and camera frames reach the app between its timers. Tests clear
 * OUTPUT once a mode is on, so received() only sees orders from the steps under test. One test
 * freezes the API process with a STOP signal to make it silent, and resumes it in a finally block.
 */
package io.milalia.usuarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.SpeechRecognizer;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AssistedModesTest {
    /**
     * Signs in as the user with two vehicles and opens vehicle 2 without arming anything, leaving
     * the choice of mode to each test.
     */
    private static MainActivity panel() throws Exception {
        MainActivity app = SignInTest.signIn("ana@ejemplo.com", "excava-2026");
        Start.tap(app, "Excavadora 2 · EX-350"); return app;
    }

    @Test public void tiltCalibratesThenDrivesVehicleAndBucket() throws Exception {
        MainActivity app = panel();
        // The 1800 ms lets the mode finish starting before its vehicle prompt is checked.
        Start.tap(app, "Giroscopio"); Start.pass(1800);
        Start.text(app, "Vehículo · inclina para mover; centra para detener."); ApiServer.OUTPUT.clear();
        // A forward tilt of 20 degrees is expected as code 2, and centring back to 0 as code 0;
        // each 500 ms of pass() delivers ten readings, one per 50 ms.
        Start.pitch = 20; Start.pass(500); assertTrue(ControlPanelTest.received("\"codigo\":2,"));
        Start.pitch = 0; Start.pass(500); assertTrue(ControlPanelTest.received("\"codigo\":0,"));
        Start.tap(app, "Pala"); Start.pass(1500); Start.text(app, "Pala · inclina para mover; centra para detener.");
        // In bucket mode the same 20-degree sideways tilt is expected as code 4, not a vehicle
        // code.
        Start.roll = 20; Start.pass(500); assertTrue(ControlPanelTest.received("\"codigo\":4,"));
        Start.tap(app, "Calibrar"); Start.text(app, "Mantén el teléfono quieto para calibrar…");
        // With sensorOn false, pass() stops sending readings, and 600 ms without any during
        // calibration makes the app report the sensor as interrupted.
        Start.sensorOn = false; Start.pass(600);
        Start.text(app, "Se interrumpió el sensor. Reactiva el giroscopio.");
    }

    @Test public void voiceAsksForTheMicrophoneThenRunsThePlanAndStopsOnKiwiPara() throws Exception {
        MainActivity app = panel();
        Start.tap(app, "Kiwi · Voz");
        // Choosing voice asks for the microphone with request code 41, and answerPermission
        // answers that last request.
        assertEquals(41, shadowOf(app).getLastRequestedPermission().requestCode);
        Start.answerPermission(app, true); Start.pass(1500); Start.text(app, "Mando activo."); ApiServer.OUTPUT.clear();
        // The phrase starts with the wake word, so both steps run: each is sent with a 1000 ms
        // duration and followed by a code 0 stop, and 3500 ms covers both.
        Start.say("Kiwi, avanza y gira a la derecha"); Start.pass(3500);
        // Intentions rise with each order: 1 and 2 for the forward step and its stop, then 3 and 4
        // for the turn and its stop.
        assertTrue(ControlPanelTest.received("{\"codigo\":2,\"intencion\":1,\"duracion_ms\":1000}") && ControlPanelTest.received("{\"codigo\":0,\"intencion\":2}"));
        assertTrue(ControlPanelTest.received("{\"codigo\":13,\"intencion\":3,\"duracion_ms\":1000}") && ControlPanelTest.received("{\"codigo\":0,\"intencion\":4}"));
        Start.text(app, "Secuencia enviada. Sin confirmación física. Di «Kiwi» y otra orden.");
        // Both phrases carry the wake word, yet each is refused with the same message on the
        // one-to-eight step count, and voice stays on for the next phrase.
        Start.say("kiwi canta"); Start.pass(1000); Start.text(app, "La secuencia debe contener entre uno y ocho pasos.");
        Start.say("kiwi repite repite repite repite repite"); Start.pass(1000); Start.text(app, "La secuencia debe contener entre uno y ocho pasos.");
        // No pass() comes before the check, so the stop text must appear as soon as the result
        // arrives.
        Start.say("Kiwi, para"); Start.text(app, "Kiwi detenido. Sin confirmación física de detención.");
        // The plan stand-in only gives whole values; the check that voiceCommand makes on each one:
        assertEquals("El plan contiene un valor no entero.", assertThrows(InvocationTargetException.class,
            () -> ControlPanelTest.call(app, "integer", new Class<?>[]{JSONObject.class, String.class}, new JSONObject("{\"codigo\":1.5}"), "codigo")).getCause().getMessage());
    }

    @Test public void voiceStepKeepsItsHeartbeatWhenTheConfirmationComesLate() throws Exception {
        MainActivity app = panel();
        Start.tap(app, "Kiwi · Voz"); Start.answerPermission(app, true); Start.pass(1500);
        // launch() gives back the API process, whose pid is used to freeze it with kill -STOP and
        // thaw it with -CONT.
        String pid = String.valueOf(ApiServer.launch().pid());
        // The plan's answer waits on the main thread; its move then goes to an API that is silent for 1.5 s.
        Start.say("Kiwi, avanza"); Thread.sleep(1000); ApiServer.OUTPUT.clear();
        // While the process is stopped the move waits on its confirmation; the finally block
        // resumes the process even if pass() throws, so later tests find it running.
        new ProcessBuilder("kill", "-STOP", pid).start().waitFor();
        try { Start.pass(1500); }
        finally { new ProcessBuilder("kill", "-CONT", pid).start().waitFor(); }
        // After the resume, 2500 ms lets the late confirmation arrive and the one-second step end
        // with its stop.
        Start.pass(2500);
        // Joining keeps the order of OUTPUT, so the text before the first code 0 is everything
        // sent up to the stop.
        String sent = String.join("\n", ApiServer.OUTPUT);
        assertTrue(sent.contains("\"codigo\":2,") && sent.contains("\"codigo\":0,"));
        // Three beats went out while the API was silent; more cover the second after its late confirmation.
        assertTrue(sent.substring(0, sent.indexOf("\"codigo\":0,")).split("latido").length > 5);
    }

    @Test public void voiceErrorsAndARefusedMicrophoneLeaveManualMode() throws Exception {
        MainActivity app = panel();
        Start.tap(app, "Kiwi · Voz"); Start.answerPermission(app, false);
        Start.text(app, "Permiso rechazado. Puedes usar el modo manual.");
        Start.tap(app, "Kiwi · Voz"); Start.answerPermission(app, true); Start.pass(1500);
        // An error raised on the latest recognizer, the one made after the grant, is shown as the
        // need for microphone permission.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        Start.text(app, "Kiwi necesita permiso de micrófono.");
    }

    @Test public void cameraTurnsAFrameIntoACodeThroughPalm() throws Exception {
        MainActivity app = panel();
        // The first request is refused and the second granted, the same pattern as the voice test.
        Start.tap(app, "Cámara"); Start.answerPermission(app, false); Start.text(app, "Permiso rechazado. Puedes usar el modo manual.");
        Start.tap(app, "Cámara"); Start.answerPermission(app, true); Start.pass(1500);
        // Before any hand is shown, tracking starts paused, asking for the hand to be centred.
        Start.text(app, "Gestos · cámara"); Start.text(app, "Seguimiento en pausa. Vuelve a centrar la mano."); ApiServer.OUTPUT.clear();
        // A palm at the centre meets the centring that Palm requires, so tracking turns active;
        // only then does the move to x 0.9 produce code 13.
        Start.hand = "palma"; Start.handX = .5f; Start.handY = .5f; Start.pass(200); Start.text(app, "Vehículo · seguimiento activo");
        Start.handX = .9f; Start.pass(500); assertTrue(ControlPanelTest.received("\"codigo\":13,"));
        // With no hand in the frame, the app asks for one centred hand and sends code 0.
        Start.hand = "nada"; Start.pass(300); Start.text(app, "Muestra una sola mano y céntrala."); assertTrue(ControlPanelTest.received("\"codigo\":0,"));
        // An index finger at the side picks the bucket, but since it was not centred the app only
        // asks to centre it first.
        Start.hand = "indice"; Start.handX = .1f; Start.pass(300); Start.text(app, "Pala · centra la mano primero");
    }
}
