package es.ralbetia.opentv;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FirebaseIDService";
    @Override
    public void onTokenRefresh() {
    }
    private void sendRegistrationToServer(String token) {
    }
}
