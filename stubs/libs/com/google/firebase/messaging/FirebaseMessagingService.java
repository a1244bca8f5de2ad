// Stand-in for Firebase Cloud Messaging's service (firebase-messaging is replaced, see FirebaseMessaging).
// The app's subclass receives what is handed to it; nothing arrives from outside. Called members only.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
