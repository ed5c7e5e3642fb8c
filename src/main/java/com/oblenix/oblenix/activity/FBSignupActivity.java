/*
 * Completes a sign-up whose Facebook identity fields (id, names, email) arrive as extras on the
 * launching Intent, adding a phone number, username, "source from" choice and optional referral
 * code. Submitting first runs validateInput. CheckPhoneUsernameTask then posts the phone and
 * username for an existence check, and only a non-empty "data" reply leads on to
 * onCheckPhoneUsernameSuccess, which starts SignUpWithFacebookTask. When sign-up returns a "data"
 * object, the user JSON is saved under the "user" preference. An optional SubmitReferralCodeTask
 * is then started, and onSignUpSignInSuccess starts UpdateFCMToken and finishes the activity. The
 * button and progressDialog are shared across both tasks: the check disables the button and opens
 * the dialog, and the sign-up callback dismisses it.
 */
package com.oblenix.oblenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FBSignupActivity extends AppCompatActivity {
    private static final String TAG = "SignupActivity";
    /**
     * Request code for SelectRegionActivity. Both region views start the picker with it, and
     * onActivityResult matches on it.
     */
    private static final int REQUEST_COUNTRY_SIGNUP = 2;

    private Toolbar mToolbar;
    private TextView mTitle;

    private TextView _countryName;
    private EditText _usernameText;
    private EditText _phoneText;
    private Button _signupButton;
    private TextView _errorTips;
    private EditText mSourceFrom;
    private EditText mReferralCode;
    private ProgressDialog progressDialog;

    private View _termsOfUse;

    private TextView _inputPrefix;

    /**
     * Holds the Intent's "role" extra, or -1 when the extra is absent. It is sent to the server as
     * a string, e.g. "0".
     */
    private int selected_role = -1;
    /**
     * Stays -1 until an option is picked. Like the role, it is sent as a string, so an unpicked
     * source reaches the server as "-1".
     */
    private int source_from = -1;

    /**
     * These may be null when the Intent lacks an extra. They are passed by position in
     * userInfo_sign, so their order there matters.
     */
    String mFacebookId;
    String mUserName;
    String mFirstName;
    String mLastName;
    String mEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fb_signup);

        _usernameText = (EditText) findViewById(R.id.input_signup_username);
        _countryName = (TextView) findViewById(R.id.country_name);

        _phoneText = (EditText) findViewById(R.id.input_signup_phone);
        _errorTips = (TextView) findViewById(R.id.error_tips);
        _signupButton = (Button) findViewById(R.id.btn_next);
        _termsOfUse = findViewById(R.id.terms_of_use);
        mSourceFrom = (EditText) findViewById(R.id.input_source_from);
        mReferralCode = (EditText) findViewById(R.id.input_referral_code);

        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) mToolbar.findViewById(R.id.title);
        mTitle.setText(getString(R.string.sign_up));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        mFacebookId = getIntent().getStringExtra("fb_id");
        mUserName = getIntent().getStringExtra("name");
        mFirstName = getIntent().getStringExtra("first_name");
        mLastName = getIntent().getStringExtra("last_name");
        mEmail = getIntent().getStringExtra("email");

        selected_role = getIntent().getIntExtra("role", -1);
        // Only role 0 gets the find_helper label. Any other value, including the -1 default, shows
        // find_job.
        _signupButton.setText(getString(R.string.submit) + " - "
                + (selected_role == 0 ?  getString(R.string.find_helper) : getString(R.string.find_job)));
        _signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onSignUpFailed here only re-enables the button. It was never disabled on this
                // path, because checkPhoneUsernameExistence is the one place that disables it.
                if (!validateInput()) {
                    onSignUpFailed();
                } else {
                    checkPhoneUsernameExistence();
                }
            }
        });

        _termsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FBSignupActivity.this, TermsOfUseActivity.class);
                startActivity(intent);
            }
        });

        // The region container and the prefix label start the same picker with the same request
        // code, so either one updates the prefix and country name.
        View btn_region = findViewById(R.id.container_region_code);
        btn_region.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FBSignupActivity.this, SelectRegionActivity.class);
                startActivityForResult(intent, REQUEST_COUNTRY_SIGNUP);
            }
        });

        _inputPrefix = (TextView) findViewById(R.id.input_signup_prefix);
        _inputPrefix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FBSignupActivity.this, SelectRegionActivity.class);
                startActivityForResult(intent, REQUEST_COUNTRY_SIGNUP);
            }
        });

        findViewById(R.id.input_source_from).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on every click. The option whose text equals the field's
                // current text gets the selected icon, so reopening the popup marks the earlier
                // choice.
                final PopupDialog popupDialog = new PopupDialog(FBSignupActivity.this, false);
                popupDialog.title.setText(getString(R.string.source_from));
                final String[] options = getResources().getStringArray(R.array.source_from_options);
                for (String opt : options) {
                    if (opt.equals(((EditText)v).getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(opt, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(opt));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String selected_source_from = popupDialog.selectAdapter.getItem(position).getTitle();
                        mSourceFrom.setText(selected_source_from);
                        // the last option is stored as -2
                        if (position == (options.length -1)) {
                            // With four options, for example, tapping index 2 stores 2, and
                            // tapping index 3 (the last) stores -2 rather than 3.
                            source_from = -2;
                        } else {
                            source_from = position;
                        }
                        popupDialog.dismiss();
                    }
                });
                popupDialog.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.WhatsApp);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkPhoneUsernameExistence() {
        Log.d(TAG, "checkPhoneUsernameExistence");

        // Disabling the button before the request stops a second tap from starting a parallel
        // check. The non-cancelable dialog also stays up through the sign-up request that follows.
        _signupButton.setEnabled(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Checking..");
        progressDialog.show();

        // The number is the picked prefix joined to the typed digits, e.g. "+852" and "91234567"
        // give "+85291234567". validateInput builds it the same way, so the checked value matches
        // the validated one.
        String phoneNo = _inputPrefix.getText().toString().trim() + _phoneText.getText().toString().trim();
        String username = _usernameText.getText().toString().trim();

        String[] userInfo = new String[] {phoneNo, username};
        // The array is read by position: index 0 is the phone and index 1 is the username.
        new CheckPhoneUsernameTask().execute(userInfo);
    }

    /**
     * Phone and username are rebuilt from the fields rather than passed back from the check task.
     */
    private void onCheckPhoneUsernameSuccess() {
        String phoneNo = _inputPrefix.getText().toString().trim() + _phoneText.getText().toString().trim();
        String username = _usernameText.getText().toString().trim();

        // The order here is a positional contract with SignUpWithFacebookTask.doInBackground,
        // which reads indexes 0 to 7 as fb_id, last_name, first_name, username, role, source_from,
        // phone, email.
        String [] userInfo_sign = new String[] {mFacebookId, mLastName, mFirstName,
                username + "", selected_role + "", source_from + "", phoneNo, mEmail};
        String referralCode = mReferralCode.getText().toString().trim();

        // Reuses the dialog that is still showing from the check. It is dismissed only in
        // SignUpWithFacebookTask.onPostExecute.
        progressDialog.setMessage("Creating Account..");
        new SignUpWithFacebookTask(referralCode).execute(userInfo_sign);
    }

    public void onSignUpFailed() {
        _signupButton.setEnabled(true);
    }

    /**
     * The phone is checked first, and the username only when the phone passes, so one error tip
     * shows at a time. The username needs at least 3 characters after trimming: "ab" fails and
     * "abc" passes.
     */
    public boolean validateInput() {
        boolean valid = false;
        String phoneNo = _inputPrefix.getText().toString().trim() + _phoneText.getText().toString().trim();
        // Patterns.PHONE is matched against the whole joined string, prefix included.
        if (phoneNo.isEmpty() || !Patterns.PHONE.matcher(phoneNo).matches()) {
            _errorTips.setVisibility(View.VISIBLE);
            _errorTips.setText(getString(R.string.invalid_phone_no));
            _phoneText.requestFocus();
        } else {
            String username = _usernameText.getText().toString().trim();
            if (!username.isEmpty() && username.length() >= 3) {
                valid = true;
            } else {
                _errorTips.setVisibility(View.VISIBLE);
                _errorTips.setText(getString(R.string.username_at_least3));
                _usernameText.requestFocus();
            }
        }
        return valid;
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(this);
        super.onBackPressed();
    }

    /**
     * Reads back the user that SignUpWithFacebookTask just stored. The FCM token update starts
     * only if that read gives a user, but the activity always finishes.
     */
    private void onSignUpSignInSuccess(int retry) {
        System.out.println("Sign Up Success");
        User user = SharedPreferencesUtils.getUserFromSharedPreference(this);

        if (user != null) {
            // UpdateFCMToken runs after finish(). Its background work needs only the user and
            // token captured here.
            new UpdateFCMToken(user, FirebaseInstanceId.getInstance().getToken()).execute();
            int role = user.getRole();

            if (role == 1) {
            } else if (role == 2) {
            }
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == REQUEST_COUNTRY_SIGNUP) {
            // A cancelled picker or missing result data leaves the prefix and country name as they
            // were.
            if(resultCode == RESULT_OK && data != null) {
                final String codeString = data.getStringExtra("codeString");
                final String nameString = data.getStringExtra("nameString");

                _inputPrefix.setText(codeString);
                _countryName.setText(nameString);
            }
        }
    }

    /**
     * Sends the device's FCM token to the server in a PUT, keyed by the stored user's token and
     * wrapped under "data". Exceptions are only logged. onPostExecute starts SubmitLog whatever
     * the response, even null.
     */
    class UpdateFCMToken extends AsyncTask<Void, Void, JSONObject> {

        private User user;
        private String fcmToken;

        public UpdateFCMToken(User user, String fcmToken) {
            this.user = user;
            this.fcmToken = fcmToken;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;
            try {
                // update fcm token for current user
                Log.d("FCM", "FCM token updating....");

                JSONObject resource = new JSONObject();
                resource.put("token", user.getToken());
                JSONObject userJSON = new JSONObject();
                userJSON.put("fcm_token", fcmToken);
                resource.put("user", userJSON);
                response = HttpUtils.getJSONFromURL(FBSignupActivity.this,
                        String.format(Locale.ROOT, "https://prod-v2.service.example/api/users/%d", user.getId()),
                        new JSONObject().put("data", resource),
                        true, "PUT");
            } catch (Exception e) {
                Log.e("FCM", e.toString());
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject responseObj) {
            // submit log to server
            new Utils.SubmitLog(FBSignupActivity.this).execute(user);
        }
    }

    /**
     * Posts the referral code wrapped as data.referral_code. When the reply has a "data" object,
     * it marks the stored user as referred and re-serialises it with Gson under the same "user"
     * key, so later reads of the preference see the flag.
     */
    class SubmitReferralCodeTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject response = null;
            try {
                JSONObject submitData = new JSONObject();
                JSONObject referral_code_Data = new JSONObject();
                referral_code_Data.put("referral_code", params[0]);
                submitData.put("data", referral_code_Data);

                response = HttpUtils.getJSONFromURL(getApplicationContext(),
                        "https://prod-v2.service.example/api/submit_referral_code",
                        submitData, true, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject responseObj) {
            // A null response or one without a "data" object leaves the stored user unchanged,
            // with no message shown.
            if (responseObj != null && responseObj.optJSONObject("data") != null) {
                User user = SharedPreferencesUtils.getUserFromSharedPreference(FBSignupActivity.this);
                if (user != null) {
                    user.setIs_referred(1); // set referred.
                    SharedPreferencesUtils.saveStringPref(FBSignupActivity.this, "user", new Gson().toJson(user));
                }
            }
        }
    }

    class SignUpWithFacebookTask extends AsyncTask<String, Void, JSONObject> {
        private String referralCode;

        public SignUpWithFacebookTask(String referralCode) {
            this.referralCode = referralCode;
        }

        @Override
        protected JSONObject doInBackground(String... userInformation) {
            JSONObject response = null;
            // Any language string containing "zh" maps to "zh", otherwise one containing "in" maps
            // to "in", and everything else falls back to "en". For example "fr" gives "en".
            String language_code = "en";  // default language code
            // 将系统当前的语言环境代码返回给后台，英文为en， 简体中文为zh；
            String curr_language = Locale.getDefault().getLanguage();
            if (curr_language.contains("zh")) {
                language_code = "zh";
            } else if (curr_language.contains("in")) {
                language_code = "in";
            }

            try {

                JSONObject userInfo = new JSONObject();
                userInfo.put("fb_id", userInformation[0]);
                userInfo.put("last_name", userInformation[1]);
                userInfo.put("first_name", userInformation[2]);
                userInfo.put("username", userInformation[3]);
                userInfo.put("role", userInformation[4]);
                userInfo.put("source_from", userInformation[5]);
                userInfo.put("phone", userInformation[6]);
                userInfo.put("email", userInformation[7]);
                // New accounts are always sent as unverified.
                userInfo.put("is_verified", "0");
                userInfo.put("language_code", language_code);  // send language code

                JSONObject reqData = new JSONObject();
                reqData.put("user", userInfo);

                // Any exception, including a JSON build failure, leaves response null, which
                // onPostExecute reports as try_again_later.
                response = HttpUtils.getJSONFromURL(getApplicationContext(),
                        "https://prod-v2.service.example/api/users", reqData, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // The dialog is dismissed before the response is examined, so every outcome below ends
            // with it closed.
            progressDialog.dismiss();
            onSignUpFailed();

            if (response == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            } else {
                // Replies are checked in order: a "data" object, then "error", then "errors", then
                // "network_error". A reply matching none of these shows nothing.
                if (response.optJSONObject("data") != null) {
                    // success to saved to backend
                    Log.d("SharedPreferences", "save user information");

                    // Stores the raw "data" object under "user", the key that
                    // onSignUpSignInSuccess and SubmitReferralCodeTask read back.
                    SharedPreferencesUtils.saveStringPref(FBSignupActivity.this, "user",
                            response.optJSONObject("data").toString());
                    // The referral task runs only when the trimmed code is non-empty. It is
                    // started before onSignUpSignInSuccess finishes the activity.
                    if (referralCode != null && !referralCode.isEmpty()) {
                        new SubmitReferralCodeTask().execute(referralCode);
                    }
                    onSignUpSignInSuccess(0);
                }  else if (!response.optString("error").isEmpty()) {
                    Toast.makeText(getApplicationContext(), response.optString("error"), Toast.LENGTH_LONG).show();
                } else if (response.optJSONObject("errors") != null) {
                    // Only the first matching field gets a toast: phone before username before
                    // email. An errors object naming some other field shows nothing.
                    JSONObject errors = response.optJSONObject("errors");
                    JSONArray phone_tips = errors.optJSONArray("phone");
                    if (phone_tips != null) {
                        // phone number error
                        Toast.makeText(getApplicationContext(), getString(R.string.phone_exist), Toast.LENGTH_LONG).show();
                    } else {
                        JSONArray jsonArray = errors.optJSONArray("username");
                        if (jsonArray != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.username_exist), Toast.LENGTH_LONG).show();
                        } else {
                            jsonArray = errors.optJSONArray("email");
                            if (jsonArray != null) {
                                Toast.makeText(getApplicationContext(), getString(R.string.email_exist), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else if (!response.optString("network_error").isEmpty()) {
                    Toast.makeText(getApplicationContext(), response.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    class CheckPhoneUsernameTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Checked in onPostExecute so the error AlertDialog is built only while the activity
         * exists and is not finishing.
         */
        final WeakReference<FBSignupActivity> weakReference = new WeakReference<>(FBSignupActivity.this);

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, clearing any earlier error tip. This lets
            // the result paths below decide afresh whether to show it.
            _errorTips.setVisibility(View.INVISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject response = null;
            try {
                JSONObject checkData = new JSONObject();
                JSONObject userData = new JSONObject();
                // Keys match the index order set in checkPhoneUsernameExistence.
                userData.put("phone", params[0]);  // Phone Number
                userData.put("username", params[1]);  // Username
                checkData.put("user", userData);

                response = HttpUtils.getJSONFromURL(getApplicationContext(),
                        "https://prod-v2.service.example/api/check_phone_username_existence",
                        checkData, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject responseObj) {

            // A null result means the request threw. The tip asks the user to retry, and the
            // button and dialog are reset.
            if (responseObj == null) {
                _errorTips.setVisibility(View.VISIBLE);
                _errorTips.setText(getString(R.string.try_again_later));
                onSignUpFailed();
                progressDialog.dismiss();
            } else if (!responseObj.optString("data").isEmpty()) {
                onCheckPhoneUsernameSuccess();
            } else if (!responseObj.optString("error").isEmpty()) {
                if (weakReference.get() != null && !weakReference.get().isFinishing()) {
                    final String errorMessage = responseObj.optString("error");
                    new AlertDialog.Builder(FBSignupActivity.this)
                            .setTitle("Create failed")
                            .setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The message text decides focus: "username" is tested before
                                    // "phone", so a message mentioning both focuses the username
                                    // field.
                                    if (errorMessage.contains("username")) {
                                        _usernameText.requestFocus();
                                    } else if (errorMessage.contains("phone")) {
                                        _phoneText.requestFocus();
                                    }
                                }
                            })
                            .show();
                } else {
                    System.out.println("exit");
                }
                // This runs whether or not the alert was shown, so the button is re-enabled and
                // the dialog closed either way.
                onSignUpFailed();
                progressDialog.dismiss();
            } else if (!responseObj.optString("network_error").isEmpty()) {
                onSignUpFailed();
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), responseObj.optString("network_error"), Toast.LENGTH_LONG).show();
            } else {
                onSignUpFailed();
                progressDialog.dismiss();
            }
        }
    }
}
