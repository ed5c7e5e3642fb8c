/*
 * Lists the work experiences of a foreign helper profile. When launched with "isEditable", it also
 * lets the user add an entry through HelperWorkExpActivity or delete one by swiping a row and
 * confirming. In editable mode, every onResume reloads the profile from shared preferences, so
 * entries saved by the add screen or by DeleteWorkExpTask appear; in read-only mode, the profile
 * from the intent is used as given. A successful delete removes the item locally, stores the
 * profile under the "profile" preference and redraws the list. On back, the current profile is
 * returned as the activity result, and in read-only mode onStart opens a helper profile session
 * that is shared through Utils.HelperProfileSessionID.
 */
package com.oblenix.oblenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_foreign.HelperWorkExpActivity;
import com.oblenix.oblenix.adapter.WorkExperiencesRecyclerViewAdapter;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import org.json.JSONObject;

public class WorkExperiencesActivity extends AppCompatActivity {

    public static final String TAG = WorkExperiencesActivity.class.getSimpleName();

    /**
     * Logged-in user, read once in onCreate; its token authorizes the delete request.
     */
    User user;
    RecyclerView recyclerView;
    /**
     * Root view; redrawRecyclerView swaps its background when the list has items.
     */
    View layout;

    ForeignProfile profile;
    /**
     * Set from the "isEditable" extra. It controls the add button, swipe-to-delete, the help menu
     * item, reloading from preferences, and whether a session is started.
     */
    private boolean isEditable = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_experiences);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(getString(R.string.workexperience));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layout = findViewById(R.id.drawer_layout);
        user = SharedPreferencesUtils.getUserFromSharedPreference(this);
        profile = (ForeignProfile) getIntent().getSerializableExtra("profile");
        isEditable = getIntent().getBooleanExtra("isEditable",false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // In editable mode, onResume replaces this adapter, which is built from the intent
        // profile; in read-only mode it stays in use.
        RecyclerView.Adapter adapter = new WorkExperiencesRecyclerViewAdapter(this, profile, isEditable);
        recyclerView.setAdapter(adapter);

        if(isEditable) {

            findViewById(R.id.fab_new_job_post).setVisibility(View.VISIBLE);
            findViewById(R.id.fab_new_job_post).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(WorkExperiencesActivity.this, HelperWorkExpActivity.class);
                    // Passes the number the new entry will have: the current count plus one, e.g.
                    // 3 entries gives 4, or 1 when the list is null.
                    intent.putExtra("position", profile.getWork_experiences()==null? 1 : profile.getWork_experiences().size() + 1);
                    intent.putExtra("profile", profile);
                    startActivity(intent);
                }
            });

            // A left or right swipe starts the delete flow; dragging is disabled, and onMove
            // returns false, so the order never changes.
            ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0,
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // The position is captured at swipe time, before the dialog opens; both the
                    // delete task and the dismiss handler use this index.
                    final int position = viewHolder.getAdapterPosition();

                    // Ask before deleting; the swiped row is restored when the dialog closes
                    AlertDialog.Builder builder = new AlertDialog.Builder(WorkExperiencesActivity.this);
                    builder.setMessage(getString(R.string.confirm_delete));

                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onDeleteItem(position);
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismiss runs after either button and after a cancel. It rebinds the
                            // rows from the swiped one onward, so the row that ItemTouchHelper
                            // slid away is drawn back in place; after a confirmed delete, the list
                            // is redrawn again when the task finishes.
                            recyclerView.getAdapter().notifyItemRangeChanged(position, recyclerView.getAdapter().getItemCount());
                        }
                    }).show();
                }
            };

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on return from HelperWorkExpActivity, so in editable mode the list picks
        // up entries saved there.
        redrawRecyclerView();
    }

    private void redrawRecyclerView(){
        if(isEditable) {
            // This replaces the profile field itself, so the add button, the delete task and the
            // back result all use the stored copy from now on; the cast requires the stored
            // profile to be a ForeignProfile.
            profile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(this);
            RecyclerView.Adapter adapter = new WorkExperiencesRecyclerViewAdapter(this, profile, isEditable);
            recyclerView.setAdapter(adapter);
        }


        // An empty list hides the RecyclerView and shows empty_layout; the background image is
        // loaded only when there are rows to show.
        if (recyclerView.getAdapter().getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);

        } else {
            recyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.empty_layout).setVisibility(View.GONE);
            try {
                layout.setBackground(getResources().getDrawable(R.drawable.background_2));
            }catch (OutOfMemoryError e){
                e.printStackTrace();
            }

        }


    }

    @Override
    public void onStart() {
        super.onStart();

        // A session is started only in read-only mode, and only while no session id has been
        // stored.
        if (Utils.HelperProfileSessionID == -1 && !isEditable) {
            new StartProfileSessionTask().execute();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // The result carries the profile as it is now, deletions included, so the caller can use
        // it without reloading.
        Intent intent = new Intent();
        intent.putExtra("profile", profile);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);

        if (!isEditable) {
            // The help item stays visible only in editable mode.
            menu.findItem(R.id.action_need_help).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        switch (item.getItemId()) {
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(WorkExperiencesActivity.this, Utils.CustomerServiceType.InAppMessage);
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    /**
     * Called from the swipe dialog's positive button; the request runs off the main thread, and
     * the list changes only after the server answers.
     */
    public void onDeleteItem(int pos) {
        new DeleteWorkExpTask(pos).execute();
    }


    class StartProfileSessionTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject json = null;
            try {

                JSONObject data = new JSONObject();
                data.put("token", SharedPreferencesUtils.getToken(getApplicationContext()));
                // profile must be non-null here; in read-only mode it comes only from the intent's
                // "profile" extra.
                data.put("helper_profile_id", profile.getId());

                json = HttpUtils.getJSONFromURL(
                        getApplicationContext(),
                        "https://prod-v2.helperapp.example/api/app_user_helper_profile_session_start"
                        , data, false, "POST");


            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            if (jsonObject != null) {
                if (jsonObject.has("data")) {
                    try {
                        JSONObject data = jsonObject.getJSONObject("data");
                        Utils.HelperProfileSessionID = data.getInt("id");
                        Log.d(TAG, "helper profile session start");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    class DeleteWorkExpTask extends AsyncTask<Integer, Void, JSONObject>{

        int position;
        int expId;

        public DeleteWorkExpTask(int pos){
            this.position = pos;
            this.expId = profile.getWork_experiences().get(pos).getId();
        }
        @Override
        protected JSONObject doInBackground(Integer... i) {
            JSONObject json = null;

            try{
                JSONObject data = new JSONObject();
                // The token is sent wrapped as {"data": {"token": ...}}. The URL carries the
                // profile id and the id of the experience at the swiped position, taken when the
                // task is created.
                data.put("token", user.getToken());
                json = HttpUtils.getJSONFromURL(WorkExperiencesActivity.this, ApiUrls.getDeleteWorkExpURL(profile.getId(), expId),
                        new JSONObject().put("data", data),  true, "POST");
            }catch (Exception e){
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if(jsonObject!=null){
                // The response keys are checked in the order error, data, network_error, and only
                // the first non-empty one acts; optString returns "" for a missing key, so a
                // response with none of these keys changes nothing.
                if(!jsonObject.optString("error").isEmpty()){
                    Toast.makeText(WorkExperiencesActivity.this, jsonObject.optString("error"),
                            Toast.LENGTH_LONG).show();
                }else if(!jsonObject.optString("data").isEmpty()){
                    for (int i = 0; i < profile.getWork_experiences().size(); i++) {
                        if (profile.getWork_experiences().get(i).getId() == expId) {
                            profile.getWork_experiences().remove(i);
                            break;
                        }
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                    // The profile is saved before redrawRecyclerView because, in editable mode,
                    // the redraw reloads the profile from preferences; saving afterwards would
                    // bring the deleted entry back.
                    SharedPreferencesUtils.saveStringPref(WorkExperiencesActivity.this, "profile", new Gson().toJson(profile));
                    redrawRecyclerView();
                }else if(!jsonObject.optString("network_error").isEmpty()){
                    Toast.makeText(WorkExperiencesActivity.this, jsonObject.optString("network_error"),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
