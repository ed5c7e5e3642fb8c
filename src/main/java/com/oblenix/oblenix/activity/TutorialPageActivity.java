/*
 * Fetches the tutorial list for the signed-in user and shows it in a RecyclerView. onCreate sets
 * up the toolbar, and initUI sets the layout manager and starts a single FetchTutorialTask. The
 * task posts the stored token. onPostExecute then maps the "data" array through Gson into a fresh
 * list and attaches a new TutorialListAdapter built on it. isLoadingPost is true for the length of
 * the fetch.
 */
package com.oblenix.oblenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.TutorialListAdapter;
import com.oblenix.oblenix.model.Tutorial;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TutorialPageActivity extends AppCompatActivity {

    private boolean isLoadingPost;

    private static final String TAG = TutorialPageActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private TutorialListAdapter adapter;
    /**
     * Replaced with a new list on each completed fetch. The recycler has no adapter until the
     * first successful parse, so it stays empty until then.
     */
    private List<Tutorial> mTutorialList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_page);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) mToolbar.findViewById(R.id.title);
        mTitle.setText(getString(R.string.tutorial));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        initUI();
    }

    private void initUI() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The fetch runs once per creation; this screen has no refresh path that starts it again.
        new FetchTutorialTask().execute();
    }



    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_need_help:
                // Unlike the terms screens, help here opens the in-app message type of
                // customer-service dialog.
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    class FetchTutorialTask extends AsyncTask<Void, Void, JSONObject> {



        @Override
        protected void onPreExecute() {
            isLoadingPost = true;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject json = null;
            try {
                JSONObject data = new JSONObject();
                // The token sits at the top level of the body, not nested under a "data" key as
                // other requests do.
                data.put("token", SharedPreferencesUtils.getToken(getApplicationContext()));

                json = HttpUtils.getJSONFromURL(getApplicationContext(), "https://api.app.example/api/fetch_user_guides",
                        data, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            // The list is reset before the response is checked. On failure the old adapter stays
            // attached to its previous list, so items already shown remain visible.
            mTutorialList = new ArrayList<>();

            if (jsonObject != null){
                Log.d(TAG,jsonObject.toString());
            } else {
                Log.d(TAG, "null");
                Toast.makeText(getApplicationContext(),"Please try again later",Toast.LENGTH_LONG).show();
            }
            // If "data" exists but is not an array, optJSONArray gives null and data.length()
            // throws. That lands in the catch below and shows the retry toast.
            if(jsonObject != null && jsonObject.has("data")) {

                try {
                    JSONArray data = jsonObject.optJSONArray("data");
                    List<Tutorial> tutorialArrayList = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        // getJSONObject throws for a non-object element, which aborts the whole
                        // parse into the catch, so no adapter is set for that response.
                        JSONObject job = data.getJSONObject(i);
                        Tutorial tutorial = new Gson().fromJson(job.toString(), Tutorial.class);
                        mTutorialList.add(tutorial);
                    }

                    if (mTutorialList.size() == 0) {
                        Log.d("FetchHelperProfileItems", "No more data");
                    }

                    // A new adapter is built on the new list each time, rather than notifying an
                    // existing adapter.
                    adapter = new TutorialListAdapter(mTutorialList, TutorialPageActivity.this);
                    recyclerView.setAdapter(adapter);

                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),"Please try again later",Toast.LENGTH_LONG).show();
                }
            }
            // Cleared on every path, including a null response or one without "data"; of these
            // only the null response shows a message.
            isLoadingPost = false;
        }
    }
}
