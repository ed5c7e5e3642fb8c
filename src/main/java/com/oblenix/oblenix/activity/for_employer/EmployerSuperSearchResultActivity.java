/*
 * Shows helper profiles that match an employer's search in a two-column grid that can be pulled to
 * refresh. onCreate reads the search from the launching Intent: a non-null "employerID" extra
 * selects a search by username, and otherwise a set of filter extras is read. initUI builds the
 * grid and the refresh layout, then starts a SearchProfileTask. That task posts the query off the
 * main thread and, back on the main thread, turns the returned "data" array into
 * ForeignUserWithProfile items in mJobPosts. The task reads the activity's filter fields directly,
 * so they must be set before initUI runs.
 */
package com.oblenix.oblenix.activity.for_employer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.ForeignHelpersProfileRecyclerViewAdapter;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.ForeignUserWithProfile;
import com.oblenix.oblenix.model.GridSpacingItemDecoration;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmployerSuperSearchResultActivity extends AppCompatActivity {

    private static final String TAG = EmployerSuperSearchResultActivity.class.getSimpleName();

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;
    private ForeignHelpersProfileRecyclerViewAdapter recyclerAdapter;
    /**
     * Backing list handed to the adapter in setupRecycler; results are cleared from and added to
     * this same list in place, then the adapter is notified.
     */
    List<ForeignUserWithProfile> mJobPosts = new ArrayList<>();
    /**
     * True from a SearchProfileTask's onPreExecute until the end of its onPostExecute.
     */
    private boolean isLoadingProfiles;
    /**
     * Non-null only when the Intent carried "employerID"; it decides which endpoint
     * SearchProfileTask calls and whether the filter fields below are read at all.
     */
    private String employerId;
    private int type_of_jobs;
    private String current_location, contract_status;
    private String last_online_date_time, employment_start_month,
                   skills, nationality;
    private int age_start, age_end;
    private TextView notFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employer_super_search_result);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.search_result);

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        employerId = null;

        Intent intent = getIntent();
        // The username search wins: when "employerID" is present, no filter extra is read and the
        // filter fields keep their defaults of 0 and null.
        if (intent.getStringExtra("employerID") != null) {
            employerId = intent.getStringExtra("employerID");
        }
        else {
            type_of_jobs = intent.getIntExtra("type_of_jobs", 0);
            current_location = intent.getStringExtra("current_location");
            contract_status = intent.getStringExtra("contract_status");
            last_online_date_time = intent.getStringExtra("last_online_date_time");
            employment_start_month = intent.getStringExtra("employment_start_month");
            skills = intent.getStringExtra("skills");
            // Missing age extras fall back to 23 and 100.
            age_start = intent.getIntExtra("age_start", 23);
            age_end = intent.getIntExtra("age_end", 100);
            nationality = intent.getStringExtra("nationality");
            // Reversed bounds are swapped so the range stays ordered, e.g. age_start 40 and
            // age_end 30 become 30 and 40; equal values are left as they are.
            if (age_start  > age_end) {
                int tempAge = age_end;
                age_end = age_start;
                age_start = tempAge;
            }
        }

        initUI();
    }

    private void initUI() {
        notFound = (TextView) findViewById(R.id.not_found);
        setupRecycler();
        setupSwipeRefreshLayout();

        // The spinner is turned on by hand because setRefreshing does not call the refresh
        // listener, so the first load is started explicitly below.
        mSwipeRefreshLayout.setRefreshing(true);
        new SearchProfileTask(0, true).execute();
    }

    //add for support.v7 toolbar back
    @Override
    public boolean onSupportNavigateUp() {
        // Up in the toolbar behaves like the back button, and the super result is still returned.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    private void setupSwipeRefreshLayout() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        // specify the refresh indicator colors
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.themeColor,
                R.color.darkThemeColor,
                R.color.themeColor);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull re-runs the same query with isRefresh true, so the current results are
                // replaced rather than appended.
                new SearchProfileTask(Long.MAX_VALUE, true).execute();
            }
        });
    }

    private void setupRecycler() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // 2 columns
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        int spanCount = 2;
        // A gap of 3 * 2 = 6 dp is converted to pixels for this screen and truncated to int; at a
        // density of 2.0 that is 12 px.
        int spacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3 * 2,
                getResources().getDisplayMetrics());
        boolean includeEdge = true;
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));

        recyclerAdapter = new ForeignHelpersProfileRecyclerViewAdapter(mJobPosts, this);
        recyclerAdapter.setHasFooter(false);
        recyclerView.setAdapter(recyclerAdapter);
    }


    /**
     * Runs one search request: doInBackground builds and posts the query from the activity's
     * current fields, and onPostExecute updates the list, the not-found label and the spinner.
     */
    class SearchProfileTask extends AsyncTask<Void, Void, JSONObject> {

        private boolean isRefresh;
        private long lastOnlineTime;

        public SearchProfileTask(long time, boolean isRefresh) {
            this.isRefresh = isRefresh;
            this.lastOnlineTime = time;
        }

        @Override
        protected void onPreExecute() {
            isLoadingProfiles = true;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;
            try {

                // For a filter search, text filters are added only when non-empty, while
                // type_of_jobs and both ages are always sent.
                if (employerId == null) {
                    JSONObject data = new JSONObject();
                    data.put("type_of_jobs", type_of_jobs);
                    if (current_location != null && !current_location.isEmpty()) {
                        data.put("current_location", current_location);
                    }
                    if (nationality != null && !nationality.isEmpty()) {
                        data.put("nationality", nationality);
                    }
                    if (skills != null && !skills.isEmpty()) {
                        data.put("skills", skills);
                    }
                    if (contract_status != null && !contract_status.isEmpty()) {
                        data.put("contract_status", contract_status);
                    }
                    if (employment_start_month != null && !employment_start_month.isEmpty()) {
                        data.put("employment_start_month", employment_start_month);
                    }
                    if (last_online_date_time != null && !last_online_date_time.isEmpty()) {
                        data.put("last_online_date_time", last_online_date_time);
                    } else {
                        // Without a last-online filter, the request still carries this key, set to
                        // the decimal string of Long.MAX_VALUE.
                        data.put("last_online_date_time", String.valueOf(Long.MAX_VALUE));
                    }

                    data.put("age_start", age_start);
                    data.put("age_end", age_end);

                    // Read from the Intent at send time rather than stored in onCreate; if the
                    // extra is absent, org.json's put with a null value leaves the key out.
                    data.put("location", getIntent().getStringExtra("location"));

                    Log.d(TAG, data.toString());

                    // The filters are nested under a top-level "data" key, the same envelope the
                    // username search uses below.
                    response = HttpUtils.getJSONFromURL(
                            getApplicationContext(),
                            "https://api.service.example/api/search_helper_profiles_by_fields",
                            new JSONObject().put("data", data),
                            true, "POST");

                } else { //searchEmployerID
                    JSONObject data = new JSONObject();
                    data.put("username", employerId);

                    response = HttpUtils.getJSONFromURL(
                            getApplicationContext(),
                            "https://api.service.example/api/search_helper_profiles_by_name",
                            new JSONObject().put("data", data),
                            true, "POST");

                }


            } catch (Exception e) {
                // Any failure while building or sending leaves response null, which onPostExecute
                // reports with the generic failure toast.
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            Log.d(TAG, "search done");
            if (response != null) {
                Log.d(TAG, "json: "+response.toString());
            } else {
                Log.d(TAG, "null: ");
            }

            // There are three outcomes: a "data" array is parsed into the list; otherwise a
            // non-empty "network_error" text is shown as a toast; anything else, including a null
            // response, gets the generic failure toast.
            if (response != null && response.optJSONArray("data") != null) {
                List<ForeignUserWithProfile> jobPosts = new ArrayList<>();
                JSONArray data = response.optJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject post = data.optJSONObject(i);
                    ForeignProfile item = new Gson().fromJson(post.toString(), ForeignProfile.class);
                    User user;
                    // An item without a nested "user" object gets a null User, and any non-null
                    // photo_1 is replaced by the literal string "null".
                    if (post.optJSONObject("user") == null) {//not set
                        user = null;
                        if (item.getPhoto_1() != null) {
                            item.setPhoto_1("null");
                        }

                    } else {
                        user = new Gson().fromJson(post.optJSONObject("user").toString(), User.class);
                    }
                    jobPosts.add(new ForeignUserWithProfile(item, user));
                }

                // The not-found label follows the size of this response alone.
                if (data.length() == 0) {
                    notFound.setVisibility(View.VISIBLE);
                } else {
                    notFound.setVisibility(View.GONE);
                }

                // Both launches in this class pass isRefresh true, so each successful response
                // replaces the list; the other branch only logs when a page comes back empty.
                if (isRefresh) {
                    mJobPosts.clear();
                } else {
                    if (jobPosts.size() == 0) {
                        Log.d("FetchHelperProfileItems", "No more data");
                    }
                }

                mJobPosts.addAll(jobPosts);
                recyclerAdapter.notifyDataSetChanged();
            } else if (response != null && !response.optString("network_error").isEmpty()) {
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), response.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            } else {
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "Fetching data failed", Toast.LENGTH_LONG).show();
                }
            }

            // The spinner is stopped on every outcome, including failures.
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            isLoadingProfiles = false;

        }
    }


}
