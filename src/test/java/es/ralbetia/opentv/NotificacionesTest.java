package es.ralbetia.opentv;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificacionesTest extends AppTestBase {

    @Test
    public void resumingWithTheFlagListsTheNotifications() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new Notification());
        prefs().edit().putBoolean("check_notificaciones_recived", true).apply();
        menu("ana@example.com", "ana123");
        DialogNotificaciones dialogo = (DialogNotificaciones) next().get();
        LinearLayout list = dialog().findViewById(R.id.list_notificaciones);
        assertEquals(5, list.getChildCount());
        assertEquals("Bienvenida", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Ya puedes ver tus canales.", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Nuevo canal", ((TextView) list.getChildAt(3)).getText().toString());
        assertFalse(prefs().getBoolean("check_notificaciones_recived", true));
        assertEquals(0, shadowOf(notifications).size());
        dialog().findViewById(R.id.button1).performClick();
        assertTrue(dialogo.isFinishing());
    }
}
