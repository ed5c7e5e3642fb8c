/*
 * Robolectric tests that seed the in-memory backend store directly, sign in a user of some role
 * and drive the employer main screen, the agency discount list or the helper main screen. Each
 * test waits for listed texts to appear before it clicks. agency() creates the agency user and its
 * profile and sets the shared agency field, which agencyHelper and the job-post test read for the
 * owner id, so agency() must run before either. The tests cover skill-chip filtering, the discount
 * banner, paging of 101 helpers, the toast for an unknown token, and agency job posts with the
 * hotline.
 */
package com.oblenix.oblenix.activity.for_employer;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ConversationActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.activity.for_foreign.ViewForeignJobItemActivity;
import com.oblenix.oblenix.model.JobPost;
import com.oblenix.oblenix.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.oblenix.oblenix.fragment.ExploreTest.tapCardWith;
import static com.oblenix.oblenix.fragment.ExploreTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Agency helpers and their skill filter, the discounted ones, agency job posts and
 * the agency hotline; paging by last-online time; a list asked for with an unknown token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a phone tall enough to show the banner, the chips and two cards
public class AgencyListTest extends AppHarness {
    /**
     * Null until agency() runs, so calling agencyHelper first throws a NullPointerException when
     * it reads the id.
     */
    private JsonObject agency;

    /** An agency, as set up outside the app, with its logo (its avatar) and its profile. */
    private void agency() {
        agency = addUser("role", "3", "username", "sunrise", "avatar", "http://logos.example/sunrise.png");
        JsonObject profile = new JsonObject();
        profile.addProperty("name", "Sunrise Agency");
        profile.addProperty("country", "Hong Kong");
        profile.addProperty("licence_no", "LIC-88");
        // The profile is keyed by the agency user's id, and its licence_no LIC-88 is the number
        // the job-post test expects beside the license_num label.
        backend.store.agencyProfiles.put(agency.get("id").getAsInt(), profile);
    }

    /** One of the agency's helpers, offered to employers. */
    private JsonObject agencyHelper(String referenceNo, String... fields) {
        JsonObject profile = new JsonObject();
        // The id is the map size plus one, so with two helpers already stored the next one gets 3;
        // this stays unique only while every entry in the map was added the same way.
        profile.addProperty("id", backend.store.foreignProfiles.size() + 1);
        profile.addProperty("user_id", agency.get("id").getAsInt());
        profile.addProperty("is_looking_for_employer", 1);
        profile.addProperty("reference_no", referenceNo);
        // The varargs are read as key/value pairs, and each value is stored as a string:
        // ("is_discount", "1") adds is_discount = "1". An odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < fields.length; i += 2) {
            profile.addProperty(fields[i], fields[i + 1]);
        }
        // put replaces any stored profile that has the same id.
        backend.store.foreignProfiles.put(profile.get("id").getAsInt(), profile);
        return profile;
    }

    /**
     * Seeds SR-1 with Cooking and Ironing, and a discounted SR-2 with only Child care. It signs in
     * a role-0 user and returns once SR-2, the last one added, is listed.
     */
    private EmployerMainActivity employerMain() {
        agency();
        agencyHelper("SR-1", "skill_tags", "Cooking;Ironing");
        agencyHelper("SR-2", "skill_tags", "Child care", "is_discount", "1");
        signIn(addUser("role", "0"));
        EmployerMainActivity main = launch(EmployerMainActivity.class, new Intent());
        waitFor(() -> visibleTexts(main).contains("SR-2"));
        return main;
    }

    @Test
    public void agencyHelpersShowUnderTheLogosAndSkillChipsFilterThem() {
        EmployerMainActivity main = employerMain();
        // Only one agency exists, so the logo row has exactly one item.
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.agency_recycler_view)).getAdapter().getItemCount());
        // The Cooking chip hides SR-2, whose only skill is Child care.
        withText(main.findViewById(R.id.agency_helper_recycler_view), "Cooking").performClick();
        waitFor(() -> !visibleTexts(main).contains("SR-2"));
        // The dialog offers every skill: "Child care" instead of "Cooking" turns the list around.
        main.findViewById(R.id.agency_helper_recycler_view).findViewById(R.id.more_filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking Cooking again turns it off before Child care is turned on, so the filter keeps
        // only SR-2.
        withText(dialog.findViewById(R.id.flex_layout), "Cooking").performClick();
        withText(dialog.findViewById(R.id.flex_layout), "Child care").performClick();
        dialog.findViewById(R.id.filter_btn).performClick();
        waitFor(() -> visibleTexts(main).contains("SR-2") && !visibleTexts(main).contains("SR-1"));
        tapCardWith(main, "SR-2");
        assertEquals(ViewForeignProfileActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
    }

    @Test
    public void theBannerOpensTheDiscountedHelpers() {
        EmployerMainActivity main = employerMain();
        // The banner image lives inside the agency helper list, and tapping it starts the discount
        // list that follow() picks up.
        main.findViewById(R.id.agency_helper_recycler_view).findViewById(R.id.image).performClick();
        AgencyDiscountListActivity discounts = follow(AgencyDiscountListActivity.class);
        waitFor(() -> visibleTexts(discounts).contains("SR-2"));
        // SR-1 never got is_discount, so it stays out of the discount list.
        assertFalse(visibleTexts(discounts).contains("SR-1"));
    }

    @Test
    public void pagingByLastOnlineTimeStopsAtTheEndOfTheList() {
        agency();
        // 101 discounted helpers with last_online_date_time from 1001 to 1101, one more than the
        // first page of 100.
        for (int i = 1; i <= 101; i++) {
            agencyHelper("SR-" + i, "is_discount", "1", "last_online_date_time", String.valueOf(1000 + i));
        }
        signIn(addUser("role", "0"));
        AgencyDiscountListActivity discounts = launch(AgencyDiscountListActivity.class, new Intent());
        RecyclerView list = (RecyclerView) discounts.findViewById(R.id.agency_helper_recycler_view);
        // 100 helpers and the footer; scrolling to the footer asks for the older ones.
        waitFor(() -> list.getAdapter().getItemCount() == 101);
        list.scrollToPosition(100);
        // The one older helper arrives (SR-1, time 1001), giving 101 helpers plus the footer,
        // which is 102.
        waitFor(() -> list.getAdapter().getItemCount() == 102);
        // Reaching the footer twice more must not fetch again, so the count stays 102 and the
        // footer at position 101 is hidden.
        list.scrollToPosition(101);
        pass(1000);
        list.scrollToPosition(101);
        pass(1000);
        assertEquals(102, list.getAdapter().getItemCount());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(101).itemView.getVisibility());
    }

    @Test
    public void anUnknownTokenIsAskedToLogInAgain() {
        // User 999 was never added to the store, so the server does not know the token "expired".
        JsonObject stale = new JsonObject();
        stale.addProperty("id", 999);
        stale.addProperty("role", 0);
        stale.addProperty("token", "expired");
        signIn(stale);
        launch(AgencyDiscountListActivity.class, new Intent());
        waitFor(() -> "Please log in again".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void helpersBrowseAgencyJobPostsAndCallTheHotline() {
        agency();
        // A published post (is_published 1) owned by the agency, which is what the helper's
        // agency-jobs menu lists.
        JsonObject post = new JsonObject();
        post.addProperty("id", 7);
        post.addProperty("user_id", agency.get("id").getAsInt());
        post.addProperty("title", "Live-in helper");
        post.addProperty("job_description", "Family of four");
        post.addProperty("reference_no", "JP-7");
        post.addProperty("is_published", 1);
        backend.store.jobPosts.put(7, post);
        signIn(addUser("role", "1"));
        HelperMainActivity main = launch(HelperMainActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.action_agency_jobs);
        waitFor(() -> visibleTexts(main).contains("JP-7"));
        // The card shows the license_num string, a space, and the licence_no taken from the agency
        // profile.
        assertTrue(visibleTexts(main).contains(main.getString(R.string.license_num) + " LIC-88"));

        tapCardWith(main, "JP-7");
        Intent opened = nextStarted(5000);
        assertEquals(ViewForeignJobItemActivity.class.getName(), opened.getComponent().getClassName());
        // The card hands the post to the next screen as the serializable extra "job_post".
        assertEquals("JP-7", ((JobPost) opened.getSerializableExtra("job_post")).getReference_no());

        // The hotline card is found by its text and starts a conversation rather than a job
        // screen.
        tapCardWith(main, main.getString(R.string.agency_hotline));
        Intent chat = nextStarted(5000);
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(10, ((User) chat.getSerializableExtra("receiver")).getId());
    }
}
