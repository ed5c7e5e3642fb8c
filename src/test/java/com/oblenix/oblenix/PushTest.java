package com.oblenix.oblenix;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.oblenix.oblenix.activity.ConversationActivity;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.oblenix.oblenix.fragment.NotificationsTest.navTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Push: a message handed to MyFirebaseMessagingService, as the push host would, reaches the open
 * chat or the main screen's notification badge; a refreshed token reaches the server for the
 * stored user.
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
    public void aMessagePushShowsInTheOpenChat() {
        signIn(addUser("role", "0"));
        User other = new User();
        other.setId(addUser("role", "1", "username", "maria").get("id").getAsInt());
        other.setUsername("maria");
        ConversationActivity chat = launch(ConversationActivity.class,
                new Intent().putExtra("conversationID", 7).putExtra("otherUser", other));
        push("{\"action\": \"Message\", \"related_id\": 7, \"username\": \"maria\", \"content\": \"Hello ma'am\", \"type\": 0, \"photo\": \"\"}");
        pass(500);
        assertTrue(visibleTexts(chat).contains("Hello ma'am"));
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
