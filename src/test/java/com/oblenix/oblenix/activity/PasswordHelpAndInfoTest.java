/*
 * Tests password recovery by phone and by email, the help dialog, the info web pages and the
 * update prompt. Each test seeds users in the backend's store and then drives the screens. Both
 * recovery paths run a forgot-password screen, then `VerifyCodeActivity`, then the role's main
 * screen, and end with the new-password screen in `chooseNewPassword`. The code typed at
 * verification is read back from `backend.store.smsCodes`, keyed by the full phone number or by
 * the email.
 */
package com.oblenix.oblenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A forgotten password by phone and by email, ask for help, the info pages and
 * the update prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordHelpAndInfoTest extends AppHarness {

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * The code needs at least four characters; each goes into one box. "1234" puts '1', '2', '3'
     * and '4' into vc01 to vc04 before continue is tapped.
     */
    private static void enterCode(Activity a, String code) {
        int[] boxes = {R.id.vc01, R.id.vc02, R.id.vc03, R.id.vc04};
        for (int i = 0; i < boxes.length; i++) {
            type(a, boxes[i], code.substring(i, i + 1));
        }
        a.findViewById(R.id.btn_cont).performClick();
    }

    /** The main screen asks for the new password, which the server then keeps. */
    private void chooseNewPassword(JsonObject user) {
        UpdateTextActivity newPassword = follow(UpdateTextActivity.class);
        type(newPassword, R.id.edit_text, "brandnew1");
        shadowOf(newPassword).clickMenuItem(R.id.action_save);
        waitFor(() -> app.getString(R.string.reset_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("brandnew1", user.get("password").getAsString());
    }

    private ForgotPwPhoneActivity forgotPassword() {
        LoginPageActivity login = launch(LoginPageActivity.class, new Intent().putExtra("from", "signup"));
        login.findViewById(R.id.link_forgot_password).performClick();
        return follow(ForgotPwPhoneActivity.class);
    }

    /**
     * The user is stored with "+85291111111", but only the eight local digits are typed. Finding
     * that user proves the number gets its prefix before the lookup.
     */
    @Test
    public void forgottenPasswordByPhoneSignsInWithTheSmsCode() {
        JsonObject user = addUser("phone", "+85291111111", "password", "secret1", "role", "0");
        ForgotPwPhoneActivity forgot = forgotPassword();
        type(forgot, R.id.phone_number, "91111111");
        forgot.findViewById(R.id.btn_send).performClick();
        VerifyCodeActivity verify = follow(VerifyCodeActivity.class);
        enterCode(verify, backend.store.smsCodes.get("+85291111111"));
        EmployerMainActivity main = follow(EmployerMainActivity.class);
        // The main screen is started with newPW 1, and the helper's token becomes the saved token.
        // Before the password is changed, an FCM token is also sent for the user.
        assertEquals(1, main.getIntent().getIntExtra("newPW", 0));
        assertEquals(user.get("token").getAsString(), SharedPreferencesUtils.getToken(app));
        waitFor(() -> user.has("fcm_token"));
        chooseNewPassword(user);
    }

    @Test
    public void anUnknownPhoneOrAWrongCodeDoesNotSignIn() {
        ForgotPwPhoneActivity forgot = forgotPassword();
        type(forgot, R.id.phone_number, "93333333");
        forgot.findViewById(R.id.btn_send).performClick();
        // An unknown number is refused in the app's dialog with phone_not_exist, and no code
        // screen opens.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.window_info) != null);
        assertEquals(app.getString(R.string.phone_not_exist),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.window_info)).getText().toString());

        addUser("phone", "+85291111111", "role", "1");
        // Type 0 with the full number opens verification directly. The wrong code "1234" is
        // refused by a server toast, and no user is saved.
        VerifyCodeActivity verify = launch(VerifyCodeActivity.class, new Intent().putExtra("type", 0).putExtra("phone", "+85291111111"));
        enterCode(verify, "1234");
        waitFor(() -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(SharedPreferencesUtils.getUserFromSharedPreference(app));
    }

    /**
     * The email route shares the verification screen. A role "1" user lands on the helper's main
     * screen before the password is changed.
     */
    @Test
    public void forgottenPasswordByEmailSignsInWithTheCode() {
        JsonObject user = addUser("phone", "+85291111111", "email", "ann@example.com", "password", "secret1", "role", "1");
        forgotPassword().findViewById(R.id.goto_email).performClick();
        ForgotPwEmailActivity forgot = follow(ForgotPwEmailActivity.class);
        type(forgot, R.id.email, "ann@example.com");
        forgot.findViewById(R.id.btn_send).performClick();
        VerifyCodeActivity verify = follow(VerifyCodeActivity.class);
        enterCode(verify, backend.store.smsCodes.get("ann@example.com"));
        follow(HelperMainActivity.class);
        chooseNewPassword(user);
    }

    /** Opens the help dialog from the screen's "Need help?" menu item. */
    private static View help(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_need_help);
        return ShadowDialog.getLatestDialog().findViewById(R.id.whatsapp).getRootView();
    }

    /**
     * Each user is signed in on a fresh About Us screen. The receiver ids 9 and 3 are the values
     * this test expects for the two roles.
     */
    @Test
    public void helpOpensAChatWithSupportOrWhatsAppForGuests() {
        signIn(addUser("role", "0"));
        View dialog = help(launch(AboutUsActivity.class, new Intent()));
        assertEquals(app.getString(R.string.messages), ((TextView) dialog.findViewById(R.id.message_text)).getText().toString());
        dialog.findViewById(R.id.whatsapp).performClick();
        Intent chat = nextStarted(5000);
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(9, ((User) chat.getSerializableExtra("receiver")).getId());

        signIn(addUser("role", "1"));
        help(launch(AboutUsActivity.class, new Intent())).findViewById(R.id.whatsapp).performClick();
        assertEquals(3, ((User) nextStarted(5000).getSerializableExtra("receiver")).getId());

        // Signed in as this existing store user, help opens a whatsapp: link instead of a chat.
        signIn(backend.store.user(131959));
        help(launch(AboutUsActivity.class, new Intent())).findViewById(R.id.whatsapp).performClick();
        assertEquals("whatsapp", nextStarted(5000).getData().getScheme());
    }

    @Test
    public void helpLeadsToTheFaq() {
        // The help dialog can also be opened from the first sign-up screen, with no one signed in.
        launch(CreateAcc_1_Activity.class, new Intent()).findViewById(R.id.need_help).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.faq).performClick();
        FAQActivity faq = follow(FAQActivity.class);
        assertEquals(FAQActivity.faq_en, shadowOf((WebView) faq.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * The employer's main menu opens About Us and the helper's opens the terms. Each page must
     * load its class's English link constant.
     */
    @Test
    public void theMainScreensOptionsOpenAboutUsAndTheTerms() {
        signIn(addUser("role", "0"));
        shadowOf(launch(EmployerMainActivity.class, new Intent())).clickMenuItem(R.id.action_about_us);
        AboutUsActivity about = follow(AboutUsActivity.class);
        assertEquals(AboutUsActivity.aboutUsLink_EN, shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl());

        signIn(addUser("role", "1"));
        shadowOf(launch(HelperMainActivity.class, new Intent())).clickMenuItem(R.id.action_terms_and_conditions);
        TermsAndConditionsActivity terms = follow(TermsAndConditionsActivity.class);
        assertEquals(TermsAndConditionsActivity.tac, shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private AlertDialog updatePrompt(int level) {
        // The first entry of the seeded upgrade levels is changed before launch, so the main
        // screen's version check sees the given level.
        backend.store.seed.getAsJsonArray("upgrade_levels").get(0).getAsJsonObject().addProperty("upgrade_level", level);
        signIn(addUser("role", "1"));
        launch(HelperMainActivity.class, new Intent());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void anOptionalUpdateCanWaitAForcedOneOnlyOffersTheStore() {
        // Level 1 keeps the negative button, so the update can wait. The positive button opens the
        // store page for this package.
        AlertDialog optional = updatePrompt(1);
        assertEquals(View.VISIBLE, optional.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        optional.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.oblenix.oblenix", nextStarted(1000).getDataString());

        // Resetting clears the first prompt, so the wait below finds only the second one.
        ShadowAlertDialog.reset();
        AlertDialog forced = updatePrompt(2);
        // Level 2 hides the negative button, leaving only the update.
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }
}
