/*
 * Tests the referral code screens: showing and sharing one's own code, and entering someone else's
 * once. Users and referral records are seeded in the backend's store. Results from the input
 * screen are checked both in the store and in the saved user.
 */
package com.oblenix.oblenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Share my referral code and see whom I referred; enter someone's code, once, a wrong one
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralCodeTest extends AppHarness {

    /**
     * The seeded referral links the friend to the employer's code. The screen must show the code,
     * a count of "1" and the friend's username with a leading @.
     */
    @Test
    public void employerSeesTheCodeAndWhomItReferredAndSharesIt() {
        JsonObject employer = addUser("role", "0");
        JsonObject friend = addUser("role", "0", "username", "wong");
        JsonObject referral = new JsonObject();
        referral.addProperty("id", 1);
        referral.add("user_id", friend.get("id"));
        referral.add("referrer_id", employer.get("id"));
        referral.add("referral_code", employer.get("referral_code"));
        referral.addProperty("inserted_at", "2024-05-01 10:00");
        backend.store.referrals.add(referral);
        signIn(employer);

        EmployerMainActivity main = launch(EmployerMainActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.action_referral_code);
        MyReferralCodeActivity screen = follow(MyReferralCodeActivity.class);
        // A full second lets the code and the referral list load before the views are read.
        pass(1000);
        assertTrue(visibleTexts(screen).contains(employer.get("referral_code").getAsString()));
        assertEquals("1", ((TextView) screen.findViewById(R.id.referral_code_count)).getText().toString());
        assertTrue(visibleTexts(screen).contains("@wong"));

        screen.findViewById(R.id.fab_share).performClick();
        Intent share = nextStarted(1000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(screen.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        screen.findViewById(R.id.btn_info).performClick();
        // The info button opens the employer version of the referral help page.
        assertTrue(follow(WebViewActivity.class).getIntent().getStringExtra("url").endsWith("referral_code_employer.html"));
    }

    /**
     * Fills in the code, submits it and waits a second for the server's answer. The same screen is
     * returned so it can be submitted again.
     */
    private static InputReferralCodeActivity submit(InputReferralCodeActivity input, String code) {
        ((TextView) input.findViewById(R.id.edit_text_referral_code)).setText(code);
        input.findViewById(R.id.btn_submit).performClick();
        pass(1000);
        return input;
    }

    @Test
    public void helperEntersAFriendsCodeOnceAndTheScreenOffersNoSecond() {
        JsonObject friend = addUser("role", "1");
        JsonObject helper = addUser("role", "1");
        signIn(helper);
        MyReferralCodeActivity screen = launch(MyReferralCodeActivity.class, new Intent());
        screen.findViewById(R.id.fab_add_code).performClick();
        Intent asked = nextStarted(1000);
        // The intent that the add button started is launched by hand, and the friend's code is
        // submitted through it.
        InputReferralCodeActivity input = submit(launch(InputReferralCodeActivity.class, asked), friend.get("referral_code").getAsString());

        // Success closes the input screen with RESULT_OK. The helper is marked is_referred 1, and
        // the first stored referral names the friend as referrer.
        assertTrue(input.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals(1, helper.get("is_referred").getAsInt());
        assertEquals(friend.get("id"), backend.store.referrals.get(0).get("referrer_id"));
        // Passing the OK result back hides the add-code container. The saved user also holds
        // is_referred 1.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals(View.GONE, screen.findViewById(R.id.add_code_container).getVisibility());
        assertEquals(1, SharedPreferencesUtils.getUserFromSharedPreference(app).getIs_referred());

        // A screen opened afterwards hides the add button.
        MyReferralCodeActivity again = launch(MyReferralCodeActivity.class, new Intent());
        assertEquals(View.GONE, again.findViewById(R.id.fab_add_code).getVisibility());
        // Should an old screen still send one, the server refuses it.
        submit(launch(InputReferralCodeActivity.class, new Intent()), friend.get("referral_code").getAsString());
        // A second submit is still refused by the server with its own message.
        assertEquals("You have already entered a referral code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyOrWrongCodeIsRefused() {
        signIn(addUser("role", "0"));
        // Two spaces count as empty, so blank input is refused before any request, with
        // referral_cannot_empty.
        InputReferralCodeActivity input = submit(launch(InputReferralCodeActivity.class, new Intent()), "  ");
        assertEquals(input.getString(R.string.referral_cannot_empty), ShadowToast.getTextOfLatestToast());

        submit(input, "NOSUCHCODE");
        // An unknown code is refused by the server's message. The screen stays open, and no
        // referral is stored.
        assertEquals("This referral code doesn't exist", ShadowToast.getTextOfLatestToast());
        assertTrue(!input.isFinishing());
        assertTrue(backend.store.referrals.isEmpty());
    }

    @Test
    public void aStoredUserWithoutACodeIsAskedToLogInAgain() {
        JsonObject user = addUser("role", "1");
        // With referral_code removed, the screen shows a dialog; its positive button (button1)
        // closes the screen.
        user.remove("referral_code");
        signIn(user);
        MyReferralCodeActivity screen = launch(MyReferralCodeActivity.class, new Intent());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        pass(100);
        assertTrue(screen.isFinishing());
    }
}
