/*
 * Provides the full-screen login screen. When no network is connected, it shows a dialog that
 * closes the activity. Otherwise it ensures a default server host is stored, prefills the email
 * and password saved by the last successful login, and checks on button press that both are
 * non-empty before starting inicio_sesion. That task overlays a progress layout on rootLayout,
 * POSTs the credentials, and maps the server's one-digit answer either to an error dialog or, on
 * success, to saving the credentials and opening Menu. The back key hides the app instead of
 * closing the screen.
 */
package es.ralbetia.opentv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Inicio extends AppCompatActivity {
    /**
     * rootLayout is the content view. progressBar is set by the task's onPreExecute and removed
     * again in onPostExecute on each failure path.
     */
    FrameLayout rootLayout,progressBar;
    EditText email,password;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        rootLayout = (FrameLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.inicio_root, null);
        setContentView(rootLayout);
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which the null check treats
        // the same as disconnected.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            // The default host is written only when none is stored, so an existing host value is
            // kept. Every request below builds its URL from this value.
            if (getSharedPreferences("OpenTV", MODE_PRIVATE).getString("host", "").equals("")) {
                getSharedPreferences("OpenTV", MODE_PRIVATE).edit().putString("host", "https://media-host.example/archivos/web_opentv/").apply();
            }
            email = rootLayout.findViewById(R.id.email);
            password = rootLayout.findViewById(R.id.password);
            password.setTypeface(Typeface.DEFAULT);
            // These values come from the "OpenTV" preferences, which case 1 below writes after a
            // successful login.
            email.setText(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("email", ""));
            password.setText(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("password", ""));
            rootLayout.findViewById(R.id.button_inicio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run in order, so when both fields are empty only the email
                    // message appears. Whitespace counts as content.
                    if (email.getText().toString().equals("")) {
                        LinearLayout dialog_view = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_1_button, null);
                        ((TextView) dialog_view.findViewById(R.id.massage)).setText("Introduce tu email, por favor");
                        final AlertDialog dialog = new AlertDialog.Builder(Inicio.this).setView(dialog_view).setCancelable(false).show();
                        ((Button)dialog_view.findViewById(R.id.button1)).setText("Ok");
                        dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    } else if (password.getText().toString().equals("")){
                        LinearLayout dialog_view = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_1_button, null);
                        ((TextView) dialog_view.findViewById(R.id.massage)).setText("Introduce tu clave, por favor");
                        final AlertDialog dialog = new AlertDialog.Builder(Inicio.this).setView(dialog_view).setCancelable(false).show();
                        ((Button)dialog_view.findViewById(R.id.button1)).setText("Ok");
                        dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    } else{
                        new inicio_sesion().execute("email="+Uri.encode(email.getText().toString())+"&password="+Uri.encode(password.getText().toString()));
                    }
                }
            });
        } else {
            // Offline, the fields and the login button are never wired up. The only way forward is
            // the dialog's button, which closes the activity.
            LinearLayout dialog_view = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_1_button, null);
            ((TextView) dialog_view.findViewById(R.id.massage)).setText("No hay internet !!!");
            final AlertDialog dialog = new AlertDialog.Builder(Inicio.this).setView(dialog_view).setCancelable(false).show();
            ((Button)dialog_view.findViewById(R.id.button1)).setText("Ok");
            dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                moveTaskToBack(true);
                break;
            default:
                return false;
        }
        return true;
    }
    /**
     * An inner (non-static) class, so it reads and writes the activity's rootLayout, progressBar,
     * email and password directly.
     */
    class inicio_sesion extends AsyncTask<String,Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay is added on the main thread before the request starts, covering the form
            // while it waits.
            progressBar = (FrameLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.progress_bar,null);
            rootLayout.addView(progressBar);
        }
        @Override
        protected String doInBackground(String... urlParameters) {
            String result = null;
            try {
                // POSTs the form body to host + "inicio_sesion.php". Any exception becomes a null
                // result, which is handled as a connection error.
                result = new HTTPRequest().sendPost(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("host", "")+"inicio_sesion.php",urlParameters[0]);
            } catch (Exception e) {
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                rootLayout.removeView(progressBar);
                final LinearLayout dialog_view = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_1_button, null);
                ((TextView) dialog_view.findViewById(R.id.massage)).setText("Error, conection");
                final AlertDialog dialog = new AlertDialog.Builder(Inicio.this).setView(dialog_view).setCancelable(false).show();
                ((Button)dialog_view.findViewById(R.id.button1)).setText("Ok");
                dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            } else {
                // server answer: 0 error, 1 ok, 2 invalid credentials, 3 unknown user; any other answer is an error
                switch (result.matches("[0-3]") ? Integer.parseInt(result) : 0) {
                    case 0:
                        rootLayout.removeView(progressBar);
                        LinearLayout dialog_view = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_1_button, null);
                        ((TextView) dialog_view.findViewById(R.id.massage)).setText("Error, repite el proceso");
                        final AlertDialog dialog = new AlertDialog.Builder(Inicio.this).setView(dialog_view).setCancelable(false).show();
                        ((Button)dialog_view.findViewById(R.id.button1)).setText("Ok");
                        dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        break;
                    case 1:
                        // The credentials are stored only after the server accepts them, so the
                        // next launch and other screens reading these preferences get the
                        // validated pair.
                        getSharedPreferences("OpenTV", MODE_PRIVATE).edit().putString("email",email.getText().toString()).apply();
                        getSharedPreferences("OpenTV", MODE_PRIVATE).edit().putString("password",password.getText().toString()).apply();
                        Intent intent = new Intent(getApplicationContext(), Menu.class);
                        startActivity(intent);
                        // Finishing removes the login screen from the back stack, so the progress
                        // overlay is not removed on this path.
                        finish();
                        break;
                    case 2:
                        rootLayout.removeView(progressBar);
                        LinearLayout dialog_view2 = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_1_button, null);
                        ((TextView) dialog_view2.findViewById(R.id.massage)).setText("Introduce un email o una clave válido.");
                        final AlertDialog dialog2 = new AlertDialog.Builder(Inicio.this).setView(dialog_view2).setCancelable(false).show();
                        ((Button)dialog_view2.findViewById(R.id.button1)).setText("Ok");
                        dialog_view2.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog2.dismiss();
                            }
                        });
                        break;
                    case 3:
                        rootLayout.removeView(progressBar);
                        LinearLayout dialog_view3 = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_1_button, null);
                        ((TextView) dialog_view3.findViewById(R.id.massage)).setText("Usuario con este email no existe.");
                        final AlertDialog dialog3 = new AlertDialog.Builder(Inicio.this).setView(dialog_view3).setCancelable(false).show();
                        ((Button)dialog_view3.findViewById(R.id.button1)).setText("Ok");
                        dialog_view3.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog3.dismiss();
                            }
                        });
                        break;
                }
            }
        }
    }
}
