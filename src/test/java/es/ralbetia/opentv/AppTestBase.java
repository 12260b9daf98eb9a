/*
 * Gives every test a new server on a free loopback port, points the app's host preference at it
 * and fixes the device's ANDROID_ID; the helpers then drive activities through Robolectric. Tests
 * chain them: signIn or menu, then next to start whatever the app asked for, and idle after a
 * click so results queued on the main looper arrive before assertions.
 */
package es.ralbetia.opentv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.ralbetia.opentv.server.Servidor;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app's activities as Android joins them, against the server replacement in stubs/server. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public abstract class AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    Servidor servidor;

    @Before
    public void startServer() throws Exception {
        // AsyncTask background work runs on the calling thread, so requests finish inside the
        // click; what the task posts back still waits for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        servidor = new Servidor(new File("stubs/server"));
        prefs().edit().putString("host", servidor.start(0)).apply();
        // A known ANDROID_ID lets tests ask the server for the token or device stored under it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "movil-de-prueba");
    }

    @After
    public void stopServer() {
        // Each test's server is new, so device swaps, tokens and delivered notifications never
        // carry over between tests.
        servidor.stop();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("OpenTV", Context.MODE_PRIVATE);
    }

    /** The manifest's launcher activity. */
    Inicio launch() {
        return (Inicio) start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    /** Types the credentials into Inicio and taps its button. */
    Inicio signIn(String email, String password) {
        Inicio inicio = launch();
        ((EditText) inicio.findViewById(R.id.email)).setText(email);
        ((EditText) inicio.findViewById(R.id.password)).setText(password);
        inicio.findViewById(R.id.button_inicio).performClick();
        idle();
        return inicio;
    }

    /** Signs in and starts the Menu that Inicio opens. */
    ActivityController<Menu> menu(String email, String password) {
        signIn(email, password);
        // The cast is unchecked: if Inicio started something else, the error shows only when get()
        // is used as Menu.
        return (ActivityController<Menu>) next();
    }

    /** The channel buttons of package row i of Menu's list. */
    static LinearLayout row(Activity menu, int i) {
        return ((LinearLayout) menu.findViewById(R.id.list_canales)).getChildAt(i).findViewById(R.id.scrollview);
    }

    /** Starts the activity that the app asked for last. */
    ActivityController<? extends Activity> next() {
        // getNextStartedActivity removes the intent it returns, so each call consumes one; with
        // none left, start fails on null.
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    static ActivityController<? extends Activity> start(Intent intent) {
        try {
            // setup() runs create, start, postCreate, resume and visible, so the activity is laid
            // out and its onResume has run.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // The last AlertDialog created, whether still showing or not; dialogText expects its
        // layout to have R.id.massage.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogText() {
        return ((TextView) dialog().findViewById(R.id.massage)).getText().toString();
    }
}
