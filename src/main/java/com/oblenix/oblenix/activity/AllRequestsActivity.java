/*
 * Shows the list of requesters loaded from the backend each time the screen resumes. onCreate sets
 * up the toolbar, reads the stored user and binds the RecyclerView to an empty adapter. Each
 * onResume starts GetRequestersList, which posts a request off the main thread. Its onPostExecute
 * then turns the reply's "data" array into Requester objects with Gson and binds a new adapter
 * over a fresh requestersList. On a missing reply or a failed parse the user sees a "Please try
 * again later" toast.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.RequestersDetailsListAdapter;
import com.oblenix.oblenix.model.Requester;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllRequestsActivity extends AppCompatActivity {

	private RecyclerView mRecyclerView;
	/**
	 * Created in the constructor so initUI can give the first adapter a non-null, empty list; each
	 * load swaps in a new list instead of clearing this one.
	 */
	private List<Requester> requestersList;
	private RequestersDetailsListAdapter mRequestersAdapter;
	private final int NUM_REQ_DISPLAY = 6;
	private boolean isLoadingProfiles = false;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private User user;
	private static final String TAG = AllRequestsActivity.class.getSimpleName();
	private BroadcastReceiver reqBraodcastRecevier;

	public AllRequestsActivity() {
		requestersList = new ArrayList<Requester>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_requests);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		TextView title = (TextView) toolbar.findViewById(R.id.title);
		title.setText(R.string.all_requests);
		ActionBar ab = getSupportActionBar();
		ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(false);

		// Read before initUI and kept for the task started in onResume.
		user = SharedPreferencesUtils.getUserFromSharedPreference(this);

		initUI();
	}

	public void initUI(){
		mRecyclerView = (RecyclerView) findViewById(R.id.new_recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRequestersAdapter = new RequestersDetailsListAdapter(requestersList, this);
		mRecyclerView.setAdapter(mRequestersAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one right after onCreate, so coming back to
		// this screen reloads the whole list.
		new GetRequestersList().execute(user);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				reqBraodcastRecevier);
		super.onDestroy();
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		// Back is handled first, and the superclass result is then returned unchanged.
		return super.onSupportNavigateUp();
	}

	private void setupSwipeRefreshLayout() {
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.themeColor,
				R.color.darkThemeColor, R.color.themeColor);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
					}
				});
	}

	private void registerReqBroadcastReceiver() {
		reqBraodcastRecevier = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};
	}

	class GetRequestersList extends
			AsyncTask<User, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(User... params) {
			// Stays null if building the body or the request throws, and onPostExecute treats null
			// as a failed load.
			JSONObject ret = null;
			try {
				Log.d(TAG, "fetch_all_requests");
				JSONObject data = new JSONObject();
				// The posted body is an object whose "data" member is an empty object.
				ret = HttpUtils.getJSONFromURL(
						getApplicationContext(),
						"https://prod-v2.app-backend.example/api/fetch_all_requests",
						new JSONObject().put("data", data),
						true, "POST");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return ret;
		}

		@Override
		protected void onPostExecute(JSONObject data) {
			// A new list is made before any check, so an adapter from an earlier load keeps its
			// own list.
			requestersList = new ArrayList<Requester>();
			if (data == null || !data.has("data")){
				// empty list and a message when nothing could be loaded
				Toast.makeText(AllRequestsActivity.this, "Please try again later", Toast.LENGTH_LONG).show();
				mRequestersAdapter = new RequestersDetailsListAdapter(requestersList, AllRequestsActivity.this);
				mRecyclerView.setAdapter(mRequestersAdapter);
				return;
			}
			try {
				// optJSONArray gives null when "data" is not an array, and the length call then
				// throws into the catch below.
				JSONArray arr = data.optJSONArray("data");
				for(int i = 0; i < arr.length(); i++){
					Gson gson = new Gson();
					// Each element is turned back into text and mapped onto Requester by Gson.
					Requester cd = gson.fromJson(arr.getJSONObject(i).toString(), Requester.class);
					requestersList.add(cd);
				}
				mRequestersAdapter = new RequestersDetailsListAdapter(requestersList, AllRequestsActivity.this);
				mRecyclerView.setAdapter(mRequestersAdapter);

				// Only a successful parse creates the receiver object that onDestroy later hands
				// to unregisterReceiver.
				registerReqBroadcastReceiver();
			}
			catch (Exception e){
				// The adapter is not swapped here, so the screen keeps showing whatever adapter
				// was bound before.
				Toast.makeText(AllRequestsActivity.this, "Please try again later", Toast.LENGTH_LONG).show();
			}

		}
	}
}
