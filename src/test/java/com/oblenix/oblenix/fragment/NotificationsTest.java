package com.oblenix.oblenix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.AppointmentData;
import com.oblenix.oblenix.activity.appointment.ViewAppointmentActivity;
import com.oblenix.oblenix.activity.ForumCommentActivity;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_employer.ViewForeignProfileActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.activity.for_foreign.ViewForeignJobItemActivity;
import com.oblenix.oblenix.util.HttpUtils;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J66 read notifications on the main screen's tab 3, with unread counts cleared when read, and
 * each kind of notification opening its screen. The forum's support makes its notification on the
 * stand-in backend; the other events (favourites, appointments, paperwork) are other issues'
 * endpoints, so their rows are put in the store here as the backend would on each event.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppHarness {

    public static String navTitle(Activity main, int item) {
        return ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().findItem(item).getTitle().toString();
    }

    static void openNotifications(Activity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_notifications);
        pass(1000);
    }

    /** The view showing exactly this text, or null. */
    static TextView textView(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the notification card whose title is the text given. */
    static void tapCard(Activity main, String title) {
        View card = textView(main.getWindow().getDecorView(), title);
        while (card.getId() != R.id.btn_click) card = (View) card.getParent();
        card.performClick();
    }

    @Test
    public void employerReadsAnActivityOpensTheSendersProfileAndTheBadgeClears() {
        JsonObject employer = addUser("role", "0");
        JsonObject helper = addUser("role", "1", "username", "maria");
        signIn(employer);
        backend.store.addNotification(employer.get("id").getAsInt(), helper.get("id").getAsInt(), "Favorite", 2, 0, "Saved your job post");
        EmployerMainActivity main = launch(EmployerMainActivity.class, new Intent());
        waitFor(() -> navTitle(main, R.id.nav_notifications).endsWith("(1)"));

        openNotifications(main);
        assertTrue(visibleTexts(main).contains("Saved your job post"));
        waitFor(() -> backend.store.notifications.get(0).get("read").getAsBoolean());
        waitFor(() -> navTitle(main, R.id.nav_notifications).equals(main.getString(R.string.tab_notifications)));

        tapCard(main, "@maria" + main.getString(R.string.notification_title_fav_job));
        ViewForeignProfileActivity profile = follow(ViewForeignProfileActivity.class);
        assertEquals(helper.get("id").getAsInt(), profile.getIntent().getIntExtra("user_id", 0));
    }

    @Test
    public void noticesCountApartAndClearOnlyWhenTheirPageIsShown() {
        JsonObject helper = addUser("role", "1");
        signIn(helper);
        backend.store.addNotification(helper.get("id").getAsInt(), 1, "System_Notice", 0, 0, "New verification rules");
        HelperMainActivity main = launch(HelperMainActivity.class, new Intent());
        waitFor(() -> navTitle(main, R.id.nav_notifications).endsWith("(1)"));
        openNotifications(main);
        pass(1000);
        assertTrue("a notice is unread until its page is shown", !backend.store.notifications.get(0).get("read").getAsBoolean());

        ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        pass(1000);
        assertTrue(visibleTexts(main).contains("New verification rules"));
        waitFor(() -> backend.store.notifications.get(0).get("read").getAsBoolean());
        waitFor(() -> navTitle(main, R.id.nav_notifications).equals(main.getString(R.string.tab_notifications)));
    }

    private JSONObject call(String path, JSONObject body) {
        return HttpUtils.getJSONFromURL(app, backend.url() + path, body, false, "POST");
    }

    @Test
    public void supportOfMyForumPostNotifiesMeAndOpensThePost() throws Exception {
        JsonObject writer = addUser("role", "1");
        JsonObject fan = addUser("role", "1", "username", "siti");
        int post = call("/api/create_forum_post", new JSONObject().put("token", writer.get("token").getAsString())
                .put("forum_post", new JSONObject().put("topic", 1).put("content", "Day off tips"))).getJSONObject("data").getInt("id");
        call("/api/like_forum_post", new JSONObject().put("token", fan.get("token").getAsString()).put("forum_post_id", post));
        signIn(writer);
        HelperMainActivity main = launch(HelperMainActivity.class, new Intent());
        openNotifications(main);

        tapCard(main, "@siti" + main.getString(R.string.notification_title_forum_like_post));
        assertEquals(post, follow(ForumCommentActivity.class).getIntent().getIntExtra("postID", 0));
    }

    @Test
    public void aFavouriteOfAProfileOpensTheSendersJobPostAndAnApplicantsPaperworkOpensNothing() {
        JsonObject helper = addUser("role", "1");
        JsonObject employer = addUser("role", "0", "username", "chan");
        signIn(helper);
        int id = helper.get("id").getAsInt();
        backend.store.addNotification(id, employer.get("id").getAsInt(), "Paperwork_Sent_by_Applicant", 0, 4, "Your papers were sent");
        backend.store.addNotification(id, employer.get("id").getAsInt(), "Favorite", 0, 0, "Shortlisted you");
        HelperMainActivity main = launch(HelperMainActivity.class, new Intent());
        openNotifications(main);

        tapCard(main, "@chan" + main.getString(R.string.notification_title_fav_profile));
        ViewForeignJobItemActivity job = follow(ViewForeignJobItemActivity.class);
        assertEquals(employer.get("id").getAsInt(), job.getIntent().getIntExtra("user_id", 0));

        tapCard(main, "@chan");
        pass(1000);
        assertNull(nextStarted(500));
    }

    @Test
    public void anAppointmentNotificationOpensThatAppointment() {
        JsonObject helper = addUser("role", "1");
        JsonObject employer = addUser("role", "0", "username", "wong");
        JsonObject appointment = new JsonObject();
        appointment.addProperty("id", 1);
        appointment.add("employer_id", employer.get("id"));
        appointment.add("helper_id", helper.get("id"));
        appointment.addProperty("location", "Cafe at Central");
        appointment.addProperty("interview_type", 0);
        appointment.addProperty("date_time", "2030-03-20T07:30:00");
        appointment.addProperty("status", 2);
        backend.store.appointments.put(1, appointment);
        backend.store.addNotification(helper.get("id").getAsInt(), employer.get("id").getAsInt(), "Appointment", 0, 1, "An interview for you");
        signIn(helper);
        HelperMainActivity main = launch(HelperMainActivity.class, new Intent());
        openNotifications(main);

        tapCard(main, "@wong");
        AppointmentData opened = (AppointmentData) follow(ViewAppointmentActivity.class).getIntent().getSerializableExtra("appointment");
        assertEquals("Cafe at Central", opened.getLocation());
    }
}
