/*
 * Shows a paged list of individual job posts in a RecyclerView with pull-to-refresh. Every load
 * goes through FetchJobPostsTask, which POSTs a last_online_date_time cursor. A refresh passes the
 * current time and replaces the list; scrolling to the last item passes that item's time and
 * appends the next page. isLoadingProfiles is set from a task's start to its end so scrolling
 * doesn't start overlapping page loads, and a non-null filter turns that paging off. The spinner
 * is turned on by each caller and turned off by every finished task.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.JobPostRecyclerViewAdapter;
import com.oblenix.oblenix.model.ForeignJobPost;
import com.oblenix.oblenix.model.ForeignJobPostFilter;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewForeignJobPostFragment extends Fragment {
    private static final String TAG = ViewForeignJobPostFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private Activity activity;
    private JobPostRecyclerViewAdapter recyclerAdapter;
    /**
     * Shared backing list: the adapter holds this same instance, so tasks change it in place and
     * then notify the adapter.
     */
    List<ForeignJobPost> mJobPosts = new ArrayList<>();

    /**
     * Set from onPreExecute until onPostExecute finishes; it blocks further scroll-triggered
     * fetches only.
     */
    private boolean isLoadingProfiles = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_foreign_job_post, container, false);
        activity = getActivity();
        setupRecycler(view);
        setupSwipeRefreshLayout(view);

        // The spinner starts on because onViewCreated immediately starts the first fetch.
        mSwipeRefreshLayout.setRefreshing(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        new FetchJobPostsTask(null, true).execute();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    ForeignJobPostFilter mFilter;

    /**
     * Can be called before the view exists, hence the null check. Setting a filter disables
     * end-of-list paging until a swipe refresh clears it.
     */
    public void setFilter(ForeignJobPostFilter filter) {
        mFilter = filter;
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(true);
        new FetchJobPostsTask(null, true).execute();
    }

    public ForeignJobPostFilter getFilter() {
        return mFilter;
    }

    private void setupSwipeRefreshLayout(View root) {
        mSwipeRefreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.themeColor, R.color.darkThemeColor, R.color.themeColor);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh drops any filter and reloads from the current time.
                mFilter = null;
                (new FetchJobPostsTask(null, true)).execute();
            }
        });
    }

    private void setupRecycler(View root) {
        recyclerView = (RecyclerView)root.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        recyclerAdapter = new JobPostRecyclerViewAdapter(activity, mJobPosts, true);
        recyclerView.setAdapter(recyclerAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
                    // findLastVisibleItemPosition counts partially visible rows too. Example: with
                    // 20 posts, reaching position 19 fetches the page after post 19's
                    // last_online_date_time. The size check keeps an empty list from indexing -1.
                    int lastCompletelyVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if (lastCompletelyVisibleItem == mJobPosts.size() - 1 &&
                            !isLoadingProfiles &&
                            mJobPosts.size() > 0 && mFilter == null) {
                        new FetchJobPostsTask(mJobPosts.get(mJobPosts.size() - 1).getLast_online_date_time(), false).execute();
                    }
                }
            }
        });
    }

    /**
     * Fetches one page of posts. isRefresh decides whether the result replaces or extends
     * mJobPosts.
     */
    class FetchJobPostsTask extends AsyncTask<Void, Void, JSONObject> {
        private boolean isRefresh;
        private String lastOnlineTime;

        public FetchJobPostsTask(String lastOnlineTime, boolean isRefresh) {
            this.isRefresh = isRefresh;
            // A null cursor becomes the current epoch milliseconds as a decimal string, so a
            // refresh asks for posts older than now.
            this.lastOnlineTime = (lastOnlineTime == null)
                    ? "" + Calendar.getInstance().getTimeInMillis()
                    : lastOnlineTime;
        }

        @Override
        protected void onPreExecute() {
            isLoadingProfiles = true;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonObject = null;

            try {
                JSONObject dataJson = new JSONObject();
                dataJson.put("last_online_date_time", lastOnlineTime);

                String url = "https://api.service-backend.example/api/fetch_all_in_app_individual_job_posts";
                JSONObject inputJson = new JSONObject()
                        .put("data", dataJson);
                // The cursor is sent as {"data": {"last_online_date_time": ...}} by POST. Any
                // exception leaves the result null.
                jsonObject = HttpUtils.getJSONFromURL(activity, url, inputJson, true, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null && result.optJSONArray("data") != null) {
                List<ForeignJobPost> jobPosts = new ArrayList<>();
                JSONArray jsonArray = result.optJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    ForeignJobPost jobPost = new Gson().fromJson(jsonObject.toString(), ForeignJobPost.class);
                    jobPosts.add(jobPost);
                }

                // A refresh clears the list and caches the new page's toString() under
                // "helper_profiles". An empty page when paging just appends nothing.
                if (isRefresh) {
                    mJobPosts.clear();
                    SharedPreferencesUtils.saveStringPref(activity, "helper_profiles", jobPosts.toString());
                }
                else {
                    if (jobPosts.size() == 0)
                        Log.d("FetchHelperProfileItems", "No more data");
                }
                mJobPosts.addAll(jobPosts);
                recyclerAdapter.notifyDataSetChanged();
            }
            else if (result != null && !result.optString("network_error").isEmpty()) {
                if (activity != null)
                    Toast.makeText(activity, result.optString("network_error"), Toast.LENGTH_LONG).show();
            }
            else if (activity != null)
                Toast.makeText(activity, "Fetching data failed", Toast.LENGTH_LONG).show();

            // This runs for success and failure alike, so the spinner stops and paging is
            // unblocked after every fetch.
            if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setRefreshing(false);
            isLoadingProfiles = false;
        }
    }
}
