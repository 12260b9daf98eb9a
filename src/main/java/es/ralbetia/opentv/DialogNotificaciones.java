/*
 * Shows one of two screens, chosen by the "check" intent extra. With 0, it shows a blocking
 * message that today's session limit was reached, and its button ends the whole process. With 1,
 * it fetches pending notifications from the server in the background, lists each title and text in
 * one dialog, and clears the launcher badge and every system notification. The `dialog` field
 * links the background task's callback to the button listener and to the final check: while it is
 * null, no list was shown and the activity finishes itself. The "check_notificaciones_recived"
 * preference is cleared as soon as the fetch is started.
 */
package es.ralbetia.opentv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;

public class DialogNotificaciones extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry "check" as a decimal string. If the extra is missing,
        // getStringExtra returns null and parseInt throws.
        switch (Integer.parseInt(getIntent().getStringExtra("check"))) {
            case 0:
                final LinearLayout dialog_view = (LinearLayout) LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.dialog_1_button, null);
                ((TextView) dialog_view.findViewById(R.id.massage)).setText("Hoy alcanzó el máximo de sesiones");
                // Because the dialog is not cancelable, the back key and outside taps cannot close
                // it, so the button is the only way out.
                final AlertDialog dialog = new AlertDialog.Builder(DialogNotificaciones.this).setView(dialog_view).setCancelable(false).show();
                ((Button) dialog_view.findViewById(R.id.button1)).setText("Salir");
                dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The task is moved to the background before the process is killed, so the
                        // screen leaves first. Nothing after killProcess is expected to run.
                        moveTaskToBack(true);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                });
                break;
            case 1:
                // doInBackground runs off the main thread for the request. onPostExecute runs back
                // on the main thread, where building views is allowed.
                new AsyncTask<Void,Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String result =null;
                        try {
                            // A GET with formid=4 that sends the email and password stored in the
                            // "OpenTV" preferences (Uri-encoded), the device ANDROID_ID and os=1.
                            // Any exception leaves result null.
                            result = new HTTPRequest().sendGet(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("host", "")+"functiones_app_get.php?formid=4&email=" + Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("email", "")) + "&password=" + Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("password", "")) + "&uuid=" + Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "&os=1");
                        } catch (Exception e) {
                        }
                        return result;
                    }
                    @Override
                    protected void onPostExecute(final String result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            try {
                                // The response must be a JSON array of objects, each with "titulo"
                                // and "text" keys. Bad JSON or a missing key jumps to the empty
                                // catch below.
                                final JSONArray array_notificaciones = new JSONArray(result);
                                if (array_notificaciones.length() > 0) {
                                    LinearLayout dialog_view = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_notificaciones, null);
                                    LinearLayout list_notificaciones = dialog_view.findViewById(R.id.list_notificaciones);
                                    for (int i=0; i<array_notificaciones.length(); i++){
                                        TextView textView = new TextView(DialogNotificaciones.this);
                                        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                        // This is 5 dp of padding converted to pixels, e.g. a
                                        // density of 2.0 gives (int)(5*2.0) = 10 px on each side.
                                        textView.setPadding((int)(5*getResources().getDisplayMetrics().density),(int)(5*getResources().getDisplayMetrics().density),(int)(5*getResources().getDisplayMetrics().density),(int)(5*getResources().getDisplayMetrics().density));
                                        textView.setText(array_notificaciones.getJSONObject(i).getString("titulo"));
                                        textView.setTextColor(Color.parseColor("#000000"));
                                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                                        list_notificaciones.addView(textView);
                                        TextView textView1 = new TextView(DialogNotificaciones.this);
                                        textView1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                        textView1.setPadding((int)(5*getResources().getDisplayMetrics().density),(int)(5*getResources().getDisplayMetrics().density),(int)(5*getResources().getDisplayMetrics().density),(int)(5*getResources().getDisplayMetrics().density));
                                        textView1.setText(array_notificaciones.getJSONObject(i).getString("text"));
                                        textView1.setTextColor(Color.parseColor("#000000"));
                                        textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                        list_notificaciones.addView(textView1);
                                        // separator between notifications, not after the last one
                                        if (i != (array_notificaciones.length()-1)) {
                                            ImageView line = new ImageView(DialogNotificaciones.this);
                                            // The separator is 1 dp tall, e.g. 3 px when the
                                            // density is 3.0, and fills the width.
                                            line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * getResources().getDisplayMetrics().density)));
                                            line.setBackgroundColor(Color.parseColor("#d3d3d3"));
                                            list_notificaciones.addView(line);
                                        }
                                    }
                                    // The dialog is stored in the field, not a local, so the
                                    // button listener can dismiss it and the null check below
                                    // knows a dialog is showing.
                                    DialogNotificaciones.this.dialog = new AlertDialog.Builder(DialogNotificaciones.this).setView(dialog_view).setCancelable(false).show();
                                    ((Button) dialog_view.findViewById(R.id.button1)).setText("Ok");
                                    dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            DialogNotificaciones.this.dialog.dismiss();
                                            DialogNotificaciones.this.finish();
                                        }
                                    });
                                    // This only runs once a non-empty list has been displayed, so
                                    // the badge count and the tray notifications are cleared only
                                    // when the user actually sees the entries.
                                    ShortcutBadger.setBadge(getApplicationContext(), 0);
                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.cancelAll();
                                }
                            } catch (Exception e) {
                            }
                        }
                        // The field is still null when the request failed, the array was empty, or
                        // parsing threw before the dialog was built. In that case finishing avoids
                        // leaving an empty screen open.
                        if (DialogNotificaciones.this.dialog == null) {
                            DialogNotificaciones.this.finish();
                        }
                    }
                }.execute();
                // This runs right after execute, before the response arrives, so the flag is reset
                // whatever the fetch's outcome.
                getSharedPreferences("OpenTV", MODE_PRIVATE).edit().putBoolean("check_notificaciones_recived", false).apply();
                break;
        }
    }
    /**
     * Written only inside onPostExecute and read by the OK listener and the null check. It stays
     * null until a notification list is shown.
     */
    AlertDialog dialog;
}
