package es.ralbetia.opentv;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

//Un mensaje push avisa de notificaciones nuevas: Menu y Video las muestran al volver.
public class FirebaseMessageService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        getSharedPreferences("OpenTV", MODE_PRIVATE).edit().putBoolean("check_notificaciones_recived", true).apply();
    }
}
