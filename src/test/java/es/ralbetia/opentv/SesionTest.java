/*
 * Checks the device-place dialog that appears when a user's places are full: taking a place
 * reloads Menu, a reply that is not a number shows an error, and a day's swap limit ends the
 * session.
 */
package es.ralbetia.opentv;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SesionTest extends AppTestBase {

    @Test
    public void touchingAHeldPlaceTakesItAndReloadsTheMenu() {
        // Signs in as a user whose places the server reports as all held by other devices.
        ActivityController<Menu> menu = menu("luis@example.com", "luis+123");
        AlertDialog list = dialog();
        LinearLayout moviles = list.findViewById(R.id.list_moviles);
        assertEquals(1, moviles.getChildCount());
        assertEquals("Android SDK: 23 (6.0) Model: Tablet de Luis", ((TextView) moviles.getChildAt(0)).getText().toString());
        View before = row(menu.get(), 0).getChildAt(0);

        // Only ACTION_DOWN is sent: the row must react to a touch, not a full click.
        moviles.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        assertFalse(list.isShowing());
        assertEquals(1, ((LinearLayout) menu.get().findViewById(R.id.list_canales)).getChildCount());
        // A new first button shows the channel list was rebuilt after the swap.
        assertNotSame(before, row(menu.get(), 0).getChildAt(0));

        menu.pause().resume();
        idle();
        // Now this device holds a place, so a resume starts nothing and shows no new dialog.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(list, dialog());
    }

    @Test
    public void aReplyThatIsNotANumberShowsAnError() {
        menu("luis@example.com", "luis+123");
        LinearLayout moviles = dialog().findViewById(R.id.list_moviles);
        // Requests now land on the animation page, their own path pushed into the query, and its
        // HTML reply is not a number.
        prefs().edit().putString("host", servidor.host() + "animacion_app/index.php?").apply();
        moviles.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        assertEquals("Error, repite el proceso", dialogText());
    }

    @Test
    public void aFullDayOfReplacementsEndsTheSession() {
        menu("eva@example.com", "eva123");
        DialogNotificaciones aviso = (DialogNotificaciones) next().get();
        // The server answers check_sesion 0 once the day's swaps are used up and no place is free.
        assertEquals("0", aviso.getIntent().getStringExtra("check"));
        assertEquals("Hoy alcanzó el máximo de sesiones", dialogText());
        assertEquals("Salir", ((TextView) dialog().findViewById(R.id.button1)).getText().toString());
    }
}
