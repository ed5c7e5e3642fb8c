package com.oblenix.oblenix.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.captain_miao.optroundcardview.OptRoundCardView;
import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.ConversationListAdapter;
import com.oblenix.oblenix.adapter.RequestersListAdapter;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.ConversationDetail;
import com.oblenix.oblenix.model.Requester;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows conversations, and for role 0 also the latest requests. Local broadcasts keep unread
 * counts and the latest message up to date while the view exists.
 */
public class ConversationListFragment extends Fragment {
    private static final String TAG = ConversationListFragment.class.getSimpleName();

    /**
     * The request loop uses the literal 5 rather than this constant, so both have to change
     * together.
     */
    private final int NUM_REQ_DISPLAY = 5;

    private FragmentActivity activity;
    private View mRootView;
    private ConversationListAdapter mAdapter;
    private RecyclerView mRecyclerView;

    private RequestersListAdapter mRequestersAdapter;
    private RecyclerView mRequestersRecyclerView;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressDialog progressDialog;

    private LinearLayout mNoRequestersLayout;
    private FrameLayout mHasRequestersLayout;
    private TextView requestLabel;
    private TextView conversationLabel;
    private TextView mMoreReqesters;
    private OptRoundCardView requestList;
    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver reqBraodcastRecevier;
    private BroadcastReceiver updateConversationList;
    private View placeholder;

    private User user;
    private List<ConversationDetail> conversationList = new ArrayList<ConversationDetail>();
    private List<Requester> requestersList = new ArrayList<>();

    public ConversationListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        mRootView = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        user = SharedPreferencesUtils.getUserFromSharedPreference(activity);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        placeholder = view.findViewById(R.id.placeholder);

        // The boolean flag passed to the adapter is true only for role 0. The same choice is
        // repeated wherever the adapter is rebuilt.
        if (user.getRole() == 0) {
            mAdapter = new ConversationListAdapter(conversationList, activity, user, "message_list", true, false);
        } else {
            mAdapter = new ConversationListAdapter(conversationList, activity, user, "message_list", false, false);
        }

        mRecyclerView.setAdapter(mAdapter);
        setupSwipeRefreshLayout(mRootView);

        mSwipeRefreshLayout.setRefreshing(true);
        registerBroadcastReceiver();
        // Role 0 loads requests first, and GetRequestersList then chains into GetConversationList
        // unless REFRESH_REQUEST was set.
        if(user.getRole() == 0){
            new GetRequestersList().execute(user);
        } else{
            new GetConversationList().execute(user);
        }
    }

    private void setupSwipeRefreshLayout(View root) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.themeColor, R.color.darkThemeColor, R.color.themeColor);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(user.getRole() == 0){
                    new GetRequestersList().execute(user);
                } else{
                    new GetConversationList().execute(user);
                }

            }
        });
    }

    public void updateRequester() {
        new GetRequestersList().execute(user);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // When both conditions hold, two request fetches run for role 0, one from each block.
        if (Utils.RESUME_STATUS == Utils.CONVERSATION || Utils.REFRESH_CONVERSATION == 1) {
            if(user.getRole() == 0){
                new GetRequestersList().execute(user);
            } else{
                new GetConversationList().execute(user);
            }

        }

        if(Utils.REFRESH_REQUEST == 1 && user.getRole() == 0){
            new GetRequestersList().execute(user);
        }


        Log.d(TAG, "id: " + user.getId());
        Log.d(TAG, "resume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "pause");
    }

    @Override
    public void onDestroyView() {
        // All three receivers must be unregistered here, or they would keep touching views from a
        // destroyed layout. reqBraodcastRecevier is only assigned after a successful request
        // fetch.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(reqBraodcastRecevier);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(updateConversationList);
        super.onDestroyView();
    }

    private void registerBroadcastReceiver() {
        Log.d("conversation", "Register broadcast from List");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is the sentinel for a missing conversation ID, so intents without one are
                // ignored.
                if (intent.getIntExtra("conversationID", -1) != -1) {
                    placeholder.setVisibility(View.GONE);
                    int conversationID = intent.getIntExtra("conversationID", -1);
                    int count = 0;
                    for (ConversationDetail con: conversationList) {
                        Log.d(TAG, "get unread loop: " + count);
                        count++;
                        if (con.getId() == conversationID) {
                            con.setLatest_message_content(intent.getStringExtra("content"));
                            // The local copy is patched right away for an instant update, and the
                            // fetch below then replaces it with server data.
                            con.setLatest_message_date_time("1 second ago");
                            // The user's own unread counter depends on whether they are u1 or u2
                            // in the conversation.
                            if (con.getU1().getId() == user.getId()) {
                                Log.d(TAG, "get unread u1: " + con.getU1_unread());
                                con.setU1_unread(con.getU1_unread() + 1);
                            } else {
                                Log.d(TAG, "get unread u2: " + con.getU2_unread());
                                con.setU2_unread(con.getU2_unread() + 1);
                            }
                            break;
                        }
                    }
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    new GetConversationList().execute(user);
                } else {
                    Log.e("conversation", "sth wrong");
                }
            }
        };


        // This receiver is held only in a local variable, so onDestroyView cannot unregister it.
        BroadcastReceiver broadcastReceiverForUnread = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("conversationID", -1) != -1) {
                    int conversationID = intent.getIntExtra("conversationID", -1);
                    for (ConversationDetail con : conversationList) {
                        if (con.getId() == conversationID) {
                            if (con.getU1().getId() == user.getId()) {
                                Log.d(TAG, "get unread u1 clear: " + con.getU2_unread());
                                // Opening a conversation resets only the current user's side of
                                // the unread count.
                                con.setU1_unread(0);
                            } else {
                                Log.d(TAG, "get unread u2 clear: " + con.getU2_unread());
                                con.setU2_unread(0);
                            }
                            break;
                        }
                    }
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        };
        updateConversationList = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new GetConversationList().execute(user);
            }
        };

        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, new IntentFilter("com.oblenix.mamaherlpers.receive_msg"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiverForUnread, new IntentFilter("com.oblenix.mamaherlpers.remove_unread"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(updateConversationList, new IntentFilter("com.oblenix.mamaherlpers.update_list"));
    }

    private void registerReqBroadcastReceiver() {
        reqBraodcastRecevier = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
    }

    class GetConversationList extends AsyncTask<User, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            // The placeholder is hidden while loading, and onPostExecute shows it again on empty
            // or failed results.
            placeholder.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(User... params) {
            Log.d(TAG, "runTask");
            JSONObject jobj = null;
            try {
                JSONObject data = new JSONObject();
                // This request sends the token in the body and passes false as the fourth
                // argument, while the other fetches pass true with an empty body.
                data.put("token", params[0].getToken());

                jobj = HttpUtils.getJSONFromURL(activity, ApiUrls.get_conversation_list(params[0].getId()),
                        (new JSONObject()).put("data", data), false, "POST");
            } catch (Exception e) {
            }
            return jobj;
        }

        protected void onPostExecute(JSONObject result) {
            // The list is replaced rather than cleared, so the adapter built in onViewCreated
            // keeps the old reference until a new adapter is set below.
            conversationList = new ArrayList<ConversationDetail>();


            if (result != null && result.has("data")) {
                try {
                    JSONArray arr = result.optJSONArray("data");
                    for (int i = 0; i < arr.length(); i++) {
                        ConversationDetail datum = (new Gson()).fromJson(arr.getJSONObject(i).toString(), ConversationDetail.class);
                        conversationList.add(datum);
                    }
                    if(user.getRole() == 0){
                        mAdapter = new ConversationListAdapter(conversationList, activity, user, "message_list", true, false);
                    } else {
                        mAdapter = new ConversationListAdapter(conversationList, activity, user, "message_list", false, false);
                    }
                    // The requesters from the last request fetch are carried into the new adapter.
                    // The list is empty if no request fetch has run.
                    mAdapter.updateRequester(requestersList);
                    mAdapter.notifyDataSetChanged();
                    mRecyclerView.setAdapter(mAdapter);

                    if (conversationList.size() <= 0) {
                        placeholder.setVisibility(View.VISIBLE);
                    } else {
                        placeholder.setVisibility(View.GONE);
                    }
                    // The resume flags are cleared only after a successful parse, so failures are
                    // retried on the next resume.
                    Utils.RESUME_STATUS = 0;
                    Utils.REFRESH_CONVERSATION = 0;
                } catch (Exception e) {
                    Toast.makeText(activity, "Please try again later", Toast.LENGTH_LONG).show();
                    placeholder.setVisibility(View.VISIBLE);
                }
            } else {
                placeholder.setVisibility(View.VISIBLE);
            }

            if (user.getRole() == 1) {
            }

            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

        }
    }

    class GetRequestersList extends AsyncTask<User, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(User... params) {
            Log.d(TAG, "runTask");
            JSONObject jobj = null;
            try {
                Log.d(TAG, "getRequesterList");
                jobj = HttpUtils.getJSONFromURL(getActivity(), "https://prod-v2.oblenix.com/api/fetch_all_requests", (new JSONObject())
                        .put("data", new JSONObject()), true, "POST");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return jobj;
        }

        protected void onPostExecute(JSONObject result) {
            requestersList = new ArrayList<Requester>();

            if (result != null && result.has("data")) {
                try {
                    JSONArray arr = result.optJSONArray("data");
                    // At most five requests are kept however many the server returns. For example,
                    // 8 results give 5 rows.
                    for (int i = 0; i < arr.length() && i < 5 ; i++) {
                        Requester request = (new Gson()).fromJson(arr.getJSONObject(i).toString(), Requester.class);
                        requestersList.add(request);
                    }

                    registerReqBroadcastReceiver();

                    // A pending request-only refresh updates the current adapter in place.
                    // Otherwise the conversation list is reloaded, and that rebuilds the adapter
                    // with these requesters.
                    if (Utils.REFRESH_REQUEST == 1) {
                        Utils.REFRESH_REQUEST = 0;
                        mAdapter.updateRequester(requestersList);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        new GetConversationList().execute(user);
                    }
                } catch (Exception e) {
                    Toast.makeText(activity, "Please try again later", Toast.LENGTH_LONG).show();
                }
            } else {
                // With no data the requests section is cleared, but the spinner is not stopped on
                // this path.
                mAdapter.updateRequester(requestersList);
                // if no request exist
            }

        }
    }
}
