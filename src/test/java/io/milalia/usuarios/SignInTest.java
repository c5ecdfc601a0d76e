/*
 * Tests sign-in through the form: the vehicle list on success, each refusal text, the
 * remember-access box, the device password manager, and sign-out. signIn() is the entry other test
 * classes build on: it fills fields found by hint, taps the sign-in button and waits 1500 ms for
 * the API reply. Each Start.launch() builds a new activity, so whatever a later launch shows was
 * saved by an earlier one.
 */
package io.milalia.usuarios;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceCredentials;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static MainActivity signIn(String email, String password) throws Exception {
        MainActivity app = Start.launch();
        ((EditText) Start.hinted(app, "Correo electrónico")).setText(email);
        ((EditText) Start.hinted(app, "Contraseña")).setText(password);
        // 1500 ms gives the API reply time to arrive before callers check the screen.
        Start.tap(app, "Iniciar sesión"); Start.pass(1500);
        return app;
    }

    @Test public void showsOneButtonPerVehicle() throws Exception {
        MainActivity app = signIn("ana@ejemplo.com", "excava-2026");
        Start.text(app, "Elige una unidad.");
        Start.text(app, "Excavadora 1 · EX-200"); Start.text(app, "Excavadora 2 · EX-350");
    }

    @Test public void refusesWrongPasswordOtherRoleAndEmptyFields() throws Exception {
        // Each call launches a fresh activity; the four cases are a wrong password, a non-user
        // role, empty fields, and a user with no vehicles.
        Start.text(signIn("ana@ejemplo.com", "mala"), "Acceso rechazado (401).");
        Start.text(signIn("admin@ejemplo.com", "panel-admin"), "Usa una cuenta de usuario con vehículos asignados.");
        Start.text(signIn("", ""), "Escribe tu correo y contraseña.");
        Start.text(signIn("luis@ejemplo.com", "sin-unidades"), "No tienes vehículos asignados.");
    }

    @Test public void rememberedAccessFillsTheNextStartUntilUnticked() throws Exception {
        MainActivity app = Start.launch();
        ((EditText) Start.hinted(app, "Correo electrónico")).setText("ana@ejemplo.com");
        ((EditText) Start.hinted(app, "Contraseña")).setText("excava-2026");
        // Ticking the box before signing in makes the next launch come up with the password
        // already filled.
        Start.tap(app, "Recordar acceso en este dispositivo"); Start.tap(app, "Iniciar sesión"); Start.pass(1500);
        MainActivity next = Start.launch();
        assertEquals("excava-2026", ((EditText) next.findViewById(R.id.login_password)).getText().toString());
        Start.tap(next, "Recordar acceso en este dispositivo");
        // Unticking the box on the sign-in screen alone, without signing in again, leaves the
        // following launch with an empty email.
        assertEquals("", ((EditText) Start.launch().findViewById(R.id.login_email)).getText().toString());
    }

    @Test public void savedPasswordFillsTheFormFromTheDevicesPasswordManager() throws Exception {
        // Empties the device's saved passwords, so the first attempt finds none and shows its
        // fallback text.
        DeviceCredentials.clear();
        MainActivity app = Start.launch();
        Start.tap(app, "Usar contraseña guardada"); Start.pass(300);
        Start.text(app, "No hay contraseñas disponibles para esta app en el proveedor. Puedes escribir tu acceso.");
        DeviceCredentials.save("ana@ejemplo.com", "excava-2026");
        Start.tap(app, "Usar contraseña guardada"); Start.pass(300);
        Start.text(app, "Acceso guardado colocado. Pulsa Iniciar sesión.");
        // The saved account only fills the fields; signing in still needs the tap below.
        assertEquals("ana@ejemplo.com", ((EditText) app.findViewById(R.id.login_email)).getText().toString());
        assertEquals("excava-2026", ((EditText) app.findViewById(R.id.login_password)).getText().toString());
        Start.tap(app, "Iniciar sesión"); Start.pass(1500); Start.text(app, "Elige una unidad.");
    }

    @Test public void refreshAsksAgainAndLogOutEndsTheToken() throws Exception {
        MainActivity app = signIn("ana@ejemplo.com", "excava-2026");
        Start.tap(app, "Actualizar"); Start.text(app, "Consultando unidades asignadas…");
        Start.pass(1000); Start.text(app, "Excavadora 2 · EX-350");
        // The token is read by reflection before signing out, so it can be put back afterwards.
        java.lang.reflect.Field token = MainActivity.class.getDeclaredField("token"); token.setAccessible(true); String old = (String) token.get(app);
        Start.tap(app, "Cerrar sesión"); Start.pass(500);
        Start.text(app, "Iniciar sesión");
        // vehicles() with the restored token is refused with 401, so signing out ended the token
        // on the server, not only in the app.
        token.set(app, old); ControlPanelTest.call(app, "vehicles", new Class<?>[0]); Start.pass(1000);
        Start.text(app, "Acceso rechazado (401).");
    }
}
