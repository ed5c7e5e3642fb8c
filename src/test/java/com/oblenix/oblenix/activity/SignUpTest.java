/*
 * Robolectric tests drive the sign-up screens end to end against the harness's in-memory backend
 * store, then read that store and the shared preferences to check what each flow saved. The
 * private helpers chain the screens in order: startApp reaches the welcome screen, toPhoneStep
 * walks the role choice and the names, pickRegion and giveBack stand in for child activities that
 * return a result, and enterCode fills the four code boxes. toPhoneStep keeps the role and names
 * screens in fields, so a later step can pass results back up through them one by one. The
 * Facebook flows never contact Facebook; they run the welcome screen's id-check task directly with
 * fixed account fields.
 */
package com.oblenix.oblenix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.google.gson.JsonObject;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.EmployerConfirmLocationActivity;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.view.PopupDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign up as an employer, as a helper, verify the phone by SMS code, Facebook: its login
 * button, then from its callback on, and FBSignupActivity; the phone length per prefix, the
 * employer's email, the password length, a phone already taken and a wrong code.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AppHarness {

    /**
     * Sets the text directly instead of sending key events, so any watcher on the field sees the
     * whole string arrive in one change.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The text of the app's own warning dialog (ConfirmationDialog). */
    private static String warning() {
        // Only the most recent dialog is read, so this must be called right after the action that
        // shows the warning; otherwise an earlier dialog's text would be returned.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.window_info)).getText().toString();
    }

    /** Picks the region in the SelectRegionActivity the caller started, and hands its answer back. */
    private void pickRegion(Activity caller, String name) {
        // The caller must already have clicked the control that starts the region picker. The
        // started intent serves twice: to launch the picker here, and as the request the caller is
        // answered for in giveBack.
        Intent request = nextStarted(5000);
        SelectRegionActivity region = launch(SelectRegionActivity.class, request);
        ListView list = (ListView) region.findViewById(R.id.list_view_select_region);
        // Every row whose "name" field equals the given name is clicked; if no row matches, none
        // is clicked before the result is handed back.
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((JSONObject) list.getItemAtPosition(i)).optString("name"))) {
                list.performItemClick(null, i, i);
            }
        }
        giveBack(region, caller, request);
    }

    /** Hands a finished activity's result to the activity that started it, as the system does. */
    private static void giveBack(Activity child, Activity parent, Intent request) {
        // Robolectric does not pass results between activities that were launched separately, so
        // the child's result code and data are pushed into the parent by hand, against the request
        // that started the child.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The launcher, its splash screens and Welcome, which shows the entry buttons. */
    private WelcomeActivity startApp() {
        // Each step follows the activity the one before it started, so the splash screens must be
        // run in this order.
        launch(SplashActivity.class, new Intent());
        follow(Splash2Activity.class);
        return follow(WelcomeActivity.class);
    }

    /**
     * Set by toPhoneStep and null until then; aTakenPhoneOffersTheLoginPage hands the role
     * screen's result to Welcome through it.
     */
    private SelectRoleActivity roleStep;
    /**
     * The names screen from the last toPhoneStep call, used the same way to hand results back
     * toward the role screen.
     */
    private CreateAcc_1_Activity namesStep;

    /** Welcome → Create account → the role's card, confirmed → names → the phone and email screen. */
    private CreateAcc_2_Activity toPhoneStep(WelcomeActivity welcome, int roleCard) {
        welcome.findViewById(R.id.btn_create_acc).performClick();
        roleStep = follow(SelectRoleActivity.class);
        // Tapping a role card only opens a confirmation dialog; pressing its yes button is what
        // starts the names screen.
        roleStep.findViewById(roleCard).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.window_btn_yes).performClick();
        namesStep = follow(CreateAcc_1_Activity.class);
        type(namesStep, R.id.first_name, "Mary");
        type(namesStep, R.id.last_name, "Chan");
        // Both names are filled before pressing next, so the names step has nothing left to
        // refuse.
        namesStep.findViewById(R.id.btn_next).performClick();
        return follow(CreateAcc_2_Activity.class);
    }

    /** A helper, "bea", who wants to work only in the country given, and one who wants Hong Kong. */
    private void helpersWantingToWorkIn(String country) {
        // The first helper wants the given country and the second wants Hong Kong. A list filtered
        // by the employer's country should then hold only the first, unless the country given is
        // Hong Kong itself.
        for (String[] helper : new String[][]{{"bea", country}, {"cat", "Hong Kong"}}) {
            // addUser returns the stored user, whose id finds the helper profile; that profile is
            // then edited in place, so the backend serves the changed fields.
            JsonObject profile = backend.store.foreignProfileOf(addUser("role", "1", "username", helper[0]).get("id").getAsInt());
            profile.addProperty("is_looking_for_employer", 1);
            profile.addProperty("dest_countries", helper[1]);
        }
    }

    /** The employer's main screen, which must show the hiring location chosen and list its helper only. */
    private void mainScreenShows(String country) {
        EmployerMainActivity main = follow(EmployerMainActivity.class);
        assertEquals(country, ((TextView) main.toolbar.findViewById(R.id.country)).getText().toString());
        // The list loads asynchronously, so the test waits for the wanted helper first. The
        // absence check comes after that, so it cannot pass merely because the list is still
        // empty.
        waitFor(() -> visibleTexts(main).contains("bea"));
        assertFalse(visibleTexts(main).contains("cat"));
    }

    private CreatePWActivity choosePassword(CreatePWActivity pw, String password) {
        // Both fields get the same value, so only the password rules themselves can refuse it.
        type(pw, R.id.passwrod, password);
        type(pw, R.id.con_password, password);
        pw.findViewById(R.id.btn_next).performClick();
        // Returned so that callers can check whether the screen stayed open after the attempt.
        return pw;
    }

    @Test
    public void employerSignsUpWithPhoneEmailHiringCountryAndPassword() {
        // Seeded before the app starts, so the main screen's first load already finds both
        // helpers.
        helpersWantingToWorkIn("Singapore");
        CreateAcc_2_Activity phone = toPhoneStep(startApp(), R.id.layout_find_helper);
        phone.findViewById(R.id.phone_prefix).performClick();
        // With this prefix, the number typed below is stored and looked up as +639171234567.
        pickRegion(phone, "Philippines");
        type(phone, R.id.phone_number, "9171234567");
        type(phone, R.id.email, "mary@example.com");
        phone.findViewById(R.id.btn_next).performClick();
        EmployerConfirmLocationActivity location = follow(EmployerConfirmLocationActivity.class);
        location.findViewById(R.id.country_sel).performClick();
        pickRegion(location, "Singapore");
        location.findViewById(R.id.btn_next).performClick();
        choosePassword(follow(CreatePWActivity.class), "secret1");
        VerificationCodeActivity verify = follow(VerificationCodeActivity.class);
        // The code is sent in the background, so the test waits until the store holds it instead
        // of reading a null.
        waitFor(() -> backend.store.smsCodes.containsKey("+639171234567"));
        enterCode(verify, backend.store.smsCodes.get("+639171234567"));
        mainScreenShows("Singapore");

        JsonObject user = backend.store.userByPhone("+639171234567");
        assertEquals("Mary", user.get("first_name").getAsString());
        assertEquals("mary@example.com", user.get("email").getAsString());
        assertEquals("secret1", user.get("password").getAsString());
        // Role 0 is the one the "find helper" card gives; the helper flow below gives role 1.
        assertEquals(0, user.get("role").getAsInt());
        assertEquals("Singapore", backend.store.employerProfiles.get(user.get("id").getAsInt()).get("job_location").getAsString());
        assertEquals(user.get("token").getAsString(), SharedPreferencesUtils.getToken(app));
        // The log entry and the device token arrive through background calls after sign-up, so
        // both are awaited rather than asserted at once.
        waitFor(() -> backend.store.logs.size() == 1 && user.has("fcm_token"));
    }

    @Test
    public void helperSignsUpWithoutEmailOrHiringCountry() {
        CreateAcc_2_Activity phone = toPhoneStep(startApp(), R.id.layout_find_job);
        // No prefix is picked, and the user is later found as +85261234567, so the screen starts
        // with +852 as its prefix.
        type(phone, R.id.phone_number, "61234567");
        phone.findViewById(R.id.btn_next).performClick();
        choosePassword(follow(CreatePWActivity.class), "secret1");
        VerificationCodeActivity verify = follow(VerificationCodeActivity.class);

        assertEquals(1, verify.getIntent().getIntExtra("role", -1));
        JsonObject user = backend.store.userByPhone("+85261234567");
        assertEquals(1, user.get("role").getAsInt());
        // A helper profile is created together with the helper's user record.
        assertTrue(backend.store.foreignProfileOf(user.get("id").getAsInt()) != null);
    }

    @Test
    public void phoneLengthFollowsThePrefix() {
        CreateAcc_2_Activity phone = launch(CreateAcc_2_Activity.class, new Intent().putExtra("role", 1));
        // Each row holds a prefix, a number the screen must refuse, and one it must accept. For
        // example, +852 refuses 7 digits and accepts 8, while +973 refuses 9 and accepts 8, so the
        // rows test both too short and too long.
        String[][] wrongAndRight = {{"+852", "1234567", "12345678"}, {"+63", "123456789", "1234567890"},
                {"+62", "1234567890", "12345678901"}, {"+971", "12345678", "123456789"}, {"+973", "123456789", "12345678"}};
        for (String[] prefix : wrongAndRight) {
            // The prefix field is typed over instead of picked from the region list, so
            // validateInput reads the text exactly as given.
            type(phone, R.id.phone_prefix, prefix[0]);
            type(phone, R.id.phone_number, prefix[1]);
            // The prefix is the assertion message, so a failure names the row that broke.
            assertFalse(prefix[0], phone.validateInput());
            assertEquals(app.getString(R.string.invalid_phone_no), warning());
            type(phone, R.id.phone_number, prefix[2]);
            assertTrue(prefix[0], phone.validateInput());
        }
    }

    @Test
    public void employersNeedAValidEmailHelpersDoNot() {
        CreateAcc_2_Activity employer = launch(CreateAcc_2_Activity.class, new Intent().putExtra("role", 0));
        type(employer, R.id.phone_number, "61234567");
        type(employer, R.id.email, "mary@");
        employer.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.invalid_email), warning());
        // No activity may start within 500 ms, which shows that the bad email stops the flow at
        // this screen.
        assertNull(nextStarted(500));

        // The same phone with no email at all goes on to the password screen for a helper.
        CreateAcc_2_Activity helper = launch(CreateAcc_2_Activity.class, new Intent().putExtra("role", 1));
        type(helper, R.id.phone_number, "61234567");
        helper.findViewById(R.id.btn_next).performClick();
        follow(CreatePWActivity.class);
    }

    @Test
    public void aTakenPhoneOffersTheLoginPage() {
        // The stored phone equals what the default +852 prefix and the typed number produce, so
        // the server reports it as taken.
        addUser("phone", "+85261234567", "role", "1");
        WelcomeActivity welcome = startApp();
        CreateAcc_2_Activity phone = toPhoneStep(welcome, R.id.layout_find_job);
        type(phone, R.id.phone_number, "61234567");
        phone.findViewById(R.id.btn_next).performClick();
        // The taken-phone answer comes in a support AlertDialog rather than the app's own warning
        // dialog, and only after the server replies, hence the wait on its type.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.used_phone_num_error), message.getText().toString());
        // button2 is the AlertDialog's negative button, which in this flow leads toward the login
        // page.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        // The short pause lets the phone screen set its result before giveBack reads it.
        pass(100);

        // 39682 goes back up: the phone step → the names step → the role choice → Welcome.
        giveBack(phone, namesStep, phone.getIntent());
        giveBack(namesStep, roleStep, namesStep.getIntent());
        giveBack(roleStep, welcome, roleStep.getIntent());
        // Welcome, once it receives the role screen's result, starts the login page.
        follow(LoginPageActivity.class);
    }

    @Test
    public void aPasswordUnderSixCharactersIsRefused() {
        // Launched directly with the role and phone extras the previous steps would pass, so only
        // the password rule is tested.
        CreatePWActivity pw = choosePassword(launch(CreatePWActivity.class, new Intent()
                .putExtra("role", 1).putExtra("phone", "+85261234567")), "12345");
        assertEquals(app.getString(R.string.password_at_least_6), warning());
        pass(500);
        // The five-character password is refused on the device, so no request creates a user for
        // the phone.
        assertNull(backend.store.userByPhone("+85261234567"));
        // The screen stays open so the user can try another password.
        assertFalse(pw.isFinishing());
    }

    private VerificationCodeActivity verificationFor(JsonObject user) {
        // The user is stored on the device before launch, so the verification screen has someone
        // to verify.
        signIn(user);
        VerificationCodeActivity verify = launch(VerificationCodeActivity.class, new Intent()
                .putExtra("from", 0).putExtra("role", user.get("role").getAsInt()).putExtra("phone", user.get("phone").getAsString()));
        // Returns only once the screen's request has made the backend store a code for this phone.
        waitFor(() -> backend.store.smsCodes.containsKey(user.get("phone").getAsString()));
        return verify;
    }

    private static void enterCode(Activity a, String code) {
        // One digit goes in each of four boxes. A shorter code leaves the trailing boxes empty;
        // for example, "123" fills three boxes and clears the fourth.
        int[] boxes = {R.id.vc01, R.id.vc02, R.id.vc03, R.id.vc04};
        for (int i = 0; i < boxes.length; i++) {
            type(a, boxes[i], i < code.length() ? code.substring(i, i + 1) : "");
        }
        a.findViewById(R.id.btn_cont).performClick();
    }

    @Test
    public void theSmsCodeVerifiesThePhone() {
        JsonObject user = addUser("phone", "+85261234567", "role", "1");
        VerificationCodeActivity verify = verificationFor(user);
        // The code comes from the store, because the backend generates it.
        enterCode(verify, backend.store.smsCodes.get("+85261234567"));
        follow(HelperMainActivity.class);
        // Verification must mark both the server's record and the user saved on the device.
        assertEquals(1, user.get("is_verified").getAsInt());
        assertEquals(1, SharedPreferencesUtils.getUserFromSharedPreference(app).getIs_verified());
    }

    @Test
    public void aWrongOrShortCodeDoesNotVerifyAndSkipLeadsOn() {
        JsonObject user = addUser("phone", "+85261234567", "role", "0");
        VerificationCodeActivity verify = verificationFor(user);
        String code = backend.store.smsCodes.get("+85261234567");
        // Three digits leave the last box empty, which the screen rejects with a toast before
        // sending anything.
        enterCode(verify, code.substring(0, 3));
        assertEquals("Verify code cannot be empty", ShadowToast.getTextOfLatestToast());
        // Always four digits and always different from the real code: "1111" when the real code is
        // "0000", otherwise "0000".
        enterCode(verify, code.equals("0000") ? "1111" : "0000");
        // A wrong but complete code is rejected only by the server's reply, so the toast is
        // awaited.
        waitFor(() -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, user.get("is_verified").getAsInt());

        // Skip leads an employer (role 0) on to the main screen while the user stays unverified.
        verify.findViewById(R.id.skip_text).performClick();
        follow(EmployerMainActivity.class);
        assertEquals(0, user.get("is_verified").getAsInt());
    }

    /** What the Facebook login callback does once the Graph request gives the account's fields. */
    private static void facebookAnswers(WelcomeActivity welcome, String fbId, String email) {
        // The task uses the activity's progress dialog field, which the normal login flow would
        // have set, so it is filled in first.
        welcome.progressDialog = new ProgressDialog(welcome);
        // The inner task runs the same id lookup the login callback would, with a fixed display
        // name and names.
        welcome.new CheckFacebookIdTask(fbId, "Mary Chan", "Mary", "Chan", email).execute();
    }

    @Test
    public void aKnownFacebookAccountSignsIn() {
        // The Facebook id is already stored, so the lookup finds this user and signs in directly.
        JsonObject user = addUser("fb_id", "fb-42", "role", "0", "job_location", "Taiwan");
        facebookAnswers(startApp(), "fb-42", "mary@example.com");
        // The main screen opens at the job location stored for the user.
        assertEquals("Taiwan", follow(EmployerMainActivity.class).curLocation);
        assertEquals(user.get("id").getAsInt(), SharedPreferencesUtils.getUserFromSharedPreference(app).getId());
        // The email Facebook gave is saved to the user record afterwards, in the background.
        waitFor(() -> user.has("email"));
    }

    @Test
    public void aNewFacebookEmployerAddsPhoneAndHiringCountry() {
        helpersWantingToWorkIn("Malaysia");
        WelcomeActivity welcome = startApp();
        // The button only starts Facebook's own activity; its answer is replaced by the direct
        // call to facebookAnswers below.
        welcome.findViewById(R.id.fb_login_button).performClick();
        assertEquals(FacebookActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
        facebookAnswers(welcome, "fb-43", "mary@example.com");
        follow(SelectRoleActivity.class).findViewById(R.id.layout_find_helper).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.window_btn_yes).performClick();
        CreateAcc_2_Activity phone = follow(CreateAcc_2_Activity.class);
        // The email from Facebook is prefilled on the phone screen.
        assertEquals("mary@example.com", ((TextView) phone.findViewById(R.id.email)).getText().toString());
        type(phone, R.id.phone_number, "61234567");
        // This flow has no password step: after the phone it goes straight to the hiring-location
        // screen.
        phone.findViewById(R.id.btn_next).performClick();
        EmployerConfirmLocationActivity location = follow(EmployerConfirmLocationActivity.class);
        location.findViewById(R.id.country_sel).performClick();
        pickRegion(location, "Malaysia");
        location.findViewById(R.id.btn_next).performClick();
        mainScreenShows("Malaysia");

        JsonObject user = backend.store.userByPhone("+85261234567");
        // The Facebook id is linked to the user created with the phone.
        assertEquals("fb-43", user.get("fb_id").getAsString());
        assertEquals("Malaysia", backend.store.employerProfiles.get(user.get("id").getAsInt()).get("job_location").getAsString());
        waitFor(() -> user.has("fcm_token"));
    }

    @Test
    public void aNewFacebookHelperIsCreatedWithThePhone() {
        // The email is empty; the helper flow does not ask for one.
        facebookAnswers(startApp(), "fb-44", "");
        follow(SelectRoleActivity.class).findViewById(R.id.layout_find_job).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.window_btn_yes).performClick();
        CreateAcc_2_Activity phone = follow(CreateAcc_2_Activity.class);
        type(phone, R.id.phone_number, "61234567");
        phone.findViewById(R.id.btn_next).performClick();
        // A new Facebook helper goes straight from the phone screen to the helper main screen.
        follow(HelperMainActivity.class);
        JsonObject user = backend.store.userByPhone("+85261234567");
        assertEquals("fb-44", user.get("fb_id").getAsString());
        waitFor(() -> user.has("fcm_token"));
    }

    private FBSignupActivity fbSignup(String username) {
        // The Facebook id, names, email, role and phone are fixed; only the username varies
        // between tests.
        FBSignupActivity signup = launch(FBSignupActivity.class, new Intent().putExtra("fb_id", "fb-45")
                .putExtra("first_name", "Siti").putExtra("last_name", "Aminah").putExtra("email", "siti@example.com").putExtra("role", 1));
        type(signup, R.id.input_signup_phone, "61234567");
        type(signup, R.id.input_signup_username, username);
        return signup;
    }

    @Test
    public void theFacebookSignUpFormTakesUsernameSourceAndReferralCode() {
        // The referrer's referral_code is generated by the store and read back from the returned
        // record.
        JsonObject friend = addUser("phone", "+85291111111", "role", "1");
        FBSignupActivity signup = fbSignup("siti");
        signup.findViewById(R.id.input_source_from).performClick();
        PopupDialog sources = (PopupDialog) ShadowDialog.getLatestDialog();
        // Picks the second source row, position 1, which is saved as source_from "1".
        sources.selectList.performItemClick(null, 1, 1);
        type(signup, R.id.input_referral_code, friend.get("referral_code").getAsString());
        signup.findViewById(R.id.btn_next).performClick();
        // The form finishes itself once the sign-up has succeeded.
        waitFor(signup::isFinishing);

        JsonObject user = backend.store.userByPhone("+85261234567");
        assertEquals("siti", user.get("username").getAsString());
        assertEquals("1", user.get("source_from").getAsString());
        // The referral is handled by a later call, so its flag is awaited rather than asserted at
        // once.
        waitFor(() -> user.get("is_referred").getAsInt() == 1);
        assertEquals(friend.get("id"), backend.store.referrals.get(0).get("referrer_id"));
        waitFor(() -> SharedPreferencesUtils.getUserFromSharedPreference(app).getIs_referred() == 1);
        waitFor(() -> user.has("fcm_token"));
    }

    @Test
    public void theFacebookSignUpFormRefusesShortOrTakenUsernames() {
        addUser("username", "siti", "role", "1");
        // Two characters are under the three-character minimum, so the form shows its own error
        // text and sends nothing.
        FBSignupActivity signup = fbSignup("si");
        signup.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.username_at_least3), ((TextView) signup.findViewById(R.id.error_tips)).getText().toString());

        type(signup, R.id.input_signup_username, "siti");
        signup.findViewById(R.id.btn_next).performClick();
        // A taken username is reported by the server in a support AlertDialog, so the test waits
        // for that dialog to appear.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("This username has been taken",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // No user is created for the phone when the username is refused.
        assertNull(backend.store.userByPhone("+85261234567"));
    }
}
