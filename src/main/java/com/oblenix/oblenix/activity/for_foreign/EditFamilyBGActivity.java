/*
 * Lets the user edit the spouse and children details of a foreign profile and send them to the
 * server. onCreate reads the profile from the launching intent and the stored user, then initUI
 * fills six input fields from the profile and wires the save button. Both the save button and the
 * toolbar up arrow start UpdateUserProfileTask. The task copies the fields back into the profile
 * and sends them with the user's token as a PUT request. On success it replaces the profile with
 * the server's copy, stores it as JSON in shared preferences under "profile" and closes the
 * screen.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import org.json.JSONObject;

public class EditFamilyBGActivity extends AppCompatActivity {

    private static final String TAG = EditFamilyBGActivity.class.getSimpleName();
    /**
     * UpdateUserProfileTask copies the trimmed text of these fields into the profile; the two
     * count fields are parsed as integers and the other four are kept as text.
     */
    private EditText mSpouseName, mSpouseOccupation, mNoSon, mSonAge, mNoDaughter, mDaughterAge;
    private Button mSave;
    /**
     * Read from shared preferences; only its token is used, and it goes into the request body.
     */
    private User user;
    /**
     * Arrives through the intent extra "profile". The background task edits it in place, and a
     * successful reply replaces it with the server's copy.
     */
    private ForeignProfile profile;
    /**
     * UpdateUserProfileTask creates this dialog before the request and dismisses it once the
     * result arrives.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_family_bg);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView mTitle = (TextView)toolbar.findViewById(R.id.title);
        mTitle.setText(R.string.family_bg);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);
        // When the extra is absent, initUI leaves every input field as the layout defines it.
        profile = (ForeignProfile) getIntent().getSerializableExtra("profile");
        user = SharedPreferencesUtils.getUserFromSharedPreference(this);
        initUI();
    }

    private void initUI() {
        mSpouseName  = (EditText) findViewById(R.id.spouse_name);
        mSpouseOccupation  = (EditText) findViewById(R.id.spouse_occupation);
        mNoSon  = (EditText) findViewById(R.id.no_son);
        mSonAge = (EditText) findViewById(R.id.son_age);
        mNoDaughter  = (EditText) findViewById(R.id.no_daughter);
        mDaughterAge  = (EditText) findViewById(R.id.daughter_age);
        mSave = (Button) findViewById(R.id.btn_save);

        // Null text values become empty fields rather than the literal string null.
        if(profile != null) {
            if (profile.getSpouse_name() != null)
                mSpouseName.setText(profile.getSpouse_name());
            else
                mSpouseName.setText("");

            if (profile.getSpouse_occupation() != null)
                mSpouseOccupation.setText(profile.getSpouse_occupation());
            else
                mSpouseOccupation.setText("");

            if (profile.getAges_of_son() != null)
                mSonAge.setText(profile.getAges_of_son());
            else
                mSonAge.setText("");

            if (profile.getAges_of_daughter() != null)
                mDaughterAge.setText(profile.getAges_of_daughter());
            else
                mDaughterAge.setText("");

            // Counts are turned into text by string concatenation, so a stored count of 0 appears
            // as 0 rather than as an empty field.
            mNoSon.setText(""+profile.getNum_of_sons());
            mNoDaughter.setText(""+profile.getNum_of_daughters());
        }

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The up arrow saves instead of leaving. The screen closes only after a successful save in
     * onPostExecute, so returning true here keeps it open while the request runs.
     */
    @Override
    public boolean onSupportNavigateUp() {
        saveProfile();
        return true;
    }

    private void saveProfile() {
        new UpdateUserProfileTask().execute();
    }

    /**
     * Sends the edited family background off the main thread, then handles the reply on the main
     * thread.
     */
    class UpdateUserProfileTask extends AsyncTask<Void, Void, JSONObject> {

        public UpdateUserProfileTask() {

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(EditFamilyBGActivity.this);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Updating...");
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... arg0) {
            try{
                JSONObject data = new JSONObject();
                JSONObject object = new JSONObject();
                profile.setSpouse_name(mSpouseName.getText().toString().trim());
                profile.setSpouse_occupation(mSpouseOccupation.getText().toString().trim());
                // An empty count field is saved as 0; otherwise the trimmed text is parsed, so " 2
                // " becomes 2. Any exception thrown here is caught below and makes the task return
                // null.
                if(mNoSon.getText().toString().trim().isEmpty())
                    profile.setNum_of_sons(0);
                else
                    profile.setNum_of_sons(Integer.parseInt(mNoSon.getText().toString().trim()));
                profile.setAges_of_son(mSonAge.getText().toString().trim());
                if(mNoDaughter.getText().toString().trim().isEmpty())
                    profile.setNum_of_daughters(0);
                else
                    profile.setNum_of_daughters(Integer.parseInt(mNoDaughter.getText().toString().trim()));
                profile.setAges_of_daughter(mDaughterAge.getText().toString().trim());
                object.put("spouse_name", profile.getSpouse_name());
                object.put("spouse_occupation", profile.getSpouse_occupation());
                object.put("num_of_sons", profile.getNum_of_sons());
                object.put("ages_of_son", profile.getAges_of_son());
                object.put("num_of_daughters", profile.getNum_of_daughters());
                object.put("ages_of_daughter", profile.getAges_of_daughter());
                // The body nests as {"data": {"foreign_helper_profile": {six fields}, "token":
                // user token}}.
                data.put("foreign_helper_profile", object);
                data.put("token", user.getToken());
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("data", data);
                // The profile's id, appended to the path, selects the record that the PUT updates.
                return HttpUtils.getJSONFromURL(EditFamilyBGActivity.this, "https://prod-v2.helperapp.example/api/foreign_helper_profiles/" + profile.getId(), jsonParam, false, "PUT");
            }catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                if(progressDialog!=null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // The reply is checked in this order: no reply, a non-empty "error", a "data"
                // object, then a non-empty "network_error". A reply matching none of these only
                // dismisses the dialog and leaves the screen open.
                if(result == null)
                    Toast.makeText(EditFamilyBGActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                else if(!result.optString("error").isEmpty()) {
                    Toast.makeText(EditFamilyBGActivity.this, result.optString("error"), Toast.LENGTH_LONG).show();
                } else if (result.optJSONObject("data") != null) {
                    Log.d("UpdateUserProfileTask", "update user profile success");
                    // The returned "data" object becomes the new profile and is saved as JSON in
                    // shared preferences before the screen closes.
                    profile = new Gson().fromJson(result.optJSONObject("data").toString(), ForeignProfile.class);
                    SharedPreferencesUtils.saveStringPref(EditFamilyBGActivity.this, "profile", new Gson().toJson(profile));
                    finish();
                } else if (!result.optString("network_error").isEmpty()) {
                    Toast.makeText(EditFamilyBGActivity.this, result.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            } catch(Exception e) {
                e.printStackTrace();
                Toast.makeText(EditFamilyBGActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }
}
