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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.ConversationListAdapter;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.ConversationDetail;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the user's archived conversations and keeps their latest message and unread counts current
 * through local broadcasts.
 */
public class ConversationArchivedListActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private ConversationListAdapter mAdapter;
    private List<ConversationDetail> conversationList = new ArrayList<ConversationDetail>();
    private BroadcastReceiver broadcastReceiver;
    private User user;
    private View placeholder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archived_conversation_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.archived_message);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        user = SharedPreferencesUtils
                .getUserFromSharedPreference(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        placeholder = findViewById(R.id.placeholder);

        // Starts with an empty list; the real data arrives from GetArchivedConversationList on
        // resume.
        mAdapter = new ConversationListAdapter(conversationList, this, user, "archived_list", false, false);
        mRecyclerView.setAdapter(mAdapter);

    }

    @Override
    public void onBackPressed() {
        // Always returns RESULT_OK, so the caller can refresh its own list after the user leaves
        // this screen.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        new GetArchivedConversationList().execute(user);
    }

    private void registerBroadcastReceiver() {
        Log.d("conversation", "Register broadcast from List");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 means the broadcast carried no conversation id. Such broadcasts are logged
                // and otherwise ignored.
                if (intent.getIntExtra("conversationID", -1) != -1) {
                    placeholder.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    int targetID = intent.getIntExtra("conversationID", -1);
                    for (ConversationDetail item : conversationList) {
                        if (item.getId() == targetID) {
                            // Only conversations already in the loaded list are updated. A message
                            // for a conversation that is not in the list changes nothing, although
                            // the placeholder is still hidden.
                            item.setLatest_message_content(intent.getStringExtra("content"));
                            item.setLatest_message_date_time("1 second ago");
                            // The counter incremented belongs to whichever side of the pair the
                            // current user is, compared by user id.
                            if (item.getU1().getId() == user.getId()) {    //u1 = current user
                                item.setU1_unread(item.getU1_unread() + 1);
                            } else {
                                item.setU2_unread(item.getU2_unread() + 1);
                            }
                            break;
                        }
                    }
                    // Goes through getAdapter() because mAdapter is replaced after each fetch.
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    return;
                } else {
                    Log.e("conversation", "sth wrong");
                }
            }
        };

        // Held only in a local variable, so onDestroy cannot unregister it. Each call of this
        // method adds another such receiver that stays registered.
        BroadcastReceiver broadcastReceiverForUnread = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("conversationID", -1) != -1) {
                    int targetID = intent.getIntExtra("conversationID", -1);
                    for (ConversationDetail item : conversationList) {
                        if (item.getId() == targetID) {
                            if (item.getU1().getId() == user.getId()) {    //u1 = current user
                                item.setU1_unread(0);
                            } else {
                                item.setU2_unread(0);
                            }
                            break;
                        }
                    }
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    return;
                }
            }
        };

        // Each successful fetch calls this method again. That registers new receivers without
        // removing the previous ones, so one broadcast can be handled several times.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("com.oblenix.mamaherlpers.receive_msg"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiverForUnread,
                new IntentFilter("com.oblenix.mamaherlpers.remove_unread"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    class GetArchivedConversationList extends
            AsyncTask<User, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(User... params) {
            JSONObject ret = null;
            try {
                JSONObject data = new JSONObject();
                data.put("token", params[0].getToken());
                ret = HttpUtils.getJSONFromURL(
                        ConversationArchivedListActivity.this,
                        ApiUrls.getReturnArchiveConversationURL(params[0].getId()),
                        new JSONObject().put("data", data),
                        false, "POST");
            } catch (Exception e) {
            }

            return ret;
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            // This reassigns the field before the null check. On a failed fetch the receivers then
            // scan this empty list, while the adapter still shows the previous rows.
            conversationList = new ArrayList<ConversationDetail>();
            if (data == null || !data.has("data"))
                return;
            try {
                JSONArray arr = data.optJSONArray("data");
                for (int i = 0; i < arr.length(); i++) {
                    Gson gson = new Gson();
                    ConversationDetail cd = gson.fromJson(arr.getJSONObject(i).toString(), ConversationDetail.class);
                    conversationList.add(cd);
                }
                mAdapter = new ConversationListAdapter(conversationList, ConversationArchivedListActivity.this, user, "archived_list", false, false);
                mRecyclerView.setAdapter(mAdapter);

                registerBroadcastReceiver();
                // The placeholder is shown only when the server returned an empty array. On a
                // failed fetch the visibility is left unchanged.
                if (conversationList.size() > 0) {
                    placeholder.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    placeholder.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Toast.makeText(ConversationArchivedListActivity.this, "Please try again later", Toast.LENGTH_LONG).show();
            }

        }
    }
}
