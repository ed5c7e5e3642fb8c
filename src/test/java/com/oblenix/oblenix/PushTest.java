package com.oblenix.oblenix;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.oblenix.oblenix.fragment.NotificationsTest.navTitle;
import static org.junit.Assert.assertEquals;

/**
 * Push: a notification handed to MyFirebaseMessagingService, as the push host would, reaches the
 * main screen's notification badge (a chat message's push is ConversationsTest's); a refreshed
 * token reaches the server for the stored user.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHarness {

    /** The push host's part: the message's data pairs as the service's start extras. */
    private static void push(String data) {
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent().putExtra("data", data)).create().startCommand(0, 1);
    }

    @Test
    public void aNotificationPushRaisesTheBadge() {
        JsonObject employer = addUser("role", "0");
        signIn(employer);
        EmployerMainActivity main = launch(EmployerMainActivity.class, new Intent());
        pass(1000);
        assertEquals(main.getString(R.string.tab_notifications), navTitle(main, R.id.nav_notifications));

        backend.store.addNotification(employer.get("id").getAsInt(), 1, "System_Notice", 0, 0, "Welcome");
        push("{\"action\": \"System_Notice\"}");
        waitFor(() -> navTitle(main, R.id.nav_notifications).endsWith("(1)"));
    }

    @Test
    public void aRefreshedTokenIsSentForTheStoredUser() {
        JsonObject helper = addUser("role", "1");
        signIn(helper);
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        waitFor(() -> helper.has("fcm_token"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), helper.get("fcm_token").getAsString());
    }
}
