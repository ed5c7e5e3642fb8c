/*
 * Shows one kind of notification list, chosen by the Filter passed to newInstance, in a
 * RecyclerView under pull-to-refresh. GetNotificationsTask fetches the list with the stored user's
 * token, builds a fresh NotificationsListAdapter from it and sets loaded. ClearUnreadTask then
 * tells the server the page has been read and, on success, clears the matching badge through the
 * host activity. Clearing waits for both a finished load and the page being in view, whichever of
 * the two comes second.
 */
package com.oblenix.oblenix.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.NotificationsListAdapter;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.interface_model.MainBottomNavBarBadge;
import com.oblenix.oblenix.model.Notification;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of NotificationFragment: ACT lists what others did around the user (favourites, forum,
 * appointments, paperwork), NOT the system notices. The list loads when the page is created and
 * on a pull; once the page is in view its unread count is cleared on the server and on the main
 * screen's badge.
 */
public class NotificationSubFragment extends Fragment {
    /**
     * Stored by ordinal in the arguments, so the order of these constants is what onCreate maps
     * back to.
     */
    public enum Filter { ACT, NOT }

    private Filter filter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View emptyView;
    private User user;
    /**
     * Set once the list has been shown, so a page already loaded clears its count when it comes
     * into view.
     */
    private boolean loaded;

    /**
     * Create pages only through this method, because onCreate reads the "filter" argument it sets.
     */
    public static NotificationSubFragment newInstance(Filter filter) {
        NotificationSubFragment fragment = new NotificationSubFragment();
        Bundle args = new Bundle();
        args.putInt("filter", filter.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For example, ordinal 1 gives Filter.NOT.
        filter = Filter.values()[getArguments().getInt("filter")];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_sub, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Read before either task starts, since both tasks send this user's token.
        user = SharedPreferencesUtils.getUserFromSharedPreference(getActivity());
        emptyView = view.findViewById(R.id.empty_tips);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetNotificationsTask().execute();
            }
        });
        // Shows the spinner for the first load, which no pull started, and onPostExecute turns it
        // off.
        mSwipeRefreshLayout.setRefreshing(true);
        new GetNotificationsTask().execute();
    }

    /**
     * The pager marks the page the user sees as visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager may call this before the view exists. Then loaded is still false, so nothing
        // is sent, and onPostExecute does the clearing once the list arrives.
        if (isVisibleToUser && loaded) {
            new ClearUnreadTask().execute();
        }
    }

    class GetNotificationsTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("token", user.getToken());
                // ACT fetches the user's own list by id, while NOT uses the system-notice address,
                // which takes no user id.
                String url = filter == Filter.ACT ? ApiUrls.get_notification_list(user.getId()) : ApiUrls.get_system_notices;
                return HttpUtils.getJSONFromURL(getActivity(), url, new JSONObject().put("data", data), false, "POST");
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The fragment may have been detached while the request ran, and in that case no view
            // is touched.
            if (getActivity() == null) {
                return;
            }
            mSwipeRefreshLayout.setRefreshing(false);
            JSONArray array = result == null ? null : result.optJSONArray("data");
            if (array == null) {
                // The message shown is network_error, else the server's error, else the generic
                // text; for example, {"error":"x"} shows x.
                String problem = result == null ? null : result.optString("network_error", result.optString("error", null));
                Toast.makeText(getActivity(), problem != null ? problem : getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
                return;
            }
            List<Notification> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Gson turns each element into a Notification by matching JSON keys to field
                // names.
                list.add(new Gson().fromJson(array.optJSONObject(i).toString(), Notification.class));
            }
            // A new adapter on each load replaces the whole list rather than merging into it.
            recyclerView.setAdapter(new NotificationsListAdapter(list, getActivity()));
            emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            // Set only after a successful load, so a page that failed to load never clears its
            // unread count.
            loaded = true;
            if (getUserVisibleHint()) {
                new ClearUnreadTask().execute();
            }
        }
    }

    /**
     * Marks this page's notifications read; the filter sent is "act" or "not".
     */
    class ClearUnreadTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("token", user.getToken());
                data.put("filter", filter.name().toLowerCase());
                return HttpUtils.getJSONFromURL(getActivity(), ApiUrls.clear_notification_unread, new JSONObject().put("data", data), false, "POST");
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Only a reply carrying "data" counts as cleared; otherwise the badge is left as it
            // is.
            if (getActivity() == null || result == null || !result.has("data")) {
                return;
            }
            // The host activity has to implement MainBottomNavBarBadge, or this cast throws.
            MainBottomNavBarBadge main = (MainBottomNavBarBadge) getActivity();
            if (filter == Filter.ACT) {
                main.clearAct();
            } else {
                main.clearNot();
            }
        }
    }
}
