/*
 * Stand-in for Firebase Cloud Messaging's service (Google's push servers, which need the maker's
 * project keys): a plain Android service whose two callbacks the app overrides. The host that
 * delivers messages and tokens calls them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
