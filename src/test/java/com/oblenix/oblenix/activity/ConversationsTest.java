/*
 * Drives the chat screens against the in-process backend. Each test starts with a fresh employer
 * and helper, signs one of them in, and opens either the main screen's messages tab or a
 * ConversationActivity. It then acts through views, menu items and popups, and checks both the
 * texts on screen and the records the backend store holds. The helpers share the common steps: say
 * posts a message as the other party straight to the send-message API; chatWith and messagesTab
 * open screens and let them load; choose and confirm act on the latest dialog. Every helper that
 * acts on the app ends with pass, so the app's requests and posts finish before the next assertion
 * runs.
 */
package com.oblenix.oblenix.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.MyFirebaseMessagingService;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_employer.ViewForeignProfileActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.activity.for_foreign.ViewForeignJobItemActivity;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.view.PopupDialog;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Conversations with unread counts, chat (text, copy, photo, push), the other
 * party's profile or post, block, report, archive, connect requests; the
 * attachment rule per role and the dropped competitor names.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest extends AppHarness {
    private JsonObject employer, helper;

    @Before
    public void users() {
        employer = addUser("role", "0", "username", "emma");
        helper = addUser("role", "1", "username", "hana");
    }

    private static int id(JsonObject user) {
        // Reads the id the backend assigned in addUser. This throws if the JSON has no "id"
        // member.
        return user.get("id").getAsInt();
    }

    /** The other party's app sends a text, as the chat's SendMessageTask does. */
    private JSONObject say(JsonObject from, JsonObject to, String text) throws Exception {
        // The request body has the shape {data: {token, message: {sender_id, receiver_id,
        // content}}}. Because the sender's own token is used, the server treats the request as
        // coming from that user. The server's reply is returned, and the blocking test checks it
        // for an "error" member.
        JSONObject message = new JSONObject().put("sender_id", id(from)).put("receiver_id", id(to)).put("content", text);
        return HttpUtils.getJSONFromURL(app, ApiUrls.send_message, new JSONObject().put("data",
                new JSONObject().put("token", from.get("token").getAsString()).put("message", message)), false, "POST");
    }

    /** The main screen with its messages tab chosen and loaded. */
    private <T extends Activity> T messagesTab(Class<T> main) {
        T activity = launch(main, new Intent());
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_messages);
        pass(1000);
        return activity;
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers must let the list load first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The chat opened as a job post or profile opens it: with the other user as "receiver". */
    private ConversationActivity chatWith(JsonObject other) {
        Intent intent = new Intent(app, ConversationActivity.class);
        // Gson copies the backend's user JSON into the app's User model, field by field where the
        // names match. The chat reads the other party from this "receiver" extra.
        intent.putExtra("receiver", new com.google.gson.Gson().fromJson(other, com.oblenix.oblenix.model.User.class));
        ConversationActivity chat = launch(ConversationActivity.class, intent);
        pass(1000);
        return chat;
    }

    private void send(ConversationActivity chat, String text) {
        // The input bar's children are used by position throughout this class: 0 is the attach
        // button, 1 the text field, 2 the send button.
        ViewGroup input = (ViewGroup) chat.findViewById(R.id.input);
        ((EditText) input.getChildAt(1)).setText(text);
        input.getChildAt(2).performClick();
        pass(1000);
    }

    private void choose(int position) {
        // Acts on whichever dialog opened last, which must be a PopupDialog. The item is clicked
        // with a null view and the position doubling as the id.
        PopupDialog popup = (PopupDialog) ShadowDialog.getLatestDialog();
        popup.selectList.performItemClick(null, position, position);
        pass(1000);
    }

    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Used for the AlertDialog confirmations, for example after choosing block.
        pass(1000);
    }

    @Test
    public void unreadCountsShowAndClearWhenTheChatIsRead() throws Exception {
        // One message from the helper leaves the employer with one unread. The tab must show the
        // sender's username, the text and the count "1".
        say(helper, employer, "Hello, I saw your post");
        signIn(employer);
        EmployerMainActivity main = messagesTab(EmployerMainActivity.class);
        assertTrue(visibleTexts(main).containsAll(java.util.Arrays.asList("hana", "Hello, I saw your post", "1")));

        row(main, 1).performClick();
        // The chat is built with an ActivityController rather than launch, so that the test can
        // pause it below.
        org.robolectric.android.controller.ActivityController<ConversationActivity> chat =
                Robolectric.buildActivity(ConversationActivity.class, nextStarted(1000)).setup();
        pass(1000);
        assertTrue(visibleTexts(chat.get()).contains("Hello, I saw your post"));
        // After the pause and the tasks it starts have finished, the conversation's u2_unread
        // count in the store must be 0. The main list must no longer show "1".
        chat.pause();
        pass(1000);
        assertEquals(0, backend.store.conversations.get(1).get("u2_unread").getAsInt());
        assertFalse(visibleTexts(main).contains("1"));
    }

    @Test
    public void conversationsLoadOnAPhoneSetToArabic() throws Exception {
        say(helper, employer, "Hello, I saw your post");
        signIn(employer);
        java.util.Locale before = java.util.Locale.getDefault();
        // The default locale is global to the JVM, so it is restored in finally; otherwise the
        // following tests would run in Arabic.
        java.util.Locale.setDefault(new java.util.Locale("ar"));
        try {
            EmployerMainActivity main = messagesTab(EmployerMainActivity.class);
            waitFor(() -> visibleTexts(main).containsAll(java.util.Arrays.asList("hana", "Hello, I saw your post")));
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    public void textIsSentAndCanBeCopied() {
        signIn(employer);
        ConversationActivity chat = chatWith(helper);
        send(chat, "When can you start?");
        assertEquals("When can you start?", backend.store.messages.get(0).get("content").getAsString());
        send(chat, "And are you free on Monday?");
        assertTrue(visibleTexts(chat).contains("And are you free on Monday?"));

        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.messagesList);
        // Position 0 is long-clicked after two sends, and the clipboard gets the second text. So
        // the newest message sits at adapter position 0.
        messages.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // Item 0 of the message popup is the one that copies.
        choose(0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("And are you free on Monday?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void competitorNamesAreNotSent() {
        signIn(employer);
        ConversationActivity chat = chatWith(helper);
        send(chat, "Find me on HelperPlace instead");
        // The text never reaches the store, and the app shows the toast "Failed" instead.
        assertTrue(backend.store.messages.isEmpty());
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void employerSendsAPhotoToAnAgencyAndOpensIt() throws Exception {
        JsonObject agency = addUser("role", "3", "username", "Best Maids Agency");
        // The read permission is granted before the attach button is pressed, so picking the image
        // can go ahead.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        signIn(employer);
        say(agency, employer, "Here is our price list");
        ConversationActivity chat = chatWith(agency);
        ((ViewGroup) chat.findViewById(R.id.input)).getChildAt(0).performClick();

        File picture = new File(app.getCacheDir(), "contract.png");
        // A 40×30 PNG in the cache dir serves as the picked image. Its file Uri is what the result
        // below hands back.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        // The shadow keeps the for-result start, which is needed for receiveResult. nextStarted
        // takes the same start from the application's queue and checks that it is a chooser.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(1000).getAction());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Two messages are expected: the agency's greeting and then the photo.
        waitFor(() -> backend.store.messages.size() == 2);
        pass(1000);

        JsonObject photo = backend.store.messages.get(1);
        // Type 1 marks a photo message. The store must hold a file under the last path segment of
        // the message's photo URL.
        assertEquals(1, photo.get("type").getAsInt());
        String url = photo.get("photo").getAsString();
        assertTrue(backend.store.file(url.substring(url.lastIndexOf('/') + 1)) != null);
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.messagesList);
        // As in the copy test, position 0 is the newest message, here the photo. Tapping it opens
        // the viewer with that same URL.
        messages.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(url, follow(ImageViewerActivity.class).getIntent().getStringExtra("file_path"));
    }

    /** Who may attach photos: an employer with an agency or admin, a helper with an admin, agencies. */
    @Test
    public void attachmentButtonFollowsTheRoles() {
        JsonObject agency = addUser("role", "3");
        // The store's user 1 serves as the admin.
        JsonObject admin = backend.store.user(1);
        // Each row reads {signed-in user, other party, whether the attach button shows}. For
        // example, a helper writing to the admin sees it, and a helper writing to an employer does
        // not.
        Object[][] cases = {{employer, helper, false}, {employer, agency, true}, {employer, admin, true},
                {helper, employer, false}, {helper, admin, true}, {agency, employer, true}};
        for (Object[] c : cases) {
            // signIn overwrites the stored user, so each case opens its chat as a different user.
            signIn((JsonObject) c[0]);
            ConversationActivity chat = chatWith((JsonObject) c[1]);
            boolean shown = ((ViewGroup) chat.findViewById(R.id.input)).getChildAt(0).getVisibility() == View.VISIBLE;
            // The failure message is built from both users' JSON, so a failing row shows which
            // pair it was.
            assertEquals("" + c[0] + " to " + c[1], c[2], shown);
        }
    }

    @Test
    public void aPushedMessageShowsInTheOpenChatAtOnce() throws Exception {
        signIn(employer);
        say(helper, employer, "Good morning");
        ConversationActivity chat = chatWith(helper);
        // This second message is sent after the chat has loaded, so only the push can bring it
        // onto the screen.
        say(helper, employer, "Are you there?");

        Map<String, String> push = new HashMap<>();
        // The payload goes in as a JSON string under "data", which is what the service reads. It
        // carries the action "Message", the sender's username, and the content with type 0 and an
        // empty photo.
        push.put("data", new JSONObject().put("action", "Message").put("related_id", 1).put("username", "hana")
                .put("content", "Are you there?").put("type", 0).put("photo", "").toString());
        // onMessageReceived is called directly on a created service, without going through
        // startCommand.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        pass(500);
        assertTrue(visibleTexts(chat).contains("Are you there?"));
    }

    @Test
    public void viewOpensTheHelpersProfileOrTheEmployersPost() throws Exception {
        signIn(employer);
        ConversationActivity chat = chatWith(helper);
        // The employer's View opens the helper's profile with the helper's id as user_id.
        shadowOf(chat).clickMenuItem(R.id.action_view);
        Intent profile = nextStarted(1000);
        assertEquals(ViewForeignProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(helper), profile.getIntExtra("user_id", -1));

        signIn(helper);
        chat = chatWith(employer);
        // The helper's View opens the employer's post instead. It passes the employer's id as
        // user_id and sets from_conversation.
        shadowOf(chat).clickMenuItem(R.id.action_view);
        Intent post = nextStarted(1000);
        assertEquals(ViewForeignJobItemActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(id(employer), post.getIntExtra("user_id", -1));
        assertTrue(post.getBooleanExtra("from_conversation", false));

        // An agency's View on another agency shows that agency's page (an employer's menu has none).
        JsonObject sunrise = addUser("role", "3"), agencyProfile = new JsonObject();
        // The agency page is read from agencyProfiles, keyed by the agency's user id. The
        // signed-in user is a second agency.
        agencyProfile.addProperty("name", "Sunrise Agency");
        backend.store.agencyProfiles.put(id(sunrise), agencyProfile);
        signIn(addUser("role", "3"));
        shadowOf(chatWith(sunrise)).clickMenuItem(R.id.action_view);
        ViewForeignProfileActivity page = follow(ViewForeignProfileActivity.class);
        waitFor(() -> visibleTexts(page).contains("Sunrise Agency"));
    }

    @Test
    public void blockingClosesTheChatAndStopsMessages() throws Exception {
        say(employer, helper, "Hi");
        signIn(helper);
        ConversationActivity chat = chatWith(employer);
        // In the info popup, item 1 is block and item 0 is report; both are then confirmed or
        // followed.
        shadowOf(chat).clickMenuItem(R.id.action_info);
        choose(1);
        confirm();
        assertEquals(chat.getString(R.string.user_blocked), ShadowToast.getTextOfLatestToast());
        // After blocking, the chat finishes itself and the store records the employer as the
        // block's target. The employer's next message then gets an error back from the server.
        assertTrue(chat.isFinishing());
        assertEquals(id(employer), backend.store.blocks.get(0).get("target_user_id").getAsInt());
        assertTrue(say(employer, helper, "Hello?").has("error"));
    }

    @Test
    public void reportingAUserFromTheChatSendsTheReason() {
        signIn(helper);
        ConversationActivity chat = chatWith(employer);
        shadowOf(chat).clickMenuItem(R.id.action_info);
        choose(0);
        ContentReportActivity report = follow(ContentReportActivity.class);
        ((ListView) report.findViewById(R.id.list_view_select_reason)).performItemClick(null, 1, 1);
        confirm();
        assertEquals(report.getString(R.string.your_report_is_sent), ShadowToast.getTextOfLatestToast());
        JsonObject sent = backend.store.contentReports.get(0);
        // A report on a user is stored with content_type "0" and the user's id as related_res_id,
        // both as strings.
        assertEquals("0", sent.get("content_type").getAsString());
        assertEquals("" + id(employer), sent.get("related_res_id").getAsString());
        assertEquals(report.getResources().getStringArray(R.array.content_report_reasons)[1], sent.get("report_desc").getAsString());
    }

    @Test
    public void archiveAndUnarchiveAConversation() throws Exception {
        say(employer, helper, "Are you still looking?");
        signIn(helper);
        HelperMainActivity main = messagesTab(HelperMainActivity.class);
        // The helper is the one archiving, so archived_by holds the helper's id. The helper's list
        // then hides the conversation.
        row(main, 0).performLongClick();
        choose(0);
        assertEquals("Archived", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.store.conversations.get(1).getAsJsonArray("archived_by").contains(new JsonPrimitive(id(helper))));
        assertFalse(visibleTexts(main).contains("Are you still looking?"));

        shadowOf(main).clickMenuItem(R.id.action_archive);
        // The main screen's archive menu item opens the archived list. There, item 0 of the
        // long-press popup unarchives, which empties archived_by.
        ConversationArchivedListActivity archived = follow(ConversationArchivedListActivity.class);
        pass(1000);
        assertTrue(visibleTexts(archived).contains("Are you still looking?"));
        row(archived, 0).performLongClick();
        choose(0);
        assertEquals("Unarchived", ShadowToast.getTextOfLatestToast());
        assertEquals(0, backend.store.conversations.get(1).getAsJsonArray("archived_by").size());
    }

    private void request(JsonObject from, String greeting) {
        JsonObject request = new JsonObject();
        // Ids run 1, 2, … in the order the requests are added, and they double as the map keys.
        // Status 0 is a new request; every request here is addressed to the test's employer.
        int requestId = backend.store.connectRequests.size() + 1;
        request.addProperty("id", requestId);
        request.addProperty("user_id", id(from));
        request.addProperty("employer_id", id(employer));
        request.addProperty("greeting_message", greeting);
        request.addProperty("status", 0);
        backend.store.connectRequests.put(requestId, request);
    }

    /** Requests are made by the helper's "Request to connect" on a job post. */
    @Test
    public void employerAcceptsAndDeclinesConnectRequests() {
        request(helper, "I can cook and look after children");
        request(addUser("role", "1", "username", "sari"), "I have five years of experience");
        signIn(employer);
        EmployerMainActivity main = messagesTab(EmployerMainActivity.class);
        waitFor(() -> visibleTexts(main).containsAll(java.util.Arrays.asList("hana", "sari")));

        main.findViewById(R.id.more_requesters).performClick();
        AllRequestsActivity all = follow(AllRequestsActivity.class);
        pass(1000);
        assertTrue(visibleTexts(all).contains("I can cook and look after children"));
        RecyclerView list = (RecyclerView) all.findViewById(R.id.new_recycler_view);
        // Row 1 is accepted, and request 1 (the first requester's) becomes status 1. Row 0 is
        // declined, and request 2 becomes status 2. So the list shows the newest request first.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_accept).performClick();
        pass(1000);
        assertEquals(1, backend.store.connectRequests.get(1).get("status").getAsInt());
        assertEquals(all.getString(R.string.request_accepted, "hana"), ShadowToast.getTextOfLatestToast());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_decline).performClick();
        pass(1000);
        assertEquals(2, backend.store.connectRequests.get(2).get("status").getAsInt());
        // A declined requester's row leaves the list.
        assertFalse(visibleTexts(all).contains("sari"));
    }
}
