/*
 * The device's Credential Manager on this host. Robolectric gives the framework service no
 * provider, so a request would wait for ever; this device has no password provider with saved
 * passwords, so each request is answered as such a device answers it: no credential.
 * robolectric.properties installs it.
 */
package io.milalia.usuarios;

import android.content.Context;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class DeviceCredentials {
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellation, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No saved passwords")));
    }
}
