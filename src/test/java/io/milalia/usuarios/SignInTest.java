package io.milalia.usuarios;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static MainActivity signIn(String email, String password) throws Exception {
        MainActivity app = Start.launch();
        ((EditText) Start.hinted(app, "Correo electrónico")).setText(email);
        ((EditText) Start.hinted(app, "Contraseña")).setText(password);
        Start.tap(app, "Iniciar sesión"); Start.pass(1500);
        return app;
    }

    @Test public void showsOneButtonPerVehicle() throws Exception {
        MainActivity app = signIn("ana@ejemplo.com", "excava-2026");
        Start.text(app, "Elige una unidad.");
        Start.text(app, "Excavadora 1 · EX-200"); Start.text(app, "Excavadora 2 · EX-350");
    }

    @Test public void refusesWrongPasswordOtherRoleAndEmptyFields() throws Exception {
        Start.text(signIn("ana@ejemplo.com", "mala"), "Acceso rechazado (401).");
        Start.text(signIn("admin@ejemplo.com", "panel-admin"), "Usa una cuenta de usuario con vehículos asignados.");
        Start.text(signIn("", ""), "Escribe tu correo y contraseña.");
        Start.text(signIn("luis@ejemplo.com", "sin-unidades"), "No tienes vehículos asignados.");
    }

    @Test public void rememberedAccessFillsTheNextStartUntilUnticked() throws Exception {
        MainActivity app = Start.launch();
        ((EditText) Start.hinted(app, "Correo electrónico")).setText("ana@ejemplo.com");
        ((EditText) Start.hinted(app, "Contraseña")).setText("excava-2026");
        Start.tap(app, "Recordar acceso en este dispositivo"); Start.tap(app, "Iniciar sesión"); Start.pass(1500);
        MainActivity next = Start.launch();
        assertEquals("excava-2026", ((EditText) next.findViewById(R.id.login_password)).getText().toString());
        Start.tap(next, "Recordar acceso en este dispositivo");
        assertEquals("", ((EditText) Start.launch().findViewById(R.id.login_email)).getText().toString());
    }

    @Test public void logOutReturnsToLogin() throws Exception {
        MainActivity app = signIn("ana@ejemplo.com", "excava-2026");
        Start.tap(app, "Cerrar sesión"); Start.pass(500);
        assertEquals("", ((EditText) app.findViewById(R.id.login_email)).getText().toString());
        Start.text(app, "Iniciar sesión");
    }
}
