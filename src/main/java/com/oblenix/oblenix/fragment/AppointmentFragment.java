/*
 * Shows the signed-in user's appointments in a single-column list loaded from the server. A load
 * starts when the view is created, on pull-to-refresh, and on resume when shared flags in Utils
 * ask for one. onViewCreated reads the stored user, sets up the floating action button, the list
 * and the refresh layout, then starts FetchAppointmentsTask. The task picks an endpoint by the
 * user's role. Its onPostExecute parses the reply into AppointmentData with Gson, swaps in a new
 * adapter while keeping the scroll position, and clears the shared refresh flags.
 */
package com.oblenix.oblenix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.AllConnectedActivity;
import com.oblenix.oblenix.adapter.AppointmentListAdapter;
import com.oblenix.oblenix.model.AppointmentData;
import com.oblenix.oblenix.model.GridSpacingItemDecoration;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppointmentFragment extends Fragment {
    public static final int VIEW_APPMT = 1001;
    private static final String TAG = AppointmentFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private AppointmentListAdapter adapter;
    /**
     * Replaced by a new list on each completed fetch, and null until the first fetch finishes.
     */
    private List<AppointmentData> mAppoinymentData;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView placeholder;
    /**
     * The host activity is cached here and used as the Context for requests, adapters, toasts and
     * intents.
     */
    private Activity activity;
    private FloatingActionButton fab;
    /**
     * The stored user; its role sets the fab visibility and picks which endpoint the task calls.
     */
    private User thisUser;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_appointment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        activity = getActivity();

        // When no user is stored, the visibility checks below are skipped and the fab keeps the
        // visibility set in the layout.
        thisUser = SharedPreferencesUtils.getUserFromSharedPreference(activity);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);

        if (thisUser != null) {
            // Role 0 gets the button that opens AllConnectedActivity; any other role hides it.
            if (thisUser.getRole() == 0) {
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.GONE);
            }
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation happens only when Utils.checkNeedsLogin returns false.
                if (!Utils.checkNeedsLogin(getActivity())) {
                    Intent gotoAllConnectedActivity = new Intent(activity, AllConnectedActivity.class);
                    activity.startActivity(gotoAllConnectedActivity);
                }
            }
        });

        placeholder = (TextView) view.findViewById(R.id.placeholder);
        // set up views
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // A GridLayoutManager with a span count of 1 lays items out as one column, matching the
        // span of 1 given to the decoration.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 1));
        // Spacing in dp is converted to pixels for the screen density, so 6 becomes 12 px at a
        // density of 2.0.
        final float SPACING = 6;
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SPACING, getResources().getDisplayMetrics()), true));

        // The adapter is created before any data is loaded; the task installs a new adapter once
        // data arrives.
        adapter = new AppointmentListAdapter(mAppoinymentData, activity);
        recyclerView.setAdapter(adapter);

        setupSwipeRefreshLayout(view);

        // The spinner is shown for the first load, and onPostExecute turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        new FetchAppointmentsTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Both values are static flags shared with other screens. Either one triggers a refetch on
        // resume, and onPostExecute resets both to 0 only after a successful parse.
        if(Utils.RESUME_STATUS == Utils.APPOINTMENT || Utils.REFRESH_APPOINTMENT == 1) {
            new FetchAppointmentsTask().execute();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void setupSwipeRefreshLayout(View root) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);

        // The refresh spinner cycles through the theme colours.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.themeColor, R.color.darkThemeColor,
                R.color.themeColor);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new FetchAppointmentsTask().execute();
            }
        });
    }

    /**
     * The network call runs in doInBackground. Parsing and all view updates happen in
     * onPostExecute on the UI thread.
     */
    class FetchAppointmentsTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            Log.d(TAG, "runTask");
            JSONObject jobj = null;
            try {

                // Role 1 fetches helper appointments and every other role uses the employer
                // endpoint. Both send a POST whose body is {"data":{}}.
                if(thisUser.getRole() == 1){
                    jobj = HttpUtils.getJSONFromURL(activity, "https://prod-v2.oblenix.com/api/fetch_helper_appointments",
                            (new JSONObject()).put("data", new JSONObject()), true, "POST");
                } else {
                    jobj = HttpUtils.getJSONFromURL(activity, "https://prod-v2.oblenix.com/api/fetch_employer_appointments",
                            (new JSONObject()).put("data", new JSONObject()), true, "POST");
                }

            } catch (Exception e) {
                // Any failure leaves jobj null, which onPostExecute answers with the error toast.
                e.printStackTrace();
            }
            return jobj;
        }

        protected void onPostExecute(JSONObject result) {
            // A fresh list is built on each result, so the adapter that is being replaced never
            // sees its data change.
            mAppoinymentData = new ArrayList<AppointmentData>();

            if (result != null && !!result.has("data")) {
                try {
                    // optJSONArray returns null when "data" is not an array. arr.length() then
                    // throws, and the catch below shows the toast.
                    JSONArray arr = result.optJSONArray("data");
                    for (int i = 0; i < arr.length(); i++) {
                        AppointmentData datum = (new Gson()).fromJson(arr.getJSONObject(i).toString(), AppointmentData.class);
                        mAppoinymentData.add(datum);
                    }
                    // The placeholder is shown only for an empty array; with items, the swipe
                    // layout is made visible as well.
                    if(arr.length()>0){
                        placeholder.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    } else {
                        placeholder.setVisibility(View.VISIBLE);
                    }
                    // The layout manager state, including the scroll position, is saved before the
                    // adapter is replaced and restored afterwards, so a refresh does not jump back
                    // to the top.
                    Parcelable recylerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
                    adapter = new AppointmentListAdapter(mAppoinymentData, activity);
                    recyclerView.setAdapter(adapter);
                    recyclerView.getLayoutManager().onRestoreInstanceState(recylerViewState);
                    // Because the flags are reset only here, a failed fetch leaves them set and
                    // the next onResume tries again.
                    Utils.RESUME_STATUS = 0;
                    Utils.REFRESH_APPOINTMENT = 0;
                } catch (Exception e) {
                    Toast.makeText(activity, "Please try again later", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity, "Please try again later", Toast.LENGTH_LONG).show();
            }
            // The refresh indicator is stopped on every outcome, success or error.
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}
