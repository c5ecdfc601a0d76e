/*
 * Helps fill the login form from saved passwords in two ways: through the Android autofill
 * framework (API 26 and later) or through the androidx Credential Manager password picker.
 * usesAutofillService and requestAutofill check that an autofill service is enabled before
 * focusing a field and asking the service to fill it. choose asks Credential Manager for a
 * password credential and reports the result through Callback, turning each kind of failure into a
 * user-facing message. Picker has the same signature as choose, so SavedPasswords::choose can be
 * used wherever a Picker is expected.
 */
package io.milalia.usuarios;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.View;
import android.view.autofill.AutofillManager;

import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.NoCredentialException;

final class SavedPasswords {
    interface Callback {
        void selected(GetCredentialResponse response);
        void failed(String message);
    }

    interface Picker {
        void choose(Activity context, CancellationSignal cancel, Callback callback);
    }

    /**
     * Only a password option is added, so the request offers saved passwords alone.
     */
    static GetCredentialRequest request() {
        return new GetCredentialRequest.Builder().addCredentialOption(new GetPasswordOption()).build();
    }

    /**
     * True when an Android autofill service is enabled for this app.
     */
    static boolean usesAutofillService(Context context) {
        // AutofillManager exists only from API 26 (O); on older versions the method returns false
        // without looking up the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        AutofillManager manager = context.getSystemService(AutofillManager.class);
        return manager != null && manager.isEnabled();
    }

    /**
     * Asks the active autofill service to fill the field, running the given action
     * first on the field's next UI pass.
     */
    static boolean requestAutofill(Activity context, View field, Runnable beforeRequest) {
        // A false return means nothing was requested, either because the API is too old or because
        // no autofill service is enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || !usesAutofillService(context)) return false;
        AutofillManager manager = context.getSystemService(AutofillManager.class);
        // Focus is requested first, and the fill request is posted, so it runs on a later UI pass
        // after the focus change has been handled.
        field.requestFocus();
        field.post(() -> {
            // Between posting and running, the activity may finish or the view may be detached; in
            // that case both beforeRequest and the request are skipped, even though true was
            // already returned.
            if (context.isFinishing() || context.isDestroyed() || !field.isAttachedToWindow()) return;
            beforeRequest.run();
            manager.requestAutofill(field);
        });
        // true only means that a request was scheduled, not that the field was filled.
        return true;
    }

    static void choose(Activity context, CancellationSignal cancel, Callback callback) {
        try {
            // Callbacks run on the main executor, so Callback methods are called on the UI thread,
            // and the caller's CancellationSignal can abort the picker.
            CredentialManager.create(context).getCredentialAsync(
                new MutableContextWrapper(context), request(), cancel, ContextCompat.getMainExecutor(context),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse response) { callback.selected(response); }

                    @Override public void onError(GetCredentialException exception) {
                        // Cancellation, no saved password and no configured provider each get
                        // their own message; any other GetCredentialException gets the generic
                        // retry message.
                        if (exception instanceof GetCredentialCancellationException) {
                            callback.failed("Selección cancelada. Puedes continuar escribiendo.");
                        } else if (exception instanceof NoCredentialException) {
                            callback.failed("No hay contraseñas disponibles para esta app en el proveedor. Puedes escribir tu acceso.");
                        } else if (exception instanceof GetCredentialProviderConfigurationException) {
                            callback.failed("No hay un proveedor de contraseñas disponible. Revisa el gestor de contraseñas de Android.");
                        } else {
                            callback.failed("No se pudo recuperar la contraseña guardada. Puedes intentarlo otra vez o escribir tu acceso.");
                        }
                    }
                });
        } catch (RuntimeException exception) {
            // Exceptions thrown synchronously while starting the request go to the same failed()
            // path as asynchronous errors.
            callback.failed("No se pudo abrir el selector de contraseñas. Puedes escribir tu acceso.");
        }
    }
}
