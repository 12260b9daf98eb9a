/*
 * Listens for Firebase instance-ID token refreshes and posts each new token to the server,
 * together with the stored email, password and device ANDROID_ID, so the account can be linked to
 * this device.
 */
package es.ralbetia.opentv;

import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FirebaseIDService";
    @Override
    public void onTokenRefresh() {
        // The refreshed token is sent straight away, in the callback's own thread.
        sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken());
    }
    private void sendRegistrationToServer(String token) {
        try {
            new HTTPRequest().sendPost(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("host", "")+"functiones_app_post.php", "formid=2&email="+Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("email", ""))+"&password="+Uri.encode(getSharedPreferences("OpenTV", MODE_PRIVATE).getString("password", ""))+"&uuid="+ Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)+"&id_token="+token);
        } catch (Exception e) {
            // A failure is only logged. Nothing retries until the next token refresh.
            Log.e(TAG, "Error guardar token", e);
        }
    }
}
