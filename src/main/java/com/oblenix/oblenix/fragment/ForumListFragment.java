/*
 * Shows the forum posts for one Filter, loaded from a server and extended page by page as the user
 * scrolls. The filter travels as its ordinal in the fragment arguments, is restored in onCreate,
 * and chooses the endpoint and topic code that FetchForumPostTask sends. mForumPostList is the
 * shared state: the task clears and refills it on refresh or appends to it when paging, and the
 * adapter is pointed back at it after each load; ForumFragment also reaches the list and adapter
 * through their public fields. isLoadingPost, set in onPreExecute and cleared in onPostExecute,
 * stops the scroll listener from starting another page load while one is running.
 */
package com.oblenix.oblenix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.NewForumPostActivity;
import com.oblenix.oblenix.adapter.ForumListAdapter;
import com.oblenix.oblenix.model.ForumItem;
import com.oblenix.oblenix.model.GridSpacingItemDecoration;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumListFragment extends Fragment {
    private final static String TAG = ForumListFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    public ForumListAdapter adapter;
    private Activity activity;
    /**
     * Public so ForumFragment can reset the adapter to this full list.
     */
    public List<ForumItem> mForumPostList = new ArrayList<>();
    private boolean isLoadingPost;
    private FloatingActionButton fab;
    public List<ForumItem> mSearchedList = new ArrayList<>();

    private Filter filter;

    public static ForumListFragment newInstance(Filter filter) {
        ForumListFragment fragment = new ForumListFragment();
        Bundle args = new Bundle();
        // Only the ordinal is stored, so the order of the Filter constants decides which filter an
        // ordinal maps back to.
        args.putInt("filter", filter.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If no arguments were set, filter stays null, and onViewCreated and the fetch task
            // both call filter.ordinal(), so the fragment has to be created through newInstance.
            filter = Filter.values()[getArguments().getInt("filter")];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum_list, container, false);
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        activity = getActivity();
        Log.d(TAG, "filter: " + filter.ordinal());
        Utils.setupUIHideKeyboard(view.findViewById(R.id.page_layout), activity);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When checkNeedsLogin returns false the compose screen opens with type 0 for
                // FIRST and 1 for LIFE; other filters send no type extra.
                if (!Utils.checkNeedsLogin(getActivity())) {
                    Intent intent = new Intent(activity, NewForumPostActivity.class);
                    if (filter == Filter.FIRST)
                        intent.putExtra("type", 0);
                    else if (filter == Filter.LIFE)
                        intent.putExtra("type", 1);
                    activity.startActivity(intent);

                }
            }
        });



        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 1));
        int spanCount = 1;
        // Six dp converted to pixels for the current screen density, e.g. 12 px at density 2.0,
        // then cast to int for the decoration.
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, (int) spacing, true));

        adapter = new ForumListAdapter(mForumPostList, activity);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {


                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof GridLayoutManager) {
                    GridLayoutManager linearLayoutManager = (GridLayoutManager) layoutManager;
                    int lastCompletelyVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Fires once the last visible position is the final post, e.g. position 19 of
                    // a 20-post list.
                    if (lastCompletelyVisibleItem == mForumPostList.size() - 1) {

                        // The size check keeps get(size - 1) from running on an empty list, the
                        // flag blocks overlapping loads, and POPULAR gets no further pages; the
                        // last post's inserted_at is passed as the paging cursor.
                        if (!isLoadingPost && mForumPostList.size() > 0) {
                            // load the next page when the last item is reached
                            if (filter != Filter.POPULAR)
                                new FetchForumPostTask(mForumPostList.get(mForumPostList.size() - 1).getInserted_at(), false).execute();
                        }

                    }
                }

            }
        });
        setupSwipeRefreshLayout(view);
        // The spinner is shown for the first load; onPostExecute turns it off whatever the result.
        mSwipeRefreshLayout.setRefreshing(true);

        // A null time with isRefresh true makes the task use the current time as cursor and
        // replace the list.
        new FetchForumPostTask(null, true).execute();
    }

    private void setupSwipeRefreshLayout(View root) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.themeColor, R.color.darkThemeColor, R.color.themeColor);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new FetchForumPostTask(null, true).execute();

            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // RESUME_STATUS is a shared static flag; onPostExecute resets it to 0 after a successful
        // load, so the reload does not repeat on later resumes.
        if (Utils.RESUME_STATUS == Utils.FORUM_POST) {
            new FetchForumPostTask(null, true).execute();
        }
    }

    class FetchForumPostTask extends AsyncTask<Void, Void, JSONObject> {
        private String lastOnlineTime;
        private boolean isRefresh;

        /**
         * With no cursor, the current time is formatted as yyyy-MM-dd HH:mm:ss in the device's
         * time zone and the space replaced by T, giving yyyy-MM-ddTHH:mm:ss.
         */
        public FetchForumPostTask(String lastOnlineTime, boolean isRefresh) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date now = new Date();
            String strDate = sdf.format(now).replace(' ', 'T');
            this.isRefresh = isRefresh;
            this.lastOnlineTime = (lastOnlineTime == null ? strDate : lastOnlineTime);
        }

        @Override
        protected void onPreExecute() {
            isLoadingPost = true;
        }

        /**
         * Runs off the main thread. The token is always sent; POPULAR uses its own endpoint
         * without topic or cursor, while the other filters send topic 0, 1 or 2 plus the cursor.
         * Any exception yields null.
         */
        @Override
        protected JSONObject doInBackground(Void... unused) {
            Log.d(TAG, "runTask");
            Log.d(TAG, "filter: " + filter.ordinal());

            try {
                JSONObject data = new JSONObject();
                data.put("token", SharedPreferencesUtils.getToken(getContext()));
                JSONObject hireObj;
                if (filter == Filter.POPULAR) {
                    Log.d(TAG, "popular");
                    hireObj = HttpUtils.getJSONFromURL(activity, "https://api.service.example/api/fetch_popular_forum_posts", data, false, "POST");
                } else {
                    if (filter == Filter.FIRST) {
                        Log.d(TAG, "first");
                        data.put("topic", 0);
                    } else if (filter == Filter.LIFE) {
                        Log.d(TAG, "life");
                        data.put("topic", 1);
                    } else if(filter == Filter.MMH_EVENT) {
                        Log.d(TAG, "MMH Event");
                        data.put("topic", 2);
                    }

                    data.put("last_item_inserted_at", lastOnlineTime);
                    hireObj = HttpUtils.getJSONFromURL(activity, "https://api.service.example/api/fetch_forum_posts_by_topic", data, false, "POST");
                }

                return hireObj;
            } catch (Exception e) {
                e.printStackTrace();

            }

            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // A null result or one without a data key leaves the list untouched but still stops
            // the spinner and clears the loading flag below.
            if (result != null && result.has("data")) {
                try {
                    final List<ForumItem> post = new ArrayList<>();
                    JSONArray array = result.optJSONArray("data");

                    for (int i = 0; i < array.length(); i++) {

                        ForumItem item = new Gson().fromJson(array.getJSONObject(i).toString(), ForumItem.class);
                        post.add(item);
                        Log.d(TAG, "created at: " + item.getCreated_at());
                    }
                    // A refresh clears the old posts before adding the new ones; a page load only
                    // appends, and an empty page leaves the list as it was.
                    if (isRefresh)
                        mForumPostList.clear();
                    else if (post.size() == 0)
                        Log.d("FetchHelperProfileItems", "No more data");

                    mForumPostList.addAll(post);


                    adapter.setmItems(mForumPostList);
                    adapter.notifyDataSetChanged();
                    Utils.RESUME_STATUS = 0;
                } catch (Exception e) {
                    // A parse failure stops the loop before the list is cleared or appended, so
                    // the shown posts stay as they were.
                    Toast.makeText(activity, "Please try again later", Toast.LENGTH_LONG).show();
                }


            }
            if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setRefreshing(false);
            // Cleared on every path, so a failed or empty load does not block later scroll loads.
            isLoadingPost = false;

        }
    }



    public enum Filter {
        FIRST,
        HELPER_REVIEW,
        LIFE,
        POPULAR,
        WORK,
        MMH_EVENT
    }


}
