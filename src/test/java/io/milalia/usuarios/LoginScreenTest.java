/*
 * Checks that a fresh launch shows the sign-in form: the email, password and remember views exist
 * by id, and the sign-in button's text is visible.
 */
package io.milalia.usuarios;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    @Test public void startsOnTheLoginForm() throws Exception {
        MainActivity app = Start.launch();
        assertNotNull(app.findViewById(R.id.login_email));
        assertNotNull(app.findViewById(R.id.login_password));
        assertNotNull(app.findViewById(R.id.login_remember));
        Start.text(app, "Iniciar sesión");
    }
}
