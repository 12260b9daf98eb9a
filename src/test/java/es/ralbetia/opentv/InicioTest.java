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
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkOkClosesTheScreen() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Inicio inicio = launch();
        assertEquals("No hay internet !!!", dialogText());
        dialog().findViewById(R.id.button1).performClick();
        assertTrue(inicio.isFinishing());
    }
}
