/*
 * Exercises the employer's own screens against the in-process backend. These cover creating and
 * editing job posts, the profile's fields, avatar and phone verification, favourites, and logging
 * out. Each test creates and signs in an employer through employer(), then opens screens from the
 * main menu or directly. It fills them in as a user would: typed text, choice dialogs, and
 * sub-screens whose results deliver hands back to the screen that opened them. The JsonObjects
 * that addUser and addPost return are read again after the app saves, and the assertions expect
 * them to carry the new values. The final checks compare these records and the stored preferences
 * with what the screens show.
 */
package com.oblenix.oblenix.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_employer.EmployerProfileActivity;
import com.oblenix.oblenix.activity.for_employer.ShortlistedCandidatesActivity;
import com.oblenix.oblenix.activity.for_employer.ViewForeignProfileActivity;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.oblenix.oblenix.fragment.ExploreTest.tapCardWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My job post, my profile, my phone, my shortlist, log out (employer).
 */
@RunWith(RobolectricTestRunner.class)
public class EmployerJobPostsTest extends JobsHarness {

    private JsonObject employer() {
        // The user's phone and job location are given from the start. The phone tests type the
        // same number without its "+852" prefix and expect the stored number to keep it.
        JsonObject employer = addUser("role", "0", "username", "mrchan", "first_name", "Tai Man",
                "phone", "+85291111111", "job_location", "Hong Kong");
        signIn(employer);
        return employer;
    }

    private <T extends Activity> T fromMainMenu(int item, Class<T> screen) {
        // Opens a fresh main screen just to pick the menu item. follow then fails unless the next
        // activity started is of the class given.
        shadowOf(launch(EmployerMainActivity.class, new Intent())).clickMenuItem(item);
        return follow(screen);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void firstJobPostAsksForTheTermsAndIsPublishedWithEveryField() {
        JsonObject employer = employer();
        JobPostsActivity posts = fromMainMenu(R.id.action_my_job_posts, JobPostsActivity.class);
        // On the first visit to the post list, a terms dialog is shown. The test waits until that
        // dialog (the one with ack_tac) is showing, then accepts it.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.ack_tac) != null);
        dialog().findViewById(R.id.window_btn_yes).performClick();
        posts.findViewById(R.id.fab_new_job_post).performClick();

        UpdateJobPostItemActivity edit = follow(UpdateJobPostItemActivity.class);
        ((EditText) edit.findViewById(R.id.job_title)).setText("Helper for a family of four");
        edit.findViewById(R.id.btn_edit_more_about).performClick();
        UpdateTextActivity about = follow(UpdateTextActivity.class);
        ((EditText) about.findViewById(R.id.edit_text)).setText("Two children, one dog.");
        shadowOf(about).clickMenuItem(R.id.action_save);
        deliver(edit, about);
        // Each pair is {button, choice position}. The first five positions come back as
        // type_of_jobs, job_capacity, living_condition, holiday and size_of_house, which gives 2,
        // 1, 1, 2, 3 in the assertion. The last pick, currency position 1, gives SGD.
        int[][] picks = {{R.id.btn_edit_type_of_jobs, 2}, {R.id.btn_edit_job_capacity, 1},
                {R.id.btn_edit_living_condition, 1}, {R.id.btn_edit_holiday, 2}, {R.id.btn_edit_size_of_house, 3},
                {R.id.btn_select_currency, 1}};
        for (int[] p : picks) {
            edit.findViewById(p[0]).performClick();
            pick(p[1]);
        }
        edit.findViewById(R.id.btn_edit_country).performClick();
        SelectCountryActivity country = follow(SelectCountryActivity.class);
        tap((ListView) country.findViewById(R.id.list_view_select_nationality), "Singapore");
        deliver(edit, country);
        edit.findViewById(R.id.btn_edit_employment_start_date).performClick();
        // The date button opens a DatePickerDialog. Its month argument is zero-based, so month 2
        // is stored as March in the "dd MMMM yyyy" form.
        pass(100);
        ((DatePickerDialog) dialog()).updateDate(2025, 2, 5);
        ((DatePickerDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(100);
        edit.findViewById(R.id.btn_edit_skills).performClick();
        UpdateChipsActivity skills = follow(UpdateChipsActivity.class);
        ViewGroup chips = (ViewGroup) skills.findViewById(R.id.flex_layout);
        // The first two chips are picked. They are stored as "Cooking;Cleaning;", with each tag
        // followed by a semicolon.
        chips.getChildAt(0).performClick();
        chips.getChildAt(1).performClick();
        shadowOf(skills).clickMenuItem(R.id.action_save);
        deliver(edit, skills);
        ((EditText) edit.findViewById(R.id.salary_input)).setText("5200");
        shadowOf(edit).clickMenuItem(R.id.action_save);

        waitFor(edit::isFinishing);
        // The first post in the store has id 1. Its is_published is 1 although no pick set it,
        // which is why the asserted list ends in 1.
        JsonObject post = backend.store.jobPosts.get(1);
        assertEquals(employer.get("id"), post.get("user_id"));
        assertEquals("Helper for a family of four", post.get("title").getAsString());
        assertEquals("Two children, one dog.", post.get("job_description").getAsString());
        assertEquals("[2, 1, 1, 2, 3, 1]", "[" + post.get("type_of_jobs") + ", " + post.get("job_capacity") + ", "
                + post.get("living_condition") + ", " + post.get("holiday") + ", " + post.get("size_of_house") + ", "
                + post.get("is_published") + "]");
        assertEquals("Singapore", post.get("country").getAsString());
        assertEquals("05 March 2025", post.get("employment_start_date").getAsString());
        assertEquals("Cooking;Cleaning;", post.get("skill_tags").getAsString());
        assertEquals("5200 SGD", post.get("expected_salary").getAsString() + " " + post.get("salary_currency").getAsString());
    }

    @Test
    public void anOwnPostIsEditedAndUnpublishedFromTheList() {
        JsonObject employer = employer();
        JsonObject post = addPost(employer, "title", "Cook wanted", "job_description", "Chinese food");
        JobPostsActivity posts = launch(JobPostsActivity.class, new Intent());
        RecyclerView list = rows(posts, R.id.recyclerView, 1);
        // A row shows the title and description joined by " - ", plus the published label.
        assertTrue(visibleTexts(posts).contains("Cook wanted - Chinese food"));
        assertTrue(visibleTexts(posts).contains(posts.getString(R.string.published)));
        list.getChildAt(0).performClick();

        UpdateJobPostItemActivity edit = follow(UpdateJobPostItemActivity.class);
        assertEquals(posts.getString(R.string.update_job_post), text(edit, R.id.title));
        ((EditText) edit.findViewById(R.id.job_title)).setText("Cook and cleaner wanted");
        // Toggling is_publish on a published post unpublishes it. An existing post is saved
        // through action_edit, where a new one uses action_save.
        edit.findViewById(R.id.is_publish).performClick();
        shadowOf(edit).clickMenuItem(R.id.action_edit);
        waitFor(edit::isFinishing);
        assertEquals("Cook and cleaner wanted", post.get("title").getAsString());
        assertEquals(0, post.get("is_published").getAsInt());
    }

    @Test
    public void backSavesTheSalaryTypedIntoAnOwnPost() {
        JsonObject post = addPost(employer(), "title", "Cook wanted", "job_description", "Chinese food");
        rows(launch(JobPostsActivity.class, new Intent()), R.id.recyclerView, 1).getChildAt(0).performClick();
        UpdateJobPostItemActivity edit = follow(UpdateJobPostItemActivity.class);
        ((EditText) edit.findViewById(R.id.salary_input)).setText("5200");
        // On an existing post, back saves what was typed without asking first. The stored salary
        // becomes "5200".
        edit.onBackPressed();
        waitFor(edit::isFinishing);
        assertEquals("5200", post.get("expected_salary").getAsString());
    }

    @Test
    public void aPostWithoutTitleOrDescriptionIsNotSaved() {
        employer();
        // Launched straight with type 1 and no post, so nothing is stored until a save passes the
        // checks.
        UpdateJobPostItemActivity edit = launch(UpdateJobPostItemActivity.class, new Intent().putExtra("type", 1));
        shadowOf(edit).clickMenuItem(R.id.action_save);
        String message = dialogMessage();
        // The validation dialog lists each missing field on a line beginning "- ", here both the
        // title and the description.
        assertTrue(message, message.contains("- " + edit.getString(R.string.job_title)));
        assertTrue(message, message.contains("- " + edit.getString(R.string.tell_us_more)));

        ((EditText) edit.findViewById(R.id.job_title)).setText("Only a title");
        // With only a title typed, back asks to close without saving. Confirming finishes the
        // screen and leaves the store without posts.
        edit.onBackPressed();
        assertEquals(edit.getString(R.string.close_without_saving), dialogMessage());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(500);
        assertTrue(edit.isFinishing());
        assertTrue(backend.store.jobPosts.isEmpty());
    }

    @Test
    public void profileNamesNationalityAndJobLocationAreEdited() {
        JsonObject employer = employer();
        EmployerProfileActivity profile = fromMainMenu(R.id.action_profile, EmployerProfileActivity.class);
        // The user id field shows the username with "@" in front. The job location arrives later
        // from the server, hence the waitFor.
        assertEquals("@mrchan", text(profile, R.id.user_id));
        waitFor(() -> "Hong Kong".equals(text(profile, R.id.job_location)));

        profile.findViewById(R.id.btn_edit_first_name).performClick();
        UpdateTextActivity name = follow(UpdateTextActivity.class);
        ((EditText) name.findViewById(R.id.edit_text)).setText("Siu Ming");
        shadowOf(name).clickMenuItem(R.id.action_save);
        deliver(profile, name);
        assertEquals("Siu Ming", text(profile, R.id.first_name));

        profile.findViewById(R.id.btn_edit_nationality).performClick();
        SelectNationalityActivity nationality = follow(SelectNationalityActivity.class);
        tap((ListView) nationality.findViewById(R.id.list_view_select_nationality), "Canadian");
        deliver(profile, nationality);
        profile.findViewById(R.id.btn_edit_job_location).performClick();
        SelectCountryActivity country = follow(SelectCountryActivity.class);
        tap((ListView) country.findViewById(R.id.list_view_select_nationality), "Singapore");
        deliver(profile, country);
        waitFor(() -> "Singapore".equals(text(profile, R.id.job_location)));
        JsonObject stored = backend.store.employerProfiles.get(employer.get("id").getAsInt());
        assertEquals("Canadian", stored.get("nationality").getAsString());
        assertEquals("Singapore", stored.get("job_location").getAsString());
        // The first name is written to the user's own record. Nationality and job location go to
        // employerProfiles, keyed by the user id.
        assertEquals("Siu Ming", employer.get("first_name").getAsString());
    }

    private static void writePhoto(File file) throws Exception {
        // try-with-resources closes the stream, so the PNG is complete on disk before the app
        // reads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void avatarIsTakenWithTheCameraOrChosenFromTheGallery() throws Exception {
        JsonObject employer = employer();
        EmployerProfileActivity profile = launch(EmployerProfileActivity.class, new Intent());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        profile.findViewById(R.id.btn_edit_avatar).performClick();
        // In the avatar choice, item 0 is the camera and item 1 the gallery.
        pick(0);
        Intent camera = nextStarted(1000);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is put where the camera would have written it: under the Uri's last path
        // segment, in the external "photos" folder, or in files/photos when there is no external
        // storage.
        File dir = app.getExternalFilesDir("photos") != null ? app.getExternalFilesDir("photos") : new File(app.getFilesDir(), "photos");
        writePhoto(new File(dir, output.getLastPathSegment()));
        // The camera's result carries no data, because the picture is at the EXTRA_OUTPUT Uri
        // given in the intent.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> employer.has("avatar"));
        String taken = employer.get("avatar").getAsString();

        File chosen = new File(app.getCacheDir(), "me.png");
        writePhoto(chosen);
        profile.findViewById(R.id.btn_edit_avatar).performClick();
        pick(1);
        Intent chooser = nextStarted(1000);
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // The gallery's avatar must replace the camera's. The user kept in preferences must then
        // reach the same avatar value.
        waitFor(() -> !taken.equals(employer.get("avatar").getAsString()));
        waitFor(() -> employer.get("avatar").getAsString().equals(SharedPreferencesUtils.getUserFromSharedPreference(app).getAvatar()));
    }

    private CreateAcc_2_Activity editPhone(EmployerProfileActivity profile, String number) {
        // The number is typed without the country code. Pressing next is what starts the
        // verification screen.
        profile.findViewById(R.id.btn_edit_phone_number).performClick();
        CreateAcc_2_Activity phone = follow(CreateAcc_2_Activity.class);
        ((EditText) phone.findViewById(R.id.phone_number)).setText(number);
        phone.findViewById(R.id.btn_next).performClick();
        return phone;
    }

    private void typeCode(VerificationCodeActivity code, String digits) {
        int[] boxes = {R.id.vc01, R.id.vc02, R.id.vc03, R.id.vc04};
        // One digit goes into each of the four boxes, so digits must have at least four
        // characters.
        for (int i = 0; i < 4; i++) {
            ((EditText) code.findViewById(boxes[i])).setText(digits.substring(i, i + 1));
        }
        code.findViewById(R.id.btn_cont).performClick();
    }

    @Test
    public void theSamePhoneNumberIsOnlyVerified() {
        JsonObject employer = employer();
        EmployerProfileActivity profile = launch(EmployerProfileActivity.class, new Intent());
        assertEquals("(" + profile.getString(R.string.unverified) + ")", text(profile, R.id.phone_number_verify_status));
        CreateAcc_2_Activity phone = editPhone(profile, "91111111");
        VerificationCodeActivity code = follow(VerificationCodeActivity.class);
        // The app's request makes the backend record a code for the full number. The test then
        // reads the code from smsCodes to type it.
        waitFor(() -> backend.store.smsCodes.containsKey("+85291111111"));
        typeCode(code, backend.store.smsCodes.get("+85291111111"));
        // Results are delivered in order, code screen to phone screen and then phone screen to
        // profile. Only then does the profile show verified.
        deliver(phone, code);
        deliver(profile, phone);
        assertEquals("(" + profile.getString(R.string.verified) + ")", text(profile, R.id.phone_number_verify_status));
        assertEquals(1, employer.get("is_verified").getAsInt());
        assertEquals("+85291111111", employer.get("phone").getAsString());
    }

    @Test
    public void aNewPhoneNumberIsChangedOnlyAfterItsCode() {
        JsonObject employer = employer();
        EmployerProfileActivity profile = launch(EmployerProfileActivity.class, new Intent());
        editPhone(profile, "92222222");
        VerificationCodeActivity code = follow(VerificationCodeActivity.class);
        waitFor(() -> backend.store.smsCodes.containsKey("+85292222222"));
        String right = backend.store.smsCodes.get("+85292222222");
        // The typed code always differs from the real one: "1111" when the real one is "0000",
        // otherwise "0000". The phone must not change after a wrong code.
        typeCode(code, right.equals("0000") ? "1111" : "0000");
        waitFor(() -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("+85291111111", employer.get("phone").getAsString());

        typeCode(code, right);
        waitFor(() -> "+85292222222".equals(employer.get("phone").getAsString()));
        assertEquals(1, employer.get("is_verified").getAsInt());
    }

    /** The resource id of the favourite icon the screen's toolbar shows. */
    private static int favouriteIcon(Activity screen) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // Compares the icon by the drawable resource it was created from, as recorded by its
        // shadow.
        return shadowOf(toolbar.getMenu().findItem(R.id.action_favourite).getIcon()).getCreatedFromResId();
    }

    @Test
    public void aHelperFavouritedOnHerProfileIsOpenedFromFavouritesAndRemoved() {
        employer();
        JsonObject helper = addUser("role", "1", "username", "maria");
        JsonObject profile = backend.store.foreignProfileOf(helper.get("id").getAsInt());
        // With is_looking_for_employer set to 1, the helper's card appears on the employer's main
        // screen.
        profile.addProperty("is_looking_for_employer", 1);
        EmployerMainActivity main = launch(EmployerMainActivity.class, new Intent());
        waitFor(() -> visibleTexts(main).contains("maria"));
        tapCardWith(main, "maria");
        ViewForeignProfileActivity explored = follow(ViewForeignProfileActivity.class);
        shadowOf(explored).clickMenuItem(R.id.action_favourite);
        waitFor(() -> favouriteIcon(explored) == R.drawable.ic_fav);
        JsonObject favorite = backend.store.favorites.get(1);
        assertEquals(0, favorite.get("type").getAsInt());
        // The favourite is stored with type 0, and its related_id is the helper's profile id, not
        // the user id.
        assertEquals(profile.get("id"), favorite.get("related_id"));

        shadowOf(main).clickMenuItem(R.id.action_favourites);
        ShortlistedCandidatesActivity list = follow(ShortlistedCandidatesActivity.class);
        RecyclerView rows = rows(list, R.id.recyclerView, 1);
        assertEquals(list.getString(R.string.favourites), text(list, R.id.title));
        rows.getChildAt(0).findViewById(R.id.card_view).performClick();
        ViewForeignProfileActivity shortlisted = follow(ViewForeignProfileActivity.class);
        // Opened from the favourites list, the profile must already show the filled icon. Tapping
        // it again removes the favourite, so the store ends empty.
        waitFor(() -> visibleTexts(shortlisted).contains("@maria") && favouriteIcon(shortlisted) == R.drawable.ic_fav);
        shadowOf(shortlisted).clickMenuItem(R.id.action_favourite);
        waitFor(() -> favouriteIcon(shortlisted) == R.drawable.ic_fav_border);
        assertTrue(backend.store.favorites.isEmpty());
    }

    @Test
    public void logOutForgetsUserAndProfileAndOpensWelcome() {
        employer();
        EmployerProfileActivity profile = launch(EmployerProfileActivity.class, new Intent());
        // The test waits until the profile has been stored, so the null checks below show that
        // logging out removes it.
        waitFor(() -> SharedPreferencesUtils.getStringPref(app, "profile") != null);
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent welcome = nextStarted(1000);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The welcome screen is started with FLAG_ACTIVITY_CLEAR_TASK, and both the user and
        // profile preferences are cleared.
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(SharedPreferencesUtils.getStringPref(app, "user"));
        assertNull(SharedPreferencesUtils.getStringPref(app, "profile"));
    }
}
