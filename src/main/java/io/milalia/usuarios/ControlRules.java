/*
 * Pure movement rules shared by the input modes. direction() maps a 2D vector to one of four codes
 * from the vehicle or bucket table, and validateStep() checks plan steps. Wake gates recognized
 * text behind a wake word and stop phrases. Tilt and Palm turn tilt readings or a hand position
 * into codes, each keeping its own state between calls until reset.
 */
package io.milalia.usuarios;

import java.text.Normalizer;
import java.util.Locale;

/** Reglas puras del acceso accesible. */
final class ControlRules {
    /**
     * Both tables are indexed the same way by direction and Palm: 0 for negative y, 1 for positive
     * y, 2 for negative x and 3 for positive x.
     */
    static final int[] VEHICLE = {2, 3, 10, 13};
    static final int[] BUCKET = {11, 12, 1, 4};

    static int direction(float x, float y, boolean bucket) {
        int[] table = bucket ? BUCKET : VEHICLE;
        // The vertical axis wins ties, so direction(0.5f, -0.5f, false) takes table[0] and returns
        // 2, while direction(0.6f, 0.5f, true) takes table[3] and returns 4.
        if (Math.abs(y) >= Math.abs(x)) return table[y < 0 ? 0 : 1];
        return table[x < 0 ? 2 : 3];
    }

    /**
     * Rejects any code that movement() refuses, a duration outside 100 to 5000 ms, or a pause
     * outside 100 to 1000 ms; all bounds are inclusive.
     */
    static void validateStep(int code, int ms, int pause) {
        if (!movement(code) || ms < 100 || ms > 5000 || pause < 100 || pause > 1000)
            throw new IllegalArgumentException("El plan contiene un movimiento o duración fuera del contrato.");
    }

    static boolean movement(int c) { return c == 1 || c == 2 || c == 3 || c == 4 || (c >= 10 && c <= 13); }

    static final class Wake {
        /**
         * Time in ms until which text is accepted without the wake word; 0 closes the window.
         */
        long until;
        String accept(String raw, long now) {
            // Strips diacritics, lower-cases, and trims leading and trailing whitespace and
            // punctuation, so spoken variants compare equal.
            String t = Normalizer.normalize(raw, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                    .toLowerCase(Locale.ROOT).replaceAll("^[\\s\\p{P}]+|[\\s\\p{P}]+$", "");
            boolean wake = t.matches("^kiwi(?:$|[\\s\\p{P}].*)");
            // Stop phrases pass even without the wake word, and they close any open window.
            if (isStop(t)) { until = 0; return "para"; }
            if (!wake && now >= until) return null;
            if (wake) t = t.substring(4).replaceAll("^[\\s\\p{P}]+", "");
            // The wake word alone opens a 7000 ms window: with now 1000, later text at 7999 is
            // returned without the wake word, but at 8000 it is dropped.
            if (t.isEmpty()) { until = now + 7000; return null; }
            // A command uses up the window, so each further command needs the wake word again.
            until = 0; return t;
        }
        static boolean isStop(String t) {
            return t.matches("(?:para|parar|detente|detener|alto|stop)(?: por favor)?");
        }
    }

    /** Volante virtual: inclinacion continua con histeresis y desarmado seguro. */
    static final class Tilt {
        int previous;
        int update(float x, float y, boolean bucket) {
            // Non-finite or out-of-range readings disarm at once instead of keeping the last
            // direction.
            if (!Float.isFinite(x) || !Float.isFinite(y) || Math.abs(x) > 65 || Math.abs(y) > 65) {
                previous = 0;
                return 0;
            }
            float magnitude = Math.max(Math.abs(x), Math.abs(y));
            // Hysteresis: from rest a direction starts only at magnitude 12, but once active it
            // holds down to 7, so a reading of 10 keeps steering and yields 0 from rest.
            if (magnitude < 7 || previous == 0 && magnitude < 12) {
                previous = 0;
                return 0;
            }
            // Hacia adelante es arriba; el codigo de la rueda conserva su sentido local.
            return previous = direction(x, -y, bucket);
        }
        void reset() { previous = 0; }
    }

    /** Filtro portable para mano abierta y apuntando arriba, con zona muerta y desarmado. */
    static final class Palm {
        String mode;
        boolean centered;
        int previous;
        int update(String gesture, float cx, float cy) {
            // Any other gesture, or a centroid outside the unit square, clears all state,
            // including the centered flag.
            if (!("Open_Palm".equals(gesture) || "Pointing_Up".equals(gesture)) ||
                    !Float.isFinite(cx) || !Float.isFinite(cy) || cx < 0 || cx > 1 || cy < 0 || cy > 1) {
                reset();
                return 0;
            }
            // Switching between the two gestures also resets, so the new mode must be centered
            // again.
            if (!gesture.equals(mode)) {
                reset();
                mode = gesture;
            }
            boolean bucket = "Pointing_Up".equals(gesture);
            float x = cx * 2f - 1f;
            float y = cy * 2f - 1f;
            double distance = Math.hypot(x, y);
            // Inside the inner dead zone the hand counts as centered and output stops; no code is
            // produced in a mode until this has happened once.
            if (distance <= (bucket ? 0.22 : 0.32)) {
                centered = true;
                return previous = 0;
            }
            // From rest a code starts only beyond the outer ring (0.44 vehicle, 0.32 bucket);
            // between the rings an active code keeps updating.
            if (!centered || previous == 0 && distance <= (bucket ? 0.32 : 0.44)) return 0;
            int[] table = bucket ? BUCKET : VEHICLE;
            int primary = table[x < 0 ? 2 : 3];
            int secondary = table[y < 0 ? 0 : 1];
            // Near the diagonal the current code is kept if it is one of the two candidates. For
            // vehicle x 0.5, y 0.45, the difference 0.05 is under 0.10, so a previous 3 stays 3
            // instead of becoming 13.
            if (Math.abs(Math.abs(x) - Math.abs(y)) < (bucket ? 0.14 : 0.10) &&
                    (previous == primary || previous == secondary)) return previous;
            return previous = direction(x, y, bucket);
        }
        void reset() { mode = null; centered = false; previous = 0; }
    }
}
