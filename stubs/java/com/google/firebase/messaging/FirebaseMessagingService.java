// Stand-in for Firebase's FirebaseMessagingService, which no registry here serves.
// Firebase hands each push message to onMessageReceived(); this stand-in only lets the app's
// receiver compile and run.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
