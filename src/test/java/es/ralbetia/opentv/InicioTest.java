/*
 * Drives the sign-in screen against the test server: prompts for empty fields, the step into Menu,
 * the dialog for each kind of failure and the offline dialog.
 */
package es.ralbetia.opentv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InicioTest extends AppTestBase {

    @Test
    public void asksForEmailThenPassword() {
        Inicio inicio = signIn("", "");
        assertEquals("Introduce tu email, por favor", dialogText());
        ((EditText) inicio.findViewById(R.id.email)).setText("ana@example.com");
        inicio.findViewById(R.id.button_inicio).performClick();
        assertEquals("Introduce tu clave, por favor", dialogText());
        // Neither click got past the field checks, so no activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signsInAndOpensMenu() {
        // The password holds &, on which the server splits form fields, so the sign-in succeeds
        // only if it is sent encoded.
        Inicio inicio = signIn("ana@example.com", "ana&123");
        assertEquals(Menu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(inicio.isFinishing());
        assertEquals("ana&123", prefs().getString("password", ""));
        assertEquals("ana@example.com", ((EditText) launch().findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void showsWhySignInFailed() {
        // The server answers 2 for a wrong password and 3 for an unknown email; each gets its own
        // text.
        signIn("ana@example.com", "otra");
        assertEquals("Introduce un email o una clave válido.", dialogText());
        signIn("nadie@example.com", "ana&123");
        assertEquals("Usuario con este email no existe.", dialogText());
        // Port 1 on loopback is expected to refuse the connection, so no reply arrives.
        prefs().edit().putString("host", "http://127.0.0.1:1/").apply();
        signIn("ana@example.com", "ana&123");
        assertEquals("Error, conection", dialogText());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkOkClosesTheScreen() {
        // No active network: the app must show its offline dialog at launch.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Inicio inicio = launch();
        assertEquals("No hay internet !!!", dialogText());
        dialog().findViewById(R.id.button1).performClick();
        assertTrue(inicio.isFinishing());
    }
}
