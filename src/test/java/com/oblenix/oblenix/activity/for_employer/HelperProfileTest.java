/*
 * Tests the employer's view of a helper profile. open() builds a ForeignUserWithProfile from the
 * store's profileView JSON and launches the profile screen with it as the "profile" extra, the way
 * a list does. The first test fills profile fields, clicks each section button in turn and checks
 * the screen each one starts. The second seeds an agency-owned profile, sends its photo and
 * reference to the agency from the chat, then signs in as the agency and checks its messages tab.
 */
package com.oblenix.oblenix.activity.for_employer;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ConversationActivity;
import com.oblenix.oblenix.activity.PlayVideoActivity;
import com.oblenix.oblenix.activity.ViewSkillsActivity;
import com.oblenix.oblenix.activity.WorkExperiencesActivity;
import com.oblenix.oblenix.activity.for_foreign.EducationAndCertificateActivity;
import com.oblenix.oblenix.activity.for_foreign.FamilyBackgroundActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperBasicInfoActivity;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.ForeignUserWithProfile;
import com.oblenix.oblenix.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * View a helper's profile and its sections, ask an agency about one of its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperProfileTest extends AppHarness {

    /** The profile screen as a list opens it: the listed profile with its user. */
    private ViewForeignProfileActivity open(JsonObject profile) {
        // The same JSON is read twice by Gson: whole into ForeignProfile, and its "user" member
        // into User.
        JsonObject view = backend.store.profileView(profile);
        ForeignUserWithProfile item = new ForeignUserWithProfile(new Gson().fromJson(view, ForeignProfile.class),
                new Gson().fromJson(view.get("user"), User.class));
        return launch(ViewForeignProfileActivity.class, new Intent().putExtra("profile", item));
    }

    @Test
    public void theSectionsOfAHelpersProfileOpenReadOnly() {
        signIn(addUser("role", "0"));
        JsonObject helper = addUser("role", "1");
        // The fields added to this stored profile before open() are the ones the section screens
        // are expected to show.
        JsonObject profile = backend.store.foreignProfileOf(helper.get("id").getAsInt());
        for (String[] field : new String[][]{{"place_of_birth", "Cebu"}, {"spouse_name", "Ben"},
                {"skill_tags", "Cooking;Ironing"}, {"video_url", "http://videos.example/ann.mp4"}}) {
            profile.addProperty(field[0], field[1]);
        }
        // academic_cert_doc is a nested object, and its name is the text the education screen must
        // list.
        profile.add("academic_cert_doc", new JsonParser().parse("{\"id\": 1, \"name\": \"High school diploma\"}"));
        ViewForeignProfileActivity screen = open(profile);

        screen.findViewById(R.id.btn_basic_info).performClick();
        assertTrue(visibleTexts(follow(HelperBasicInfoActivity.class)).contains("Cebu"));
        screen.findViewById(R.id.btn_family_bg).performClick();
        assertTrue(visibleTexts(follow(FamilyBackgroundActivity.class)).contains("Ben"));
        screen.findViewById(R.id.btn_edu_and_cert).performClick();
        assertTrue(visibleTexts(follow(EducationAndCertificateActivity.class)).contains("High school diploma"));
        screen.findViewById(R.id.btn_skills).performClick();
        assertTrue(visibleTexts(follow(ViewSkillsActivity.class)).contains("Ironing"));
        screen.findViewById(R.id.btn_video).performClick();
        // The video button's started intent is only inspected for its "url" extra, not followed.
        assertEquals("http://videos.example/ann.mp4", nextStarted(5000).getStringExtra("url"));

        // The work history opens a viewing session of the profile, kept by the server.
        screen.findViewById(R.id.btn_work_experiences).performClick();
        follow(WorkExperiencesActivity.class);
        // Sessions are created asynchronously, so the test polls until exactly one exists.
        waitFor(() -> backend.store.profileSessions.size() == 1);
        // The first session is stored under key 1 and records the viewed profile's id as
        // helper_profile_id.
        assertEquals(profile.get("id"), backend.store.profileSessions.get(1).get("helper_profile_id"));
    }

    @Test
    public void askingAnAgencySendsItsHelpersPhotoAndReference() {
        signIn(addUser("role", "0"));
        JsonObject agency = addUser("role", "3", "username", "Sunrise Agency");
        JsonObject profile = new JsonObject();
        // Built by hand rather than through foreignProfileOf, so the profile's owner is the agency
        // user; the id uses the map size plus one.
        profile.addProperty("id", backend.store.foreignProfiles.size() + 1);
        profile.addProperty("user_id", agency.get("id").getAsInt());
        profile.addProperty("reference_no", "SR-101");
        profile.addProperty("photo_1", "http://photos.example/sr101.jpg");
        backend.store.foreignProfiles.put(profile.get("id").getAsInt(), profile);

        ViewForeignProfileActivity screen = open(profile);
        assertTrue(visibleTexts(screen).contains("SR-101"));
        screen.findViewById(R.id.btn_message).performClick();
        ConversationActivity chat = follow(ConversationActivity.class);
        // The chat receives the profile's reference_no as "ref_no" and its photo_1 as "avatar".
        assertEquals("SR-101", chat.getIntent().getStringExtra("ref_no"));
        assertEquals("http://photos.example/sr101.jpg", chat.getIntent().getStringExtra("avatar"));
        Dialog asked = null;
        // Every shown dialog is scanned because the question need not be the latest one. If none
        // matches, asked stays null and the click below throws.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView info = (TextView) dialog.findViewById(R.id.window_info);
            if (info != null && chat.getString(R.string.send_to_agency_question).equals(info.getText().toString())) {
                asked = dialog;
            }
        }

        // Yes: the photo, then the reference number, in one conversation with the agency.
        asked.findViewById(R.id.window_btn_yes).performClick();
        // Two messages are expected: the photo first, then the reference number.
        waitFor(() -> backend.store.messages.size() == 2);
        // Gives the chat screen time to show both messages before its list is counted.
        pass(1000);
        JsonObject photo = backend.store.messages.get(0), reference = backend.store.messages.get(1);
        assertEquals("http://photos.example/sr101.jpg", photo.get("photo").getAsString());
        assertEquals("SR-101", reference.get("content").getAsString());
        assertEquals(agency.get("id"), photo.get("receiver_id"));
        // Both messages must share one conversation id, so the agency sees them together.
        assertEquals(photo.get("conversation_id"), reference.get("conversation_id"));
        assertEquals(2, ((RecyclerView) chat.findViewById(R.id.messagesList)).getAdapter().getItemCount());
        assertTrue(visibleTexts(chat).contains("SR-101"));

        // The agency finds them in its messages tab.
        signIn(agency);
        EmployerMainActivity main = launch(EmployerMainActivity.class, new Intent());
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_messages);
        pass(1000);
        assertTrue(visibleTexts(main).contains("SR-101"));
    }
}
