/*
 * Tests the helper's side of the job screens under Robolectric, against the backend's in-memory
 * store. Each test seeds employers and posts with `addPost` and `employer`, then signs in a helper
 * with `helper(int)`. It then launches or follows screens and checks two things: what the views
 * show, and what the store recorded. `openFirstJob` and `openById` are the two ways into a single
 * post. The store and the default shared preferences are shared state, so every test seeds them
 * before its first screen is launched.
 */
package com.oblenix.oblenix.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.ShortlistedCandidatesActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperResumeActivity;
import com.oblenix.oblenix.activity.for_foreign.SuperSearchActivity;
import com.oblenix.oblenix.activity.for_foreign.ViewForeignJobItemActivity;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browse job posts, search them, view one, apply, favourite job posts and
 * log out (helper).
 */
@RunWith(RobolectricTestRunner.class)
public class HelperJobPostsTest extends JobsHarness {

    /**
     * Employers are users with role "0". Tests that change the returned object, such as setting an
     * avatar, do so before any screen is launched.
     */
    private JsonObject employer(String username) {
        return addUser("role", "0", "username", username);
    }

    /** A signed-in helper whose cached résumé is published (1) or not (0). */
    private JsonObject helper(int lookingForEmployer) {
        // Helpers are users with role "1" and are signed in at once, so every screen launched
        // afterwards acts for this user.
        JsonObject helper = addUser("role", "1", "username", "maria");
        signIn(helper);
        // The profile is looked up by the helper's id and changed in place. The flag set on it
        // decides whether the post screen offers a connect request or sends the helper to the
        // résumé.
        JsonObject profile = backend.store.foreignProfileOf(helper.get("id").getAsInt());
        profile.addProperty("is_looking_for_employer", lookingForEmployer);
        // `commit()` writes synchronously, so the changed profile is in the "profile" preference
        // before the next screen starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("profile", profile.toString()).commit();
        return helper;
    }

    /** The post opened from the first row of the jobs tab. */
    private ViewForeignJobItemActivity openFirstJob() {
        // `rows` waits for exactly one row, so every caller seeds a single published post before
        // calling this.
        HelperMainActivity main = launch(HelperMainActivity.class, new Intent());
        rows(main, R.id.recyclerView, 1).getChildAt(0).performClick();
        return follow(ViewForeignJobItemActivity.class);
    }

    /** The post opened by its id, read from the stand-in for this helper. */
    private ViewForeignJobItemActivity openById(JsonObject post) {
        // Opening by id reaches posts that a list would not show first, such as several employers'
        // posts or an agency post.
        ViewForeignJobItemActivity item = launch(ViewForeignJobItemActivity.class,
                new Intent().putExtra("id", post.get("id").getAsInt()));
        // The button has a text before the post arrives; the post's title shows when it has.
        waitFor(() -> ((TextView) item.findViewById(R.id.job_title)).getText().length() > 0);
        // Waiting for the title first means the message button's label read afterwards reflects
        // the loaded post, not its initial text.
        pass(200);
        return item;
    }

    /**
     * The message button's label is how the tests tell the connect state apart:
     * request_to_connect, requested or message_now.
     */
    private static String messageButton(ViewForeignJobItemActivity item) {
        return ((TextView) item.findViewById(R.id.btn_message_text)).getText().toString();
    }

    /**
     * Of four seeded posts, `rows` waits for exactly two. The unpublished draft and the post of a
     * role "3" user must both be left out. Nanny is added second, so it gets id 2 and
     * `last_online_date_time` 1000002 against Cook's 1000001; it must therefore come first. Each
     * row reads "title - description".
     */
    @Test
    public void jobsTabListsPublishedPostsOfEmployersNewestFirstAndOpensOne() {
        JsonObject chan = employer("mrchan");
        addPost(chan, "title", "Cook", "job_description", "Chinese food");
        addPost(chan, "title", "Nanny", "job_description", "Baby of one");
        addPost(chan, "title", "Hidden", "job_description", "Draft", "is_published", 0);
        addPost(addUser("role", "3"), "title", "Agency job", "job_description", "Listed apart");
        helper(1);
        HelperMainActivity main = launch(HelperMainActivity.class, new Intent());
        RecyclerView list = rows(main, R.id.recyclerView, 2);
        List<String> texts = visibleTexts(main);
        assertTrue(texts.indexOf("Nanny - Baby of one") >= 0);
        assertTrue(texts.indexOf("Nanny - Baby of one") < texts.indexOf("Cook - Chinese food"));
        // The jobs tab also shows a view-more arrow below the rows.
        assertTrue(texts.contains(main.getString(R.string.view_more_arrow)));

        // Row 0 is Nanny, the newest post, so the opened post shows its title and the poster's
        // username with a leading @.
        list.getChildAt(0).performClick();
        ViewForeignJobItemActivity item = follow(ViewForeignJobItemActivity.class);
        assertTrue(visibleTexts(item).contains("Nanny"));
        assertTrue(visibleTexts(item).contains("@mrchan"));
    }

    /**
     * 101 posts make the first page show 100 rows.
     */
    @Test
    public void scrollingToTheLastPostLoadsTheNextPage() {
        JsonObject chan = employer("mrchan");
        for (int i = 1; i <= 101; i++) {
            addPost(chan, "title", "Job " + i, "job_description", "Duties");
        }
        helper(1);
        HelperMainActivity main = launch(HelperMainActivity.class, new Intent());
        // Scrolling to index 99, the last loaded row, must fetch the next page. The second `rows`
        // call only returns once the adapter holds all 101 posts.
        rows(main, R.id.recyclerView, 100).scrollToPosition(99);
        rows(main, R.id.recyclerView, 101);
    }

    /**
     * "chan" is only part of "mrchan", so the search matches on part of a username. mrslee's
     * Driver post must not appear.
     */
    @Test
    public void searchByEmployerUsernameFindsOnlyTheirPosts() {
        addPost(employer("mrchan"), "title", "Cook", "job_description", "Chinese food");
        addPost(employer("mrslee"), "title", "Driver", "job_description", "Weekdays");
        helper(1);
        shadowOf(launch(HelperMainActivity.class, new Intent())).clickMenuItem(R.id.action_super_search);
        SuperSearchActivity search = follow(SuperSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_text)).setText("chan");
        search.findViewById(R.id.btn_search).performClick();
        SuperSearchResultActivity result = follow(SuperSearchResultActivity.class);
        rows(result, R.id.recyclerView, 1);
        assertTrue(visibleTexts(result).contains("Cook - Chinese food"));
    }

    /**
     * Each post but Match differs from it in exactly one filter field: job type, country or start
     * month. The single expected row proves that all three filters apply together.
     */
    @Test
    public void theSearchFiltersNarrowTheAnswer() {
        JsonObject chan = employer("mrchan");
        addPost(chan, "title", "Match", "job_description", "d", "type_of_jobs", 2, "country", "Singapore", "employment_start_date", "05 March 2025");
        addPost(chan, "title", "Other type", "job_description", "d", "type_of_jobs", 0, "country", "Singapore", "employment_start_date", "05 March 2025");
        addPost(chan, "title", "Other country", "job_description", "d", "type_of_jobs", 2, "country", "Taiwan", "employment_start_date", "05 March 2025");
        addPost(chan, "title", "Other month", "job_description", "d", "type_of_jobs", 2, "country", "Singapore", "employment_start_date", "05 April 2025");
        helper(1);
        SuperSearchActivity search = launch(SuperSearchActivity.class, new Intent());
        search.findViewById(R.id.btn_job_type).performClick();
        // The third row of the job type list is picked; the expected answer is the post stored
        // with type_of_jobs 2.
        pick(2);
        search.findViewById(R.id.btn_country_or_region).performClick();
        MultiSelectCountryActivity countries = follow(MultiSelectCountryActivity.class);
        tap((ListView) countries.findViewById(R.id.list_view_select_region), "Singapore");
        // Going back finishes the country screen. `deliver` then hands its result to the search
        // screen by hand, because nothing else routes it in the test.
        countries.onBackPressed();
        deliver(search, countries);
        search.findViewById(R.id.btn_employement_available_in).performClick();
        // `pass(100)` lets the date dialog appear before it is read as the latest dialog.
        pass(100);
        ((DatePickerDialog) dialog()).updateDate(2025, 2, 10);
        ((DatePickerDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android date pickers number months from 0, so month 2 is March. The picked date, 10
        // March 2025, matches "05 March 2025" but not "05 April 2025", so the filter compares
        // months, not days.
        pass(100);
        search.findViewById(R.id.btn_search).performClick();

        SuperSearchResultActivity result = follow(SuperSearchResultActivity.class);
        rows(result, R.id.recyclerView, 1);
        assertTrue(visibleTexts(result).contains("Match - d"));
    }

    /**
     * The same menu item both adds and removes the favourite.
     */
    @Test
    public void aJobPostIsFavouritedAndUnfavourited() {
        JsonObject post = addPost(employer("mrchan"), "title", "Cook", "job_description", "Chinese food");
        helper(1);
        ViewForeignJobItemActivity item = openFirstJob();
        shadowOf(item).clickMenuItem(R.id.action_favourite);
        waitFor(() -> backend.store.favorites.size() == 1);
        // The store keys favourites from 1. The new record has type 2 for a job post, the post's
        // id, and a description made of title and description joined by a newline.
        JsonObject favorite = backend.store.favorites.get(1);
        assertEquals(2, favorite.get("type").getAsInt());
        assertEquals(post.get("id"), favorite.get("related_id"));
        assertEquals("Cook\nChinese food", favorite.get("description").getAsString());
        // Success is shown in the app's own dialog, not in a toast, so the test waits for its info
        // view.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.window_info) != null);
        assertEquals(item.getString(R.string.favorite_success), ((TextView) dialog().findViewById(R.id.window_info)).getText().toString());

        shadowOf(item).clickMenuItem(R.id.action_favourite);
        waitFor(() -> backend.store.favorites.isEmpty());
    }

    /**
     * The "more" menu opens a list; row 1 is share.
     */
    @Test
    public void aJobPostIsSharedWithItsLink() {
        JsonObject post = addPost(employer("mrchan"), "title", "Cook", "job_description", "Chinese food");
        helper(1);
        ViewForeignJobItemActivity item = openFirstJob();
        shadowOf(item).clickMenuItem(R.id.action_more);
        pick(1);
        // The started intent is a chooser, so the share intent sits in its EXTRA_INTENT.
        Intent share = nextStarted(1000).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("@mrchan:"));
        // The link uses the post's url_token, "tok1" for the first post, under the path
        // /app/job-post/.
        assertTrue(text, text.contains("/app/job-post/" + post.get("url_token").getAsString()));
    }

    /**
     * Row 0 of the "more" list opens the report screen.
     */
    @Test
    public void aJobPostIsReportedWithItsType() {
        JsonObject post = addPost(employer("mrchan"), "title", "Cook", "job_description", "Chinese food");
        helper(1);
        ViewForeignJobItemActivity item = openFirstJob();
        shadowOf(item).clickMenuItem(R.id.action_more);
        pick(0);
        ContentReportActivity report = follow(ContentReportActivity.class);
        ((ListView) report.findViewById(R.id.list_view_select_reason)).performItemClick(null, 0, 0);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Content reports are kept in a list read from index 0, unlike favourites and connect
        // requests, which are keyed from 1. A job post is reported with content type "2" and its
        // id as related_res_id.
        waitFor(() -> backend.store.contentReports.size() == 1);
        JsonObject sent = backend.store.contentReports.get(0);
        assertEquals("2", sent.get("content_type").getAsString());
        assertEquals(post.get("id").getAsString(), sent.get("related_res_id").getAsString());
    }

    /**
     * The avatar URL points at the backend's own file path. The viewer must receive exactly that
     * URL as file_path.
     */
    @Test
    public void thePostersAvatarOpensInTheViewer() {
        JsonObject chan = employer("mrchan");
        chan.addProperty("avatar", backend.url() + "/files/chan.jpg");
        addPost(chan, "title", "Cook", "job_description", "Chinese food");
        helper(1);
        openFirstJob().findViewById(R.id.avatar).performClick();
        Intent viewer = nextStarted(1000);
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(chan.get("avatar").getAsString(), viewer.getStringExtra("file_path"));
    }

    /**
     * With a published résumé, the button offers a connect request, and sending it asks for a
     * greeting first.
     */
    @Test
    public void aHelperWithAPublishedResumeAsksToConnectWithAGreeting() {
        JsonObject chan = employer("mrchan");
        addPost(chan, "title", "Cook", "job_description", "Chinese food");
        JsonObject helper = helper(1);
        ViewForeignJobItemActivity item = openFirstJob();
        assertEquals(item.getString(R.string.request_to_connect), messageButton(item));
        item.findViewById(R.id.btn_message).performClick();
        UpdateTextActivity greeting = follow(UpdateTextActivity.class);
        ((EditText) greeting.findViewById(R.id.edit_text)).setText("Hello, I cook well.");
        shadowOf(greeting).clickMenuItem(R.id.action_save);
        // The greeting screen's result reaches the post screen only through `deliver`; without it
        // no request would be sent.
        deliver(item, greeting);

        // The request stores the helper as user_id, the poster as employer_id and the typed
        // greeting. Afterwards the button changes to requested without reopening the post.
        waitFor(() -> backend.store.connectRequests.size() == 1);
        JsonObject request = backend.store.connectRequests.get(1);
        assertEquals(helper.get("id"), request.get("user_id"));
        assertEquals(chan.get("id").getAsInt(), request.get("employer_id").getAsInt());
        assertEquals("Hello, I cook well.", request.get("greeting_message").getAsString());
        waitFor(() -> item.getString(R.string.requested).equals(messageButton(item)));
    }

    /**
     * `new char[501]` holds 501 '\0' characters; replacing them gives 501 letters, one over the
     * 500 limit.
     */
    @Test
    public void aGreetingOverFiveHundredCharactersIsNotSent() {
        addPost(employer("mrchan"), "title", "Cook", "job_description", "Chinese food");
        helper(1);
        ViewForeignJobItemActivity item = openFirstJob();
        item.findViewById(R.id.btn_message).performClick();
        UpdateTextActivity greeting = follow(UpdateTextActivity.class);
        ((EditText) greeting.findViewById(R.id.edit_text)).setText(new String(new char[501]).replace('\0', 'a'));
        shadowOf(greeting).clickMenuItem(R.id.action_save);
        // The refusal is a toast, and the greeting screen stays open.
        assertEquals(item.getString(R.string.cannot_longer_than_500_chars), ShadowToast.getTextOfLatestToast());
        assertFalse(greeting.isFinishing());
        // The pause gives a wrongly sent request time to arrive, so the empty store proves that
        // none was sent.
        pass(300);
        assertTrue(backend.store.connectRequests.isEmpty());
    }

    /**
     * Each post has its own employer, so each can have its own connect state.
     */
    @Test
    public void connectStatesShowAsRequestRequestedAndMessage() {
        JsonObject none = addPost(employer("a"), "title", "A", "job_description", "d");
        JsonObject asked = addPost(employer("b"), "title", "B", "job_description", "d");
        JsonObject connected = addPost(employer("c"), "title", "C", "job_description", "d");
        JsonObject helper = helper(1);
        // Each pair is {employer id, status}. Status 0 stands for a request still pending, and
        // status 1 for an accepted one. No pair is given for the first post.
        int[][] requests = {{asked.get("user_id").getAsInt(), 0}, {connected.get("user_id").getAsInt(), 1}};
        for (int[] r : requests) {
            JsonObject request = new JsonObject();
            request.add("user_id", helper.get("id"));
            request.addProperty("employer_id", r[0]);
            request.addProperty("status", r[1]);
            // Requests are keyed from 1 by store size, so these two get keys 1 and 2.
            backend.store.connectRequests.put(backend.store.connectRequests.size() + 1, request);
        }
        // No request shows request_to_connect, a pending one shows requested, and an accepted one
        // shows message_now.
        assertEquals(app.getString(R.string.request_to_connect), messageButton(openById(none)));
        assertEquals(app.getString(R.string.requested), messageButton(openById(asked)));
        ViewForeignJobItemActivity item = openById(connected);
        assertEquals(app.getString(R.string.message_now), messageButton(item));
        item.findViewById(R.id.btn_message).performClick();
        // When connected, the button opens a conversation straight away, with the poster as the
        // receiver.
        Intent chat = nextStarted(1000);
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(connected.get("user_id").getAsInt(), ((User) chat.getSerializableExtra("receiver")).getId());
    }

    /**
     * A role "3" poster's post offers message_now without any connect request.
     */
    @Test
    public void anAgencyPostOpensTheChatWithItsReferenceNumber() {
        JsonObject post = addPost(addUser("role", "3"), "title", "Agency job", "job_description", "d", "name", "Good Agency");
        helper(1);
        ViewForeignJobItemActivity item = openById(post);
        assertEquals(app.getString(R.string.message_now), messageButton(item));
        item.findViewById(R.id.btn_message).performClick();
        Intent chat = nextStarted(1000);
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is started with the post's reference number ("JP1" here) as its hint and the
        // post's name as the agency.
        assertEquals(post.get("reference_no").getAsString(), chat.getStringExtra("hint"));
        assertEquals("Good Agency", chat.getStringExtra("agency"));
    }

    @Test
    public void aHelperWithoutAPublishedResumeIsSentToItAndLogsOutThere() {
        addPost(employer("mrchan"), "title", "Cook", "job_description", "Chinese food");
        // A profile with `is_looking_for_employer` 0 makes the message button ask first instead of
        // sending anything.
        helper(0);
        ViewForeignJobItemActivity item = openFirstJob();
        item.findViewById(R.id.btn_message).performClick();
        // Confirming the prompt opens the résumé screen, and no connect request is stored.
        dialog().findViewById(R.id.window_btn_yes).performClick();
        HelperResumeActivity resume = follow(HelperResumeActivity.class);
        assertTrue(backend.store.connectRequests.isEmpty());

        // Logging out from the résumé screen needs a confirmation. It then opens the welcome
        // screen and clears both the "user" and the "profile" preferences.
        shadowOf(resume).clickMenuItem(R.id.action_logout);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(WelcomeActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
        assertNull(SharedPreferencesUtils.getStringPref(app, "user"));
        assertNull(SharedPreferencesUtils.getStringPref(app, "profile"));
    }

    @Test
    public void aFavouriteJobPostIsOpenedAndDeleted() {
        JsonObject post = addPost(employer("mrchan"), "title", "Cook", "job_description", "Chinese food");
        JsonObject helper = helper(1);
        // The favourite is stored directly, with the same fields that favouriting a post writes.
        JsonObject favorite = new JsonObject();
        favorite.addProperty("id", 1);
        favorite.add("user_id", helper.get("id"));
        favorite.addProperty("type", 2);
        favorite.add("related_id", post.get("id"));
        favorite.addProperty("description", "Cook\nChinese food");
        backend.store.favorites.put(1, favorite);

        // The "helper" extra makes the shortlist screen list favourite job posts, titled
        // favorite_job_posts; each row names the poster's username.
        ShortlistedCandidatesActivity list = launch(ShortlistedCandidatesActivity.class, new Intent().putExtra("helper", true));
        RecyclerView rows = rows(list, R.id.recyclerView, 1);
        assertEquals(list.getString(R.string.favorite_job_posts), ((TextView) list.findViewById(R.id.title)).getText().toString());
        assertTrue(visibleTexts(list).contains("mrchan"));
        rows.getChildAt(0).findViewById(R.id.view_more).performClick();
        ViewForeignJobItemActivity item = follow(ViewForeignJobItemActivity.class);
        waitFor(() -> "Cook".equals(((TextView) item.findViewById(R.id.job_title)).getText().toString()));

        // The row is still reachable after the post opened, so it can be deleted from the same
        // list; confirming removes it from the store.
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> backend.store.favorites.isEmpty());
    }
}
