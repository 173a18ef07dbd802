/*
 * Stand-in for Firebase Cloud Messaging's service (firebase-messaging isn't served by Maven
 * Central): no push connection exists here; the app's subclass gets messages and new tokens when
 * they are handed to it (onMessageReceived / onNewToken), e.g. by a test.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
