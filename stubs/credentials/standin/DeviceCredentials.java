/*
 * Stand-in for the device's password manager behind the framework Credential Manager, which
 * Robolectric gives no provider (a request would wait for ever). It holds the passwords saved on
 * this device for the app, none at each start; save() stores one as a user who saved it earlier
 * would. A request is answered with the first saved one as the framework's password credential,
 * which androidx's Credential Manager turns into a PasswordCredential, or with "no credential"
 * when none is saved. robolectric.properties installs it as a shadow.
 */
package standin;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class DeviceCredentials {
    private static final List<String[]> saved = new ArrayList<>();

    public static void save(String email, String password) { saved.add(new String[]{email, password}); }

    public static void clear() { saved.clear(); }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellation, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (saved.isEmpty()) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No saved passwords")));
            return;
        }
        Bundle data = new Bundle();
        data.putString("androidx.credentials.BUNDLE_KEY_ID", saved.get(0)[0]);
        data.putString("androidx.credentials.BUNDLE_KEY_PASSWORD", saved.get(0)[1]);
        GetCredentialResponse response = new GetCredentialResponse(new Credential("android.credentials.TYPE_PASSWORD_CREDENTIAL", data));
        executor.execute(() -> callback.onResult(response));
    }
}
