/*
 * Shows helper profiles in a two-column grid, first from a locally cached copy and then from the
 * server. Every load goes through FetchHelperProfileItemsTask, which posts either a location query
 * or a filtered query. Back on the main thread it either replaces the shared mHelperProfiles list
 * (refresh) or appends to it (older page). Loads start from view creation, pull-to-refresh,
 * setFilter and a local location broadcast. Scrolling to the end pages further back by the last
 * profile's online time, but only while no filter is set.
 */
package com.oblenix.oblenix.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.adapter.ForeignHelpersProfileRecyclerViewAdapter;
import com.oblenix.oblenix.model.ForeignHelperProfileFilter;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.ForeignUserWithProfile;
import com.oblenix.oblenix.model.GridSpacingItemDecoration;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used to show the profiles of foreign helpers
 */
public class ViewForeignHelpersFragment extends Fragment {

    private static final String TAG = ViewForeignHelpersFragment.class.getSimpleName();

    private Activity activity;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The same list object is handed to the adapter, so it is cleared and refilled in place rather
     * than replaced, and notifyDataSetChanged makes the grid show the changes.
     */
    private List<ForeignUserWithProfile> mHelperProfiles;
    /**
     * Set in onPreExecute and cleared in onPostExecute; only the scroll listener checks it, so a
     * refresh can still start while another load is running.
     */
    private boolean isLoadingProfiles = false;
    private ForeignHelpersProfileRecyclerViewAdapter adapter;
    /**
     * Null means unfiltered; while it is non-null scroll paging stays off and each load started by
     * setFilter sends the filter fields.
     */
    private ForeignHelperProfileFilter mFilter;
    private BroadcastReceiver broadcastReceiver;
    private TextView placeHolder;
    /**
     * Overwritten in onViewCreated and by location broadcasts; every request sends the current
     * value.
     */
    private String location = "Hong Kong";
    private View mRootView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept only until onDestroyView, so a recreated view gets a fresh
        // hierarchy and onViewCreated sets it up once.
        if (mRootView != null) {
            return mRootView;
        } else {
            mRootView = inflater.inflate(R.layout.fragment_view_helpers, container, false);
            return mRootView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        activity = getActivity();
        // The helpers listed first are those of the location the main screen shows.
        location = ((EmployerMainActivity) activity).curLocation;

        recyclerView = view.findViewById(R.id.recyclerView);
        // Cached profiles fill the grid at once, before the refresh started below returns.
        mHelperProfiles = SharedPreferencesUtils.getForeignUserFromSharedPreference(activity);
        placeHolder = view.findViewById(R.id.placeholder);

        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        int spanCount = 2; // 2 columns
        // Converts 3dp to pixels for the current screen, e.g. 6.0 at density 2.0; the cast below
        // drops any fraction.
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, (int) spacing, true));
        adapter = new ForeignHelpersProfileRecyclerViewAdapter(mHelperProfiles, activity);
        recyclerView.setAdapter(adapter);

        setupSwipeRefreshLayout(view);
        // The first fetch is a refresh from the current time, so its result replaces the cached
        // list.
        mSwipeRefreshLayout.setRefreshing(true);
        new FetchHelperProfileItemsTask(null, true, null)
                .execute();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof GridLayoutManager) {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                    // The lookup is installed again on every scroll event; view type 2 spans both
                    // columns and type 1 takes one.
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            switch (adapter.getItemViewType(position)) {
                                case 1:
                                    return 1;
                                case 2:
                                    return 2;
                                default:
                                    return -1;
                            }
                        }
                    });
                    // Despite the variable name, this is the last position that is at least partly
                    // visible.
                    int lastCompletelyVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
                    // A position equal to the profile count is one past the last profile, e.g. 20
                    // with 20 profiles, so the next page is asked for only when that extra row
                    // comes into view, no load is running and no filter is set.
                    if (lastCompletelyVisibleItem == mHelperProfiles.size() && !isLoadingProfiles &&
                            mHelperProfiles.size() > 0 && mFilter == null) {
                        // The oldest loaded profile's online time is the cursor, so the server is
                        // asked for profiles older than it and the result is appended.
                        new FetchHelperProfileItemsTask(mHelperProfiles.get(mHelperProfiles.size() - 1).getProfile().getLast_online_date_time(),
                                false, mFilter)
                                .execute();
                    }
                }
            }
        });
        registerBroadcastReceiver();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration made in onViewCreated, so each new view holds exactly one
        // registered receiver.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
        mRootView = null;
        super.onDestroyView();
    }

    private void registerBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only intents carrying a location start a reload; any other intent is just
                // logged.
                if (intent.getStringExtra("location") != null) {
                    location = intent.getStringExtra("location");
                    Log.d(TAG, "location: " + location);
                    placeHolder.setVisibility(View.GONE);
                    if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(true);
                    // A new location replaces the list with an unfiltered refresh starting from
                    // now.
                    new FetchHelperProfileItemsTask(null, true, null).execute();

                } else {
                    Log.e("conversation", "sth wrong");
                }
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver,
                new IntentFilter("com.oblenix.mamaherlpers.fetch_helper_location_based"));
    }

    private void setupSwipeRefreshLayout(View root) {
        mSwipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.themeColor, R.color.darkThemeColor, R.color.themeColor);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh drops any filter, which also lets scroll paging run
                        // again.
                        mFilter = null;
                        adapter.setHasFooter(true);
                        new FetchHelperProfileItemsTask(null, true, mFilter)
                                .execute();
                    }
                }
        );
    }

    /**
     * Called from outside this class to apply a filter; the spinner is shown only once the view
     * has been set up.
     */
    public void setFilter(ForeignHelperProfileFilter filter) {
        this.mFilter = filter;
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(true);
        // Filtered results replace the list and are fetched as a single page, since paging is off
        // while a filter is set.
        new FetchHelperProfileItemsTask(null, true, this.mFilter)
                .execute();
    }

    public ForeignHelperProfileFilter getFilter() {
        return this.mFilter;
    }

    class FetchHelperProfileItemsTask extends AsyncTask<Void, Void, JSONObject> {

        private String lastOnline;
        private boolean isRefresh;
        private ForeignHelperProfileFilter filter;

        /**
         * @param lastOnline: last online millisecond before getting older data
         * @param isRefresh   : whether refresh ListView or append it
         */
        public FetchHelperProfileItemsTask(String lastOnline, boolean isRefresh, ForeignHelperProfileFilter filter) {
            // With no cursor the current time in milliseconds is used, so a refresh asks for the
            // newest profiles.
            this.lastOnline = lastOnline == null ? Calendar.getInstance().getTimeInMillis() + "" : lastOnline;
            this.isRefresh = isRefresh;
            this.filter = filter;
        }

        @Override
        protected void onPreExecute() {
            isLoadingProfiles = true;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            Log.d(TAG, "runTask");
            try {
                String FETCH_APP_HELPER_PROFILE_URL_all = "https://api.helperapp.example/api/fetch_all_in_app_individual_helper_profiles";
                String FETCH_APP_HELPER_PROFILE_URL_location = "https://api.helperapp.example/api/fetch_all_in_app_individual_helper_profiles_by_location";

                String url;
                if (filter == null) {
                    // No filter: fetch helpers by location
                    url = FETCH_APP_HELPER_PROFILE_URL_location;
                    JSONObject data = new JSONObject();
                    JSONObject tmp = new JSONObject();
                    tmp.put("last_online_date_time", lastOnline);
                    tmp.put("location", location);
                    data.put("data", tmp);
                    Log.d(TAG, "Fetch foreign helper profile");
                    // The raw response is returned as is; parsing happens on the main thread in
                    // onPostExecute.
                    return HttpUtils.getJSONFromURL(activity, url, data, true, "POST");

                } else {
                    // A filter switches to the other endpoint and adds its five fields next to the
                    // same cursor and location.
                    url = FETCH_APP_HELPER_PROFILE_URL_all;
                    JSONObject data = new JSONObject();
                    JSONObject tmp = new JSONObject();
                    tmp.put("last_online_date_time", lastOnline);
                    tmp.put("location", location);
                    tmp.put("current_location", filter.getCurrent_location());
                    tmp.put("nationality", filter.getNationality());
                    tmp.put("contract_status", filter.getContract_status());
                    tmp.put("employment_start_month", filter.getEmployment_start_month());
                    tmp.put("type_of_jobs", filter.getType_of_jobs());
                    data.put("data", tmp);
                    Log.e("Filter", tmp.toString());

                    return HttpUtils.getJSONFromURL(activity, url, data, true, "POST");
                }
            } catch (Exception e) {
                // Any failure while building or sending the request yields null, which
                // onPostExecute reports with the generic failure toast.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            Log.d(TAG, "fetch done");
            // Only a response with a data array changes the list; a network_error text or any
            // other response shows a toast instead.
            if (jsonObject != null && jsonObject.optJSONArray("data") != null) {
                List<ForeignUserWithProfile> profiles = new ArrayList<>();
                JSONArray helperProfiles = jsonObject.optJSONArray("data");
                for (int i = 0; i < helperProfiles.length(); i++) {
                    JSONObject post = helperProfiles.optJSONObject(i);
                    ForeignProfile item = new Gson().fromJson(post.toString(), ForeignProfile.class);
                    User user = null;
                    // A profile without an embedded user object is kept with a null User, and a
                    // non-null photo_1 is replaced by the string "null".
                    if (post.optJSONObject("user") == null) {
                        user = null;
                        if (item.getPhoto_1() != null) {
                            item.setPhoto_1("null");
                        }
                    } else user = new Gson().fromJson(post.optJSONObject("user").toString(), User.class);

                    profiles.add(new ForeignUserWithProfile(item, user));
                }

                if (isRefresh) {
                    // A refresh empties the list, shows the footer again and caches the raw array;
                    // an OutOfMemoryError while saving only skips the cache.
                    mHelperProfiles.clear();
                    adapter.hideFooter(false);
                    try {
                        SharedPreferencesUtils.saveStringPref(activity, "foreign_helper_profiles", helperProfiles.toString());
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                } else if (profiles.size() == 0) {
                    Log.d("FetchHelperProfileItems", "No more data");
                    // An empty older page ends paging by hiding the footer.
                    adapter.hideFooter(true);
                }
                mHelperProfiles.addAll(profiles);
                // Checked after the merge, so the placeholder appears only when neither earlier
                // pages nor this one held any profile.
                if (mHelperProfiles.size() == 0) {
                    placeHolder.setVisibility(View.VISIBLE);
                } else {
                    placeHolder.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            } else if (jsonObject != null && !jsonObject.optString("network_error").isEmpty()) {
                if (activity != null)
                    Toast.makeText(activity, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
            } else {
                if (activity != null)
                    Toast.makeText(activity, "Fetching data failed", Toast.LENGTH_LONG).show();
            }

            // Runs for every outcome, so the spinner stops and the scroll listener may load again
            // even after a failure.
            if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
            isLoadingProfiles = false;
        }
    }

}
