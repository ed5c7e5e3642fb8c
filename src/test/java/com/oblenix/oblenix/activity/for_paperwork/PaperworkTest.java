/*
 * Drives the employer's paperwork screens end to end against the harness backend, checking both
 * the shown texts and the backend store's paperwork and payments maps. Orders are either placed
 * through a chain of screens (profile or intro, nationality, service, extras, confirm) or posted
 * directly by submitOrder, then reopened from rows of the paperwork page. handBack delivers each
 * finished screen's result by hand to the screen that started it, innermost first. Every test
 * signs a user in before opening any screen, and the first stored order is read back under key 1.
 */
package com.oblenix.oblenix.activity.for_paperwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ConversationActivity;
import com.oblenix.oblenix.activity.WelcomeActivity;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_employer.PaperworkFragment;
import com.oblenix.oblenix.activity.for_employer.ViewForeignProfileActivity;
import com.oblenix.oblenix.activity.for_foreign.AgencyServicePackageActivity;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.ForeignUserWithProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hire an agency helper, order direct-hire paperwork, see services and prices,
 * track my orders; the total and the Pay button's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PaperworkTest extends AppHarness {

    /** Submits a direct-hire order as the signed-in user, the way ConfirmOrderActivity does. */
    public static JSONObject submitOrder(Context context, int coreServiceId, int... extraIds) throws Exception {
        // The extra ids keep their argument order in the array; with none given the request still
        // carries an empty extra_service_ids array, as in the single-id calls of
        // payIsOfferedOnlyForASubmittedOrder.
        JSONArray extras = new JSONArray();
        for (int id : extraIds) extras.put(id);
        JSONObject data = new JSONObject().put("core_service_id", coreServiceId).put("extra_service_ids", extras);
        // Callers here ignore the returned response and check the order through the backend store
        // or the paperwork page instead.
        return HttpUtils.getJSONFromURL(context, "https://api.example/api/employer_submit_paperwork_application_from_apps",
                new JSONObject().put("data", data), true, "POST");
    }

    /** The paperwork page: Explore's third tab on the employer's main screen, chosen as a user would. */
    private static View paperworkPage() {
        // Each call launches a fresh main screen, so a page returned by one call is not the page a
        // later call returns.
        EmployerMainActivity main = launch(EmployerMainActivity.class, new Intent());
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(2).select();
        // Only the first PaperworkFragment among the attached fragments is taken; if selecting the
        // tab attached none, Optional.get throws NoSuchElementException and the test fails here.
        return main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PaperworkFragment).findFirst().get().getView();
    }

    /** My contract renewal order, opened from the first row of the paperwork page. */
    private ConfirmOrderActivity openMyOrder() throws Exception {
        // Signs in a new user with role "0" and gives them one order, core service 2 with extra
        // 12; myOrderIsListedAndOpens expects this row to read as a contract renewal totalling HK$
        // 3000.
        signIn(addUser("role", "0"));
        submitOrder(app, 2, 12);
        // Row 0 is that single order, so clicking it opens the order screen the caller inspects.
        row(paperworkPage(), 0).performClick();
        return follow(ConfirmOrderActivity.class);
    }

    /** The finished screen's result reaches the screen that started it, as the system hands it back. */
    private static void handBack(Activity finished, Activity caller) {
        // Waiting first matters, because the result code and intent are read from the finished
        // screen and are only final once it is finishing.
        waitFor(finished::isFinishing);
        // The finished screen's own starting intent is passed as the request, so the caller
        // receives the result as the answer to the request it made.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * Clicks the checkbox in the given shown row of the given holder, just as a user tick would; a
     * row index past the holder's children makes getChildAt return null and the lookup throw.
     */
    private static void tick(Activity a, int holder, int row) {
        ((ViewGroup) a.findViewById(holder)).getChildAt(row).findViewById(R.id.checkbox).performClick();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window, so the id must be unique on screen for the expected view to be
     * the one found.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Indexes the RecyclerView's attached child views, not adapter positions, so only rows already
     * laid out can be reached; the wait holds until the list is shown with more than i of them.
     */
    private static View row(View page, int i) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerView);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > i);
        return list.getChildAt(i);
    }

    @Test
    public void agencyHelperIsHiredWithExtrasAndTheOrderShown() {
        signIn(addUser("role", "0"));
        JsonObject agency = addUser("role", "3", "username", "Sunrise Agency");
        JsonObject profile = new JsonObject();
        // The next key is one past the current size, which is free as long as the store's profile
        // keys run from 1 without gaps.
        int profileId = backend.store.foreignProfiles.size() + 1;
        profile.addProperty("id", profileId);
        profile.add("user_id", agency.get("id"));
        profile.addProperty("nationality", "Filipino");
        profile.addProperty("reference_no", "SA-001");
        profile.addProperty("a_service_price", 6000);
        profile.addProperty("a_price_currency", "HK");
        profile.addProperty("a_service_content", "Visa, insurance and a medical check");
        backend.store.foreignProfiles.put(profileId, profile);
        Gson gson = new Gson();
        // The screen gets the same JSON the store holds, converted through Gson, so the profile it
        // shows matches the one the backend answers for.
        ForeignUserWithProfile item = new ForeignUserWithProfile(gson.fromJson(profile, ForeignProfile.class),
                gson.fromJson(agency, User.class));

        launch(ViewForeignProfileActivity.class, new Intent().putExtra("profile", item))
                .findViewById(R.id.btn_service_package).performClick();
        // Each follow picks up the screen the last click started; the chain runs profile, service
        // package, extras, confirm.
        AgencyServicePackageActivity pkg = follow(AgencyServicePackageActivity.class);
        assertTrue(visibleTexts(pkg).contains("Visa, insurance and a medical check"));
        pkg.findViewById(R.id.btn_hire).performClick();
        ChooseExtraServiceActivity extras = follow(ChooseExtraServiceActivity.class);
        // Ticks the first row of both the extra choices and the special offers, so the order
        // carries two extras on top of the package.
        tick(extras, R.id.extra_choices_holder, 0);
        tick(extras, R.id.special_offers_holder, 0);
        extras.findViewById(R.id.btn_next).performClick();
        ConfirmOrderActivity confirm = follow(ConfirmOrderActivity.class);
        assertEquals("HK$ 7800", text(confirm, R.id.total_amount));
        confirm.findViewById(R.id.btn_confirm).performClick();
        // Results travel back innermost first, confirm to extras and then extras to the package
        // screen, because each wait for finishing only ends once that screen has had the later
        // one's answer.
        handBack(confirm, extras);
        handBack(extras, pkg);

        // After the chain is handed back, a new order screen is started for the stored order, and
        // it shows the premium service label.
        ConfirmOrderActivity order = follow(ConfirmOrderActivity.class);
        assertTrue(visibleTexts(order).contains(order.getString(R.string.premium_service)));
        assertEquals("HK$ 7800", text(order, R.id.total_amount));
        // Key 1 is this test's only order, and it must name the agency whose package was hired.
        JsonObject stored = backend.store.paperwork.get(1);
        assertEquals("P00001", stored.get("application_no").getAsString());
        assertEquals(agency.get("id"), stored.get("agency_id"));

        order.findViewById(R.id.btn_message_agency).performClick();
        // The message button starts the chat, and the chat's receiver extra must be the agency
        // user.
        Intent chat = nextStarted(5000);
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(agency.get("id").getAsInt(), ((User) chat.getSerializableExtra("receiver")).getId());
    }

    @Test
    public void directHirePaperworkForAHelperFromTheChatIsOrderedAndShown() {
        signIn(addUser("role", "0"));
        JsonObject helper = addUser("role", "1");
        // The helper's id travels as the user_id extra, and the test later expects the stored
        // order's user to be that helper.
        PaperworkIntroActivity intro = launch(PaperworkIntroActivity.class,
                new Intent().putExtra("user_id", helper.get("id").getAsInt()));
        intro.findViewById(R.id.btn_submit_application).performClick();
        ChooseNationalityActivity nationality = follow(ChooseNationalityActivity.class);
        nationality.findViewById(R.id.btn_fili).performClick();
        ChooseServiceActivity service = follow(ChooseServiceActivity.class);
        // Clicks the first service of the list, which the stored order must carry as core service
        // 1.
        shadowOf((ListView) service.findViewById(R.id.list_view)).performItemClick(0);
        ChooseExtraServiceActivity extras = follow(ChooseExtraServiceActivity.class);
        // Two ticks again, matching the two extra services expected in the stored order.
        tick(extras, R.id.extra_choices_holder, 0);
        tick(extras, R.id.special_offers_holder, 0);
        extras.findViewById(R.id.btn_next).performClick();
        ConfirmOrderActivity confirm = follow(ConfirmOrderActivity.class);
        assertEquals("HK$ 6600", text(confirm, R.id.total_amount));
        confirm.findViewById(R.id.btn_confirm).performClick();
        // Four screens were stacked above the intro, so four results go back, innermost first.
        handBack(confirm, extras);
        handBack(extras, service);
        handBack(service, nationality);
        handBack(nationality, intro);

        ConfirmOrderActivity order = follow(ConfirmOrderActivity.class);
        assertEquals("HK$ 6600", text(order, R.id.total_amount));
        // The pay button is shown for this just-submitted order.
        assertEquals(View.VISIBLE, order.findViewById(R.id.payment_btn).getVisibility());
        JsonObject stored = backend.store.paperwork.get(1);
        assertEquals(1, stored.get("core_service_id").getAsInt());
        assertEquals(helper.get("id"), stored.getAsJsonObject("user").get("id"));
        assertEquals(2, stored.getAsJsonArray("extra_services").size());
    }

    @Test
    public void guestSeesServicesAndPricesButMustSignUpToSubmit() {
        signIn(backend.store.user(131958));
        View page = paperworkPage();
        // For this signed-in user, Next on the paperwork page opens the welcome screen instead of
        // the order chain, while the service and price path below still opens.
        page.findViewById(R.id.btn_next).performClick();
        assertEquals(WelcomeActivity.class.getName(), nextStarted(5000).getComponent().getClassName());

        page.findViewById(R.id.btn_view_service_and_price).performClick();
        ChooseNationalityActivity nationality = follow(ChooseNationalityActivity.class);
        nationality.findViewById(R.id.btn_indo).performClick();
        ChooseServiceActivity service = follow(ChooseServiceActivity.class);
        ListView list = (ListView) service.findViewById(R.id.list_view);
        // Builds the first row straight from the adapter, so its name and price can be read
        // without the list being laid out.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("New contract, helper overseas", text(first, R.id.name));
        assertEquals("HK$ 5200", text(first, R.id.price));
        shadowOf(list).performItemClick(0);
        ChooseExtraServiceActivity extras = follow(ChooseExtraServiceActivity.class);
        assertTrue(visibleTexts(extras).contains("Helper insurance"));
        // The extra rows show no checkbox here, so nothing can be ticked.
        assertEquals(View.GONE, ((ViewGroup) extras.findViewById(R.id.extra_choices_holder)).getChildAt(0)
                .findViewById(R.id.checkbox).getVisibility());
        // Next here only walks back: results go to the service and nationality screens, the
        // nationality screen ends up finishing, and no order is stored.
        extras.findViewById(R.id.btn_next).performClick();
        handBack(extras, service);
        handBack(service, nationality);
        assertTrue(nationality.isFinishing());
        assertTrue(backend.store.paperwork.isEmpty());
    }

    @Test
    public void myOrderIsListedAndOpens() throws Exception {
        signIn(addUser("role", "0"));
        submitOrder(app, 2, 12);
        View row = row(paperworkPage(), 0);
        assertEquals("R00001", text(row, R.id.application_id));
        assertEquals("Service: Contract renewal", text(row, R.id.contract_type));
        assertEquals("Paid: -", text(row, R.id.paid_at));
        row.performClick();
        assertEquals("HK$ 3000", text(follow(ConfirmOrderActivity.class), R.id.total_amount));
    }

    @Test
    public void anUnpaidAnswerLeavesTheOrderUnpaidWithItsPayBox() throws Exception {
        ConfirmOrderActivity order = openMyOrder();
        order.findViewById(R.id.payment_btn).performClick();
        // The client token has come back once its progress dialog closes; PayPal then answers.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The pass gives the payment answer time to arrive before the checks.
        pass(500);
        // An answer that does not pay keeps the payment methods box visible, adds no payment, and
        // leaves the status submitted.
        assertEquals(View.VISIBLE, order.findViewById(R.id.payment_methods_container).getVisibility());
        assertTrue(backend.store.payments.isEmpty());
        assertEquals("submitted", backend.store.paperwork.get(1).get("status").getAsString());
    }

    @Test
    public void messagePaperworkOpensTheChatWithTheDesk() throws Exception {
        // On an opened order the confirm button starts a chat, whose receiver must be the user
        // with id 5.
        openMyOrder().findViewById(R.id.btn_confirm).performClick();
        Intent chat = nextStarted(5000);
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(5, ((User) chat.getSerializableExtra("receiver")).getId());
    }

    @Test
    public void payIsOfferedOnlyForASubmittedOrder() throws Exception {
        signIn(addUser("role", "0"));
        // Two orders, core services 1 and 3 with no extras, are stored under keys 1 and 2.
        submitOrder(app, 1);
        submitOrder(app, 3);
        // The paperwork desk moves the first order on.
        backend.store.paperwork.get(1).addProperty("status", "visa_ready");
        View page = paperworkPage();

        // Row 0 is expected to be the second, still submitted order and row 1 the moved one, so
        // the page lists the newer order first.
        row(page, 0).performClick();
        ConfirmOrderActivity submitted = follow(ConfirmOrderActivity.class);
        assertEquals(View.VISIBLE, submitted.findViewById(R.id.payment_btn).getVisibility());
        row(page, 1).performClick();
        ConfirmOrderActivity moved = follow(ConfirmOrderActivity.class);
        // For an order past submitted, the whole payment box is gone, not just the button.
        assertEquals(View.GONE, moved.findViewById(R.id.payment_methods_container).getVisibility());
    }
}
