/*
 * Checks Menu against the test server: the package list with its channel buttons and logos, the
 * header page, the push token sent after sign-in, the channel order kept after a click, and the
 * error dialogs.
 */
package es.ralbetia.opentv;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTestBase {

    @Test
    public void listsThePackagesWithTheirChannels() {
        Menu menu = menu("ana@example.com", "ana&123").get();
        LinearLayout list = menu.findViewById(R.id.list_canales);
        // Rows follow the order of the user's packages in the server's get2 reply.
        assertEquals(2, list.getChildCount());
        assertEquals("Noticias", ((TextView) list.getChildAt(0).findViewById(R.id.titulo)).getText().toString());
        assertEquals("Deportes", ((TextView) list.getChildAt(1).findViewById(R.id.titulo)).getText().toString());
        assertEquals(3, row(menu, 0).getChildCount());
        assertEquals(2, row(menu, 1).getChildCount());
        // Logos come from form 3, which the server serves only for channels of the user's packages
        // that have a png in logos.
        assertNotNull(((ImageButton) row(menu, 1).getChildAt(1)).getDrawable());
        assertEquals(servidor.host() + "animacion_app/index.php", shadowOf((WebView) menu.findViewById(R.id.head)).getLastLoadedUrl());
        // The token is stored by form post 2 under the device's ANDROID_ID.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), servidor.token("ana@example.com", "movil-de-prueba"));
    }

    @Test
    public void openingAChannelPlaysItAndMovesItFirst() {
        Menu menu = menu("ana@example.com", "ana&123").get();
        View third = row(menu, 0).getChildAt(2);
        third.performClick();
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(Video.class.getName(), video.getComponent().getClassName());
        // The server builds stream addresses as host + stream/<id>.m3u8, so this third channel has
        // id 13.
        assertEquals(servidor.host() + "stream/13.m3u8", video.getStringExtra("stream"));
        // The same button object moves to the front of its row, rather than a rebuilt one.
        assertSame(third, row(menu, 0).getChildAt(0));

        // A new Menu still lists that channel first and keeps three buttons, so the order outlives
        // the activity without duplicates.
        Menu later = (Menu) start(new Intent(app, Menu.class)).get();
        assertEquals(3, row(later, 0).getChildCount());
        row(later, 0).getChildAt(0).performClick();
        assertEquals(servidor.host() + "stream/13.m3u8", shadowOf(app).getNextStartedActivity().getStringExtra("stream"));
    }

    @Test
    public void showsServerErrors() {
        // A wrong password makes the server answer 0 instead of JSON.
        prefs().edit().putString("email", "ana@example.com").putString("password", "otra").apply();
        start(new Intent(app, Menu.class));
        assertEquals("Error, repite el proceso", dialogText());
        prefs().edit().putString("host", "http://127.0.0.1:1/").apply();
        Menu menu = (Menu) start(new Intent(app, Menu.class)).get();
        assertEquals("Connection error !!!", dialogText());
        dialog().findViewById(R.id.button1).performClick();
        assertTrue(menu.isFinishing());
    }
}
