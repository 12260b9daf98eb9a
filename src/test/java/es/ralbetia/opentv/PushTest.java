/*
 * Checks the two push entry points through the services that the manifest registers: a refreshed
 * token must reach the server, and a push message must make Menu open the notification list on its
 * next resume, clear the flag and empty the tray.
 */
package es.ralbetia.opentv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    /** The service that the manifest registers for a Firebase action, created as Android would. */
    Service service(String action) throws Exception {
        // Resolving by action also checks that the manifest maps that action to a service in this
        // package.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        // create() runs onCreate, as the system does before it hands the service any event.
        return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
    }

    @Test
    public void refreshedTokenReachesTheServer() throws Exception {
        signIn("ana@example.com", "ana&123");
        ((FirebaseInstanceIdService) service("com.google.firebase.INSTANCE_ID_EVENT")).onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), servidor.token("ana@example.com", "movil-de-prueba"));
    }

    @Test
    public void aPushMessageListsTheNotificationsOnNextResume() throws Exception {
        ActivityController<Menu> menu = menu("ana@example.com", "ana&123");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted so the test can see the app clear the tray.
        notifications.notify(1, new Notification());
        ((FirebaseMessagingService) service("com.google.firebase.MESSAGING_EVENT")).onMessageReceived(new RemoteMessage());
        menu.pause().resume();
        DialogNotificaciones dialogo = (DialogNotificaciones) next().get();
        LinearLayout list = dialog().findViewById(R.id.list_notificaciones);
        // The server sends every notification this device has not yet been given; the test expects
        // titles at 0 and 3 and the first text at 1.
        assertEquals(5, list.getChildCount());
        assertEquals("Bienvenida", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Ya puedes ver tus canales.", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Nuevo canal", ((TextView) list.getChildAt(3)).getText().toString());
        // Defaulting to true means a missing key fails too: the app must write false.
        assertFalse(prefs().getBoolean("check_notificaciones_recived", true));
        assertEquals(0, shadowOf(notifications).size());
        dialog().findViewById(R.id.button1).performClick();
        assertTrue(dialogo.isFinishing());
    }
}
