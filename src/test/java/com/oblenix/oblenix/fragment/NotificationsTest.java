/*
 * Drives the notifications tab of the signed-in user's main activity. Each test first makes an
 * event for that user, either through HTTP calls to the backend as the other party or by writing
 * to backend.store, then signs in as the receiver and launches the main activity. It then checks
 * the tab title's unread count, the store's read flags and which activity each card starts.
 * tapCard relies on textView to find a card's title before climbing to the clickable card.
 */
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
 * Read notifications on the main screen's tab 3, with unread counts cleared when read, and
 * each kind of notification opening its screen. The other party's app makes each event on the
 * stand-in backend (a forum support, a favourite, an order, an appointment), which notifies;
 * notices come from outside the app, so theirs is put in the store.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppHarness {

    /**
     * Reads the bottom navigation item's current title; the tests treat a title ending in "(1)" as
     * one unread notification and the bare tab_notifications string as none.
     */
    public static String navTitle(Activity main, int item) {
        return ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().findItem(item).getTitle().toString();
    }

    /**
     * Selects the notifications item, then lets a second pass so the tab's list can load before
     * the caller reads views or the store.
     */
    static void openNotifications(Activity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_notifications);
        pass(1000);
    }

    /** The view showing exactly this text, or null. */
    static TextView textView(View view, String text) {
        // Searches depth-first, each parent before its children in child order, and returns the
        // first TextView whose whole text equals the argument. So "@chan" does not match a title
        // that continues past it, and a two-line text such as "Cook\nChinese food" must be given
        // with its newline.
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
        // The title must be on screen inside an ancestor whose id is btn_click; if no view has
        // that text, card is null and getId throws.
        View card = textView(main.getWindow().getDecorView(), title);
        while (card.getId() != R.id.btn_click) card = (View) card.getParent();
        card.performClick();
    }

    /**
     * Posts to the backend route at path with the flag false; every caller here therefore puts the
     * user's token in the body itself and reads new ids from the reply's data object.
     */
    private JSONObject call(String path, JSONObject body) {
        return HttpUtils.getJSONFromURL(app, backend.url() + path, body, false, "POST");
    }

    private static String token(JsonObject user) {
        return user.get("token").getAsString();
    }

    /** The user's app keeps an item as a favourite: type 0 a helper profile, 2 a job post. */
    private void favorite(JsonObject user, int type, int relatedId, String description) throws Exception {
        // Sends {data: {token, favorite: {type, related_id, description}}}; the description is
        // what the receiver's card shows, as the first test checks.
        call("/api/favorites", new JSONObject().put("data", new JSONObject().put("token", token(user)).put("favorite",
                new JSONObject().put("type", type).put("related_id", relatedId).put("description", description))));
    }

    @Test
    public void aFavouriteOfMyJobPostIsReadOpensTheSendersProfileAndTheBadgeClears() throws Exception {
        JsonObject employer = addUser("role", "0");
        JsonObject helper = addUser("role", "1", "username", "maria");
        int post = call("/api/foreign_helper_job_posts", new JSONObject().put("data", new JSONObject().put("token", token(employer))
                .put("foreign_helper_job_post", new JSONObject().put("title", "Cook").put("job_description", "Chinese food"))))
                .getJSONObject("data").getInt("id");
        favorite(helper, 2, post, "Cook\nChinese food");
        signIn(employer);
        EmployerMainActivity main = launch(EmployerMainActivity.class, new Intent());
        // The count shows on the tab title before the tab is opened; opening it must mark the
        // stored notification read and drop the count.
        waitFor(() -> navTitle(main, R.id.nav_notifications).endsWith("(1)"));

        openNotifications(main);
        assertTrue(visibleTexts(main).contains("Cook\nChinese food"));
        waitFor(() -> backend.store.notifications.get(0).get("read").getAsBoolean());
        waitFor(() -> navTitle(main, R.id.nav_notifications).equals(main.getString(R.string.tab_notifications)));

        // Card titles are "@" plus the sender's username plus the kind's string, so this is
        // maria's favourite of the job post, and it opens the sender's profile.
        tapCard(main, "@maria" + main.getString(R.string.notification_title_fav_job));
        ViewForeignProfileActivity profile = follow(ViewForeignProfileActivity.class);
        assertEquals(helper.get("id").getAsInt(), profile.getIntent().getIntExtra("user_id", 0));
    }

    @Test
    public void noticesCountApartAndClearOnlyWhenTheirPageIsShown() {
        JsonObject helper = addUser("role", "1");
        signIn(helper);
        // This notice is the helper's only notification, so the checks below read index 0.
        backend.store.addNotification(helper.get("id").getAsInt(), 1, "System_Notice", 0, 0, "New verification rules");
        HelperMainActivity main = launch(HelperMainActivity.class, new Intent());
        waitFor(() -> navTitle(main, R.id.nav_notifications).endsWith("(1)"));
        openNotifications(main);
        // An extra second after the tab opens gives any mark-read time to reach the store before
        // the check that none happened.
        pass(1000);
        assertTrue("a notice is unread until its page is shown", !backend.store.notifications.get(0).get("read").getAsBoolean());

        ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        pass(1000);
        assertTrue(visibleTexts(main).contains("New verification rules"));
        waitFor(() -> backend.store.notifications.get(0).get("read").getAsBoolean());
        waitFor(() -> navTitle(main, R.id.nav_notifications).equals(main.getString(R.string.tab_notifications)));
    }

    @Test
    public void supportOfMyForumPostNotifiesMeAndOpensThePost() throws Exception {
        JsonObject writer = addUser("role", "1");
        JsonObject fan = addUser("role", "1", "username", "siti");
        // These forum routes take token at the top level of the body, not under data as the
        // favourite and job-post routes do.
        int post = call("/api/create_forum_post", new JSONObject().put("token", token(writer))
                .put("forum_post", new JSONObject().put("topic", 1).put("content", "Day off tips"))).getJSONObject("data").getInt("id");
        call("/api/like_forum_post", new JSONObject().put("token", token(fan)).put("forum_post_id", post));
        signIn(writer);
        HelperMainActivity main = launch(HelperMainActivity.class, new Intent());
        openNotifications(main);

        tapCard(main, "@siti" + main.getString(R.string.notification_title_forum_like_post));
        // The support card opens the comment screen for the same post, passed as the postID extra.
        assertEquals(post, follow(ForumCommentActivity.class).getIntent().getIntExtra("postID", 0));
    }

    @Test
    public void anAgencyHearsOfAFavouriteOfItsHelperOpeningTheSendersJobPostAndOfAnOrderOpeningNothing() throws Exception {
        JsonObject agency = addUser("role", "3");
        JsonObject employer = addUser("role", "0", "username", "chan");
        JsonObject profile = new JsonObject();
        // The profile goes straight into the store with the next id after the current count and is
        // owned by the agency, so the favourite and order below reach the agency.
        int profileId = backend.store.foreignProfiles.size() + 1;
        profile.addProperty("id", profileId);
        profile.add("user_id", agency.get("id"));
        profile.addProperty("reference_no", "SR-101");
        backend.store.foreignProfiles.put(profileId, profile);
        favorite(employer, 0, profileId, "Cooks and drives");
        call("/api/employer_submit_agency_helper_order_from_apps", new JSONObject().put("token", token(employer))
                .put("foreign_helper_profile_id", profileId));
        signIn(agency);
        EmployerMainActivity main = launch(EmployerMainActivity.class, new Intent());
        openNotifications(main);

        // A favourite of a helper profile opens the sender's side instead: the employer's job
        // item, keyed by the employer's user_id.
        tapCard(main, "@chan" + main.getString(R.string.notification_title_fav_profile));
        ViewForeignJobItemActivity job = follow(ViewForeignJobItemActivity.class);
        assertEquals(employer.get("id").getAsInt(), job.getIntent().getIntExtra("user_id", 0));

        // Exact matching finds the card titled just "@chan", not the favourite card whose title
        // has a suffix; nothing may start within half a second of the tap.
        tapCard(main, "@chan");
        pass(1000);
        assertNull(nextStarted(500));
    }

    @Test
    public void anInterviewInvitationOpensTheAppointmentWhoseAnswerNotifiesTheEmployer() throws Exception {
        JsonObject helper = addUser("role", "1");
        JsonObject employer = addUser("role", "0", "username", "wong");
        call("/api/make_appointment", new JSONObject().put("data", new JSONObject().put("token", token(employer))
                .put("appointment_params", new JSONObject().put("employer_id", employer.get("id").getAsInt())
                        .put("helper_id", helper.get("id").getAsInt()).put("location", "Cafe at Central")
                        .put("interview_type", 0).put("date_time", "2030-03-20 07:30:00.0"))));
        signIn(helper);
        HelperMainActivity main = launch(HelperMainActivity.class, new Intent());
        openNotifications(main);
        assertTrue(visibleTexts(main).contains("Invited you to an interview"));

        tapCard(main, "@wong");
        ViewAppointmentActivity appointment = follow(ViewAppointmentActivity.class);
        // The card hands over the appointment as a serialized AppointmentData extra, so its
        // location is the one booked above.
        assertEquals("Cafe at Central", ((AppointmentData) appointment.getIntent().getSerializableExtra("appointment")).getLocation());
        appointment.findViewById(R.id.btn_accept).performClick();
        // Accepting adds the answer as the second notification, after the invitation at index 0,
        // addressed to the employer.
        waitFor(() -> backend.store.notifications.size() == 2);
        JsonObject answer = backend.store.notifications.get(1);
        assertEquals(employer.get("id"), answer.get("user_id"));
        assertEquals("Accepted your interview", answer.get("description").getAsString());
    }
}
