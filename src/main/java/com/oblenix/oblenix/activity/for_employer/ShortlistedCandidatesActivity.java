/*
 * Shows the stored user's favourites list and fetches it again each time the screen resumes.
 * onCreate picks the toolbar title, reads the user from SharedPreferences and binds the views.
 * onResume starts GetFavouritesList, which POSTs the user's token off the UI thread and hands the
 * JSON to onPostExecute. onPostExecute turns the "data" array into Favorite objects, shows or
 * hides the placeholder and installs a new adapter. The activity and the inner task share
 * favoriteList, placeholder and mRecyclerView.
 */
package com.oblenix.oblenix.activity.for_employer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.ShortlistedCandidateAdapter;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.Favorite;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShortlistedCandidatesActivity extends AppCompatActivity {

    private static final String TAG = ShortlistedCandidatesActivity.class.getSimpleName();
    private List<Favorite> favoriteList;
    private RecyclerView mRecyclerView;
    public TextView placeholder;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortlisted_candidates);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.shortlisted_candidates);

        // The "helper" extra replaces the default title, but a role of 0 replaces both because it
        // is checked last.
        if (getIntent().getBooleanExtra("helper", false)) {
            title.setText(R.string.favorite_job_posts);
        }

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // Read once and reused by every onResume refresh; onCreate always runs before onResume, so
        // it is set in time.
        user = SharedPreferencesUtils.getUserFromSharedPreference(this);
        if (user.getRole()== 0) {
            title.setText(R.string.favourites);
        }

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new task runs on every resume, so returning from another screen reloads the list and
        // replaces the adapter.
        new GetFavouritesList().execute(user);
    }

    private void initUI() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        placeholder = (TextView) findViewById(R.id.placeholder);

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * doInBackground runs off the UI thread; onPostExecute runs on the UI thread, so it may touch
     * views.
     */
    class GetFavouritesList extends AsyncTask<User,Void,JSONObject>{
        @Override
        protected JSONObject doInBackground(User... params) {
            JSONObject result=null;
            try {
                JSONObject data = new JSONObject();
                // The request body is {"data":{"token":...}}, and the URL is also built from the
                // same user.
                data.put("token", params[0].getToken());

                Log.d(TAG, data.toString());
                result =  HttpUtils.getJSONFromURL(
                        ShortlistedCandidatesActivity.this,
                        ApiUrls.my_favorites(params[0]),
                        new JSONObject().put("data", data),
                        false,
                        "POST");

            }catch (Exception e){

            }
            // Stays null if building or sending the request throws, and onPostExecute then shows
            // the placeholder.
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // A fresh list on each run, so a second resume does not append duplicates to the first
            // result.
            favoriteList=new ArrayList<>();
            JSONArray array;
            Log.d(TAG, "Task finished");
            if(jsonObject!=null){
                if(jsonObject.has("data")){
                    Log.d(TAG, "data: "+jsonObject.toString());
                    try{
                        // If "data" is not an array, optJSONArray gives null and the length call
                        // throws into the catch below, leaving the list empty and the placeholder
                        // shown.
                        array=jsonObject.optJSONArray("data");
                        for(int i=0;i<array.length();i++){
                            JSONObject obj=array.getJSONObject(i);
                            // Each element is mapped onto Favorite by Gson, field name by field
                            // name.
                            Favorite favorite=new Gson().fromJson(obj.toString(), Favorite.class);

                            favoriteList.add(favorite);
                        }
                        // With three items, the placeholder is hidden and the background is
                        // swapped; with zero, the placeholder is shown over an empty list.
                        if(array.length()>0) {
                            placeholder.setVisibility(View.GONE);
                            View layout = findViewById(R.id.layout);
                            layout.setBackground(getResources().getDrawable(R.drawable.background_2));
                        }else{
                            placeholder.setVisibility(View.VISIBLE);
                        }
                    }catch (Exception e){
                        Log.e(TAG, "Failed to parse favourites", e);
                        favoriteList.clear();
                        placeholder.setVisibility(View.VISIBLE);
                    }
                }else{
                    placeholder.setVisibility(View.VISIBLE);
                }
            }
            else{
                placeholder.setVisibility(View.VISIBLE);
            }

            // Runs on every path, including failures, so a failed fetch replaces any earlier rows
            // with an empty list.
            mRecyclerView.setAdapter(new ShortlistedCandidateAdapter(favoriteList,ShortlistedCandidatesActivity.this));
        }

    }

}
