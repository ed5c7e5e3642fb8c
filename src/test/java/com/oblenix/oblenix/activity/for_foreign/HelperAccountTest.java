/*
 * Tests the helper's "me" tab, its settings and the password flows. The @Before method adds and
 * signs in a helper with known phone and password. password() reads that same JsonObject back, and
 * the tests expect it to change only when the backend accepts a new password. openMeTab,
 * openSettings and openChangePassword chain, each clicking a button on the previous screen and
 * following the activity it starts. UpdateTextActivity is reached through the SMS-code sign-in
 * path or launched directly with a key, to check its per-key length limits.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.FAQActivity;
import com.oblenix.oblenix.activity.MyReferralCodeActivity;
import com.oblenix.oblenix.activity.ResetPasswordActivity;
import com.oblenix.oblenix.activity.TermsOfUseActivity;
import com.oblenix.oblenix.activity.TutorialPageActivity;
import com.oblenix.oblenix.activity.UpdateTextActivity;
import com.oblenix.oblenix.activity.WebViewActivity;
import com.oblenix.oblenix.activity.WelcomeActivity;
import com.oblenix.oblenix.activity.for_employer.ShortlistedCandidatesActivity;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The helper's "me" tab: its certificate icons and their status, the screens it opens and the
 * sign-up asked of a guest; the settings, changing the password there, the new password
 * asked for after a sign-in by SMS code, and the tutorials; with the password
 * screens' checks and UpdateTextActivity's limits per key.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperAccountTest extends AppHarness {

    /**
     * Recreated before each test by signInHelper.
     */
    private JsonObject helper;

    @Before
    public void signInHelper() {
        helper = addUser("role", "1", "phone", "+85291111111", "password", "secret1");
        signIn(helper);
    }

    private String password() {
        // The tests assert that this changes after a successful reset and stays "secret1" after
        // rejected ones, so it reflects what the store kept.
        return helper.get("password").getAsString();
    }

    /** The main screen with its "me" tab chosen, once the tab has cached the profile. */
    private HelperMainActivity openMeTab() {
        HelperMainActivity main = launch(HelperMainActivity.class, new Intent());
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_me);
        // The tab's buttons are used only after the "profile" preference has been cached.
        waitFor(() -> SharedPreferencesUtils.getStringPref(app, "profile") != null);
        return main;
    }

    private HelperSettingActivity openSettings() {
        openMeTab().findViewById(R.id.btn_setting).performClick();
        return follow(HelperSettingActivity.class);
    }

    private ResetPasswordActivity openChangePassword() {
        openSettings().findViewById(R.id.btn_change_password).performClick();
        return follow(ResetPasswordActivity.class);
    }

    /**
     * The id is the status plus one, so statuses 0 and 1 give distinct ids 1 and 2.
     */
    private static JsonObject document(int verificationStatus) {
        JsonObject document = new JsonObject();
        document.addProperty("id", verificationStatus + 1);
        document.addProperty("url", "https://helperapp.example/files/doc.jpg");
        document.addProperty("verification_status", verificationStatus);
        return document;
    }

    private static String text(Dialog dialog, int id) {
        // The cast fails if the view is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theMeTabShowsEachCertificatesStatus() {
        JsonObject profile = backend.store.foreignProfileOf(helper.get("id").getAsInt());
        // Status 1 is expected to show as verified and 0 as waiting, and the missing nursing
        // document as not provided.
        profile.add("passport_doc", document(1));
        profile.add("academic_cert_doc", document(0));
        HelperMainActivity main = openMeTab();
        // Lets the icons update from the seeded documents before they are read.
        pass(100);
        ImageView passport = main.findViewById(R.id.ic_passport);
        assertEquals(R.drawable.ic_profile_passport_verified, shadowOf(passport.getDrawable()).getCreatedFromResId());
        ImageView education = main.findViewById(R.id.ic_edu);
        assertEquals(R.drawable.ic_profile_education_wait, shadowOf(education.getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.btn_cert_status).performClick();
        Dialog status = ShadowDialog.getLatestDialog();
        assertEquals("Passport (verified)", text(status, R.id.passport_text));
        assertEquals("Academic certificate (waiting for verification)", text(status, R.id.edu_text));
        assertEquals("Nursing certificate (not provided)", text(status, R.id.nurse_text));
    }

    /**
     * Clicks the button and returns the class name of the next started intent without following
     * it.
     */
    private String opened(HelperMainActivity main, int button) {
        main.findViewById(button).performClick();
        Intent intent = nextStarted(5000);
        return intent.getComponent().getClassName();
    }

    @Test
    public void theMeTabOpensTheHelpersScreens() {
        HelperMainActivity main = openMeTab();
        assertEquals(HelperResumeActivity.class.getName(), opened(main, R.id.edit_profile));
        assertEquals(MyReferralCodeActivity.class.getName(), opened(main, R.id.btn_referral_code));
        assertEquals(TutorialPageActivity.class.getName(), opened(main, R.id.btn_tutorial));
        assertEquals(FAQActivity.class.getName(), opened(main, R.id.btn_faq));
        main.findViewById(R.id.btn_shortlisted).performClick();
        Intent shortlist = nextStarted(5000);
        assertEquals(ShortlistedCandidatesActivity.class.getName(), shortlist.getComponent().getClassName());
        // The shortlist is opened with "helper" set to true, marking it as the helper's own list.
        assertTrue(shortlist.getBooleanExtra("helper", false));
    }

    @Test
    public void aGuestIsAskedToSignUpBeforeTheirOwnScreens() {
        // With this store user signed in, the tab treats the person as a guest: edit_profile and
        // settings lead to WelcomeActivity, while tutorials still open.
        signIn(backend.store.user(131959));
        HelperMainActivity main = openMeTab();
        main.findViewById(R.id.edit_profile).performClick();
        Intent intent = nextStarted(5000);
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        // The welcome screen is asked to show its sign-up popup.
        assertTrue(intent.getBooleanExtra("is_sign_up_popup", false));
        assertEquals(WelcomeActivity.class.getName(), opened(main, R.id.btn_setting));
        assertEquals(TutorialPageActivity.class.getName(), opened(main, R.id.btn_tutorial));
    }

    /**
     * Fills both fields before sending, so the length and match checks both see the new values.
     */
    private static void type(ResetPasswordActivity screen, String password, String again) {
        ((EditText) screen.findViewById(R.id.new_pw)).setText(password);
        ((EditText) screen.findViewById(R.id.con_pw)).setText(again);
        screen.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void settingsChangeThePassword() {
        ResetPasswordActivity reset = openChangePassword();
        type(reset, "newsecret", "newsecret");
        // Polls until the stored password changes, then the success dialog is read.
        waitFor(() -> "newsecret".equals(password()));
        pass(100);
        TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.window_info);
        assertEquals(reset.getString(R.string.reset_pw_success), info.getText().toString());
    }

    @Test
    public void aShortOrUnmatchedPasswordIsNotSent() {
        ResetPasswordActivity reset = openChangePassword();
        // Five characters fail the at-least-6 check. The next pair has six characters but differs,
        // so it fails the match check, and neither attempt reaches the server.
        type(reset, "abc12", "abc12");
        assertEquals(reset.getString(R.string.password_at_least_6), ShadowToast.getTextOfLatestToast());
        type(reset, "abc123", "abc124");
        assertEquals(reset.getString(R.string.password_doesnot_match), ShadowToast.getTextOfLatestToast());
        pass(300);
        assertEquals("secret1", password());
    }

    @Test
    public void settingsOpenTheTermsOfUse() {
        openSettings().findViewById(R.id.btn_terms).performClick();
        TermsOfUseActivity terms = follow(TermsOfUseActivity.class);
        assertTrue(visibleTexts(terms).contains(terms.getString(R.string.terms_of_use)));
    }

    /** The main screen as VerifyCodeActivity opens it after a sign-in by SMS code. */
    private UpdateTextActivity signedInByCode() {
        // The extras from=1 and newPW=1 make the helper main screen start UpdateTextActivity to
        // ask for a new password.
        launch(HelperMainActivity.class, new Intent().putExtra("from", 1).putExtra("newPW", 1));
        return follow(UpdateTextActivity.class);
    }

    private static void save(UpdateTextActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.edit_text)).setText(text);
        // Saving goes through the action_save menu item, not a button.
        shadowOf(screen).clickMenuItem(R.id.action_save);
    }

    @Test
    public void aNewPasswordIsAskedForAfterSigningInByCode() {
        UpdateTextActivity newPassword = signedInByCode();
        assertTrue(visibleTexts(newPassword).contains(newPassword.getString(R.string.reset_password)));
        save(newPassword, "fresh-pass");
        // The screen finishes only after the new password is accepted.
        waitFor(newPassword::isFinishing);
        assertEquals("fresh-pass", password());
        assertEquals(newPassword.getString(R.string.reset_success), ShadowToast.getTextOfLatestToast());
    }

    private static String repeat(char c, int n) {
        // new char[n] holds n '\0' characters, and each becomes c: repeat('p', 3) gives "ppp".
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void updateTextChecksTheLimitsOfEachKey() {
        UpdateTextActivity newPassword = signedInByCode();
        // Spaces alone count as blank.
        save(newPassword, "   ");
        assertEquals(newPassword.getString(R.string.cannot_be_blank), ShadowToast.getTextOfLatestToast());
        save(newPassword, "12345");
        assertEquals(newPassword.getString(R.string.password_at_least_6), ShadowToast.getTextOfLatestToast());
        // 256 characters is one over the password key's 255 limit.
        save(newPassword, repeat('p', 256));
        assertEquals(newPassword.getString(R.string.cannot_longer_than_255_chars), ShadowToast.getTextOfLatestToast());

        // The greeting_msg key has a 500-character limit: 501 is rejected and the screen stays
        // open, while 500 is accepted and it finishes.
        UpdateTextActivity greeting = launch(UpdateTextActivity.class, new Intent()
                .putExtra("key", app.getString(R.string.greeting_msg)).putExtra("value", ""));
        save(greeting, repeat('g', 501));
        assertEquals(greeting.getString(R.string.cannot_longer_than_500_chars), ShadowToast.getTextOfLatestToast());
        assertFalse(greeting.isFinishing());
        save(greeting, repeat('g', 500));
        assertTrue(greeting.isFinishing());

        pass(300);
        // Every save on the password screen was rejected, so it stays open and the stored password
        // is unchanged.
        assertFalse(newPassword.isFinishing());
        assertEquals("secret1", password());
    }

    @Test
    public void tutorialsOpenTheirGuide() {
        openMeTab().findViewById(R.id.btn_tutorial).performClick();
        TutorialPageActivity tutorials = follow(TutorialPageActivity.class);
        RecyclerView list = tutorials.findViewById(R.id.recyclerView);
        // Waits for the adapter and both tutorial rows. The second row opens the verification
        // guide with its "url" extra.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertTrue(visibleTexts(tutorials).contains("How to build a good résumé"));
        list.getChildAt(1).performClick();
        WebViewActivity guide = follow(WebViewActivity.class);
        assertEquals("https://helperapp.example/guides/verify.html", guide.getIntent().getStringExtra("url"));
        assertTrue(visibleTexts(guide).contains("Verifying your account"));
    }
}
