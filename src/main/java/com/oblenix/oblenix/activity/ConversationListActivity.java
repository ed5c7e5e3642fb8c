/*
 * Shows the signed-in user's conversations in a list, with a small grid of requesters above it,
 * and reloads both from background tasks each time the screen resumes. The user is read from
 * shared preferences in onCreate and passed to both tasks. GetConversationList posts the user's
 * token, parses each entry of the reply's "data" array with Gson, swaps in a new adapter and only
 * then registers local broadcast receivers. Those receivers edit the loaded ConversationDetail
 * items in place when a message arrives or is read, then refresh the list. An empty result swaps
 * the list for a placeholder view.
 */
package com.oblenix.oblenix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.ConversationListAdapter;
import com.oblenix.oblenix.adapter.RequestersListAdapter;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.ConversationDetail;
import com.oblenix.oblenix.model.GridSpacingItemDecoration;
import com.oblenix.oblenix.model.Requester;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationListActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private ConversationListAdapter mAdapter;
    private User user;
    private BroadcastReceiver broadcastReceiver, reqBraodcastRecevier, broadcastReceiverForUnread;
    private boolean destroyed;
    private View placeholder;
    private LinearLayout mNoRequestersLayout;
    private FrameLayout mHasRequestersLayout;
    private RecyclerView mRequestersRecyclerView;
    private RequestersListAdapter mRequestersAdapter;
    private TextView mMoreReqesters;
    /**
     * Caps how many requesters the grid shows; with the grid's five columns, five entries fill
     * exactly one row.
     */
    private final int NUM_REQ_DISPLAY = 5;

    /**
     * Replaced by a new list on every load that returns data; the receivers read this field when they fire, so they
     * always search the latest load.
     */
    List<ConversationDetail> conversationList = new ArrayList<>();
    List<Requester> requestersList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);

        /***** Set up Toolbar and back button *****/
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.messages);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // Read once per creation; its id and token drive both tasks, and its id decides which
        // unread counter the receivers change.
        user = SharedPreferencesUtils.getUserFromSharedPreference(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Placeholder View for empty list
        placeholder = findViewById(R.id.placeholder);

        /** Set up grid view for requesters **/
        mRequestersRecyclerView = (RecyclerView) findViewById(R.id.requestersRecyclerView);
        int mNoOfColumns = 5;
        mRequestersRecyclerView.setLayoutManager(new GridLayoutManager(ConversationListActivity.this, mNoOfColumns));
        // Converts 6dp to pixels for the current screen density; for example, a density of 2.0
        // gives 12 pixels of spacing.
        int spacingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        mRequestersRecyclerView.addItemDecoration(new GridSpacingItemDecoration(mNoOfColumns, spacingInPixels, true));

        // Requester UI Layout & Placeholder
        mNoRequestersLayout = (LinearLayout) findViewById(R.id.no_requesters_layout);
        mHasRequestersLayout = (FrameLayout) findViewById(R.id.has_requesters_layout);

        // Starts with an empty list so the RecyclerView has an adapter before the first load;
        // GetConversationList later replaces this adapter.
        mAdapter = new ConversationListAdapter(conversationList, this, user, "message_list", false, false);
        mRecyclerView.setAdapter(mAdapter);

        mRequestersAdapter = new RequestersListAdapter(requestersList, this);
        mRequestersRecyclerView.setAdapter(mRequestersAdapter);

        mMoreReqesters = (TextView) findViewById(R.id.more_requesters);
        // Opens the full requester list and hands over the same user object as an extra.
        mMoreReqesters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AllRequestsActivity.class);
                intent.putExtra("user", user);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_conversation_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result = false;
        // Any item other than archive leaves result false, so the framework can still handle it.
        switch (item.getItemId()) {
            case R.id.action_archive:
                Intent intent = new Intent(this, ConversationArchivedListActivity.class);
                startActivity(intent);
                result = true;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        /** Retrieve conversation list per login users **/
        new GetConversationList().execute(user);

        /** Retrieve request conversations **/
        new GetRequestersList().execute(user);
    }

    /*--------------------- Register BroadcastReceiver ------------------*/
    // Broadcast the unread to zero in list. Meaning when user saw the conversation, may have unread changed

    private void registerBroadcastReceiver() {
        Log.d("conversation", "Register broadcast from List");
        // Drop the receivers from an earlier load so each message is counted once
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
        if (broadcastReceiverForUnread != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverForUnread);
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                if (intent.getIntExtra("conversationID", -1) != -1) {
                    // A new message means there is something to show, so the placeholder is hidden
                    // even if the last load was empty.
                    placeholder.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    int targetID = intent.getIntExtra("conversationID", -1);
                    // Linear search by id that stops at the first match; if nothing matches, the
                    // list is only redrawn.
                    for (ConversationDetail item : conversationList) {
                        if (item.getId() != targetID) continue;
                        item.setLatest_message_content(intent.getStringExtra("content"));
                        // Fixed text shown until the next load replaces it with the server's
                        // value.
                        item.setLatest_message_date_time("1 second ago");
                        // Each conversation keeps one unread counter per participant; if the
                        // current user is u1 (for example user id 7 and u1 id 7), u1_unread goes
                        // from 3 to 4, otherwise u2_unread grows.
                        if (item.getU1().getId() == user.getId())
                            item.setU1_unread(item.getU1_unread() + 1);
                        else
                            item.setU2_unread(item.getU2_unread() + 1);
                        break;
                    }
                    mRecyclerView.getAdapter().notifyDataSetChanged();

                } else {
                    Log.e("conversation", "sth wrong");
                }
            }
        };

        // Clears the current user's unread counter for one conversation, picking u1 or u2 with the
        // same rule as the message receiver.
        broadcastReceiverForUnread = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                if (intent.getIntExtra("conversationID", -1) != -1) {
                    int targetID = intent.getIntExtra("conversationID", -1);
                    for (ConversationDetail item : conversationList) {
                        if (item.getId() != targetID) continue;
                        if (item.getU1().getId() == user.getId())
                            item.setU1_unread(0);
                        else
                            item.setU2_unread(0);
                        break;
                    }
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        };


        // The action strings here must match, character for character, the ones the senders
        // broadcast, or neither receiver fires.
        LocalBroadcastManager.getInstance(this).
                registerReceiver((broadcastReceiver), new IntentFilter("com.oblenix.mamaherlpers.receive_msg"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver((broadcastReceiverForUnread), new IntentFilter("com.oblenix.mamaherlpers.remove_unread"));
    }


    private void registerReqBroadcastReceiver() {
        reqBraodcastRecevier = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };
    }

    @Override
    protected void onDestroy() {
        // Stops local broadcasts from reaching this screen once it is gone.
        destroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverForUnread);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reqBraodcastRecevier);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow acts exactly like the back button.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    class GetConversationList extends AsyncTask<User, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(User... params) {
            JSONObject res = null;
            try {
                JSONObject userJSON = new JSONObject();
                userJSON.put("token", params[0].getToken());

                JSONObject paramJSON = new JSONObject();
                paramJSON.put("data", userJSON);

                res = HttpUtils.getJSONFromURL(ConversationListActivity.this, ApiUrls.get_conversation_list(params[0].getId()),
                        paramJSON, false, "POST");
            } catch (Exception e) {
            }
            return res;
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            Gson gson = new Gson();
            ConversationDetail item;
            // With no reply or no "data" key, the adapter and visibility stay as they were and no
            // receivers are registered.
            if (destroyed || res == null || !res.has("data")) return;
            conversationList = new ArrayList<>();
            try {
                JSONArray arr = res.optJSONArray("data");
                for (int i = 0; i < arr.length(); i++) {
                    // Each element is turned back into a string and mapped by Gson, so
                    // ConversationDetail's fields must match the JSON keys.
                    item = gson.fromJson(arr.getJSONObject(i).toString(), ConversationDetail.class);
                    conversationList.add(item);
                }
                mAdapter = new ConversationListAdapter(conversationList, ConversationListActivity.this, user, "message_list", false, false);
                mRecyclerView.setAdapter(mAdapter);

                // Registered only after a successful parse, so incoming broadcasts always have a
                // loaded list to update.
                registerBroadcastReceiver();

                // An empty "data" array shows the placeholder instead of the list.
                if (conversationList.size() <= 0) {
                    placeholder.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    placeholder.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }


            } catch (Exception e) {
                // A parse failure leaves whatever was added so far in conversationList and shows a
                // retry message.
                Toast.makeText(ConversationListActivity.this, "Please try again later", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fills requestersList, capped at NUM_REQ_DISPLAY, swaps in a new adapter, and switches
     * between the no-requesters and has-requesters layouts by list size.
     */
    class GetRequestersList extends AsyncTask<User, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(User... params) {
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            Gson gson = new Gson();
            requestersList = new ArrayList<>();
            Requester item;
            if (res == null || !res.has("data")) {
                for (int i=0; i<NUM_REQ_DISPLAY-1 && i<NUM_REQ_DISPLAY; i++) {
                    Requester temp = new Requester(new User());
                    temp.getUser().setFirst_name("temp");
                    requestersList.add(temp);
                }
                mRequestersAdapter = new RequestersListAdapter(requestersList, ConversationListActivity.this);
                mRequestersRecyclerView.setAdapter(mRequestersAdapter);

                // Picks which requester layout is shown from the list size alone.
                if (requestersList.size() <= 0) {
                    mNoRequestersLayout.setVisibility(View.VISIBLE);
                    mHasRequestersLayout.setVisibility(View.GONE);
                } else {
                    mNoRequestersLayout.setVisibility(View.GONE);
                    mHasRequestersLayout.setVisibility(View.VISIBLE);
                }
                return;
            }
            try {
                JSONArray arr = res.optJSONArray("data");
                // Stops at whichever comes first, the array's end or the cap; for example, 8
                // entries yield 5 and 3 entries yield 3.
                for (int i = 0; i < arr.length() && i < NUM_REQ_DISPLAY; i++) {
                    item = gson.fromJson(arr.getJSONObject(i).toString(), Requester.class);
                    requestersList.add(item);
                }

                mRequestersAdapter = new RequestersListAdapter(requestersList, ConversationListActivity.this);
                mRequestersRecyclerView.setAdapter(mRequestersAdapter);

                registerReqBroadcastReceiver();

                // An empty "data" array shows the no-requesters layout.
                if (requestersList.size() <= 0) {
                    mNoRequestersLayout.setVisibility(View.VISIBLE);
                    mHasRequestersLayout.setVisibility(View.GONE);
                } else {
                    mNoRequestersLayout.setVisibility(View.GONE);
                    mHasRequestersLayout.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                Toast.makeText(ConversationListActivity.this, "Please try again later", Toast.LENGTH_LONG).show();
            }
        }
    }

}
