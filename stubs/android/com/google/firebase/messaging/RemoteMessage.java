// Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging), which is not served for
// this build: the data pairs of a push message.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push message as handed to FirebaseMessagingService.onMessageReceived.
 */
public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
