/*
 * Collects and confirms a password as the last step of sign-up, then registers the account on the
 * server. Details entered earlier arrive as intent extras in onCreate. The Next button runs
 * validateInput, and on success createAccount packs those details and the password into a string
 * array for CreateAccountWithoutVerifyTask, which POSTs them off the main thread. When the server
 * returns user data, it is saved to shared preferences and read back as a User by
 * onSignUpSignInSuccess. That User is used to push the FCM token, followed by a log submission,
 * and to open the verification screen before this activity finishes.
 */
package com.oblenix.oblenix.activity;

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
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.util.Locale;

import org.json.JSONObject;

public class CreatePWActivity extends AppCompatActivity {
    // UI references
    private EditText passwordText;
    private EditText conPasswordText;
    private Button btnNext;
    private TextView needHelp;

    //activity objects
    private int role;
    private String last_name;
    private String first_name;
    private String phone;
    private String email;
    /**
     * Read from the intent only when role is 0 and stays null otherwise; it is sent as the job
     * location and passed on as the "location" extra.
     */
    private String lookFor;
    private static final String TAG = CreatePWActivity.class.getSimpleName();

    /**
     * Set by validateInput from the trimmed field text and then read by createAccount, so
     * validation must run first.
     */
    private String password;
    private String conPassword;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pw);

        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);
        final Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) mToolbar.findViewById(R.id.title);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        //get info from parent activity
        lookFor = null;
        Intent inIntent = getIntent();
        // A missing role extra defaults to 0, which also makes the activity read look_for below.
        role = inIntent.getIntExtra("role", 0);
        last_name = inIntent.getStringExtra("last_name");
        first_name = inIntent.getStringExtra("first_name");
        phone = inIntent.getStringExtra("phone");
        email = inIntent.getStringExtra("email");

        if (role == 0) {
            lookFor = inIntent.getStringExtra("look_for");
        }

        initUI();
    }

    private void initUI() {
        passwordText = (EditText) findViewById(R.id.passwrod);
        conPasswordText = (EditText) findViewById(R.id.con_password);
        btnNext = (Button) findViewById(R.id.btn_next);
        needHelp = (TextView) findViewById(R.id.need_help);

        needHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showCustomerServiceDialog(CreatePWActivity.this, Utils.CustomerServiceType.WhatsApp);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateInput shows a warning dialog and focuses the offending field itself
                // before returning false.
                if (!validateInput()) {
                    onSignUpFailed();
                } else {
                    createAccount();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "last name: " + last_name);
        if (role == 0)
            Log.d(TAG, "look for: " + lookFor);

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    //validate input fields
    public boolean validateInput() {
        // Starts false so every failing branch returns false without assigning it.
        boolean valid = false;

        password = passwordText.getText().toString().trim();
        conPassword = conPasswordText.getText().toString().trim();

        // Lengths are counted after trimming, so "  abc12 " (5 characters) is rejected. The
        // confirmation is checked only once the password passes, so at most one dialog appears per
        // press.
        if (password.isEmpty() || password.length() < 6) {
            Utils.showConfirmationDialog(this, getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.password_at_least_6);
            passwordText.requestFocus();
        } else {
            if (conPassword.isEmpty() || conPassword.length() < 6) {
                Utils.showConfirmationDialog(this, getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.password_at_least_6);
                conPasswordText.requestFocus();
            } else if (!password.equals(conPassword)) {
                Utils.showConfirmationDialog(this, getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.password_doesnot_match);
                conPasswordText.requestFocus();
            } else {
                valid = true;
            }
        }
        return valid;
    }


    public void onSignUpFailed() {

    }

    public void createAccount() {
        // The button stays disabled until onPostExecute re-enables it, and the dialog cannot be
        // cancelled, so a second registration cannot start while one is in flight.
        btnNext.setEnabled(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Creating Account...");
        progressDialog.show();

        // This order is the contract with doInBackground, which reads phone at index 0 through
        // lookFor at index 6. Role travels as a string.
        String[] params = new String[]{phone, last_name, first_name, email, password, "" + role, lookFor};
        new CreateAccountWithoutVerifyTask().execute(params);
    }

    /**
     * An Async task is used for registration
     */
    class CreateAccountWithoutVerifyTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            // Maps the device language to a server code: "zh" gives "zh", a language containing
            // "in" gives "in", and anything else, such as "fr", falls back to "en".
            String lang = Locale.getDefault().getLanguage();
            String language_code = "en";
            if (lang.contains("zh")) {
                language_code = "zh";
            } else if (lang.contains("in")) {
                language_code = "in";
            }
            try {
                JSONObject jsonData = new JSONObject();
                JSONObject jsonUser = new JSONObject();

                jsonUser.put("phone", params[0]);
                jsonUser.put("last_name", params[1]);
                jsonUser.put("first_name", params[2]);
                jsonUser.put("email", params[3]);
                jsonUser.put("password", params[4]);
                jsonUser.put("role", params[5]);
                jsonUser.put("is_verified", "0");
                jsonUser.put("language_code", language_code);
                // Uses the outer role field rather than params[5], matching the condition under
                // which lookFor was read.
                if (role == 0)
                    jsonUser.put("job_location", params[6]);

                jsonData.put("user", jsonUser);

                // Any exception while building or sending leaves jsonObject null, which
                // onPostExecute reports as try-again-later.
                jsonObject = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.helper-portal.example/api/users", jsonData, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Android's dismiss throws IllegalArgumentException when the dialog's window is no
            // longer attached, so this is caught rather than crashing after the activity has gone.
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // Re-enabled before the result is inspected so every outcome, including failure,
            // allows a retry.
            btnNext.setEnabled(true);

            if (result == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            } else {
                // Response keys are checked in a fixed order: data, then error, errors and
                // network_error. A response with none of them ends with no message.
                if (result.optJSONObject("data") != null) {
                    Log.d("SharedPreferences", "save user information");
                    SharedPreferencesUtils.saveStringPref(CreatePWActivity.this, "user", result.optJSONObject("data").toString());
                    onSignUpSignInSuccess(0); //success
                } else if (!result.optString("error").isEmpty()) {
                    Toast.makeText(getApplicationContext(), result.optString("error"), Toast.LENGTH_LONG).show();
                } else if (result.optJSONObject("errors") != null) {
                    //reflect errors
                    JSONObject errorJSON = result.optJSONObject("errors");

                    // Only the first matching field among phone, username and email is reported.
                    if (errorJSON.optJSONArray("phone") != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.phone_exist), Toast.LENGTH_LONG).show();
                    } else if (errorJSON.optJSONArray("username") != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.username_exist), Toast.LENGTH_LONG).show();
                    } else if (errorJSON.optJSONArray("email") != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.email_exist), Toast.LENGTH_LONG).show();
                    }
                } else if (!result.optString("network_error").isEmpty()) {
                    Toast.makeText(getApplicationContext(), result.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * If a user is stored, updates the FCM token and navigates the
     * user to Verification Code activity; the activity finishes either way.
     *
     * @param from - indicator for Verification Code Activity
     */
    private void onSignUpSignInSuccess(int from) {
        System.out.println("Sign In/Up Success");
        // Reads back the user just stored under "user". If none can be built, the activity simply
        // finishes without navigating.
        final User registeredUser = SharedPreferencesUtils.getUserFromSharedPreference(this);
        if (registeredUser != null) {
            // FCM token updating
            String fcmToken = FirebaseInstanceId.getInstance().getToken();
            // Started without waiting for its result, so navigation proceeds immediately.
            new UpdateFCMToken(registeredUser, fcmToken).execute();

            Intent intent = new Intent(this, VerificationCodeActivity.class);
            // The only caller in this class passes 0.
            intent.putExtra("from", from);
            intent.putExtra("role", role);
            intent.putExtra("phone", phone);
            intent.putExtra("location", lookFor);
            startActivity(intent);
        }

        finish();
    }

    /**
     * Submits the FCM token to the server, then submits a log for the user.
     */
    class UpdateFCMToken extends AsyncTask<Void, Void, JSONObject> {
        private User user;
        private String fcmToken;

        public UpdateFCMToken(User user, String fcmToken) {
            super();
            this.user = user;
            this.fcmToken = fcmToken;
        }

        @Override
        protected JSONObject doInBackground(Void... paras) {
            JSONObject jsonObject = null;
            try {
                Log.d("FCM", "FCM token updating....");
                JSONObject jsonData = new JSONObject();
                jsonData.put("token", user.getToken());

                JSONObject jsonUser = new JSONObject();
                jsonUser.put("fcm_token", fcmToken);
                jsonData.put("user", jsonUser);
                // Locale.ROOT keeps the id in ASCII digits whatever the device locale; for
                // example, id 42 gives .../api/users/42.
                String url = String.format(Locale.ROOT, "https://prod-v2.helper-portal.example/api/users/%d", user.getId());
                // Sends {"data": {"token": user token, "user": {"fcm_token": token}}} as a PUT.
                jsonObject = HttpUtils.getJSONFromURL(CreatePWActivity.this, url, new JSONObject().put("data", jsonData), true, "PUT");
            } catch (Exception e) {
                Log.e("FCM", e.toString());
            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The log is submitted whether or not the token update succeeded, since result is not
            // inspected.
            new Utils.SubmitLog(CreatePWActivity.this).execute(user);
        }
    }
}
