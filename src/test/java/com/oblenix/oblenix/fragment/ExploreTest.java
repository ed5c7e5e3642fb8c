/*
 * Exercises the employer's Explore screens: which helpers a hiring location lists, how picking
 * another location reloads them, and how the search screen's filters and username box narrow the
 * results. Each test seeds helpers in the backend store through helper, signs in a new user with
 * role "0" and launches the main screen, then waits for names to appear among the visible texts.
 * Results from pickers are handed back by hand with receiveResult; for the search filters the
 * picker is not even driven, only its answer is built.
 */
package com.oblenix.oblenix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.SelectCountryWithRadioActivity;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_employer.EmployerSuperSearchActivity;
import com.oblenix.oblenix.activity.for_employer.EmployerSuperSearchResultActivity;
import com.oblenix.oblenix.activity.for_employer.ViewForeignProfileActivity;
import com.oblenix.oblenix.model.ForeignUserWithProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Change the hiring location, browse the helpers of a location, search helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest extends AppHarness {

    /** A helper looking for work, with the given profile fields. */
    private JsonObject helper(String username, String... fields) {
        // Returns the helper's profile, not the user; fields come as name, value pairs, so an odd
        // count makes fields[i + 1] throw, and every value is stored as a string, such as
        // contract_status "1".
        JsonObject user = addUser("role", "1", "username", username);
        JsonObject profile = backend.store.foreignProfileOf(user.get("id").getAsInt());
        profile.addProperty("is_looking_for_employer", 1);
        for (int i = 0; i < fields.length; i += 2) {
            profile.addProperty(fields[i], fields[i + 1]);
        }
        return profile;
    }

    /** The view showing this text, searched from the root given. */
    public static View withText(View view, String text) {
        // Depth-first search in child order: the first TextView whose whole text equals the given
        // string wins, and null means no such view is in the tree.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the card holding the text, as a user would. */
    public static void tapCardWith(Activity activity, String text) {
        // The text must be on screen, or view is null here and the climb below throws.
        View view = withText(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private EmployerMainActivity employerMain() {
        signIn(addUser("role", "0"));
        return launch(EmployerMainActivity.class, new Intent());
    }

    @Test
    public void helpersOfTheLocationAreListedAndOpenTheirProfile() {
        helper("ann", "nationality", "Filipino");
        helper("bea", "dest_countries", "Singapore");
        EmployerMainActivity main = employerMain();
        // ann, who has no destination set, is listed, while bea, sent only to Singapore, is not.
        waitFor(() -> visibleTexts(main).contains("ann"));
        assertFalse(visibleTexts(main).contains("bea"));
        tapCardWith(main, "ann");
        ViewForeignProfileActivity profile = follow(ViewForeignProfileActivity.class);
        assertEquals("ann", ((ForeignUserWithProfile) profile.getIntent().getSerializableExtra("profile")).getUser().getUsername());
    }

    @Test
    public void aNewHiringLocationReloadsTheHelpersAndOutsideHongKongLeavesOnlyThem() {
        helper("bea", "dest_countries", "Singapore");
        helper("cat", "dest_countries", "Hong Kong");
        EmployerMainActivity main = employerMain();
        waitFor(() -> visibleTexts(main).contains("cat"));
        main.toolbar.findViewById(R.id.location_based_container).performClick();
        SelectCountryWithRadioActivity picker = follow(SelectCountryWithRadioActivity.class);
        ListView countries = (ListView) picker.findViewById(R.id.list_view_select_region);
        for (int i = 0; i < countries.getCount(); i++) {
            // Clicks every row whose label contains Singapore; the picker's result is then handed
            // to the main screen by hand with RESULT_OK.
            if (countries.getItemAtPosition(i).toString().contains("Singapore")) {
                countries.performItemClick(null, i, i);
            }
        }
        shadowOf(main).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // cat, sent to Hong Kong, was listed before and must drop out once bea appears.
        waitFor(() -> visibleTexts(main).contains("bea"));
        assertFalse(visibleTexts(main).contains("cat"));
        assertEquals("Singapore", ((TextView) main.toolbar.findViewById(R.id.country)).getText().toString());
        // Besides reloading, the new location hides the tab layout and returns the pager to its
        // first page.
        assertEquals(View.GONE, main.findViewById(R.id.tablayout).getVisibility());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }

    private EmployerSuperSearchActivity openSearch() {
        EmployerMainActivity main = employerMain();
        pass(500);
        shadowOf(main).clickMenuItem(R.id.action_search);
        return follow(EmployerSuperSearchActivity.class);
    }

    @Test
    public void theChosenFiltersNarrowTheHelpersFound() {
        helper("ann", "nationality", "Filipino", "contract_status", "1");
        helper("bea", "nationality", "Indonesian", "contract_status", "1");
        helper("cat", "nationality", "Filipino", "contract_status", "3");
        EmployerSuperSearchActivity search = openSearch();
        search.findViewById(R.id.btn_nationality).performClick();
        // The nationality picker is answered without being driven: the intent it was started with
        // is paired with a result naming Filipino.
        shadowOf(search).receiveResult(nextStarted(5000), Activity.RESULT_OK,
                new Intent().putExtra("selectedItems", new String[]{"Filipino"}));
        search.findViewById(R.id.btn_contract_status).performClick();
        // The contract status answer carries both the label and its id. ann and cat are both
        // Filipino, but only ann's contract_status "1" equals the id sent, so cat with "3" is left
        // out, as is Indonesian bea.
        shadowOf(search).receiveResult(nextStarted(5000), Activity.RESULT_OK, new Intent()
                .putExtra("selectedItems", new String[]{"Terminated"}).putExtra("selectedId", new String[]{"1"}));
        search.findViewById(R.id.btn_search).performClick();
        EmployerSuperSearchResultActivity result = follow(EmployerSuperSearchResultActivity.class);
        waitFor(() -> visibleTexts(result).contains("ann"));
        assertFalse(visibleTexts(result).contains("bea"));
        assertFalse(visibleTexts(result).contains("cat"));
    }

    @Test
    public void aUsernameThatMatchesNobodySaysSo() {
        helper("ann");
        EmployerSuperSearchActivity search = openSearch();
        ((EditText) search.findViewById(R.id.search_text)).setText("zoe");
        search.findViewById(R.id.btn_search).performClick();
        EmployerSuperSearchResultActivity result = follow(EmployerSuperSearchResultActivity.class);
        waitFor(() -> visibleTexts(result).contains(result.getString(R.string.no_helper_found)));
        assertFalse(visibleTexts(result).contains("ann"));
    }
}
