// Stand-in for Firebase's FirebaseInstanceIdService, which no registry here serves.
// Firebase calls onTokenRefresh() when the push token changes; this stand-in only lets the app's
// service compile and run.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
