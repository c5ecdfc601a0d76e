/*
 * Plain JUnit tests, without Robolectric, of the rules in ControlRules: stick direction, step
 * bounds, the wake-word window, and the tilt and palm states. Each asserts exact results on both
 * sides of a threshold, so moving a bound breaks a test here.
 */
package io.milalia.usuarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlRulesTest {
    @Test public void directionGivesTiesToTheVerticalAxis() {
        // x and y have equal size, so the vertical axis wins: up gives vehicle code 2, down gives
        // bucket code 12, and a slightly larger x turns the bucket result into 4.
        assertEquals(2, ControlRules.direction(.5f, -.5f, false));
        assertEquals(12, ControlRules.direction(-.5f, .5f, true));
        assertEquals(4, ControlRules.direction(.6f, .5f, true));
    }

    @Test public void validateStepKeepsItsInclusiveBounds() {
        // The second value passes at 100 and 5000 and fails at 99 and 5001; the third may equal
        // the second but not exceed it; codes 0 and 9 are refused.
        ControlRules.validateStep(2, 100, 100); ControlRules.validateStep(13, 5000, 1000);
        assertThrows(IllegalArgumentException.class, () -> ControlRules.validateStep(2, 99, 300));
        assertThrows(IllegalArgumentException.class, () -> ControlRules.validateStep(2, 5001, 300));
        assertThrows(IllegalArgumentException.class, () -> ControlRules.validateStep(2, 1000, 1001));
        assertThrows(IllegalArgumentException.class, () -> ControlRules.validateStep(0, 1000, 300));
        assertThrows(IllegalArgumentException.class, () -> ControlRules.validateStep(9, 1000, 300));
    }

    @Test public void wakeWordOpensASevenSecondWindowAndStopsPassWithoutIt() {
        ControlRules.Wake wake = new ControlRules.Wake();
        assertNull(wake.accept("avanza", 0));
        // Accents and punctuation around the wake word are ignored, and the rest of the phrase is
        // returned.
        assertEquals("avanza", wake.accept("¡Kiwí, avanza!", 0));
        assertNull(wake.accept("kiwi", 1000)); assertNull(wake.accept("retrocede", 8000));
        // A window opened at 9000 still takes a command at 15999, but one opened at 1000 no longer
        // does at 8000, so it lasts under 7000 ms.
        assertNull(wake.accept("kiwi", 9000)); assertEquals("retrocede", wake.accept("retrocede", 15999));
        assertNull(wake.accept("kiwi", 20000)); assertEquals("para", wake.accept("Detente por favor.", 20001));
        // After the stop at 20001 a command at 20002 is refused, so a stop also closes the window.
        assertNull(wake.accept("avanza", 20002));
        assertTrue(ControlRules.Wake.isStop("alto") && !ControlRules.Wake.isStop("para la pala"));
    }

    @Test public void tiltStartsAtTwelveHoldsToSevenAndDropsWildReadings() {
        ControlRules.Tilt tilt = new ControlRules.Tilt();
        // Returns 0 at 10 degrees and 2 from 12; once moving, 7 holds the code and 6.9 drops it.
        assertEquals(0, tilt.update(0, 10, false));
        assertEquals(2, tilt.update(0, 12, false));
        assertEquals(2, tilt.update(0, 7, false));
        assertEquals(0, tilt.update(0, 6.9f, false));
        assertEquals(13, tilt.update(20, 0, false));
        // A 66-degree reading returns 0 and also clears previous, and so does NaN.
        assertEquals(0, tilt.update(66, 0, false)); assertEquals(0, tilt.previous);
        assertEquals(0, tilt.update(Float.NaN, 0, true));
        assertEquals(11, tilt.update(0, 20, true));
    }

    @Test public void palmNeedsCentringAndKeepsItsCodeNearTheDiagonal() {
        ControlRules.Palm palm = new ControlRules.Palm();
        assertEquals(0, palm.update("Open_Palm", .95f, .5f));
        // Off-centre at x 0.95, the first reading gives 0 until a centred one sets centered.
        assertEquals(0, palm.update("Open_Palm", .5f, .5f)); assertTrue(palm.centered);
        assertEquals(0, palm.update("Open_Palm", .71f, .5f));
        assertEquals(13, palm.update("Open_Palm", .75f, .5f));
        // The palm needs 0.75 to start code 13 but holds it back at 0.71.
        assertEquals(13, palm.update("Open_Palm", .71f, .5f));
        palm.update("Open_Palm", .5f, .5f); assertEquals(3, palm.update("Open_Palm", .5f, .75f));
        // Near the diagonal the code already chosen, 3, is kept.
        assertEquals(3, palm.update("Open_Palm", .75f, .725f));
        assertEquals(0, palm.update("Pointing_Up", .9f, .5f));
        // A new gesture gives 0 until it is centred, and a closed fist clears the mode.
        assertEquals(0, palm.update("Closed_Fist", .5f, .5f)); assertEquals(null, palm.mode);
        palm.update("Pointing_Up", .5f, .5f);
        assertEquals(1, palm.update("Pointing_Up", .3f, .5f));
    }
}
