/*
 * Drives the helper's résumé screens through the UI and checks the results in two places: the
 * backend's JSON records for the user and profile, and the profile and user cached in shared
 * preferences. Each test signs in a fresh helper in the @Before method. It then opens the résumé
 * through the main screen's tab, which must have cached the profile first. Editors started for a
 * result run as their own activities, and answer hands their results back, while pick answers
 * gallery requests directly with a file Uri. The dialog helpers assume the latest dialog is the
 * one the last click opened, so clicks and picks must run in the order shown.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ImageViewerActivity;
import com.oblenix.oblenix.activity.PlayVideoActivity;
import com.oblenix.oblenix.activity.SelectCountryActivity;
import com.oblenix.oblenix.activity.SelectNationalityActivity;
import com.oblenix.oblenix.activity.UpdateChipsActivity;
import com.oblenix.oblenix.activity.UpdateTextActivity;
import com.oblenix.oblenix.activity.WorkExperiencesActivity;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.view.PopupDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The helper's résumé and its editors, and the publish rule: switching publishing on
 * lists what the résumé still lacks and leaves it unpublished; a complete one is published once
 * confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperResumeTest extends AppHarness {

    /**
     * The user record returned by addUser. The avatar checks after an upload pass only because the
     * backend updates this same object, and tests that set fields on it sign in again so the app
     * sees them.
     */
    private JsonObject helper;
    /** The helper's profile as the stand-in backend holds it. */
    private JsonObject profile;

    @Before
    public void signInHelper() {
        // Each test gets its own newly added user, so profile fields start unset unless a test
        // adds them before opening the résumé.
        helper = addUser("role", "1");
        signIn(helper);
        // Looked up by the user's id after sign-in; tests both seed fields here before launching
        // and read saved fields here afterwards.
        profile = backend.store.foreignProfileOf(helper.get("id").getAsInt());
        // Granted up front so the photo, video and camera flows find storage and camera
        // permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** The main screen's "me" tab, which caches the profile, then its "Edit resume". */
    private HelperResumeActivity openResume() {
        HelperMainActivity main = launch(HelperMainActivity.class, new Intent());
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_me);
        // The edit button is clicked only once the "profile" preference exists, so the résumé
        // screen opens after the profile has been cached.
        waitFor(() -> SharedPreferencesUtils.getStringPref(app, "profile") != null);
        main.findViewById(R.id.edit_profile).performClick();
        return follow(HelperResumeActivity.class);
    }

    /** Picks the item at the position in the bottom list dialog showing now. */
    private static void choose(int position) {
        // Casts the latest dialog to PopupDialog, so this throws if a different kind of dialog was
        // shown last; the position doubles as the item id.
        ListView list = ((PopupDialog) ShadowDialog.getLatestDialog()).selectList;
        list.performItemClick(null, position, position);
    }

    /** Hands the result of a screen started for a result back to its caller. */
    private static void answer(Activity caller, Activity picker) {
        // The picker's own starting intent is passed back so the result matches the request the
        // caller made. The picker must already have set its result, as a save or back press does.
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The gallery's answer to the picker the screen started last: the file given. */
    private static void pick(Activity screen, File file) {
        // Takes the start request off the queue, so each call answers the next picker in order;
        // the reply is always RESULT_OK with a file Uri as its data.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private ForeignProfile cached() {
        // Tests poll this cached profile to see that a save reached the local cache, not only the
        // backend.
        return (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(app);
    }

    /** The message of the last alert shown (a progress dialog may have come after it). */
    private static String alertMessage() {
        AlertDialog alert = null;
        // Walks every shown dialog in order and keeps the last AlertDialog, skipping later dialogs
        // of other kinds. If no alert was shown, alert stays null and the lookup below throws.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                alert = (AlertDialog) dialog;
            }
        }
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void photoAndVideoAreUploadedAndShown() throws Exception {
        HelperResumeActivity resume = openResume();
        resume.findViewById(R.id.avatar).performClick();
        // With neither a photo nor a video, a warning comes first.
        ShadowDialog.getLatestDialog().findViewById(R.id.window_btn_yes).performClick();
        // Item 1 starts a gallery pick for the photo, as the avatar upload that follows shows.
        // Items 2 to 4 are the video pick, playback and the photo viewer.
        choose(1);
        File photo = new File(app.getCacheDir(), "me.jpg");
        // A real 40 by 30 pixel JPEG is written so the app handles actual image data rather than
        // an empty file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        pick(resume, photo);
        // The avatar URL shows up first on the backend's user record, and then the cached user
        // must carry the same URL.
        waitFor(() -> helper.has("avatar"));
        String avatar = helper.get("avatar").getAsString();
        waitFor(() -> avatar.equals(SharedPreferencesUtils.getUserFromSharedPreference(app).getAvatar()));

        resume.findViewById(R.id.avatar).performClick();
        choose(2);
        File clip = new File(app.getCacheDir(), "clip.mp4");
        // A short file whose bytes are compared with the stored upload below.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', '\r', '\n', '-', '-'});
        pick(resume, clip);
        waitFor(() -> profile.has("video_url"));
        // The stored file is looked up by the URL's last path segment, so a URL ending in
        // /files/abc.mp4 gives the key abc.mp4.
        String video = profile.get("video_url").getAsString();
        // The upload arrives byte for byte (the compressor's stand-in copies the clip).
        assertArrayEquals(Files.readAllBytes(clip.toPath()), backend.store.file(video.substring(video.lastIndexOf('/') + 1)).bytes);
        // The cached profile is checked too, so the new video URL reaches the local cache as well
        // as the backend.
        waitFor(() -> video.equals(cached().getVideo_url()));

        resume.findViewById(R.id.avatar).performClick();
        choose(3);
        // The player and the viewer receive the backend URLs as extras: the video under "url" and
        // the photo under "file_path".
        assertEquals(video, follow(PlayVideoActivity.class).getIntent().getStringExtra("url"));
        resume.findViewById(R.id.avatar).performClick();
        choose(4);
        assertEquals(avatar, follow(ImageViewerActivity.class).getIntent().getStringExtra("file_path"));
    }

    @Test
    public void aVideoOverSixtyFourMegabytesIsNotSent() throws Exception {
        // With an avatar already set and the helper signed in again, clicking the avatar opens the
        // list directly, without the warning that photoAndVideoAreUploadedAndShown dismisses
        // first.
        helper.addProperty("avatar", backend.url() + "/files/me.jpg");
        signIn(helper);
        HelperResumeActivity resume = openResume();
        resume.findViewById(R.id.avatar).performClick();
        choose(2);
        File clip = new File(app.getCacheDir(), "long.mp4");
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(clip, "rw")) {
            // setLength makes the file 67,108,865 bytes without writing any content. That is one
            // byte more than 64 × 1024 × 1024, the smallest size over the limit.
            file.setLength(64L * 1024 * 1024 + 1);
        }
        pick(resume, clip);
        // The toast is read only after the most recent dialog has closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.video_too_large), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // No video_url reached the profile, so the oversized file was refused before any save.
        assertFalse(profile.has("video_url"));
    }

    @Test
    public void selfIntroductionAndSkillTagsAreSaved() {
        HelperResumeActivity resume = openResume();
        resume.findViewById(R.id.self_introduction).performClick();
        UpdateTextActivity text = follow(UpdateTextActivity.class);
        ((EditText) text.findViewById(R.id.edit_text)).setText("I have looked after two children for six years.");
        // Saving sets the editor's result; answer then delivers it to the résumé, after which the
        // backend profile gains the field.
        shadowOf(text).clickMenuItem(R.id.action_save);
        answer(resume, text);
        waitFor(() -> profile.has("self_introduction"));
        assertEquals("I have looked after two children for six years.", profile.get("self_introduction").getAsString());

        resume.findViewById(R.id.btn_skills).performClick();
        UpdateChipsActivity chips = follow(UpdateChipsActivity.class);
        ((EditText) chips.findViewById(R.id.edit_text)).setText("Baking");
        chips.findViewById(R.id.addTagBtn).performClick();
        shadowOf(chips).clickMenuItem(R.id.action_save);
        answer(resume, chips);
        waitFor(() -> profile.has("skill_tags"));
        // Tags are stored as one string with each tag followed by a semicolon, so the single tag
        // "Baking" becomes "Baking;".
        assertEquals("Baking;", profile.get("skill_tags").getAsString());
        waitFor(() -> "Baking;".equals(cached().getSkill_tags()));
        // The résumé itself shows the saved introduction once the answer has been handled.
        assertTrue(visibleTexts(resume).contains("I have looked after two children for six years."));
    }

    @Test
    public void basicInformationIsSaved() {
        HelperResumeActivity resume = openResume();
        resume.findViewById(R.id.btn_basic_info).performClick();
        EditBasicInfoActivity basic = follow(EditBasicInfoActivity.class);
        basic.findViewById(R.id.gender).performClick();
        // Gender and religion are stored as the chosen list position: item 0 becomes gender 0 and
        // item 1 becomes religion 1, as asserted below.
        choose(0);
        basic.findViewById(R.id.religion).performClick();
        choose(1);
        basic.findViewById(R.id.nationality).performClick();
        SelectNationalityActivity nationality = follow(SelectNationalityActivity.class);
        ListView nationalities = nationality.findViewById(R.id.list_view_select_nationality);
        nationalities.performItemClick(null, 0, 0);
        // The nationality picker has its result set by the item click alone, so it is answered
        // without any save step.
        answer(basic, nationality);
        ((EditText) basic.findViewById(R.id.place_of_birth)).setText("Cebu");
        ((EditText) basic.findViewById(R.id.address)).setText("12 Harbour Road");
        basic.findViewById(R.id.btn_save).performClick();
        // The form finishing is the sign that the save went through, so the backend fields are
        // read only after it.
        waitFor(basic::isFinishing);

        assertEquals(0, profile.get("gender").getAsInt());
        assertEquals(1, profile.get("religion").getAsInt());
        // The stored nationality is whatever name the picker returned under "nameString", so the
        // test needs no fixed country list.
        assertEquals(shadowOf(nationality).getResultIntent().getStringExtra("nameString"), profile.get("nationality").getAsString());
        assertEquals("Cebu", profile.get("place_of_birth").getAsString());
        // Address is checked in the cached profile, covering the local update as well as the
        // backend one.
        assertEquals("12 Harbour Road", cached().getAddress());
    }

    @Test
    public void familyBackgroundIsSaved() {
        HelperResumeActivity resume = openResume();
        resume.findViewById(R.id.btn_family_bg).performClick();
        EditFamilyBGActivity family = follow(EditFamilyBGActivity.class);
        ((EditText) family.findViewById(R.id.spouse_name)).setText("Jose");
        ((EditText) family.findViewById(R.id.no_son)).setText("2");
        ((EditText) family.findViewById(R.id.son_age)).setText("5, 9");
        family.findViewById(R.id.btn_save).performClick();
        waitFor(family::isFinishing);

        assertEquals("Jose", profile.get("spouse_name").getAsString());
        // The son count typed as text is stored as the number 2, while the untouched daughter
        // count is stored as 0.
        assertEquals(2, profile.get("num_of_sons").getAsInt());
        assertEquals(0, profile.get("num_of_daughters").getAsInt());
        // The ages stay as the typed text, commas included.
        assertEquals("5, 9", cached().getAges_of_son());
    }

    @Test
    public void aWorkExperienceIsAddedEditedAndDeleted() {
        HelperResumeActivity resume = openResume();
        resume.findViewById(R.id.btn_work_exp).performClick();
        WorkExperiencesActivity list = follow(WorkExperiencesActivity.class);
        list.findViewById(R.id.fab_new_job_post).performClick();
        HelperWorkExpActivity add = follow(HelperWorkExpActivity.class);
        add.findViewById(R.id.job_location).performClick();
        SelectCountryActivity country = follow(SelectCountryActivity.class);
        ListView countries = country.findViewById(R.id.list_view_select_nationality);
        countries.performItemClick(null, 0, 0);
        answer(add, country);
        add.findViewById(R.id.job_type).performClick();
        // The job type is stored as the list position, here 1.
        choose(1);
        add.findViewById(R.id.from).performClick();
        // DatePicker months count from zero, so month 2 shows as "Mar" in the stored start date,
        // which uses a two-digit day and a three-letter month.
        pickDate(2018, 2, 1);
        add.findViewById(R.id.to).performClick();
        pickDate(2021, 5, 30);
        ((EditText) add.findViewById(R.id.more_job_desc)).setText("Shop assistant");
        add.findViewById(R.id.btn_save).performClick();
        waitFor(add::isFinishing);

        JsonArray experiences = profile.getAsJsonArray("work_experiences");
        assertEquals(1, experiences.size());
        JsonObject stored = experiences.get(0).getAsJsonObject();
        // The saved country is the first item of the picker's own adapter, not a fixed name.
        assertEquals(countries.getAdapter().getItem(0), stored.get("country").getAsString());
        assertEquals("01 Mar 2018", stored.get("start_date").getAsString());
        assertEquals(1, stored.get("type_of_jobs").getAsInt());

        // The list is launched again with its original intent so it loads the newly saved
        // experience.
        list = launch(WorkExperiencesActivity.class, list.getIntent());
        assertTrue(visibleTexts(list).contains("01 Mar 2018"));
        list.findViewById(R.id.container).performClick();
        // Item 0 of the row's menu edits the entry; item 1, used further down, deletes it.
        choose(0);
        HelperWorkExpActivity edit = follow(HelperWorkExpActivity.class);
        ((EditText) edit.findViewById(R.id.more_job_desc)).setText("Shop and stock assistant");
        edit.findViewById(R.id.btn_save).performClick();
        waitFor(edit::isFinishing);
        // The earlier reference stored still sees the new description, so the backend updates the
        // entry's JSON object in place rather than replacing it.
        assertEquals("Shop and stock assistant", stored.get("brief_desc").getAsString());

        list.findViewById(R.id.container).performClick();
        choose(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is confirmed through the alert's positive button. The entry must then vanish
        // from the backend and after that from the cached list.
        waitFor(() -> profile.getAsJsonArray("work_experiences").size() == 0);
        waitFor(() -> cached().getWork_experiences().isEmpty());
    }

    private static void pickDate(int year, int month, int day) {
        // The pauses let the date dialog open before it is read, and let the chosen date reach the
        // form after the button click.
        pass(100);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(100);
    }

    @Test
    public void publishingListsWhatIsMissing() {
        // Only the introduction and tags are filled, so every other required item should be
        // reported as missing.
        profile.addProperty("self_introduction", "Caring and patient.");
        profile.addProperty("skill_tags", "Cooking;");
        HelperResumeActivity resume = openResume();
        resume.findViewById(R.id.is_publish).performClick();

        // The expected text is the prompt followed by one line per missing item. The profile
        // picture comes first without a number, then items numbered 2 and 3 for verification and
        // basic information; the introduction and tags set above do not appear.
        assertEquals(resume.getString(R.string.fill_in_require_field)
                + "- " + resume.getString(R.string.profile_pic) + "\n"
                + "- 2. " + resume.getString(R.string.verify_acc) + "\n"
                + "- 3. " + resume.getString(R.string.basic_information) + "\n", alertMessage());
        // The switch is back off after the warning.
        assertFalse(((android.widget.CompoundButton) resume.findViewById(R.id.is_publish)).isChecked());
        // The pause gives any publish request time to run before the test checks that the backend
        // flag is still 0.
        pass(300);
        assertEquals(0, profile.get("is_looking_for_employer").getAsInt());
    }

    @Test
    public void aCompleteResumeIsPublishedOnConfirmAndUnpublished() {
        // These string fields, the integer fields below and the avatar are filled so that the
        // résumé counts as complete.
        String[][] fields = {{"self_introduction", "Caring and patient."}, {"skill_tags", "Cooking;"},
                {"nationality", "Filipino"}, {"birthday", "01 May 1990"}, {"current_location", "Hong Kong"},
                {"employment_start_date", "01 March 2026"}};
        for (String[] field : fields) {
            profile.addProperty(field[0], field[1]);
        }
        for (String key : new String[]{"gender", "religion", "edu_level", "marital_status", "type_of_jobs", "job_capacity"}) {
            profile.addProperty(key, 1);
        }
        helper.addProperty("avatar", backend.url() + "/files/me.jpg");
        // Signing in again carries the new avatar into the app.
        signIn(helper);
        HelperResumeActivity resume = openResume();
        resume.findViewById(R.id.is_publish).performClick();
        // A complete résumé asks for confirmation, and publishing happens only once yes is
        // clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.window_btn_yes).performClick();
        waitFor(() -> profile.get("is_looking_for_employer").getAsInt() == 1);
        waitFor(() -> cached().getIs_looking_for_employer() == 1);

        // Switching off needs no confirmation: a single click sets the flag back to 0.
        resume.findViewById(R.id.is_publish).performClick();
        waitFor(() -> profile.get("is_looking_for_employer").getAsInt() == 0);
    }
}
