/*
 * Full-screen menu activity that shows a header web page and one row of channel buttons per
 * package fetched from the server, with each button opening the Video activity for that channel's
 * stream. Server packages are merged with a channel order saved in the "OpenTV" preferences under
 * "array_canales", and each tap moves the channel to the front of its package and saves the new
 * order. Every resume runs a session check whose JSON reply can open DialogNotificaciones or a
 * device-picker dialog, and picking a device posts it via btn_moviles, which reloads the list on
 * reply 1. All requests build their URLs from the stored host, email and password, run in
 * AsyncTasks, and touch views only in onPostExecute on the UI thread.
 */
package es.ralbetia.opentv;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu extends AppCompatActivity {
    /**
     * Root view inflated from menu_root; every task adds, removes or rebuilds views under it, so
     * it must be set in onCreate before any task runs.
     */
    FrameLayout rootLayout;
    /**
     * Loading overlay that is assigned only in btn_moviles.onPreExecute and removed by the result
     * handlers of btn_moviles and list_canales; it stays null until btn_moviles first runs.
     */
    FrameLayout progressBar;
    /**
     * Packages currently on screen, each an object with id, titulo and a canales array of objects
     * with id and stream; click handlers replace it with a reordered copy, so each later click
     * sees the earlier moves.
     */
    JSONArray array_canales_tmp;
    /**
     * Device id chosen in the session dialog; it must be set before btn_moviles runs, because that
     * task reads it into its POST body.
     */
    String id_movil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The full-screen flag is set before setContentView so the first layout already fills
            // the screen.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

            //Cargamos el archivo XML para inflarlo.
            rootLayout = (FrameLayout) inflater.inflate(R.layout.menu_root, null);

            //Desde rootLayout podemos buscar vistas por su ID.
            setContentView(rootLayout);

            // Screen width in pixels, used only to size the header web view.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            final WebView head=rootLayout.findViewById(R.id.head);
            // The stored host is concatenated directly with the path, so it must already end with
            // the separator; with no stored host the URL is just the relative path.
            head.loadUrl(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("host", "")+"animacion_app/index.php");
            head.getSettings().setLoadWithOverviewMode(true);
            head.getSettings().setUseWideViewPort(true);
            head.getSettings().setJavaScriptEnabled(true);
            // Passing true also drops cached disk files, so each creation fetches the animation
            // again rather than showing a stored copy.
            head.clearCache(true);
            // Height keeps a 1080:447 width-to-height ratio with integer division; for a 720 px
            // wide screen, 720*447 = 321840 and 321840/1080 = 298 px.
            head.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width*447/1080));

            // The channel list is loaded once per creation; onResume adds only the session check,
            // which can run at the same time as this request.
            new list_canales().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so the session is
        // checked again each time the user returns to the menu.
        new check_sesion().execute();
        // The flag is only read here and is never cleared in this class, so while it stays true
        // every resume opens the notifications dialog again with check "1".
        if (getSharedPreferences("OpenTV", MODE_PRIVATE).getBoolean("check_notificaciones_recived", false)){
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(Menu.this, DialogNotificaciones.class);
            intent.putExtra("check", "1");
            // NEW_TASK is set on the intent, as it is for the other DialogNotificaciones launch in
            // check_sesion.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back sends the whole task to the background instead of finishing, so the menu
                // and its loaded rows survive; returning true consumes the key.
                moveTaskToBack(true);
            return true;

            default:
                // Every other key returns false without calling the superclass handler.
                return false;
        }
    }



    //AsyncTask que descarga los paquetes de canales y construye la lista.
    private class list_canales extends AsyncTask<Void, Void, String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Any exception in the request is swallowed and leaves result null, which
            // onPostExecute reports as a connection error.
            String result = null;
            try {
                HTTPRequest request = new HTTPRequest();
                // GET with formid=2; email and password are URI-encoded, and the host is prefixed
                // as stored.
                result = request.sendGet(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("host", "")+"functiones_app_get.php?formid=2&email="+Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("email", ""))+"&password="+Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("password", "")));
            } catch (Exception e) {}
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result means the request failed; the dialog cannot be cancelled, and its Ok
            // button closes the activity.
            if (result==null){
                rootLayout.removeView(progressBar);
                final LayoutInflater defaultInflater = LayoutInflater.from(getApplicationContext());
                LinearLayout dialog_view = (LinearLayout) defaultInflater.inflate(R.layout.dialog_1_button, null);
                ((TextView)dialog_view.findViewById(R.id.massage)).setText("Connection error !!!");
                final AlertDialog dialog = new AlertDialog.Builder(Menu.this).setView(dialog_view).setCancelable(false).show();
                ((Button)dialog_view.findViewById(R.id.button1)).setText("Ok");
                dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Menu.this.finish();
                    }
                });
            }else if (result.equals("0")){
                // A reply of "0" shows a dialog that only dismisses, so the activity stays open
                // with whatever rows it already had.
                rootLayout.removeView(progressBar);
                final LayoutInflater defaultInflater = LayoutInflater.from(getApplicationContext());
                LinearLayout dialog_view = (LinearLayout) defaultInflater.inflate(R.layout.dialog_1_button, null);
                ((TextView)dialog_view.findViewById(R.id.massage)).setText("Error, repite el proceso");
                final AlertDialog dialog = new AlertDialog.Builder(Menu.this).setView(dialog_view).setCancelable(false).show();
                ((Button)dialog_view.findViewById(R.id.button1)).setText("Ok");
                dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }else{
                try {
                    // A reply that is not a JSON array throws here and falls through to the catch
                    // below, which shows the exception text and closes the activity.
                    JSONArray array_datos = new JSONArray(result);
                    array_canales_tmp = new JSONArray();
                    // With no saved order, the server packages are shown exactly as received.
                    if (getSharedPreferences("OpenTV", MODE_PRIVATE).getString("array_canales", "").equals("")) {
                        array_canales_tmp=array_datos;
                    }else{
                        //Combina los paquetes del servidor con el orden de canales guardado.
                        JSONArray array_canales = new JSONArray(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("array_canales", ""));
                        // Saved package ids in saved order, so indexOf maps a server package to
                        // its saved entry; with duplicate ids, the first one wins.
                        ArrayList<String> array_canales_string = new ArrayList<String>();
                        for (int i=0;i<array_canales.length();i++){
                            array_canales_string.add(array_canales.getJSONObject(i).getString("id"));
                        }
                        // Package order always follows the server; only the channel order inside a
                        // package comes from the saved copy.
                        for (int i=0;i<array_datos.length();i++){
                            if (array_canales_string.contains(array_datos.getJSONObject(i).getString("id"))){

                                // Ids of the channels the server now lists for this package, used
                                // to drop saved channels the server no longer has.
                                ArrayList<String> array_datos_string = new ArrayList<String>();
                                for (int j=0;j<array_datos.getJSONObject(i).getJSONArray("canales").length();j++){
                                    array_datos_string.add(array_datos.getJSONObject(i).getJSONArray("canales").getJSONObject(j).getString("id"));
                                }

                                // The rebuilt package keeps only id, titulo and canales, so any
                                // other field of the server package object is not carried over.
                                JSONObject paquete_tmp = new JSONObject();
                                paquete_tmp.put("id",array_datos.getJSONObject(i).getString("id"));
                                paquete_tmp.put("titulo",array_datos.getJSONObject(i).getString("titulo"));

                                paquete_tmp.put("canales",new JSONArray());

                                ArrayList<String> tmp = new ArrayList<String>();
                                // First pass: saved channels that the server still lists, in saved
                                // order, copied with the saved id and stream, so the stream comes
                                // from the saved copy and not from the server.
                                for (int j=0;j<array_canales.getJSONObject(array_canales_string.indexOf(array_datos.getJSONObject(i).getString("id"))).getJSONArray("canales").length();j++){
                                    if (array_datos_string.contains(array_canales.getJSONObject(array_canales_string.indexOf(array_datos.getJSONObject(i).getString("id"))).getJSONArray("canales").getJSONObject(j).getString("id"))){
                                        JSONObject canal_tmp = new JSONObject();
                                        tmp.add(array_canales.getJSONObject(array_canales_string.indexOf(array_datos.getJSONObject(i).getString("id"))).getJSONArray("canales").getJSONObject(j).getString("id"));

                                        canal_tmp.put("id",array_canales.getJSONObject(array_canales_string.indexOf(array_datos.getJSONObject(i).getString("id"))).getJSONArray("canales").getJSONObject(j).getString("id"));
                                        canal_tmp.put("stream",array_canales.getJSONObject(array_canales_string.indexOf(array_datos.getJSONObject(i).getString("id"))).getJSONArray("canales").getJSONObject(j).getString("stream"));
                                        paquete_tmp.getJSONArray("canales").put(canal_tmp);
                                    }
                                }
                                // Second pass appends server channels missing from the saved
                                // order, as full server objects. For example, saved [B,A,D] and
                                // server [A,B,C] give [B,A,C], and D is dropped.
                                for (int j=0;j<array_datos.getJSONObject(i).getJSONArray("canales").length();j++){
                                    if (!tmp.contains(array_datos.getJSONObject(i).getJSONArray("canales").getJSONObject(j).getString("id"))){
                                        paquete_tmp.getJSONArray("canales").put(array_datos.getJSONObject(i).getJSONArray("canales").getJSONObject(j));
                                    }
                                }
                                array_canales_tmp.put(paquete_tmp);

                            }else{
                                // Packages with no saved entry are added unchanged from the
                                // server.
                                array_canales_tmp.put(array_datos.getJSONObject(i));
                            }
                        }
                    }

                    ((LinearLayout)rootLayout.findViewById(R.id.list_canales)).removeAllViews();
                    // Rows are built from scratch after the container is emptied, one row per
                    // package in array_canales_tmp order.
                    for (int i=0;i<array_canales_tmp.length();i++){


                        final LinearLayout scrollview_canales = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.scrollview_canales, null);
                        ((TextView)scrollview_canales.findViewById(R.id.titulo)).setText(array_canales_tmp.getJSONObject(i).getString("titulo"));

                        for (int j=0;j<array_canales_tmp.getJSONObject(i).getJSONArray("canales").length();j++){
                            // The package index is captured for the click handler; reordering only
                            // changes channels inside a package, so this index keeps pointing at
                            // the same package.
                            final int finalI = i;
                            final String id_canal = array_canales_tmp.getJSONObject(i).getJSONArray("canales").getJSONObject(j).getString("id");


                            final ImageButton imagebutton = new ImageButton(Menu.this);
                            // An 80 dp square button; at density 2.0 that is 160 by 160 px.
                            imagebutton.setLayoutParams(new LinearLayout.LayoutParams((int) (80 * getResources().getDisplayMetrics().density),(int) (80 * getResources().getDisplayMetrics().density)));
                            imagebutton.setPadding((int) (2 * getResources().getDisplayMetrics().density), (int) (0 * getResources().getDisplayMetrics().density), (int) (2 * getResources().getDisplayMetrics().density), (int) (0 * getResources().getDisplayMetrics().density));
                            imagebutton.setBackgroundColor(Color.TRANSPARENT);
                            imagebutton.setAdjustViewBounds(true);
                            imagebutton.setScaleType(ImageView.ScaleType.FIT_CENTER);

                            // The stream is captured when the button is built, so later reorders
                            // never change which stream this button opens.
                            final String stream_canal = array_canales_tmp.getJSONObject(i).getJSONArray("canales").getJSONObject(j).getString("stream");
                            // A tap starts Video, moves the button to the front of its row on
                            // screen, and then rebuilds and saves the order to match.
                            imagebutton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent myIntent = new Intent(getApplicationContext(), Video.class);
                                        myIntent.putExtra("stream", stream_canal);
                                        startActivity(myIntent);
                                        ((LinearLayout)scrollview_canales.findViewById(R.id.scrollview)).removeView(imagebutton);
                                        ((LinearLayout)scrollview_canales.findViewById(R.id.scrollview)).addView(imagebutton,0);

                                        //Mueve el canal pulsado al principio de su paquete y guarda el nuevo orden.
                                        JSONArray array_canales_ordenado=new JSONArray();

                                        // Every package is copied, and only the one whose id
                                        // matches the tapped package is rebuilt with a new channel
                                        // order.
                                        for (int k=0;k<array_canales_tmp.length();k++){
                                            if (array_canales_tmp.getJSONObject(k).getString("id").equals(array_canales_tmp.getJSONObject(finalI).getString("id"))){

                                                JSONArray canales_ordenados = new JSONArray();
                                                // The tapped channel goes first; break keeps only
                                                // its first match.
                                                for (int p=0;p<array_canales_tmp.getJSONObject(k).getJSONArray("canales").length();p++){
                                                    if (array_canales_tmp.getJSONObject(k).getJSONArray("canales").getJSONObject(p).getString("id").equals(id_canal)){
                                                        canales_ordenados.put(array_canales_tmp.getJSONObject(k).getJSONArray("canales").getJSONObject(p));
                                                        break;
                                                    }
                                                }

                                                // The remaining channels keep their order, and every
                                                // entry with the tapped id is skipped. For example,
                                                // [A,B,C] with C tapped gives [C,A,B], and duplicate
                                                // ids of the tapped channel collapse to one entry.
                                                for (int p=0;p<array_canales_tmp.getJSONObject(k).getJSONArray("canales").length();p++){
                                                    if (!array_canales_tmp.getJSONObject(k).getJSONArray("canales").getJSONObject(p).getString("id").equals(id_canal)){
                                                        canales_ordenados.put(array_canales_tmp.getJSONObject(k).getJSONArray("canales").getJSONObject(p));
                                                    }
                                                }
                                                JSONObject paquete_tmp = new JSONObject();
                                                paquete_tmp.put("id", array_canales_tmp.getJSONObject(k).getString("id"));
                                                paquete_tmp.put("titulo", array_canales_tmp.getJSONObject(k).getString("titulo"));
                                                paquete_tmp.put("canales", canales_ordenados);
                                                array_canales_ordenado.put(paquete_tmp);
                                            }else{
                                                array_canales_ordenado.put(array_canales_tmp.getJSONObject(k));
                                            }
                                        }
                                        // The in-memory list is replaced before saving, so the
                                        // next tap on any button starts from this order.
                                        array_canales_tmp=array_canales_ordenado;
                                        // apply writes the preference asynchronously; the next
                                        // list_canales run merges the server data with this saved
                                        // order.
                                        getSharedPreferences("OpenTV", MODE_PRIVATE).edit().putString("array_canales", array_canales_ordenado.toString()).apply();
                                    } catch (Exception e) {}
                                }
                            });

                            // Each channel starts its own thumbnail request, so images arrive
                            // independently and in any order.
                            new AsyncTask<Void, Void, Bitmap>()
                            {
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                }
                                @Override
                                protected Bitmap doInBackground(Void... arg0) {
                                    Bitmap result = null;
                                    try {
                                        // GET with formid=3, the same credentials and the channel
                                        // id; decodeStream returns null for data it cannot decode.
                                        InputStream stream = (new URL(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("host", "")+"functiones_app_get.php?formid=3&email="+Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("email", ""))+"&password="+Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("password", ""))+"&id="+id_canal).openConnection()).getInputStream();
                                        result = BitmapFactory.decodeStream(stream);
                                        stream.close();
                                    } catch (Exception e) {}
                                    return result;
                                }
                                @Override
                                protected void onPostExecute(Bitmap result) {
                                    super.onPostExecute(result);
                                    // On a null bitmap the button stays without an image, and only
                                    // "error" is printed.
                                    if (result != null) {
                                        imagebutton.setImageBitmap(result);
                                    } else {
                                        System.out.println("error");
                                    }
                                }
                            }.execute();
                            ((LinearLayout)scrollview_canales.findViewById(R.id.scrollview)).addView(imagebutton);
                        }
                        ((LinearLayout)rootLayout.findViewById(R.id.list_canales)).addView(scrollview_canales);
                    }



                    // After the rows are built, the messaging token is posted to the server; the
                    // menu does not wait for the reply, and a null result is only printed.
                    new AsyncTask<Void, Void, String>()
                    {
                        String refreshedToken;
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }
                        @Override
                        protected String doInBackground(Void... arg0) {
                            // The token is read on the background thread and appended to the body
                            // as is.
                            refreshedToken = FirebaseInstanceId.getInstance().getToken();
                            String result = null;
                            try {
                                HTTPRequest request = new HTTPRequest();
                                // POST with formid=2, credentials, the device's ANDROID_ID as
                                // uuid, and the token.
                                result = request.sendPost(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("host", "")+"functiones_app_post.php", "formid=2&email="+Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("email", ""))+"&password="+Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("password", ""))+"&uuid="+ Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID)+"&id_token="+refreshedToken);
                            } catch (Exception e) {}
                            return result;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            if (result==null){
                                System.out.println("Error guardar token");
                            }
                        }
                    }.execute();

                    // The overlay is removed once the rows are built.
                    rootLayout.removeView(progressBar);

                }catch (Exception e){
                    // Any exception while parsing or building rows shows its text in a dialog that
                    // cannot be cancelled, and its Ok button closes the activity.
                    rootLayout.removeView(progressBar);
                    final LayoutInflater defaultInflater = LayoutInflater.from(getApplicationContext());
                    LinearLayout dialog_view = (LinearLayout) defaultInflater.inflate(R.layout.dialog_1_button, null);
                    ((TextView)dialog_view.findViewById(R.id.massage)).setText(e.toString());
                    final AlertDialog dialog = new AlertDialog.Builder(Menu.this).setView(dialog_view).setCancelable(false).show();
                    ((Button)dialog_view.findViewById(R.id.button1)).setText("Ok");
                    dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Menu.this.finish();
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends the device chosen in the session dialog to the server and reloads the channel list
     * when the reply is 1.
     */
    private class btn_moviles extends AsyncTask<Void, Void, String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay is shown before the request and removed first thing in onPostExecute,
            // whatever the result.
            progressBar = (FrameLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.progress_bar, null);
            rootLayout.addView(progressBar);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String result = null;
            try {
                HTTPRequest request = new HTTPRequest();
                // POST with formid=1, credentials, ANDROID_ID as uuid, id_movil as id, os=1, and a
                // URL-encoded text of the form "Android SDK: <level> (<release>) Model: <model>".
                result = request.sendPost(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("host", "")+"functiones_app_post.php", "formid=1&email="+Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("email", ""))+"&password="+Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("password", ""))+"&uuid="+ Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID)+"&id="+id_movil+"&os=1&os_vercion="+URLEncoder.encode("Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE +") Model: "+Build.MODEL, "UTF-8"));
            } catch (Exception e) {}
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            rootLayout.removeView(progressBar);
            if (result==null){
                final LayoutInflater defaultInflater = LayoutInflater.from(getApplicationContext());
                LinearLayout dialog_view = (LinearLayout) defaultInflater.inflate(R.layout.dialog_1_button, null);
                ((TextView)dialog_view.findViewById(R.id.massage)).setText("Error, conection");
                final AlertDialog dialog = new AlertDialog.Builder(Menu.this).setView(dialog_view).setCancelable(false).show();
                ((Button)dialog_view.findViewById(R.id.button1)).setText("Ok");
                dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }else{
                // The regex allows one to nine digits, so parseInt cannot overflow; any other text
                // maps to 0. For example, "1" reloads the list, "abc" shows the error dialog, and
                // "42" matches no case, so nothing happens.
                switch(result.matches("\\d{1,9}") ? Integer.parseInt(result) : 0){
                    case 0:
                        final LayoutInflater defaultInflater = LayoutInflater.from(getApplicationContext());
                        LinearLayout dialog_view = (LinearLayout) defaultInflater.inflate(R.layout.dialog_1_button, null);
                        ((TextView)dialog_view.findViewById(R.id.massage)).setText("Error, repite el proceso");
                        final AlertDialog dialog = new AlertDialog.Builder(Menu.this).setView(dialog_view).setCancelable(false).show();
                        ((Button)dialog_view.findViewById(R.id.button1)).setText("Ok");
                        dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        break;
                    case 1:
                        // A new list_canales fetches and merges the packages again; its removeView
                        // on the overlay finds it already gone.
                        new list_canales().execute();
                        break;
                }

            }
        }
    }

    private class check_sesion extends AsyncTask<Void, Void, String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String result = null;
            try {
                HTTPRequest request = new HTTPRequest();
                // GET with formid=1 and the same credentials, uuid and OS description that
                // btn_moviles sends.
                result = request.sendGet(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("host", "")+"functiones_app_get.php?formid=1&email="+Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("email", ""))+"&password="+Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("password", ""))+"&uuid="+ Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID)+"&os=1&os_vercion="+URLEncoder.encode("Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE +") Model: "+Build.MODEL, "UTF-8"));
            } catch (Exception e) {}
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A failed request or a reply of "0" is ignored without any message.
            if (result==null || result.equals("0")){

            }else{
                try {
                    // Any other reply must be a JSON object with an integer check_sesion; parse or
                    // field errors are caught and ignored, and values other than 0 or 1 do
                    // nothing.
                    JSONObject array_sesion = new JSONObject(result);
                    switch(array_sesion.getInt("check_sesion")){
                        // check_sesion 0 opens the notifications dialog with check "0".
                        case 0:
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.setClass(Menu.this, DialogNotificaciones.class);
                            intent.putExtra("check", "0");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;
                        case 1:
                            // check_sesion 1 shows a dialog only when the moviles array is not
                            // empty; an empty array leaves the menu as is.
                            if (array_sesion.getJSONArray("moviles").length()>0){
                                final LayoutInflater defaultInflater = LayoutInflater.from(getApplicationContext());
                                LinearLayout dialog_view = (LinearLayout) defaultInflater.inflate(R.layout.dialog_moviles, null);
                                final LinearLayout list_moviles = dialog_view.findViewById(R.id.list_moviles);
                                final AlertDialog dialog = new AlertDialog.Builder(Menu.this).setView(dialog_view).setCancelable(false).show();
                                ((Button)dialog_view.findViewById(R.id.button1)).setText("Salir");
                                dialog_view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The only button moves the task back and then ends the
                                        // process, so no device is chosen and the app exits.
                                        dialog.dismiss();
                                        moveTaskToBack(true);
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                        System.exit(1);
                                    }
                                });
                                // One row per device entry, labeled with its os_vercion text.
                                for (int i=0;i<array_sesion.getJSONArray("moviles").length();i++){

                                    TextView textView = new TextView(Menu.this);
                                    textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                                    // 5 dp horizontal and 10 dp vertical padding gives each row a
                                    // larger touch area.
                                    textView.setPadding(( int) (5 * getResources().getDisplayMetrics().density), ( int) (10 * getResources().getDisplayMetrics().density), ( int) (5 * getResources().getDisplayMetrics().density), ( int) (10 * getResources().getDisplayMetrics().density));
                                    textView.setText(array_sesion.getJSONArray("moviles").getJSONObject(i).getString("os_vercion"));
                                    textView.setTextColor(Color.parseColor("#000000"));
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                                    // Each row captures its own device id for the touch listener.
                                    final String id_movil_tmp = array_sesion.getJSONArray("moviles").getJSONObject(i).getString("id");
                                    textView.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            // On press, the row turns white, the dialog closes,
                                            // the chosen id is stored, and btn_moviles posts it.
                                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                ((TextView)v).setTextColor(Color.parseColor("#ffffff"));
                                                dialog.dismiss();
                                                id_movil = id_movil_tmp;
                                                new btn_moviles().execute();
                                            }
                                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                                ((TextView)v).setTextColor(Color.parseColor("#000000"));
                                            }
                                            // Returning false leaves the event unconsumed by this
                                            // listener.
                                            return false;
                                        }
                                    });
                                    list_moviles.addView(textView);
                                    // A divider is added after every row except the last, so n
                                    // devices give n-1 lines.
                                    if (!(i==array_sesion.getJSONArray("moviles").length()-1)){
                                        ImageView line = new ImageView(Menu.this);
                                        // The divider is 1 dp high and spans the full width.
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int) (1 * getResources().getDisplayMetrics().density));
                                        line.setLayoutParams(params);
                                        line.setBackgroundColor(Color.parseColor("#d3d3d3"));
                                        list_moviles.addView(line);
                                    }
                                }
                            }

                            break;
                    }
                } catch (JSONException e) {}
            }
        }
    }
}
