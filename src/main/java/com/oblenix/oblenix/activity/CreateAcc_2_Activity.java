/*
 * Collects a phone number (a country prefix picked from a region list plus typed digits) and, when
 * signing up, an email, validates them, then asks the server whether the number is already
 * registered before moving on. In sign-up mode a free number leads to the employer location screen
 * for role 0 or the password screen otherwise, while a Facebook sign-up with a non-zero role
 * creates the account at once, stores the returned user and opens the main screen. In edit mode
 * the number goes to VerificationCodeActivity and a successful verification is handed back to the
 * caller. validateInput fills the email and phone fields that every later step reads, and the Next
 * button is disabled while a check runs and re-enabled on failure or resume.
 */
package com.oblenix.oblenix.activity;

import android.app.Activity;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.EmployerConfirmLocationActivity;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class CreateAcc_2_Activity extends AppCompatActivity {

    private static final String TAG = CreateAcc_1_Activity.class.getSimpleName();

    private TextView needHelp, emailLabel, titleText;
    private Button btnNext;
    private EditText phonePrefix, phoneNum, emailText;
    private View btnFlag;
    private ImageView flag;
    /**
     * Role 0 routes to employer screens and requires an email at sign-up; role 1 marks the email
     * optional and, after a Facebook sign-up, can open the helper main screen.
     */
    private int role;
    private String first_name, last_name;
    private Activity activity;
    private RelativeLayout dotsHolder;

    private static final int REQUEST_COUNTRY = 1;
    private static final int REQUEST_EDIT = 2;
    /**
     * Preset from Facebook extras in onCreate, then overwritten by validateInput with the trimmed
     * text of the email box.
     */
    private String email;
    /**
     * Built only by validateInput as trimmed prefix plus trimmed number, e.g. "+852" and
     * "91234567" give "+85291234567"; every later step reads it, so validation must run first.
     */
    private String phone;
    /**
     * Edit mode verifies a changed phone for an existing user: the email box and progress dots are
     * hidden and the result goes back to the caller.
     */
    private boolean isEdit;
    /**
     * Created in checkPhoneExistence; the Facebook branch of onCheckPhoneSuccess and
     * SignUpWithFacebookTask reuse it, so they depend on a phone check having run first.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only when the screen was opened with from equal to "facebook".
     */
    String name, fb_id;
    String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_acc_2_);

        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView view = (TextView) mToolbar.findViewById(R.id.title);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        activity = this;
        Intent intent = getIntent();
        // A missing role extra defaults to 0, which takes the employer path.
        role = intent.getIntExtra("role", 0);
        last_name = intent.getStringExtra("last_name");
        first_name = intent.getStringExtra("first_name");
        isEdit = intent.getBooleanExtra("is_edit", false);
        from = getIntent().getStringExtra("from");
        // For a Facebook sign-up these extras replace the names read above and preset the email
        // that initUI shows.
        if ("facebook".equals(from)) {
            fb_id = getIntent().getStringExtra("fb_id");
            name = getIntent().getStringExtra("name");
            first_name = getIntent().getStringExtra("first_name");
            last_name = getIntent().getStringExtra("last_name");
            email = getIntent().getStringExtra("email");
        }
        initUI();
    }

    private void initUI() {
        phonePrefix = (EditText) findViewById(R.id.phone_prefix);
        phoneNum = (EditText) findViewById(R.id.phone_number);
        emailText = (EditText) findViewById(R.id.email);
        btnNext = (Button) findViewById(R.id.btn_next);
        needHelp = (TextView) findViewById(R.id.need_help);
        emailLabel = (TextView) findViewById(R.id.email_label);
        titleText = (TextView) findViewById(R.id.title_text);
        dotsHolder = (RelativeLayout) findViewById(R.id.dots_holder);

        flag = (ImageView) findViewById(R.id.flag);
        btnFlag = findViewById(R.id.btn_flag);

        // Prefills the email box with the Facebook email so the user can keep or change it.
        if("facebook".equals(from)) {
            emailText.setText(email);
        }

        // Helpers may skip the email, so the label gets an optional suffix; validateInput only
        // demands an email for role 0.
        if (role == 1) {
            emailLabel.setText(emailLabel.getText().toString() + " " + getString(R.string.optional_brace));
        }

        needHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode offers the in-app message channel; sign-up offers the WhatsApp
                // channel.
                if (isEdit) {
                    Utils.showCustomerServiceDialog(CreateAcc_2_Activity.this, Utils.CustomerServiceType.InAppMessage);
                }else {
                    Utils.showCustomerServiceDialog(CreateAcc_2_Activity.this, Utils.CustomerServiceType.WhatsApp);
                }
            }
        });
        // disable keyboard editing for this view
        phonePrefix.setKeyListener(null);

        // make the code editing as picking from a country list
        phonePrefix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CreateAcc_2_Activity.this, SelectRegionActivity.class);
                startActivityForResult(i, REQUEST_COUNTRY);
            }
        });

        // The flag button opens the same region picker as the prefix box, and both results land in
        // onActivityResult.
        btnFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CreateAcc_2_Activity.this, SelectRegionActivity.class);
                startActivityForResult(i, REQUEST_COUNTRY);
            }
        });

        // Edit mode only verifies a phone, so the email inputs and the step dots are hidden.
        if(isEdit) {
            emailLabel.setVisibility(View.GONE);
            emailText.setVisibility(View.GONE);
            dotsHolder.setVisibility(View.GONE);
            titleText.setText(R.string.verify_phone);
        }

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateInput shows its own warning dialog; onSignUpFailed only re-enables the
                // button.
                if (!validateInput()) {
                    onSignUpFailed();
                    return;
                }

                if (isEdit) {
                    // An unchanged number skips the existence check and goes straight to
                    // verification; any other number is checked first, and onCheckPhoneSuccess
                    // then opens the same verification screen.
                    if (phone.equals(SharedPreferencesUtils.getUserFromSharedPreference(CreateAcc_2_Activity.this).getPhone())) {
                        Intent i = new Intent(CreateAcc_2_Activity.this, VerificationCodeActivity.class);
                        i.putExtra("is_edit", true);
                        i.putExtra("role", role);
                        i.putExtra("phone", phone);
                        // On RESULT_OK, onActivityResult hands the verified phone back to the
                        // caller and closes this screen.
                        startActivityForResult(i, REQUEST_EDIT);
                    } else {
                            checkPhoneExistence();
                    }
                } else {
                    checkPhoneExistence();
                }
            }
        });


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The picker returns the dial code for the prefix box and a flag name used to find a
        // drawable.
        if (requestCode == REQUEST_COUNTRY && resultCode == RESULT_OK && intent != null) {
            String countryCode = intent.getStringExtra("codeString");
            String countryName = intent.getStringExtra("nameString");
            phonePrefix.setText(countryCode);
            String countryFlag = intent.getStringExtra("flagString");
            // The flag drawable is resolved by lowercased name at run time, e.g. a flagString of
            // "HK" looks up "drawable/hk" in this package.
            flag.setImageResource(getResources().getIdentifier("drawable/" + countryFlag.toLowerCase(), null, getPackageName()));
        }

        // Verification succeeded, so the validated phone is passed back to the caller and this
        // screen closes.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            Intent result = new Intent();
            result.putExtra("phone", phone);
            setResult(Activity.RESULT_OK, result);
            finish();
        }

        Log.d(TAG, "Test: " + last_name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // checkPhoneExistence disables Next; returning from a later screen would otherwise leave
        // it disabled.
        btnNext.setEnabled(true);
        Log.d(TAG, "button: " + btnNext.isEnabled());
        Log.d(TAG, "Test: " + last_name);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Sets email and phone as a side effect even when it returns false; on each failure it shows a
     * warning, focuses the bad field and returns at once.
     */
    public boolean validateInput() {
        boolean valid = false;
        email = emailText.getText().toString().trim();
        phone = phonePrefix.getText().toString().trim() + phoneNum.getText().toString().trim();
        // Length rules apply only when digits were typed and compare the untrimmed number: with
        // prefix "+852", "9123456" (7 characters) fails and "91234567" (8) passes on to the
        // pattern check.
        if (!phoneNum.getText().toString().isEmpty()) {
            if (phonePrefix.getText().toString().equals("+852") && phoneNum.getText().toString().length() != 8) {
                Utils.showConfirmationDialog(this, getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.invalid_phone_no);
                phoneNum.requestFocus();
                return valid;
            } else if (phonePrefix.getText().toString().equals("+63") && phoneNum.getText().toString().length() != 10) {
                Utils.showConfirmationDialog(this, getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.invalid_phone_no);
                phoneNum.requestFocus();
                return valid;
            } else if(phonePrefix.getText().toString().equals("+62") && phoneNum.getText().toString().length() !=11) {
                Utils.showConfirmationDialog(this, getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.invalid_phone_no);
                phoneNum.requestFocus();
                return valid;
            } else if (phonePrefix.getText().toString().equals("+971") && phoneNum.getText().toString().length() != 9) {
                Utils.showConfirmationDialog(this, getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.invalid_phone_no);
                phoneNum.requestFocus();
                return valid;
            } else if (phonePrefix.getText().toString().equals("+973") && phoneNum.getText().toString().length() != 8) {
                Utils.showConfirmationDialog(this, getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.invalid_phone_no);
                phoneNum.requestFocus();
                return valid;
            }
        }
        // Applies the general phone pattern to the combined prefix and number, and also rejects an
        // empty result when both boxes are blank.
        if (phone.isEmpty() || !Patterns.PHONE.matcher(phone).matches()) {
            Utils.showConfirmationDialog(this, getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.invalid_phone_no);
            phoneNum.requestFocus();
            return valid;
        }

        // email is required for employers signing up
        if (role == 0 && !isEdit) {
            if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Utils.showConfirmationDialog(this, getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.invalid_email);
                emailText.requestFocus();
                return valid;
            }
        }

        valid = true;
        return valid;
    }

    /**
     * Only re-enables Next so the user can retry; dialogs and messages are shown by the callers.
     */
    public void onSignUpFailed() {
        btnNext.setEnabled(true);
    }

    /**
     * Called by CheckPhoneTask once the server reports the number free; routing depends on isEdit,
     * then on whether the sign-up came from Facebook, then on role.
     */
    private void onCheckPhoneSuccess() {

        if (!isEdit) {
            // Facebook employers still go through the location screen, carrying all Facebook
            // fields plus the validated phone.
            if("facebook".equals(from)) {
                if(role == 0) {
                    Intent intent = new Intent(this, EmployerConfirmLocationActivity.class);
                    intent.putExtra("role", 0);
                    intent.putExtra("fb_id", fb_id);
                    intent.putExtra("name", name);
                    intent.putExtra("first_name", first_name);
                    intent.putExtra("last_name", last_name);
                    intent.putExtra("email", email);
                    intent.putExtra("from", "facebook");
                    intent.putExtra("phone", phone);
                    startActivity(intent);
                }else {
                    String pw = phonePrefix.getText().toString().trim() + phoneNum.getText().toString().trim();
                    // Positions match what SignUpWithFacebookTask reads: 0 fb_id, 1 last name, 2
                    // first name, 4 role, 6 phone, 7 email; pw holds the same prefix-plus-number
                    // text as phone.
                    String[] params = {
                            fb_id,
                            last_name,
                            first_name,
                            null,
                            role + "",
                            "",
                            pw,
                            email
                    };
                    // Reuses the dialog created by checkPhoneExistence, which must have run before
                    // this method.
                    progressDialog.setMessage("Creating Account..");
                    progressDialog.show();
                    new SignUpWithFacebookTask(null).execute(params);
                }
                // Stops the Facebook path from also starting the standard sign-up screen below.
                return;
            }

            // Employers pick a location next, other roles set a password, and both receive the
            // names, phone and email collected so far.
            Intent i;
            if (role == 0) {
                i = new Intent(this, EmployerConfirmLocationActivity.class);
            } else {
                i = new Intent(this, CreatePWActivity.class);
            }
            i.putExtra("role", role);
            i.putExtra("last_name", last_name);
            i.putExtra("first_name", first_name);
            i.putExtra("phone", phone);
            i.putExtra("email", email);
            startActivity(i);
        } else {
            // A changed number that the server reports free still has to be verified, with the
            // outcome handled in onActivityResult.
            Intent i = new Intent(this, VerificationCodeActivity.class);
            i.putExtra("is_edit", true);
            i.putExtra("role", role);
            i.putExtra("phone", phone);
            startActivityForResult(i, REQUEST_EDIT);
        }
    }

    private void checkPhoneExistence() {
        Log.d(TAG, "checkPhoneExistence");
        // Disabling Next until the task reports back prevents a second request; the non-cancelable
        // dialog also blocks input meanwhile.
        btnNext.setEnabled(false);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Checking..");
        progressDialog.show();
        String[] params = {
                phone,
        };
        new CheckPhoneTask().execute(params);
    }

    /**
     * Posts the phone inside a "user" object and routes on which key the reply carries.
     */
    class CheckPhoneTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Used only in the error branch to avoid building a dialog for a screen that is gone or
         * finishing.
         */
        final WeakReference<CreateAcc_2_Activity> weakReference = new WeakReference<>(CreateAcc_2_Activity.this);

        @Override
        protected JSONObject doInBackground(String... params) {
            // Stays null when building the request or the call throws, which onPostExecute reports
            // as try again later.
            JSONObject jsonObject = null;

            try {
                JSONObject data = new JSONObject();
                JSONObject user = new JSONObject();
                user.put("phone", params[0]);
                data.put("user", user);
                jsonObject = HttpUtils.getJSONFromURL(getApplicationContext(),
                        "https://api.service.example/api/check_phone_existence", data,
                        false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // optString returns an empty string for a missing key, so each branch tests whether
            // that key is present; data wins over error, and error over network_error.
            if (jsonObject == null) {
                Utils.showConfirmationDialog(activity, getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.try_again_later);
                onSignUpFailed();
            } else if (!jsonObject.optString("data").isEmpty()) {
                onCheckPhoneSuccess();
            } else if (!jsonObject.optString("error").isEmpty()) {
                if (weakReference.get() == null || weakReference.get().isFinishing()) {
                    System.out.println("exit");
                } else {
                    String errorMsg = jsonObject.optString("error");
                    // Replaces this known server message with the localized used-number text;
                    // other messages are shown as received.
                    if (errorMsg.contains("This phone number has been used")) {
                        errorMsg = getString(R.string.used_phone_num_error);
                    }
                    String title = "";
                    if (isEdit) {
                        title = getString(R.string.verify_failed);
                    } else {
                        title = getString(R.string.sign_up_fail);
                    }
                    new AlertDialog.Builder(
                            CreateAcc_2_Activity.this)
                            .setTitle(title)
                            .setMessage(errorMsg)
                            .setCancelable(true)
                            .setNegativeButton(getString(R.string.login), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The Login button finishes this screen with result code 39682
                                    // for the caller to act on.
                                    setResult(39682);
                                    finish();
                                }
                            }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK keeps the user here with focus on the number so it can be
                            // corrected.
                            phoneNum.requestFocus();
                        }
                    }).show();
                }
                onSignUpFailed();
            } else if (!jsonObject.optString("network_error").isEmpty()) {
                onSignUpFailed();
                Toast.makeText(getApplicationContext(), jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
            }
            // Dismiss can throw IllegalArgumentException when the dialog's window is already
            // detached, so that case is caught instead of crashing.
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the account in one request for a Facebook sign-up, saves the returned user and opens
     * the matching main screen.
     */
    class SignUpWithFacebookTask extends AsyncTask<String, Void, JSONObject> {

        private String referralCode;

        public SignUpWithFacebookTask(String referralCode) {
            this.referralCode = referralCode;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            // Maps the device language to the code sent to the server: "zh" or "in" when contained
            // in it, otherwise "en".
            String language_code = "en";
            String language = Locale.getDefault().getLanguage();
            if (language.contains("zh")) {
                language_code = "zh";
            } else if (language.contains("in")) {
                language_code = "in";
            }
            try {
                JSONObject data = new JSONObject();
                JSONObject user = new JSONObject();
                user.put("fb_id", params[0]);
                user.put("last_name", params[1]);
                user.put("first_name", params[2]);
                user.put("role", params[4]);
                user.put("phone", params[6]);
                user.put("email", params[7]);
                // New accounts are sent as unverified.
                user.put("is_verified", "0");
                user.put("language_code", language_code);
                data.put("user", user);
                jsonObject = HttpUtils.getJSONFromURL(getApplicationContext(),
                         "https://api.service.example/api/users", data, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // The dialog is dismissed and Next re-enabled before the reply is examined, so every
            // outcome leaves the screen usable.
            progressDialog.dismiss();
            onSignUpFailed();

            if (jsonObject == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            } else if (!(jsonObject.optJSONObject("data") == null)) {
                Log.d("SharedPreferences", "save user information");
                SharedPreferencesUtils.saveStringPref(
                        CreateAcc_2_Activity.this,
                        "user",
                        jsonObject.optJSONObject("data").toString());
                onSignUpSignInSuccess(0);
            } else if (!jsonObject.optString("error").isEmpty()) {
                Toast.makeText(getApplicationContext(), jsonObject.optString("error"), Toast.LENGTH_LONG).show();
            } else if (!(jsonObject.optJSONObject("errors") == null)) {
                // Field errors are checked in the order phone, username, email and only the first
                // one found is shown.
                JSONObject errors = jsonObject.optJSONObject("errors");
                if (!(errors.optJSONArray("phone") == null)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.phone_exist), Toast.LENGTH_LONG).show();
                } else if (!(errors.optJSONArray("username") == null)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.username_exist), Toast.LENGTH_LONG).show();
                } else if (!(errors.optJSONArray("email") == null)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.email_exist), Toast.LENGTH_LONG).show();
                }
            } else if (!jsonObject.optString("network_error").isEmpty()) {
                Toast.makeText(getApplicationContext(), jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Reads the user just saved, pushes the device messaging token for it, then clears the task
     * and opens the main screen for its role.
     */
    private void onSignUpSignInSuccess(int from) {
        System.out.println("Sign Up Success");
        User user = SharedPreferencesUtils.getUserFromSharedPreference(CreateAcc_2_Activity.this);
        // With no stored user nothing is started and this screen just finishes.
        if (user != null) {
            new UpdateFCMToken(user, FirebaseInstanceId.getInstance().getToken()).execute();
            if (user.getRole() == 1) {
                Intent intent = new Intent(this, HelperMainActivity.class);
                // Clearing the task means back from the main screen cannot return to the sign-up
                // steps.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The int parameter shadows the from field, so this extra carries the number
                // passed in (0 from SignUpWithFacebookTask), not the "facebook" string.
                intent.putExtra("from", from);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, EmployerMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("from", from);
                startActivity(intent);
            }
        }
        // Runs on both paths, so this screen always closes.
        finish();
    }

    /**
     * Sends a PUT for the user's id with a body of data, holding the auth token and a user object
     * with the messaging token.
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
            JSONObject jsonObject = null;
            try {
                Log.d("FCM", "FCM token updating....");
                JSONObject data = new JSONObject();
                data.put("token", user.getToken());
                // This local JSONObject shadows the user field, which is why the id below is read
                // through this.user.
                JSONObject user = new JSONObject();
                user.put("fcm_token", fcmToken);
                data.put("user", user);
                jsonObject = HttpUtils.getJSONFromURL(CreateAcc_2_Activity.this,
                        String.format(Locale.ROOT, "https://api.service.example/api/users/%d", this.user.getId()),
                        new JSONObject().put("data", data), true, "PUT");
            } catch (Exception e) {
                // Failures are only logged; jsonObject stays null and onPostExecute still runs.
                Log.e("FCM", e.toString());
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Submits the log for the stored user whatever the update returned, including null.
            new Utils.SubmitLog(CreateAcc_2_Activity.this).execute(user);
        }
    }
}
