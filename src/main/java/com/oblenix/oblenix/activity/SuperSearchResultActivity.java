/*
 * Shows job posts found by a search, either by a set of filter fields or by one employer's
 * username, both taken from the launching intent. onCreate reads the extras, and initUI then wires
 * up the list and the pull-to-refresh view before starting a FetchJobPostsTask. The task posts a
 * JSON body on a background thread. Back on the main thread it maps the "data" array through Gson
 * into mJobPosts, the list the adapter displays. Every shown caller passes isRefresh as true, so
 * each completed fetch replaces the list rather than extending it.
 */
package com.oblenix.oblenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.JobPostRecyclerViewAdapter;
import com.oblenix.oblenix.model.ForeignJobPost;
import com.oblenix.oblenix.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperSearchResultActivity extends AppCompatActivity {

    private static final String TAG = SuperSearchResultActivity.class.getSimpleName();

    private TextView notFound;

    private RecyclerView recyclerView;

    /**
     * True from the task's onPreExecute until the end of its onPostExecute, covering the whole
     * request and parse.
     */
    private boolean isLoadingProfiles;

    /**
     * When non-null, the task runs the employer-username search and none of the filter fields
     * below are sent.
     */
    private String employerId;

    /**
     * Defaults to 0 when the launching intent has no "type_of_jobs" extra.
     */
    private int type_of_jobs;

    private String country;

    private String contract_status;

    private String last_online_date_time;

    private String employment_start_month;

    /**
     * The adapter holds this same list instance, so it is changed in place with clear and addAll;
     * assigning a new list here would leave the adapter showing the old one.
     */
    List<ForeignJobPost> mJobPosts = new ArrayList<>();

    private JobPostRecyclerViewAdapter recyclerAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_search_result);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.title);
        mTitle.setText(R.string.search_result);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        employerId = null;
        Intent intent= getIntent();
        // An "employerID" extra takes precedence; the filter extras are then never read and stay
        // null or 0.
        if(intent.getStringExtra("employerID") != null){
            employerId = intent.getStringExtra("employerID");
        }else {
            type_of_jobs =  intent.getIntExtra("type_of_jobs", 0);
            country = intent.getStringExtra("country");

            contract_status = intent.getStringExtra("contract_status");

            last_online_date_time = intent.getStringExtra("last_online_date_time");
            employment_start_month = intent.getStringExtra("employment_start_month");

        }

        initUI();
    }


    private void initUI() {
        notFound = (TextView) findViewById(R.id.not_found);



        // The recycler must be set up before the task starts, since onPostExecute calls
        // notifyDataSetChanged on recyclerAdapter.
        setupRecycler();
        setupSwipeRefreshLayout();
        // The spinner is started by hand for the first load, which needs mSwipeRefreshLayout to
        // have been assigned by the line above.
        mSwipeRefreshLayout.setRefreshing(true);
        new FetchJobPostsTask(0, true).execute();


    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }


    private void setupSwipeRefreshLayout(){
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.themeColor, R.color.darkThemeColor, R.color.themeColor);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // A pull gesture starts a new refresh fetch, which clears the current list once
                // the new results arrive.
                new FetchJobPostsTask(Long.MAX_VALUE, true).execute();
            }
        });
    }

    private void setupRecycler() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerAdapter = new JobPostRecyclerViewAdapter(this, mJobPosts, true);
        recyclerView.setAdapter(recyclerAdapter);
    }


    /**
     * A non-static inner class, so it reads the activity's search fields and updates its views and
     * list directly.
     */
    class FetchJobPostsTask extends AsyncTask<Void, Void, JSONObject>{

        private boolean isRefresh;
        private long lastOnlineTime;


        public FetchJobPostsTask(long lastOnlineTime, boolean isRefresh) {
            this.isRefresh = isRefresh;
            this.lastOnlineTime = lastOnlineTime;
        }


        @Override
        protected void onPreExecute() {
            isLoadingProfiles = true;
        }


        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                if(employerId == null) {
                    JSONObject data = new JSONObject();
                    data.put("type_of_jobs", type_of_jobs);
                    // Optional filters are omitted from the body when null or empty, so the server
                    // sees only the fields that were set.
                    if (country != null && !country.isEmpty()) {
                        data.put("country", country);
                    }
                    if (employment_start_month != null && !employment_start_month.isEmpty()) {
                        data.put("employment_start_month", employment_start_month);
                    }
                    // last_online_date_time is always sent; when no value was given, the string
                    // form of Long.MAX_VALUE, "9223372036854775807", is used instead.
                    if (last_online_date_time != null && !last_online_date_time.isEmpty()) {
                        data.put("last_online_date_time", last_online_date_time);
                    } else {
                        data.put("last_online_date_time", String.valueOf(Long.MAX_VALUE));
                    }
                    Log.d(TAG, data.toString());
                    // The filters are nested under a "data" key, so the body has the shape
                    // {"data": {...}}.
                    return HttpUtils.getJSONFromURL(getApplicationContext(), "https://api.app.example/api/search_job_posts_by_fields",
                            new JSONObject().put("data", data), true, "POST");
                }else {
                    JSONObject data = new JSONObject();
                    data.put("username", employerId);
                    return HttpUtils.getJSONFromURL(getApplicationContext(), "https://api.app.example/api/search_job_posts_by_employer_username",
                            new JSONObject().put("data", data), true, "POST");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // A result counts as a success only when it carries a "data" array. Otherwise a
            // "network_error" string is shown if present, and if not, a generic message is shown.
            if(jsonObject != null && jsonObject.optJSONArray("data") != null) {

                Log.d(TAG, "json: " + jsonObject.toString());

                List<ForeignJobPost> jobPosts = new ArrayList<ForeignJobPost>();
                JSONArray data = jsonObject.optJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject post = data.optJSONObject(i);
                    ForeignJobPost jobPost = new Gson().fromJson(post.toString(), ForeignJobPost.class);
                    jobPosts.add(jobPost);
                }

                // The not-found text follows only the size of a successful response; on either
                // failure branch its visibility is left unchanged.
                if(data.length() == 0){
                    notFound.setVisibility(View.VISIBLE);
                }else {
                    notFound.setVisibility(View.GONE);
                }

                // On a refresh the old posts are dropped before the new ones are added; on any
                // other load the new posts are appended after the existing ones.
                if(isRefresh){
                    mJobPosts.clear();
                }else if(jobPosts.size() == 0){
                    Log.d("FetchHelperProfileItems", "No more data");
                }

                mJobPosts.addAll(jobPosts);
                recyclerAdapter.notifyDataSetChanged();
            }else if(jsonObject != null &&  !jsonObject.optString("network_error").isEmpty()){
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), jsonObject.optString("network_error") , Toast.LENGTH_LONG).show();
                }
            }else{
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "Fetching data failed", Toast.LENGTH_LONG).show();
                }
            }
            // The spinner is stopped on all three outcomes, so a failed fetch does not leave it
            // spinning.
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            isLoadingProfiles = false;
        }
    }
}
