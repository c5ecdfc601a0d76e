/*
 * Runs continuous Android speech recognition and turns what it hears into commands and hints for a
 * Listener. On API 31 and later it prefers an on-device recognizer. Each final result goes through
 * a ControlRules.Wake together with the current uptime: a returned command is sent to command(),
 * otherwise a hint is shown, and listening restarts 300 ms later. Partial results are checked only
 * for a stop phrase, so "para" can be sent before the utterance ends. Every restart is posted on
 * the main Handler, and the closed flag makes close() final for every callback.
 */
package io.milalia.usuarios;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Locale;

final class NativeVoice implements RecognitionListener, AutoCloseable {
    interface Listener {
        void command(String value);
        void hint(String value);
        void error(String value);
    }

    private final Context context;
    private final Handler main;
    private final Listener listener;
    private final ControlRules.Wake wake = new ControlRules.Wake();
    /**
     * A single Runnable instance is used so that removeCallbacks in close() can find every restart
     * that has been posted.
     */
    private final Runnable restart = this::listen;

    private SpeechRecognizer recognizer;
    /**
     * Counts busy errors for the retry limit in onError; only a final result resets it.
     */
    private int failures;
    private boolean closed;

    NativeVoice(Context context, Handler main, Listener listener) {
        this.context = context;
        this.main = main;
        this.listener = listener;
    }

    /**
     * If recognition is unavailable or the recognizer cannot be created, the only outcome is an
     * error() call, and no listening loop starts.
     */
    void start() {
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            listener.error("Instala o habilita un servicio de reconocimiento de voz de Android.");
            return;
        }
        try {
            // The on-device recognizer is used only when both API 31 or later and device support
            // hold; otherwise the default recognition service is used.
            recognizer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
                ? SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
                : SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(this);
            listen();
        } catch (RuntimeException exception) {
            listener.error("No se pudo iniciar el servicio de voz de Android.");
        }
    }

    /**
     * One call starts one recognition session, and each later session is started by a posted
     * restart that runs this method again.
     */
    private void listen() {
        if (closed || recognizer == null) return;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-MX");
        // Partial results must be requested here, or onPartialResults never sees the early stop
        // phrase.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        try { recognizer.startListening(intent); }
        catch (RuntimeException exception) {
            // A start failure is only reported, and no retry is scheduled.
            listener.error("No se pudo abrir el micrófono. Reactiva Kiwi.");
        }
    }

    @Override
    public void onResults(Bundle results) {
        if (closed) return;
        failures = 0;
        ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (values != null && !values.isEmpty()) {
            // Only the top-ranked hypothesis is checked.
            String command = wake.accept(values.get(0), SystemClock.uptimeMillis());
            if (command != null) listener.command(command);
            else listener.hint(wake.until > SystemClock.uptimeMillis()
                ? "Kiwi · te escucho…" : "Di «Kiwi» y tu orden. «Kiwi, para» detiene el mando.");
        }
        // The closed flag is checked again because the listener calls above may have closed this
        // object; the restart also happens when the result list is empty.
        if (!closed) main.postDelayed(restart, 300);
    }

    @Override
    public void onPartialResults(Bundle results) {
        if (closed) return;
        ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // The regex must match the whole trimmed, lowercased text. For example, "Kiwi, detente por
        // favor." matches, and so does "alto", but "para la pala" does not.
        if (values != null && !values.isEmpty()
            && values.get(0).toLowerCase(Locale.ROOT).trim()
                .matches("(?:kiwi[, ]+)?(?:para|parar|detente|detener|alto|stop)(?: por favor)?[.!]?")) {
            listener.command("para");
        }
    }

    @Override
    public void onError(int error) {
        if (closed) return;
        // No match and speech timeout mean nothing usable was heard, so the loop restarts after
        // 300 ms without counting a failure.
        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            main.postDelayed(restart, 300);
        } else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY && ++failures < 3) {
            main.postDelayed(restart, 1_000);
        } else {
            // Every other error ends the loop, because no restart is posted.
            listener.error(error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                ? "Kiwi necesita permiso de micrófono."
                : "Se interrumpió el reconocimiento de voz. Revisa el servicio de voz o su conexión y reactiva Kiwi.");
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        if (!closed) listener.hint("Di «Kiwi» y tu orden. «Kiwi, para» detiene el mando.");
    }

    @Override public void onBeginningOfSpeech() {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onEvent(int eventType, Bundle params) {}
    @Override public void onRmsChanged(float rmsdB) {}

    @Override
    public void close() {
        // The flag is set first so that callbacks already queued are ignored. The pending restart
        // is then removed, and nulling recognizer turns listen() into a no-op, so calling close()
        // again does nothing more.
        closed = true;
        main.removeCallbacks(restart);
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
    }
}
