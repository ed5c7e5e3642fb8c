/*
 * Lists the users connected to the saved user in a six-column grid. Each onResume starts
 * GetConnectedList, which POSTs to the connected-users endpoint. It turns each element of the
 * reply's data array into a User with Gson and swaps in a fresh ConnectedListAdapter. An empty
 * array shows the placeholder container, while a null or data-less reply shows the placeholder
 * text. The list is replaced, not appended, on every resume.
 */
package com.oblenix.oblenix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.ConnectedListAdapter;
import com.oblenix.oblenix.model.GridSpacingItemDecoration;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllConnectedActivity extends AppCompatActivity {
    private static final String TAG = AllRequestsActivity.class.getSimpleName();
    /**
     * Column count for both the grid layout and the spacing decoration; the two must match so the
     * spacing lines up with the columns.
     */
    private final int NUM_REQ_DISPLAY = 6;
    private boolean isLoadingProfiles = false;

    /**
     * The adapter built in initUI holds this initial empty list; each fetch swaps in a new list
     * and a new adapter.
     */
    private List<User> requestersList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ConnectedListAdapter mRequestersAdapter;
    private BroadcastReceiver reqBraodcastRecevier;

    private FrameLayout placeholderContainer;
    private LinearLayout connectedContainer;
    private TextView placeholder;

    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_connected);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.all_connected);

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        user = SharedPreferencesUtils.getUserFromSharedPreference(this);
        initUI();
    }

    public void initUI() {
        connectedContainer = (LinearLayout) findViewById(R.id.connected_container);
        placeholderContainer = (FrameLayout) findViewById(R.id.placeholder_container);
        placeholder = (TextView)findViewById(R.id.placeholder);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, NUM_REQ_DISPLAY));
        // 12dp converted to pixels for this screen, e.g. 24 px at density 2.0, then truncated to
        // int.
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(NUM_REQ_DISPLAY, (int)spacing, true));
        mRequestersAdapter = new ConnectedListAdapter(requestersList, this);
        mRecyclerView.setAdapter(mRequestersAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches every time the screen comes to the foreground, so the grid is rebuilt after
        // each resume.
        new GetConnectedList().execute(user);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reqBraodcastRecevier);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }


    class GetConnectedList extends AsyncTask<User, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(User... params) {
            JSONObject res = null;
            try {
                Log.d(TAG, "fetching connected users");

                // The body is {data: {}}: the user passed to execute is not read, so the request
                // carries no user fields of its own.
                res = HttpUtils.getJSONFromURL(getApplicationContext()
                        ,"https://prod-v2.service.example/api/fetch_connected_users",
                        new JSONObject().put("data", new JSONObject()), true, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // Starts from a new empty list each time, so a reply's users replace the earlier ones
            // rather than adding to them.
            requestersList = new ArrayList<>();

            if (response != null && response.has("data")) {
                try {
                    // optJSONArray gives null when data is not an array; length() then throws into
                    // the catch, which shows the placeholder and a toast.
                    JSONArray jsonResponse = response.optJSONArray("data");
                    for (int i=0; i<jsonResponse.length(); i++) {
                        JSONObject requestData = jsonResponse.getJSONObject(i);
                        // Each element goes through its JSON string so Gson can map its fields
                        // onto User by name.
                        User item = new Gson().fromJson(requestData.toString(), User.class);
                        requestersList.add(item);
                    }
                    // For an empty array the connected container is hidden and the placeholder
                    // container shown; the placeholder text view's own visibility is left as it
                    // was.
                    if (jsonResponse.length() > 0) {
                        placeholder.setVisibility(View.GONE);
                        connectedContainer.setVisibility(View.VISIBLE);
                        placeholderContainer.setVisibility(View.GONE);
                    } else {
                        connectedContainer.setVisibility(View.GONE);
                        placeholderContainer.setVisibility(View.VISIBLE);
                    }

                    // A new adapter is needed because requestersList now refers to a list the old
                    // adapter does not hold.
                    mRequestersAdapter = new ConnectedListAdapter(requestersList, AllConnectedActivity.this);
                    mRecyclerView.setAdapter(mRequestersAdapter);
                    registerReqBroadcastReceiver();
                } catch (Exception e) {
                    placeholder.setVisibility(View.VISIBLE);
                    Toast.makeText(AllConnectedActivity.this, "Please try again later", Toast.LENGTH_LONG).show();
                }
            }
            else {
                // A null reply, or one without data, shows the placeholder text but leaves both
                // containers as they were.
                placeholder.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupSwipeRefreshLayout() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.themeColor, R.color.darkThemeColor, R.color.themeColor);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                    }
                }
        );
    }

    private void registerReqBroadcastReceiver() {
        reqBraodcastRecevier = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
    }
}
