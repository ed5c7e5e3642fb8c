/*
 * Shows a single-column, paged list of discount agency helper profiles fetched from the server,
 * with pull-to-refresh and load-more on scroll. Both triggers start GetDiscountAgencyHelperTask,
 * which posts a last-online cursor and, on the main thread, turns the returned JSON array into
 * ForeignUserWithProfile items appended to mHelperProfiles, the same list the adapter was built
 * with. A refresh clears the list first, while a load-more appends after the last profile's
 * last_online_date_time. The isLoadingProfiles flag is shared by the scroll listener, the swipe
 * listener and the task, so only one fetch runs at a time from these triggers.
 */
package com.oblenix.oblenix.activity.for_employer;

import android.app.Activity;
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
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.AgencyHelperAdapter;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.ForeignUserWithProfile;
import com.oblenix.oblenix.model.GridSpacingItemDecoration;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgencyDiscountListActivity extends AppCompatActivity {
    private static final String TAG = AgencyDiscountListActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    /**
     * Owned by this activity and handed to the adapter. Profiles are added or cleared in
     * onPostExecute, always followed by notifyDataSetChanged.
     */
    private List<ForeignUserWithProfile> mHelperProfiles = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;
    private AgencyHelperAdapter ahAdapter;
    private Activity activity;
    /**
     * Set in onPreExecute and cleared at the end of onPostExecute. While true, scroll and swipe do
     * not start another fetch.
     */
    private boolean isLoadingProfiles = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_discount_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.discount_activity_title);
        final ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        activity = this;

        initUI();
    }

    private void initUI() {
        recyclerView = (RecyclerView) findViewById(R.id.agency_helper_recycler_view);
        // A GridLayoutManager with one span acts as a vertical list. The scroll listener only acts
        // when the layout manager is a GridLayoutManager.
        RecyclerView.LayoutManager mNoOfColumns = new GridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(mNoOfColumns);
        int spanCount = 1;
        // 6dp becomes pixels for this screen's density, for example 18px at density 3, then is
        // truncated to int for the decoration.
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        boolean includeEdge = true;
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, (int) spacing, includeEdge));
        ahAdapter = new AgencyHelperAdapter(mHelperProfiles, activity,true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof GridLayoutManager) {
                    int lastCompletelyVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                    // Fires when the last visible position equals the profile count, one past the
                    // last profile index. With profiles at positions 0 to 4, position 5 must be on
                    // screen. A list of zero or one profile never pages.
                    if (lastCompletelyVisibleItem == mHelperProfiles.size() && !isLoadingProfiles && mHelperProfiles.size() > 1) {
                        // The cursor is the oldest shown profile's last_online_date_time, so the
                        // next page continues from where the list ends. isRefresh false makes the
                        // result append.
                        new GetDiscountAgencyHelperTask(mHelperProfiles.get(mHelperProfiles.size()-1).getProfile().getLast_online_date_time(), false).execute();
                    }
                }
            }
        });
        recyclerView.setAdapter(ahAdapter);
        setupSwipeRefreshLayout();
        // The spinner is shown by hand for the first load, because setRefreshing does not call
        // onRefresh.
        refreshLayout.setRefreshing(true);
        // A null cursor becomes the current time in the task constructor, so the first page starts
        // from now.
        new GetDiscountAgencyHelperTask(null, true).execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    private void setupSwipeRefreshLayout() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.themeColor, R.color.darkThemeColor, R.color.themeColor);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a running fetch only hides the spinner, so no second request
                // overlaps.
                if (isLoadingProfiles) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                new GetDiscountAgencyHelperTask(null, true).execute();
            }
        });
    }

    class GetDiscountAgencyHelperTask extends AsyncTask<Integer, Void, JSONObject> {
        private String lastOnline;
        private boolean isRefresh;
        public GetDiscountAgencyHelperTask(String lastOnline, boolean isRefresh) {
            // Current time in epoch milliseconds as a decimal string, for example "1700000000000",
            // so a refresh asks for profiles online before now.
            this.lastOnline = lastOnline == null? ""+Calendar.getInstance().getTimeInMillis():lastOnline;
            this.isRefresh = isRefresh;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the flag is set before another
            // scroll event can be handled.
            isLoadingProfiles = true;
        }

        @Override
        protected JSONObject doInBackground(Integer... params) {
            JSONObject result = null;

            try {
                JSONObject data = new JSONObject();
                JSONObject tmp = new JSONObject();
                // Request body has the form {"data":{"last_online_date_time":cursor}}.
                tmp.put("last_online_date_time", lastOnline);
                data.put("data", tmp);
                Log.d(TAG, data.toString());
                // Any exception while building or sending is printed and leaves result null, which
                // onPostExecute reports with the try-again toast.
                result= HttpUtils.getJSONFromURL(activity, "https://prod-v2.jobmatch.example/api/fetch_all_in_app_discount_agency_helper_profiles", data, true, "POST");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                if (result != null) {
                    Log.d(TAG, result.toString());
                } else {
                    Log.d(TAG, "null");
                }
                // Branches are checked in order: null, "error", "data", "network_error", then a
                // generic failure. The refresh spinner is stopped after any of them.
                if (result == null) {
                    if (activity != null) {
                        Toast.makeText(activity, getString(R.string.try_again_later), Toast.LENGTH_SHORT).show();
                    }
                }
                else if(!result.optString("error").isEmpty()){
                    if (activity != null) {
                        Toast.makeText(activity, result.optString("error"), Toast.LENGTH_LONG).show();
                    }
                }
                else if (result.optJSONArray("data") != null) {
                    List<ForeignUserWithProfile> profiles = new ArrayList<>();
                    JSONArray helperProfiles = result.optJSONArray("data");
                    Log.d(TAG, "" + helperProfiles.length());
                    for (int i = 0; i < helperProfiles.length(); ++i) {
                        JSONObject post = helperProfiles.optJSONObject(i);
                        // Each array element becomes a ForeignProfile through Gson. Its nested
                        // "user" object, when present, is parsed separately below.
                        ForeignProfile item = new Gson().fromJson(post.toString(), ForeignProfile.class);
                        User user;
                        if (post.optJSONObject("user") == null) {
                            user = null;
                            // Without a user object, a non-null photo_1 is replaced by the literal
                            // string "null". A profile with no photo_1 keeps null.
                            if(item.getPhoto_1() != null){
                                item.setPhoto_1("null");
                            }
                        }
                        else{
                            user = new Gson().fromJson(post.optJSONObject("user").toString(), User.class);
                        }
                        profiles.add(new ForeignUserWithProfile(item, user));
                    }
                    // A refresh replaces the list. The footer is hidden when the first page holds
                    // fewer than Utils.LOAD_MORE_NUMBER items, since no further page is expected.
                    if (isRefresh) {
                        mHelperProfiles.clear();
                        if (profiles.size() < Utils.LOAD_MORE_NUMBER) {
                            ahAdapter.hideFooter(true);
                        } else {
                            ahAdapter.hideFooter(false);
                        }
                    } else {
                        // An empty load-more page hides the footer. A non-empty one leaves the
                        // footer as it was.
                        if (profiles.size() == 0) {
                            Log.d("FetchHelperProfileItems", "No more data");
                            ahAdapter.hideFooter(true);
                        }
                    }
                    mHelperProfiles.addAll(profiles);
                    ahAdapter.notifyDataSetChanged();
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                }
                else if(!result.optString("network_error").isEmpty()){
                    if (activity != null) {
                        Toast.makeText(activity, result.optString("network_error"), Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    if (activity != null) {
                        Toast.makeText(activity, "Fetching data failed", Toast.LENGTH_LONG).show();
                    }
                }
                // This repeats the spinner stop of the data branch so that the error branches also
                // end the refresh.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                isLoadingProfiles = false;
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Opens the customer service dialog in in-app message mode. Other items fall through
            // to the superclass.
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
