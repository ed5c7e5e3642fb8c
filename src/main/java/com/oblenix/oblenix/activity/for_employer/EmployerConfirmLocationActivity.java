/*
 * Lets the user pick the country of the job location during employer sign-up, or change it in edit
 * mode. onCreate reads the sign-up fields from the intent extras. Tapping the field or the flag
 * opens SelectRegionActivity, and onActivityResult writes the chosen name and flag back. Next then
 * either creates a Facebook account through SignUpWithFacebookTask, passes the fields on to
 * CreatePWActivity, or, in edit mode, returns the name to the caller. A successful sign-up saves
 * the returned user JSON to shared preferences, reads it back to start UpdateFCMToken and opens
 * the main screen for the user's role.
 */
package com.oblenix.oblenix.activity.for_employer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.CreatePWActivity;
import com.oblenix.oblenix.activity.SelectRegionActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.util.Locale;

import org.json.JSONObject;

public class EmployerConfirmLocationActivity extends AppCompatActivity {

    private static final String TAG = EmployerConfirmLocationActivity.class.getSimpleName();
    /**
     * Request code checked in onActivityResult to recognise the SelectRegionActivity result.
     */
    private static final int REQUEST_COUNTRY = 1;
    private int role;
    private String last_name;
    private String first_name;
    private String phone;
    private EditText countryText;
    private Button btnNext;
    private String country;
    private String email;
    private String currentCountry;
    private boolean isEdit = false;
    String fb_id ;
    String name ;
    String from;
    private ImageView flag;
    private View btnFlag;
    private ProgressDialog progressDialog;
    private RelativeLayout dotsHolder;
    private TextView needHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employer_confirm_location);
        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) mToolbar.findViewById(R.id.title);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while the sign-up request runs. Only
        // onPostExecute dismisses it.
        progressDialog.setCancelable(false);

        final Intent intent = getIntent();
        // Defaults to 0 when the caller sent no role. The value is later sent as the role field or
        // passed on to CreatePWActivity.
        role = intent.getIntExtra("role", 0);
        last_name = intent.getStringExtra("last_name");
        first_name = intent.getStringExtra("first_name");
        phone = intent.getStringExtra("phone");
        email = intent.getStringExtra("email");
        isEdit  = intent.getBooleanExtra("edit", false);
        // The previous country is read only in edit mode, where initUI pre-fills the field with
        // it.
        if (isEdit){
            currentCountry  = intent.getStringExtra("current");
        }
        from = getIntent().getStringExtra("from");
        // Only the Facebook path sets fb_id and name. It reads the name and email extras again, so
        // they hold the same values as above.
        if ("facebook".equals(from)){
            fb_id = getIntent().getStringExtra("fb_id");
            name = getIntent().getStringExtra("name");
            first_name = getIntent().getStringExtra("first_name");
            last_name = getIntent().getStringExtra("last_name");
            email = getIntent().getStringExtra("email");
        }

        initUI();
    }

    private void initUI(){
        countryText = (EditText) findViewById(R.id.country_sel);
        btnNext = (Button) findViewById(R.id.btn_next);
        needHelp  = (TextView) findViewById(R.id.need_help);
        dotsHolder = (RelativeLayout) findViewById(R.id.dots_holder);
        flag = (ImageView) findViewById(R.id.flag);
        btnFlag = findViewById(R.id.btn_flag);

        needHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showCustomerServiceDialog(EmployerConfirmLocationActivity.this, Utils.CustomerServiceType.WhatsApp);
            }
        });

        // Removing the key listener keeps the keyboard from editing the text. The country can only
        // change through the picker launched by the click below.
        countryText.setKeyListener(null);

        countryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EmployerConfirmLocationActivity.this, SelectRegionActivity.class);
                startActivityForResult(i, REQUEST_COUNTRY);
            }
        });

        btnFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EmployerConfirmLocationActivity.this, SelectRegionActivity.class);
                startActivityForResult(i, REQUEST_COUNTRY);
            }
        });

        // The Next behaviour is chosen once here from isEdit and does not change later.
        if (!isEdit){
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The country is read from the field when tapped, so it is whatever the picker
                    // last wrote, or empty if nothing was picked.
                    country = countryText.getText().toString();
                    if ("facebook".equals(from)) {
                        // This is a positional array. doInBackground reads indexes 0, 1, 2, 4, 6,
                        // 7 and 8, so the null at 3 and the empty string at 5 are never sent. Role
                        // is turned into a string for the varargs.
                        String[] signUpParams = {fb_id, last_name, first_name, null,
                                role + "", "", phone, email, country};
                        String referralCode  = null;
                        progressDialog.setMessage("Creating Account..");
                        progressDialog.show();
                        new SignUpWithFacebookTask(referralCode).execute(signUpParams);
                    } else {
                        Intent i = new Intent(EmployerConfirmLocationActivity.this, CreatePWActivity.class);
                        i.putExtra("role", role);
                        i.putExtra("last_name", last_name);
                        i.putExtra("first_name", first_name);
                        i.putExtra("phone", phone);
                        i.putExtra("email", email);
                        // The chosen country goes on under the key look_for, alongside the
                        // personal fields gathered earlier.
                        i.putExtra("look_for", country);
                        startActivity(i);
                    }
                }
            });
        }else{
            if (currentCountry != null && !currentCountry.isEmpty()){
                countryText.setText(currentCountry);
            }
            // Edit mode hides the step-progress dots and relabels the button, since the screen is
            // no longer a sign-up step.
            dotsHolder.setVisibility(View.GONE);
            btnNext.setText(R.string.ok);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    country = countryText.getText().toString();
                    Intent resultIntent = new Intent();
                    // The country is returned under nameString, the same key this screen reads
                    // from SelectRegionActivity.
                    resultIntent.putExtra("nameString", country);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cancelled or empty picks leave the field and flag unchanged.
        if (requestCode == REQUEST_COUNTRY && resultCode == RESULT_OK && data != null){
            String codeString = data.getStringExtra("codeString");
            String nameString = data.getStringExtra("nameString");
            String flagString = data.getStringExtra("flagString");
            countryText.setText(nameString);
            // The flag code is lower-cased and looked up as a drawable name in this package.
            // getIdentifier returns 0 when no drawable has that name.
            int resID = getResources().getIdentifier("drawable/"+ flagString.toLowerCase(), null, getPackageName());
            flag.setImageResource(resID);
        }
        Log.d(TAG, "Test: "+ last_name);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    class SignUpWithFacebookTask extends AsyncTask<String, Void, JSONObject> {
        private String referralCode;

        public SignUpWithFacebookTask(String code){
            referralCode =code;
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            String language_code = "en";

            // The default locale's language is matched by substring. "zh" gives zh, "in" gives in,
            // and any other language, for example "fr", gives en.
            String language = Locale.getDefault().getLanguage();
            if(language.contains("zh")){
                language_code = "zh";
            }
            else if(language.contains("in")){
                language_code = "in";
            }

            JSONObject result = null;
            try {
                JSONObject data = new JSONObject();
                JSONObject user = new JSONObject();

                user.put("fb_id", params[0]);
                user.put("last_name", params[1]);
                user.put("first_name", params[2]);
                user.put("role", params[4]);
                user.put("phone", params[6]);
                user.put("email", params[7]);
                user.put("job_location", params[8]);
                // New accounts are sent as not verified.
                user.put("is_verified", "0");

                user.put("language_code", language_code);

                // Request body has the form {"user":{fb_id, last_name, first_name, role, phone,
                // email, job_location, is_verified, language_code}}. Failures are printed and
                // return null.
                data.put("user", user);
                result = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.jobmatch.example/api/users", data, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The dialog is dismissed before branching, so it closes on every outcome.
            progressDialog.dismiss();
            if (result == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            }else if (result.optJSONObject("data") != null) {
                Log.d("SharedPreferences", "save user information");
                // The user JSON must be saved before onSignUpSignInSuccess, which reads the user
                // back from shared preferences.
                SharedPreferencesUtils.saveStringPref(EmployerConfirmLocationActivity.this, "user", result.optJSONObject("data").toString());
                onSignUpSignInSuccess(0);
            }else if(!result.optString("error").isEmpty()){
                Toast.makeText(getApplicationContext(), result.optString("error"), Toast.LENGTH_LONG).show();
            } else if (result.optJSONObject("errors") != null) {
                JSONObject errorResult = result.optJSONObject("errors");
                if (errorResult.optJSONArray("phone") != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.phone_exist), Toast.LENGTH_LONG).show();
                }
                else if (errorResult.optJSONArray("username") != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.username_exist), Toast.LENGTH_LONG).show();
                }
                else if (errorResult.optJSONArray("email") != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.email_exist), Toast.LENGTH_LONG).show();
                }
            }
            else if(!result.optString("network_error").isEmpty()){
                Toast.makeText(getApplicationContext(), result.optString("network_error"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The from value is forwarded as an extra, and this screen always passes 0. The activity
     * finishes even when no saved user is found.
     */
    private void onSignUpSignInSuccess(int from) {
        System.out.println("Sign Up Success");

        User user = SharedPreferencesUtils.getUserFromSharedPreference(EmployerConfirmLocationActivity.this);
        if (user != null) {
            new UpdateFCMToken(user, FirebaseInstanceId.getInstance().getToken()).execute();
            // Role 1 opens HelperMainActivity. Any other role opens EmployerMainActivity with the
            // chosen country as location. NEW_TASK together with CLEAR_TASK drops the sign-up
            // screens so the main screen becomes the task root.
            if (user.getRole() == 1) {
                Intent i = new Intent(EmployerConfirmLocationActivity.this, HelperMainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("from", from);
                startActivity(i);
            } else {
                Intent i = new Intent(EmployerConfirmLocationActivity.this, EmployerMainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("from", from);
                i.putExtra("location", country);
                startActivity(i);
            }
        }
        finish();
    }

    class UpdateFCMToken extends AsyncTask<Void, Void, JSONObject> {

        private User user;
        private String fcmToken;

        public UpdateFCMToken(User user, String fcmToken) {
            this.user = user;
            this.fcmToken = fcmToken;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = null;
            try {
                JSONObject data;
                JSONObject userJSON;
                Log.d("FCM", "FCM token updating....");
                data = new JSONObject();
                // The user's stored token is sent in the body next to the new FCM token, nested as
                // {"data":{"token":..., "user":{"fcm_token":...}}}.
                data.put("token", user.getToken());
                userJSON = new JSONObject();
                userJSON.put("fcm_token", fcmToken);
                data.put("user", userJSON);
                // A PUT to the user's own resource path. Locale.ROOT keeps the %d id in ASCII
                // digits whatever the device locale.
                result = HttpUtils.getJSONFromURL(EmployerConfirmLocationActivity.this, String.format(Locale.ROOT, "https://prod-v2.jobmatch.example/api/users/%d", user.getId()), new JSONObject().put("data", data), true, "PUT");
            } catch (Exception e) {
                Log.e("FCM", e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Runs SubmitLog for the user whatever the PUT returned, including a null result after
            // an exception.
            new Utils.SubmitLog(EmployerConfirmLocationActivity.this).execute(user);
        }
    }
}
