/*
 * Walks a helper through account verification, from the start screen reached via the résumé
 * through basic information, passport, selfie, certificates, visas and contracts. Each test sets
 * verification_status on the backend profile before opening the start screen, and that status
 * decides which step buttons respond. Each completed step raises the status by one, from 0 up to 6
 * across the tests. Uploads are answered either from the gallery with a small JPEG, or from the
 * camera by writing a JPEG where the camera's output Uri points. Results are checked in the
 * backend profile and in the cached profile, and in one case in the bytes the backend serves.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ImageViewerActivity;
import com.oblenix.oblenix.activity.MultiSelectCountryActivity;
import com.oblenix.oblenix.activity.SelectCountryActivity;
import com.oblenix.oblenix.activity.UpdateChipsActivity;
import com.oblenix.oblenix.activity.UpdateTextActivity;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.view.PopupDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A helper's account verification from the résumé screen, and its rules: a step its
 * status does not open stays closed; deleting a certificate removes it from the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyAccountTest extends AppHarness {

    /** The helper's profile as the stand-in backend holds it. */
    private JsonObject profile;

    @Before
    public void signInHelper() {
        // Each test adds a helper with a first name and signs in. profile is then the backend
        // record that tests seed before opening screens and inspect afterwards.
        JsonObject helper = addUser("role", "1", "first_name", "Siti");
        signIn(helper);
        profile = backend.store.foreignProfileOf(helper.get("id").getAsInt());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** The résumé screen as the profile tab opens it, with no profile cached; then "Verify account". */
    private VerifyAccountStartActivity openVerification(int status) {
        // The status is written to the profile before the résumé loads it, so the start screen
        // sees it when opened.
        profile.addProperty("verification_status", status);
        HelperResumeActivity resume = launch(HelperResumeActivity.class, new Intent());
        // The résumé is launched directly, so the test waits for it to fetch and cache the profile
        // before clicking through.
        waitFor(() -> SharedPreferencesUtils.getStringPref(app, "profile") != null);
        resume.findViewById(R.id.btn_verify_acc).performClick();
        return follow(VerifyAccountStartActivity.class);
    }

    /** A finger's tap: unlike performClick, a disabled view ignores it. */
    private static void tap(View view) {
        // A down and an up event at (1,1), 50 ms apart, go through the view's touch handling, so
        // an enabled view clicks and a disabled one swallows them. The click is posted, so the
        // pause afterwards lets it run.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        pass(100);
    }

    /** Picks the item at the position in the bottom list dialog showing now. */
    private static void choose(int position) {
        // Throws if the latest dialog is not a PopupDialog; the position doubles as the item id.
        ListView list = ((PopupDialog) ShadowDialog.getLatestDialog()).selectList;
        list.performItemClick(null, position, position);
    }

    /** Runs the picker the caller started for a result and hands its result back. */
    private static void answer(Activity caller, Activity picker) {
        // The picker's starting intent is returned with its result so the caller matches it to its
        // request.
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** A small real JPEG in the app's cache, as a gallery or camera would leave it. */
    private File jpeg(File file) throws Exception {
        // Writes a real 40 by 30 pixel JPEG so the app works on actual image data.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** "Choose photo" in the upload screen's dialog, answered by the gallery with a JPEG. */
    private void pickFromGallery(Activity screen) throws Exception {
        // Item 1 of the upload dialog is the gallery; item 0, used in the camera tests, starts the
        // camera.
        choose(1);
        // Consumes the gallery request the screen started and answers it with RESULT_OK and the
        // JPEG's file Uri.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent picked = new Intent().setData(Uri.fromFile(jpeg(new File(app.getCacheDir(), "picked.jpg"))));
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, picked);
    }

    private ForeignProfile cached() {
        // Tests poll this cached profile to see that each upload reached the local cache.
        return (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(app);
    }

    private int status() {
        // Reads the backend's current verification step, which each completed step raises by one.
        return profile.get("verification_status").getAsInt();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies the stream in 8 KB chunks until read returns -1, then closes it.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void basicInformationIsSubmittedThroughItsPickers() {
        VerifyAccountStartActivity start = openVerification(0);
        // Status 0 leaves the first step open, so the tap starts the basic-information form.
        tap(start.findViewById(R.id.btn_v1));
        VerifiyAccountBasicActivity basic = follow(VerifiyAccountBasicActivity.class);
        ((EditText) basic.findViewById(R.id.full_name)).setText("Siti Aminah");
        ((EditText) basic.findViewById(R.id.years_work_exp)).setText("6");

        basic.findViewById(R.id.btn_current_location).performClick();
        SelectCountryActivity country = follow(SelectCountryActivity.class);
        ListView countries = country.findViewById(R.id.list_view_select_nationality);
        // The first country of the picker's own list is chosen and compared with its adapter item
        // below, not with a fixed name.
        countries.performItemClick(null, 0, 0);
        answer(basic, country);

        basic.findViewById(R.id.btn_dream_countries).performClick();
        MultiSelectCountryActivity dream = follow(MultiSelectCountryActivity.class);
        ListView many = dream.findViewById(R.id.list_view_select_region);
        many.performItemClick(null, 1, 1);
        // The multi-select picker hands back its choices when back is pressed, not on an item
        // click.
        dream.onBackPressed();
        answer(basic, dream);

        basic.findViewById(R.id.btn_language_ability).performClick();
        UpdateChipsActivity languages = follow(UpdateChipsActivity.class);
        ViewGroup chips = languages.findViewById(R.id.flex_layout);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Only the chip whose text is English is clicked, so language_tags becomes "English;".
            if ("English".equals(((TextView) chips.getChildAt(i)).getText().toString())) {
                chips.getChildAt(i).performClick();
            }
        }
        shadowOf(languages).clickMenuItem(R.id.action_save);
        answer(basic, languages);

        basic.findViewById(R.id.btn_type_of_maids).performClick();
        // Item 3 of the maid-type list is stored as contract_status 3.
        choose(3);
        basic.findViewById(R.id.btn_passport_expiry_date).performClick();
        // Item 0 opens a date picker for the passport expiry; May is month 4 because DatePicker
        // months count from zero.
        choose(0);
        pass(100);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2030, 4, 9);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        basic.findViewById(R.id.btn_visa_expiry_date).performClick();
        // Item 1 sets the visa expiry to "N/A" without any date picker.
        choose(1);
        basic.findViewById(R.id.btn_estimated_available_date).performClick();
        pass(100);
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January. This field is stored with the full month name, unlike the passport
        // date's three-letter month.
        date.updateDate(2026, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(100);

        // The adapter items are read here, before the form finishes, to build the expected
        // strings.
        String firstCountry = (String) countries.getAdapter().getItem(0);
        String secondCountry = (String) many.getAdapter().getItem(1);
        basic.findViewById(R.id.btn_next).performClick();
        waitFor(basic::isFinishing);

        assertEquals("Siti Aminah", profile.get("full_name").getAsString());
        assertEquals(firstCountry, profile.get("current_location").getAsString());
        // Destination countries follow the tag format, with each name followed by a semicolon.
        assertEquals(secondCountry + ";", profile.get("dest_countries").getAsString());
        assertEquals("English;", profile.get("language_tags").getAsString());
        assertEquals(6, profile.get("years_of_experience").getAsInt());
        assertEquals(3, profile.get("contract_status").getAsInt());
        assertEquals("09 May 2030", profile.get("passport_expiry_date").getAsString());
        assertEquals("N/A", profile.get("visa_expiry_date").getAsString());
        assertEquals("15 January 2026", profile.get("employment_start_date").getAsString());
        // Finishing the first step raises the status from 0 to 1, in the backend and in the cache.
        assertEquals(1, status());
        assertEquals(1, cached().getVerification_status());
    }

    @Test
    public void passportFromTheGalleryThenSelfieFromTheCamera() throws Exception {
        VerifyAccountStartActivity start = openVerification(1);
        tap(start.findViewById(R.id.btn_v2));
        VerifyAccountUploadPassportActivity passport = follow(VerifyAccountUploadPassportActivity.class);
        // With no passport stored, btn_next opens the upload dialog; after the upload, the same
        // button moves on to the selfie screen.
        passport.findViewById(R.id.btn_next).performClick();
        pickFromGallery(passport);
        waitFor(() -> cached().getPassport_doc() != null);
        String url = profile.getAsJsonObject("passport_doc").get("url").getAsString();
        assertEquals(url, cached().getPassport_doc().getUrl());
        // The bytes served at the stored URL equal the app's own tmp.jpeg in the cache, not the
        // picked file, so what is sent is the image the app writes there.
        assertArrayEquals(Files.readAllBytes(new File(app.getCacheDir(), "tmp.jpeg").toPath()), read(new URL(url).openStream()));
        // The passport step raises the status from 1 to 2.
        assertEquals(2, status());

        passport.findViewById(R.id.btn_next).performClick();
        VerifyAccountUploadSelfieActivity selfie = follow(VerifyAccountUploadSelfieActivity.class);
        selfie.findViewById(R.id.btn_next).performClick();
        choose(0);
        // Item 0 starts the camera with ACTION_IMAGE_CAPTURE and an EXTRA_OUTPUT Uri for the
        // photo.
        Intent camera = shadowOf(selfie).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes its photo into the app's file that the EXTRA_OUTPUT Uri names.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The JPEG goes into the photos folder of the app's external files under the Uri's last
        // segment, where the camera would write it.
        jpeg(new File(app.getExternalFilesDir("photos"), output.getLastPathSegment()));
        // The result carries no data intent, since the photo is already at the output Uri.
        shadowOf(selfie).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> cached().getPassport_selfie_doc() != null);
        assertEquals(3, status());
        // After the selfie the status is 3 and the button reads done.
        assertEquals(selfie.getString(R.string.done), ((TextView) selfie.findViewById(R.id.btn_next)).getText().toString());
    }

    @Test
    public void aCameraPhotoIsUploadedWhenTheScreenWasRebuiltMeanwhile() throws Exception {
        VerifyAccountStartActivity start = openVerification(1);
        tap(start.findViewById(R.id.btn_v2));
        // The screen is built with its own controller from the intent that was started, so the
        // test can recreate it later.
        ActivityController<VerifyAccountUploadPassportActivity> passport =
                Robolectric.buildActivity(VerifyAccountUploadPassportActivity.class, nextStarted(1000)).setup();
        passport.get().findViewById(R.id.btn_next).performClick();
        choose(0);
        Intent camera = shadowOf(passport.get()).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(app.getExternalFilesDir("photos"), output.getLastPathSegment()));
        // The system destroys the screen while the camera runs and builds it again from its saved state.
        passport.recreate();
        // The result reaches the rebuilt instance, so the upload happens only if the screen kept
        // the photo's location across recreation.
        shadowOf(passport.get()).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> cached().getPassport_doc() != null);
        assertEquals(2, status());
    }

    @Test
    public void certificatesByKindAndOtherOnesByName() throws Exception {
        VerifyAccountStartActivity start = openVerification(3);
        tap(start.findViewById(R.id.btn_v3));
        VerifyAccountMoreCertActivity certs = follow(VerifyAccountMoreCertActivity.class);
        certs.findViewById(R.id.btn_nursing_cert).performClick();
        VerifyAccountUploadMoreCertActivity nursing = follow(VerifyAccountUploadMoreCertActivity.class);
        // The nursing screen's upload button opens the same upload dialog as the other steps.
        nursing.findViewById(R.id.btn_upload).performClick();
        pickFromGallery(nursing);
        waitFor(() -> cached().getNursing_cert_doc() != null);
        // The certificate is named from the nursing_cert string resource, and this step raises the
        // status from 3 to 4.
        assertEquals(nursing.getString(R.string.nursing_cert), profile.getAsJsonObject("nursing_cert_doc").get("name").getAsString());
        assertEquals(4, status());

        // The add button first asks for a name; saving it leads straight to an upload screen for
        // that named certificate.
        certs.findViewById(R.id.fab).performClick();
        UpdateTextActivity name = follow(UpdateTextActivity.class);
        ((EditText) name.findViewById(R.id.edit_text)).setText("First aid");
        shadowOf(name).clickMenuItem(R.id.action_save);
        VerifyAccountUploadMoreCertActivity other = follow(VerifyAccountUploadMoreCertActivity.class);
        other.findViewById(R.id.btn_upload).performClick();
        pickFromGallery(other);
        waitFor(() -> cached().getOther_certs().length == 1);
        JsonArray others = profile.getAsJsonArray("other_certs");
        assertEquals(1, others.size());
        assertEquals("First aid", others.get(0).getAsJsonObject().get("name").getAsString());

        // Back on the list, the certificate is opened again and a new photo replaces its old one.
        certs = launch(VerifyAccountMoreCertActivity.class, new Intent());
        // The pause lets the list lay out its rows before the first row is clicked.
        pass(100);
        ((RecyclerView) certs.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        VerifyAccountUploadMoreCertActivity again = follow(VerifyAccountUploadMoreCertActivity.class);
        // The old URL is kept to tell when the reupload has replaced it.
        String oldUrl = cached().getOther_certs()[0].getUrl();
        again.findViewById(R.id.btn_reupload).performClick();
        pickFromGallery(again);
        waitFor(() -> !oldUrl.equals(cached().getOther_certs()[0].getUrl()));
        // The same array still holds one entry with the same name, so a reupload replaces the
        // photo in place rather than adding a certificate.
        assertEquals(1, others.size());
        assertEquals("First aid", others.get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void workingVisasThenEmploymentContracts() throws Exception {
        VerifyAccountStartActivity start = openVerification(4);
        tap(start.findViewById(R.id.btn_v4));
        VerifyAccountPreviousWorkActivity visas = follow(VerifyAccountPreviousWorkActivity.class);
        // On the visa screen, btn_next first uploads. Once one visa is stored, the grid appears
        // and btn_next moves on to contracts.
        visas.findViewById(R.id.btn_next).performClick();
        pickFromGallery(visas);
        waitFor(() -> cached().getWorking_visas().length == 1);
        // The first visa raises the status from 4 to 5.
        assertEquals(5, status());
        assertEquals(View.VISIBLE, visas.findViewById(R.id.visa_grid).getVisibility());
        visas.findViewById(R.id.visa_1).performClick();
        // Tapping the first visa opens the image viewer with that visa's URL.
        Intent viewer = nextStarted(1000);
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(cached().getWorking_visas()[0].getUrl(), viewer.getStringExtra("file_path"));

        visas.findViewById(R.id.btn_next).performClick();
        VerifyAccountEmploymentContractActivity contracts = follow(VerifyAccountEmploymentContractActivity.class);
        contracts.findViewById(R.id.btn_next).performClick();
        pickFromGallery(contracts);
        waitFor(() -> cached().getWorking_contracts().length == 1);
        assertEquals(1, profile.getAsJsonArray("working_contracts").size());
        // The first contract raises the status from 5 to 6.
        assertEquals(6, status());
    }

    @Test
    public void stageAndDocumentIconsFollowTheProfile() {
        // The passport has status 1 and the academic certificate 0, and no nursing certificate is
        // set. These give the verified, waiting and no icons asserted below.
        JsonObject passport = new JsonParser().parse("{\"id\": 7, \"url\": \"u\", \"verification_status\": 1}").getAsJsonObject();
        profile.add("passport_doc", passport);
        profile.add("academic_cert_doc", new JsonParser().parse("{\"id\": 8, \"url\": \"u\", \"verification_status\": 0}"));
        VerifyAccountStartActivity start = openVerification(4);
        // At status 4 the fourth step is enabled and the header reports the account as verified.
        assertTrue(start.findViewById(R.id.btn_v4).isEnabled());
        assertEquals(start.getString(R.string.account_is_verified), ((TextView) start.findViewById(R.id.verify_status)).getText().toString());
        assertEquals(R.drawable.ic_profile_passport_verified, icon(start, R.id.ic_passport));
        assertEquals(R.drawable.ic_profile_education_wait, icon(start, R.id.ic_edu));
        assertEquals(R.drawable.ic_profile_nurse_no, icon(start, R.id.ic_nurse));
    }

    private static int icon(Activity activity, int id) {
        // Returns the resource id the image's drawable was created from, so icons are compared by
        // resource.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aStepItsStatusDoesNotOpenStaysClosed() {
        // At status 1 the third and fourth steps ignore taps: nothing is started and the third
        // button is disabled, while the second step still opens the passport screen.
        VerifyAccountStartActivity start = openVerification(1);
        tap(start.findViewById(R.id.btn_v3));
        tap(start.findViewById(R.id.btn_v4));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(start.findViewById(R.id.btn_v3).isEnabled());
        tap(start.findViewById(R.id.btn_v2));
        assertEquals(VerifyAccountUploadPassportActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
    }

    @Test
    public void deletingACertificateRemovesItFromTheProfile() {
        // A certificate is added to the backend array before the start screen loads the profile.
        profile.getAsJsonArray("other_certs").add(new JsonParser().parse("{\"id\": 41, \"name\": \"First aid\", \"url\": \"u\", \"verification_status\": 0}"));
        VerifyAccountStartActivity start = openVerification(4);
        tap(start.findViewById(R.id.btn_v3));
        VerifyAccountMoreCertActivity certs = follow(VerifyAccountMoreCertActivity.class);
        RecyclerView list = certs.findViewById(R.id.recyclerView);
        pass(100);
        assertEquals("First aid", ((TextView) list.getChildAt(0).findViewById(R.id.cert_title)).getText().toString());
        // Item 0 of the row's more menu deletes the certificate, once the alert's positive button
        // confirms.
        list.getChildAt(0).findViewById(R.id.action_more).performClick();
        choose(0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> cached().getOther_certs().length == 0);
        assertEquals(0, profile.getAsJsonArray("other_certs").size());
        // The pause lets the list refresh so its only row is gone.
        pass(100);
        assertEquals(0, list.getChildCount());
    }
}
