package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase messaging's service (Firebase is not served here and its push service
 * can't be had). The push service's delivery is a started intent: one with the extra "token" hands
 * a new token to onNewToken; any other hands its extras to onMessageReceived as a RemoteMessage.
 * As in Firebase, both run on a worker thread.
 */
public class FirebaseMessagingService extends Service {
    public static final String EXTRA_TOKEN = "token";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread() {
            public void run() {
                if (intent.hasExtra(EXTRA_TOKEN)) {
                    onNewToken(intent.getStringExtra(EXTRA_TOKEN));
                } else {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                }
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
