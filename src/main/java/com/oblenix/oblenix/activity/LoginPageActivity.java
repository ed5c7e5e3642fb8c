/*
 * Signs a user in by phone number and password and routes them to the home screen for their role.
 * login() checks the inputs, disables the button and shows a progress dialog, then LoginTask posts
 * the credentials off the main thread. Its onPostExecute either stores the returned user via
 * onLoginSuccess or shows an error and re-enables the button through onLoginFailed. Once the
 * stored user is read back, UpdateFCMToken sends the device's messaging token, and role 0 users
 * need a further GetUserProfileTask fetch before the employer screen opens. The country prefix
 * comes from SelectRegionActivity through onActivityResult and is put in front of the typed
 * number.
 */
package com.oblenix.oblenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.EmployerProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.util.Locale;

import org.json.JSONObject;

public class LoginPageActivity extends AppCompatActivity {

    private final static String TAG = LoginPageActivity.class.getSimpleName();

    private EditText phoneNum;
    private EditText passwordInput;
    private Button login;
    private TextView needHelp;
    private TextView forgotPW;

    /**
     * Request code that onActivityResult matches against the region picker's result; the prefix
     * field and the flag button both use it.
     */
    private static final int REQUEST_COUNTRY=1;
    private ImageView flag;
    private TextView _countryName;
    private TextView _inputPrefix;
    private View btnFlag;

    /**
     * Created anew on each login() call and dismissed at the end of LoginTask.onPostExecute; it is
     * not cancelable, so the user can't dismiss it while the request runs.
     */
    ProgressDialog progressDialog;
    CallbackManager callbackManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_page);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final TextView view = (TextView)toolbar.findViewById(R.id.title);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        initUI();

    }

    private void initUI(){
        needHelp = (TextView) findViewById(R.id.need_help);
        forgotPW = (TextView) findViewById(R.id.link_forgot_password);
        phoneNum = (EditText) findViewById(R.id.phone_number);
        passwordInput = (EditText) findViewById(R.id.password);
        login = (Button) findViewById(R.id.btn_login);
        // The prefix view is cast to EditText but made non-typeable below, so its text changes
        // only through the region picker's result.
        _inputPrefix = (EditText) findViewById(R.id.input_prefix);
        flag = (ImageView) findViewById(R.id.flag);
        btnFlag = (View) findViewById(R.id.btn_flag);
        needHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showCustomerServiceDialog(LoginPageActivity.this, Utils.CustomerServiceType.WhatsApp);
            }
        });

        forgotPW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pwIntent = new Intent(LoginPageActivity.this, ForgotPwPhoneActivity.class);
                // Passes the sign-in origin and an editable-number flag for ForgotPwPhoneActivity
                // to read.
                pwIntent.putExtra("start_from", "sign_in");
                pwIntent.putExtra("is_phone_number_editable", true);
                LoginPageActivity.this.startActivity(pwIntent);
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        //show dialog to choose region
        _inputPrefix.setKeyListener(null);
        _inputPrefix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectRegionIntent = new Intent(LoginPageActivity.this, SelectRegionActivity.class);
                startActivityForResult(selectRegionIntent, REQUEST_COUNTRY);
            }
        });

        // Opens the same picker under the same request code as the prefix field, so both results
        // are handled alike in onActivityResult.
        btnFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectRegionIntent = new Intent(LoginPageActivity.this, SelectRegionActivity.class);
                startActivityForResult(selectRegionIntent, REQUEST_COUNTRY);
            }
        });
    }





    /**
     * Up navigation behaves like the back key, which closes this screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick that carries data updates the prefix and flag; a cancelled pick
        // leaves the previous prefix in place.
        if (requestCode == REQUEST_COUNTRY) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String codeString = data.getStringExtra("codeString");
                    String nameString = data.getStringExtra("nameString");
                    _inputPrefix.setText(codeString);

                    String flagString=data.getStringExtra("flagString");
                    // The flag drawable is looked up by name at run time: a flagString of "HK"
                    // becomes "drawable/hk" in this package, and getIdentifier returns 0 when no
                    // such drawable exists.
                    int flag_resource=getResources().getIdentifier("drawable/"+flagString.toLowerCase(),null,getPackageName());
                    flag.setImageResource(flag_resource);
                }
            }
        }
    }



    /**
     * Runs on the main thread from the login button. If validation fails, validate() has already
     * shown its own dialog and the button is simply re-enabled. Otherwise the button stays
     * disabled until LoginTask or GetUserProfileTask calls onLoginFailed, which keeps a second tap
     * from starting a parallel request.
     */
    private void login() {
        Log.d(TAG, "Login");

        if (!validate()) {
            onLoginFailed();
            return;
        }

        login.setEnabled(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Authenticating...");
        progressDialog.show();

        // The number sent is the prefix joined to the typed digits, e.g. "+852" and "91234567"
        // give "+85291234567", the same joining validate() checks; the password is trimmed here,
        // while validate() checks it untrimmed.
        String phone = _inputPrefix.getText().toString().trim() + phoneNum.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        // Order matters: LoginTask reads the phone from params[0] and the password from params[1].
        String[] params = new String[]{phone, password};

        new LoginTask().execute(params);
    }

    /**
     * Posts the credentials on a background thread and turns the JSON reply into UI actions back
     * on the main thread.
     */
    class LoginTask extends AsyncTask<String, Void, JSONObject>{
        @Override
        protected JSONObject doInBackground(String... params) {
            // Any exception while building or sending the request leaves the result null, which
            // onPostExecute shows as the try-again-later dialog.
            JSONObject jsonResult = null;
            try {
                JSONObject jsonLoginData = new JSONObject();
                jsonLoginData.put("phone", params[0]);
                jsonLoginData.put("password", params[1]);

                String loginAPI = "https://prod-v2.backend.example/auth/login";

                // Sends the body as a POST to the login endpoint; the fourth argument is false
                // here, unlike the token and email updates, which pass true.
                jsonResult = HttpUtils.getJSONFromURL(getApplicationContext(), loginAPI, jsonLoginData, false, "POST");
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return  jsonResult;
        }

        @Override
        protected void onPostExecute(JSONObject jsonResult) {
            try {
                // Reply keys are checked in order: null result, then "data", then "error", then
                // "network_error"; the first match decides the outcome.
                if (jsonResult == null){
                    // show error dialog
                    new AlertDialog.Builder(LoginPageActivity.this)
                            .setMessage(getString(R.string.try_again_later))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                    onLoginFailed();
                } else if (jsonResult.optJSONObject("data")!= null){
                    onLoginSuccess(jsonResult.optJSONObject("data"), null);
                } else if (!jsonResult.optString("error").isEmpty()) {
                    // This one server message is matched as exact text and leads to the sign-up
                    // offer; any other error text is shown as returned.
                    if(jsonResult.optString("error").equals("Phone number doesn't exist")){
                        onPhoneNumberNotExist();
                    }else {
                        new AlertDialog.Builder(LoginPageActivity.this)
                                .setMessage(jsonResult.optString("error"))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }

                    onLoginFailed();
                } else if (!jsonResult.optString("network_error").isEmpty()){
                    onLoginFailed();
                    Toast.makeText(getApplicationContext(), jsonResult.optString("network_error"), Toast.LENGTH_LONG).show();
                }

                // Runs after whichever branch matched, so the progress dialog closes unless an
                // exception is thrown earlier in the try block.
                progressDialog.dismiss();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks whether to register the unknown number; confirming opens SelectRoleActivity with "from"
     * set to "signup", and closing just dismisses the dialog.
     */
    public void onPhoneNumberNotExist() {

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.phone_does_not_exist))
                .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(LoginPageActivity.this,SelectRoleActivity.class);
                        intent.putExtra("from", "signup");
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Stores the raw user JSON under "user" and reads it back as a User, so the rest of the method
     * works with the parsed copy from SharedPreferences. A null parse result skips every step
     * below and leaves this screen open.
     */
    public void onLoginSuccess(JSONObject jsonObject, String email) {
        Log.d("SharedPreferences", "Save User Information");
        SharedPreferencesUtils.saveStringPref(this, "user", jsonObject.toString());
        User user = SharedPreferencesUtils.getUserFromSharedPreference(this);

        // The email is sent only when one is given and the stored user has none; LoginTask passes
        // null here, so that call never sends one.
        if(email!=null && user!=null && user.getEmail() == null){
            new UpdateEmail(user, email).execute();

        }

        if(user != null) {
            Log.d("Login", "Auto Login");
            // Fire-and-forget: the token update's result is never read, and navigation goes on
            // without waiting for it.
            new UpdateFCMToken(user, FirebaseInstanceId.getInstance().getToken()).execute();

            // Role 1 opens HelperMainActivity, role 3 opens EmployerMainActivity with a fixed
            // location, and role 0 waits for the employer profile. The new-task and clear-task
            // flags empty the back stack, so back from the home screen doesn't return here.
            if (user.getRole() == 1) {
                Intent intent = new Intent(this, HelperMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);
            } else if (user.getRole() == 0) {
                new GetUserProfileTask().execute();
            } else if (user.getRole() == 3) {
                Intent intent = new Intent(this, EmployerMainActivity.class);
                intent.putExtra("location", "Hong Kong");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            // Role 0 keeps this screen open until GetUserProfileTask returns, so a failed fetch
            // leaves login available to try again.
            if (user.getRole() != 0) {
                finish();
            }
        }
    }

    /**
     * Only re-enables the login button; the callers show any dialog or toast.
     */
    public void onLoginFailed() {
        login.setEnabled(true);
    }

    /**
     * Checks the phone first and the password only if the phone passes, so at most one dialog
     * appears per call. The full number must match Android's Patterns.PHONE, and the password
     * needs at least 6 characters: "abc12" (5) fails, "abc123" passes. Each dialog's OK moves
     * focus to the field that failed.
     */
    public boolean validate() {
        boolean valid = true;

        String phone=_inputPrefix.getText().toString().trim()+phoneNum.getText().toString().trim();
        String password = passwordInput.getText().toString();

        if (phone.isEmpty() || !Patterns.PHONE.matcher(phone).matches()) {

            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.invalid_phone_no))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            phoneNum.requestFocus();
                        }
                    })
                    .show();

            valid = false;
        } else if (password.isEmpty() || password.length() < 6) {

            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.password_at_least_6))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            passwordInput.requestFocus();
                        }
                    })
                    .show();
            valid = false;
        }

        return valid;
    }

    /**
     * Sends the device's Firebase messaging token to the user's record. The body nests as {"data":
     * {"token": session token, "user": {"fcm_token": ...}}} and goes as a PUT to the users
     * endpoint for the user's id; Locale.ROOT keeps the id in ASCII digits.
     */
    class UpdateFCMToken extends AsyncTask<Void, Void, JSONObject>{
        private User user;
        private String fcmToken;

        public UpdateFCMToken(User user, String fcmToken){
            this.user = user;
            this.fcmToken = fcmToken;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject jsonResult = null;
            try {
                Log.d("FCM", "FCM token updating....");

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", user.getToken());
                JSONObject fcmObj = new JSONObject();
                fcmObj.put("fcm_token", fcmToken);
                jsonObject.put("user", fcmObj);
                String fcmURL = String.format(Locale.ROOT, "https://prod-v2.backend.example/api/users/%d", user.getId());
                jsonResult = HttpUtils.getJSONFromURL(LoginPageActivity.this,
                        fcmURL,
                        new JSONObject().put("data", jsonObject),
                        true, "PUT");
            }
            catch (Exception e){
                // Failures are only logged; the task has no onPostExecute, so its result is
                // dropped either way.
                Log.e("FCM", e.toString());
            }
            return  jsonResult;

        }
    }

    /**
     * Same request shape and endpoint as UpdateFCMToken, but the nested user object carries
     * "email" instead of "fcm_token"; errors are logged and the result is dropped.
     */
    class UpdateEmail extends AsyncTask<Void, Void, JSONObject>{
        private User user;
        private String email;

        public UpdateEmail(User user, String email){
            this.user = user;
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject jsonResult = null;
            try {
                Log.d("Update Email", "updating....");

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", user.getToken());
                JSONObject fcmObj = new JSONObject();
                fcmObj.put("email", email);
                jsonObject.put("user", fcmObj);
                String fcmURL = String.format(Locale.ROOT, "https://prod-v2.backend.example/api/users/%d", user.getId());
                jsonResult = HttpUtils.getJSONFromURL(LoginPageActivity.this,
                        fcmURL,
                        new JSONObject().put("data", jsonObject),
                        true, "PUT");

            }
            catch (Exception e){
                Log.e("Update Email", e.toString());
            }
            return  jsonResult;

        }
    }


    /**
     * Fetches the employer profile for role 0 users and builds the URL from the user just stored
     * in SharedPreferences, so it must run after onLoginSuccess has saved it.
     */
    class GetUserProfileTask extends AsyncTask<Void, Void, JSONObject>{
        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject profileResponse = HttpUtils.getJSONFromURL(LoginPageActivity.this, ApiUrls.getEmployerProfileURL(SharedPreferencesUtils.getUserFromSharedPreference(LoginPageActivity.this)), null, false, "GET");

            return profileResponse;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Re-enables the button before reading the reply, so a null or error reply leaves
            // login usable; only the data branch leaves the screen.
            onLoginFailed();
            if(jsonObject!=null){
                if (!jsonObject.optString("error").isEmpty()) {
                    Toast.makeText(LoginPageActivity.this, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                } else if (jsonObject.optJSONObject("data")!=null) {
                    Log.d("GetUserPaperworkTask", "get user profile success");
                    // The profile is parsed into EmployerProfile and written back as Gson JSON
                    // under "profile", so only fields the model declares are kept; its job
                    // location becomes the main screen's "location" extra.
                    EmployerProfile userProfile = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), EmployerProfile.class);
                    SharedPreferencesUtils.saveStringPref(LoginPageActivity.this, "profile", new Gson().toJson(userProfile));
                    Intent intent = new Intent(LoginPageActivity.this, EmployerMainActivity.class);
                    intent.putExtra("location", userProfile.getJobLocation());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    LoginPageActivity.this.startActivity(intent);
                    finish();
                }else if(!jsonObject.optString("network_error").isEmpty()){
                    Toast.makeText(LoginPageActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();

                }
            }
        }
    }


}
