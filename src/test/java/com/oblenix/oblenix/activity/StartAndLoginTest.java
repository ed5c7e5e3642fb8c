/*
 * Robolectric tests check where each app start lands and how the login screen behaves, with users
 * seeded in the harness's backend store and signIn storing a user on the device before launch.
 * startApp runs both splash screens through to Welcome. link builds a view intent whose path ends
 * with a helper's id. logIn fills the login form with the +852 prefix and presses the button, and
 * dialogMessage reads the latest dialog's message or null. Each test then follows the next
 * activity started and checks the stored user, the backend record or the dialog text.
 */
package com.oblenix.oblenix.activity;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_employer.ViewForeignProfileActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.model.ForeignUserWithProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Open the app and be routed, a helper-profile link, browse as a guest, log in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends AppHarness {

    private WelcomeActivity startApp(Intent launch) {
        launch(SplashActivity.class, launch);
        follow(Splash2Activity.class);
        return follow(WelcomeActivity.class);
    }

    @Test
    public void nothingStoredEndsOnWelcome() {
        WelcomeActivity welcome = startApp(new Intent());
        // With no user stored, Welcome shows the skip option for browsing as a guest.
        assertTrue(visibleTexts(welcome).contains(welcome.getString(R.string.skip_for_now)));
    }

    @Test
    public void storedHelperOpensHelperMainAndSendsTheDeviceToken() {
        final JsonObject ann = addUser("phone", "+85291111111", "password", "secret1", "role", "1");
        signIn(ann);
        startApp(new Intent());
        follow(HelperMainActivity.class);
        // The device token reaches the backend after the main screen opens, so it is awaited.
        waitFor(() -> ann.has("fcm_token"));
    }

    @Test
    public void storedEmployerOpensEmployerMainAtTheFetchedJobLocation() {
        signIn(addUser("role", "0", "job_location", "Singapore"));
        startApp(new Intent());
        EmployerMainActivity main = follow(EmployerMainActivity.class);
        // The job location is fetched from the backend, and the employer profile is saved in
        // preferences under "profile".
        assertEquals("Singapore", main.curLocation);
        assertNotNull(SharedPreferencesUtils.getStringPref(app, "profile"));
    }

    private Intent link(JsonObject helper) {
        // The id JSON element is appended as text, so an integer id becomes the last path segment.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://helperapp.example/foreign/" + helper.get("id")));
    }

    @Test
    public void employerOpensTheLinkOfAHelperLookingForWork() {
        signIn(addUser("role", "0"));
        JsonObject helper = addUser("role", "1");
        // With this flag set on the helper's profile, the link opens the profile view instead of
        // the usual start.
        backend.store.foreignProfileOf(helper.get("id").getAsInt()).addProperty("is_looking_for_employer", 1);
        launch(SplashActivity.class, link(helper));
        ViewForeignProfileActivity profile = follow(ViewForeignProfileActivity.class);
        // The profile shown arrives as a serializable intent extra, whose user id must match the
        // linked helper.
        ForeignUserWithProfile shown = (ForeignUserWithProfile) profile.getIntent().getSerializableExtra("profile");
        assertEquals(helper.get("id").getAsInt(), shown.getUser().getId());
    }

    @Test
    public void linkOfAHelperNotLookingOrOpenedByAHelperLeadsOn() {
        signIn(addUser("role", "0"));
        JsonObject helper = addUser("role", "1");
        launch(SplashActivity.class, link(helper));
        // A helper who is not looking for work makes the link fall back to the normal start,
        // through Welcome to the employer's main screen.
        follow(WelcomeActivity.class);
        follow(EmployerMainActivity.class);

        signIn(addUser("role", "1"));
        // A signed-in helper opening the same link gets the normal start through the second splash
        // screen.
        launch(SplashActivity.class, link(helper));
        follow(Splash2Activity.class);
    }

    @Test
    public void employerOpeningAnotherLinkGoesOn() {
        signIn(addUser("role", "0"));
        // A path that is not a helper-profile path gets no special handling.
        launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://helperapp.example/local/7")));
        follow(Splash2Activity.class);
    }

    @Test
    public void guestChoosesToHireOrToApply() {
        startApp(new Intent()).findViewById(R.id.skip_sign_up).performClick();
        // Yes makes the guest an employer shown in Hong Kong; no, below, makes the guest a helper.
        ShadowDialog.getLatestDialog().findViewById(R.id.window_btn_yes).performClick();
        assertEquals("Location", "Hong Kong", follow(EmployerMainActivity.class).curLocation);
        assertEquals("Anonymous01", SharedPreferencesUtils.getUserFromSharedPreference(app).getUsername());

        startApp(new Intent()).findViewById(R.id.skip_sign_up).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.window_btn_no).performClick();
        follow(HelperMainActivity.class);
        // Both guests are read back from shared preferences, where the second choice's user is now
        // stored.
        User guest = SharedPreferencesUtils.getUserFromSharedPreference(app);
        assertEquals(131959, guest.getId());
        assertEquals(1, guest.getRole());
    }

    private LoginPageActivity logIn(String number, String password) {
        LoginPageActivity login = launch(LoginPageActivity.class, new Intent().putExtra("from", "signup"));
        ((TextView) login.findViewById(R.id.input_prefix)).setText("+852");
        ((TextView) login.findViewById(R.id.phone_number)).setText(number);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private static String dialogMessage() {
        // Returns null when there is no dialog yet or it has no standard message view, so waitFor
        // conditions keep polling instead of throwing.
        TextView message = ShadowDialog.getLatestDialog() == null ? null
                : (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void rightPasswordOpensTheMainScreenOfTheRole() {
        JsonObject ann = addUser("phone", "+85291111111", "password", "secret1", "role", "1");
        // The number is typed without its prefix; with +852 it matches the stored phone.
        logIn("91111111", "secret1");
        follow(HelperMainActivity.class);
        assertEquals("+85291111111", SharedPreferencesUtils.getUserFromSharedPreference(app).getPhone());
        waitFor(() -> ann.has("fcm_token"));

        addUser("phone", "+85292222222", "password", "secret2", "role", "0", "job_location", "Taiwan");
        // A second login in the same test, this time as an employer with a stored job location.
        logIn("92222222", "secret2");
        assertEquals("Taiwan", follow(EmployerMainActivity.class).curLocation);
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndUnknownPhoneOffersSignUp() {
        addUser("phone", "+85291111111", "password", "secret1", "role", "1");
        logIn("91111111", "secret9");
        // The server's error text is shown unchanged in the dialog.
        waitFor(() -> "Wrong password".equals(dialogMessage()));

        logIn("93333333", "secret1");
        waitFor(() -> app.getString(R.string.phone_does_not_exist).equals(dialogMessage()));
        // button1, the positive button of the unknown-phone dialog, leads to the role choice for
        // signing up.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        follow(SelectRoleActivity.class);
    }

    @Test
    public void employerWhoseProfileFailsToLoadCanLogInAgain() {
        JsonObject boss = addUser("phone", "+85292222222", "password", "secret2", "role", "0");
        // Removing the profile makes the profile fetch after login fail.
        backend.store.employerProfiles.remove(boss.get("id").getAsInt());
        LoginPageActivity login = logIn("92222222", "secret2");
        pass(1000);
        // After the failure the screen stays open and its login button is enabled again.
        assertTrue(!login.isFinishing());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void aPasswordUnderSixCharactersIsNotSent() {
        addUser("phone", "+85291111111", "password", "secret1", "role", "1");
        // "short" has five characters, one under the minimum.
        logIn("91111111", "short");
        pass(1000);
        // A sent request would have been answered with "Wrong password".
        assertEquals(app.getString(R.string.password_at_least_6), dialogMessage());
    }
}
