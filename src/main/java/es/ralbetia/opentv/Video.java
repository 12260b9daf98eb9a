/*
 * Plays a video stream full screen and, each time the activity resumes, asks the server configured
 * in the "OpenTV" preferences about the stored account and this device. The JSON reply either
 * opens DialogNotificaciones or shows a dialog listing the "moviles" entries it returns. Touching
 * an entry stores its id in id_movil and runs btn_moviles, which posts that id while a progress
 * overlay covers the video. A reply of "1" to that post restarts playback. The two background
 * tasks share the activity's fields: check_sesion sets id_movil, and btn_moviles reads it.
 */
package es.ralbetia.opentv;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Video extends AppCompatActivity {
    VideoView videoView;
    /**
     * Root frame kept after inflation so btn_moviles can add and remove its progress overlay on
     * top of the video.
     */
    FrameLayout rootLayout;
    /**
     * Overlay created in btn_moviles.onPreExecute and removed in its onPostExecute; each run
     * replaces the reference with a new view.
     */
    FrameLayout progressBar;
    /**
     * Id of the entry touched in the list dialog; it is set on the UI thread before btn_moviles
     * executes and is read in its background thread.
     */
    String id_movil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before setContentView so the first layout pass already has
        // no status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        rootLayout = (FrameLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.video_root, null);
        setContentView(rootLayout);

        videoView = findViewById(R.id.videoView);
        // The stream address comes from the "stream" extra of the launching intent and is parsed
        // into a Uri.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("stream")));
        videoView.setMediaController(new MediaController(this));
        videoView.start();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // onPause calls stopPlayback, so resume() reopens the player before start() plays it
        // again.
        videoView.resume();
        videoView.start();
        // The check runs on every resume, not only on first creation, so returning to the video
        // always queries the server again.
        new check_sesion().execute();

        // The flag defaults to false, so nothing opens unless some other code has stored true
        // under this key.
        if (getSharedPreferences("OpenTV", MODE_PRIVATE).getBoolean("check_notificaciones_recived", false)) {
            Intent view_notificaciones = new Intent(Intent.ACTION_MAIN);
            view_notificaciones.setClass(this, DialogNotificaciones.class);
            view_notificaciones.putExtra("check", "1");
            view_notificaciones.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(view_notificaciones);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Playback is stopped rather than paused, which releases the player until onResume reopens
        // it.
        videoView.stopPlayback();
    }


    /**
     * Fetches the session state in the background and acts on the JSON reply on the UI thread.
     */
    private class check_sesion extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... param) {
            String result = null;
            try {
                // The GET query carries the stored email and password (both Uri-encoded), the
                // ANDROID_ID, os=1 and a UTF-8 URL-encoded device line such as "Android SDK: 28
                // (9) Model: X". Any exception is swallowed, leaving result null.
                result = new HTTPRequest().sendGet(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("host", "") + "functiones_app_get.php?formid=1&email=" + Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("email", "")) + "&password=" + Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("password", "")) + "&uuid=" + Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "&os=1&os_vercion=" + URLEncoder.encode("Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ") Model: " + Build.MODEL, "UTF-8"));

            } catch (Exception ex) {

            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result means the request threw, and a literal "0" reply is also ignored; only
            // other text is parsed as JSON.
            if (result != null && !result.equals("0")) {
                JSONObject array_sesion;
                try {
                    array_sesion = new JSONObject(result);

                    // A missing or non-integer "check_sesion" throws JSONException, which is
                    // caught and ignored below; values other than 0 and 1 do nothing.
                    switch (array_sesion.getInt("check_sesion")) {
                        case 0:
                            Intent view_notificaciones = new Intent(Intent.ACTION_MAIN);
                            view_notificaciones.setClass(Video.this, DialogNotificaciones.class);
                            view_notificaciones.putExtra("check", "0");
                            view_notificaciones.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(view_notificaciones);
                            break;

                        case 1:
                            // An empty "moviles" array shows no dialog and playback continues.
                            if (array_sesion.getJSONArray("moviles").length() > 0) {
                                LinearLayout dialog_view_moviles = (LinearLayout) LayoutInflater.from(Video.this.getApplicationContext()).inflate(R.layout.dialog_moviles, null);
                                LinearLayout list_moviles = dialog_view_moviles.findViewById(R.id.list_moviles);
                                // The dialog cannot be cancelled, so the user must either touch an
                                // entry or press the button.
                                final AlertDialog dialog = new AlertDialog.Builder(Video.this)
                                        .setView(dialog_view_moviles)
                                        .setCancelable(false)
                                        .show();
                                ((Button) dialog_view_moviles.findViewById(R.id.button1)).setText("Salir");
                                // The button closes the dialog, sends the task to the back and
                                // ends this process.
                                dialog_view_moviles.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        Video.this.moveTaskToBack(true);
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                        System.exit(1);
                                    }
                                });
                                // Each entry becomes one text row showing its "os_vercion" value.
                                for (int i = 0; i < array_sesion.getJSONArray("moviles").length(); i++) {
                                    TextView listado_moviles = new TextView(Video.this);

                                    listado_moviles.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    // Padding is converted from dp to pixels: with a density of
                                    // 2.0 this gives 10 px left and right and 20 px top and
                                    // bottom.
                                    listado_moviles.setPadding((int) (5 * getResources().getDisplayMetrics().density), (int) (10 * getResources().getDisplayMetrics().density), (int) (5 * getResources().getDisplayMetrics().density), (int) (10 * getResources().getDisplayMetrics().density));

                                    listado_moviles.setText(array_sesion.getJSONArray("moviles").getJSONObject(i).getString("os_vercion"));
                                    listado_moviles.setTextColor(Color.parseColor("#000000"));
                                    listado_moviles.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    // A final copy is needed so the anonymous listener can capture
                                    // this row's id.
                                    final String id_movil_tmp = array_sesion.getJSONArray("moviles").getJSONObject(i).getString("id");
                                    listado_moviles.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            // The action happens on press, not on release: the row
                                            // turns white, the dialog closes and the chosen id is
                                            // posted.
                                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                ((TextView) v).setTextColor(Color.parseColor("#ffffff"));
                                                dialog.dismiss();
                                                id_movil = id_movil_tmp;
                                                new btn_moviles().execute();
                                            }
                                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                                ((TextView) v).setTextColor(Color.parseColor("#000000"));
                                            }

                                            return false; //indicar true limita el onClick
                                        }
                                    });
                                    list_moviles.addView(listado_moviles);
                                    // Separators go only between rows, so three entries get two 1
                                    // dp lines.
                                    if (i != array_sesion.getJSONArray("moviles").length() - 1) {
                                        ImageView line = new ImageView(Video.this);
                                        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * getResources().getDisplayMetrics().density)));
                                        line.setBackgroundColor(Color.parseColor("#d3d3d3"));
                                        list_moviles.addView(line);
                                    }

                                }
                            }
                            break;

                    }

                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Posts the chosen id_movil to the server, shows a progress overlay while waiting and reports
     * the outcome.
     */
    private class btn_moviles extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The new overlay is stored in the shared field so that onPostExecute removes this
            // same view.
            progressBar = (FrameLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.progress_bar, null);
            rootLayout.addView(progressBar);

        }

        @Override
        protected String doInBackground(Void... param) {
            String result = null;
            try {

                // The POST body repeats the check_sesion fields and adds id=id_movil; exceptions
                // are swallowed and leave result null.
                result = new HTTPRequest().sendPost(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("host", "") + "functiones_app_post.php", "formid=1&email=" + Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("email", "")) + "&password=" + Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("password", "")) + "&uuid=" + Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "&id=" + id_movil + "&os=1&os_vercion=" + URLEncoder.encode("Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ") Model: " + Build.MODEL, "UTF-8"));


            } catch (Exception ex) {

            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The overlay is removed before any outcome is handled, so it never stays on screen
            // after the reply.
            rootLayout.removeView(progressBar);

            // Null means the request threw, so a connection error is shown.
            if (result == null) {
                LinearLayout dialog_view = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_1_button, null);
                ((TextView) dialog_view.findViewById(R.id.massage)).setText("Error, conection");
                final AlertDialog dialog = new AlertDialog.Builder(Video.this)
                        .setView(dialog_view)
                        .setCancelable(false)
                        .show();
                ((Button) dialog_view.findViewById(R.id.button1)).setText("Ok");
                dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            } else {
                // Only replies of one to nine digits are parsed, which keeps them within int
                // range. Any other text maps to 0. For example, "1" gives 1, "ok" gives 0, and
                // "12" matches no case, so nothing happens.
                switch (result.matches("\\d{1,9}") ? Integer.parseInt(result) : 0) {
                    case 0:
                        LinearLayout dialog_view = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_1_button, null);
                        ((TextView) dialog_view.findViewById(R.id.massage)).setText("Error, repite el proceso");
                        final AlertDialog dialog = new AlertDialog.Builder(Video.this)
                                .setView(dialog_view)
                                .setCancelable(false)
                                .show();
                        ((Button) dialog_view.findViewById(R.id.button1)).setText("Ok");
                        dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        break;

                    case 1:
                        rootLayout.removeView(progressBar);
                        // Playback restarts only on a reply of "1".
                        videoView.start();
                        break;

                }
            }

        }
    }

}
