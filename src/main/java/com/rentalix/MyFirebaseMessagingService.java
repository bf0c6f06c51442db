/*
 * Receives Firebase Cloud Messaging pushes and shows each one through erkc.showNotification, and
 * stores each new registration token in erkc.token.
 */
package com.rentalix;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with both a data payload and a notification part shows two notifications, and
        // both take the action from the data map's "my_action" key.
        if (remoteMessage.getData().size() > 0) {

            erkc.showNotification(this,
                    remoteMessage.getData().get("title"),
                    remoteMessage.getData().get("body"),
                    remoteMessage.getData().get("my_action"));
            clearPending();
        }
        if (remoteMessage.getNotification() != null) {
            erkc.showNotification(this,
                    remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(),
                    remoteMessage.getData().get("my_action"));
        }
    }

    @Override
    public void onNewToken(String token) {
        sendTokenToServer(token);
    }

    private void sendTokenToServer(String token) {
        erkc.token = token;
    }

    private void clearPending() {

    }
}
