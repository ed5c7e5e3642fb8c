/*
 * Turns incoming Firebase data messages into local broadcasts inside the app. The payload's "data"
 * entry is itself a JSON string. If its action is Message, the chat fields are copied into a
 * receive-message intent. Any other action sends a bare notification intent with no extras.
 * Receivers registered with LocalBroadcastManager pick these up, and a malformed payload only
 * prints a stack trace.
 */
package com.oblenix.oblenix;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String ACTION_MESSAGE = "Message";
    public static final String ACTION_FAVORITE = "Favorite";

    private static final String applicantPaperworkString = "Paperwork_Sent_by_Applicant";
    private static final String agencyPaperworkString    = "Paperwork_Sent_by_Agency";
    private static final String systemNotice             = "System_Notice";
    private static final String appointment              = "Appointment";
    private static final String forum                    = "Forum";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Log.e("firebase", data.toString());

        try {

            Log.d("Firebase message", "data get: " + data.toString() );
            // A non-JSON "data" value throws here, and the catch below drops the whole message.
            JSONObject notiData = new JSONObject(data.get("data"));
            // Calling equals on the constant means a non-string action simply counts as not
            // Message, but an absent action key makes get throw rather than fall through to the
            // else branch.
            if (ACTION_MESSAGE.equals(notiData.get("action"))) {
                Log.e("Firebase", "msg: " + notiData.toString() );
                Intent intent = new Intent("com.oblenix.mamaherlpers.receive_msg");
                //send to background broadcast channel
                intent.putExtra("conversationID", notiData.getInt("related_id"));
                intent.putExtra("username", notiData.getString("username"));
                intent.putExtra("content", notiData.getString("content"));
                intent.putExtra("type", notiData.getInt("type"));
                intent.putExtra("photo", notiData.getString("photo"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            } else {
                Log.e("Firebase", "notification: " + notiData.toString() );
                //send new notification to background broadcast channel
                Intent intent = new Intent("com.oblenix.mamaherlpers.receive_noti");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
