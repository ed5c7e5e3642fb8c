/*
 * Lets a user finish sign-in by entering a four-digit code that was sent to the phone number or
 * email passed in the launching intent. The four input boxes combine into one code, which
 * SignInWithVerifyCodeTask posts. A returned user record is saved to shared preferences and then
 * routes to the helper or employer home screen, while an FCM token update and a log submission run
 * in the background. A 60-second countdown locks the resend link, which asks for a fresh code
 * through RequestVerifyCodeTask. The type field, set once in onCreate, decides throughout whether
 * the phone or the email value is used, and both network tasks share the single progressDialog
 * field.
 */
package com.oblenix.oblenix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.util.Locale;

import org.json.JSONObject;

public class VerifyCodeActivity extends AppCompatActivity {
    private static final String TAG = LoginPageActivity.class.getSimpleName();

    private EditText vc01, vc02, vc03, vc04;
    private TextView resend, countDown;
    private Button cont;
    private ProgressDialog progressDialog;
    private Activity activity;
    private String phone, email;
    private int type; // 0:phone; 1:email

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        TextView title = (TextView) toolbar.findViewById(R.id.title);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        // Kept so the inner task callbacks can pass this Activity to Utils.showConfirmationDialog.
        activity = this;
        phone = null;
        email = null;

        Intent intent = getIntent();
        // getIntExtra falls back to 0 when the extra is absent, and any value other than 0 is
        // handled as email from here on.
        type = intent.getIntExtra("type", 0);
        // Only the field that matches type is filled; the other stays null.
        if (type == 0) {
            phone = intent.getStringExtra("phone");
        } else {
            email = intent.getStringExtra("email");
        }

        initUI();
    }

    private void initUI() {
        vc01 = findViewById(R.id.vc01);
        vc02 = findViewById(R.id.vc02);
        vc03 = findViewById(R.id.vc03);
        vc04 = findViewById(R.id.vc04);
        cont = findViewById(R.id.btn_cont);
        resend = findViewById(R.id.resend_vc);
        countDown = findViewById(R.id.count_down);

        // onTextChanged fires on any edit, including a deletion, so focus moves forward one box
        // whenever this box changes. The same pattern chains vc02 to vc03 and vc03 to vc04, and
        // vc04 has no watcher, so focus rests there after the last digit.
        vc01.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                vc02.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        vc02.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                vc03.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        vc03.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                vc04.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // request to send verify code
                requestSendVerifyCode();
                // Restarts the 60-second lockout as soon as a new code is requested.
                resetTimer();
            }
        });

        // Starts the lockout right away, so resend is unavailable for the first 60 seconds after
        // the screen opens.
        resetTimer();

        cont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each box is trimmed and then joined, and the result must be exactly 4 characters
                // long. For example, boxes "1", "2", "" and "4" give "124", of length 3, which
                // shows the empty-code toast.
                String verifyCode = vc01.getText().toString().trim()
                        + vc02.getText().toString().trim()
                        + vc03.getText().toString().trim()
                        + vc04.getText().toString().trim();

                if (verifyCode.length() != 4) {
                    Toast.makeText(getApplicationContext(), getString(R.string.verify_code_cannot_empty), Toast.LENGTH_LONG).show();
                } else {
                    // The chosen identifier becomes param[0] of the sign-in task.
                    if (type == 0) {
                        verifySignIn(verifyCode, phone);
                    } else {
                        verifySignIn(verifyCode, email);
                    }
                }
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
        int id = item.getItemId();

        switch (id) {
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.WhatsApp);
                return true;
        }

        // Items other than the help action are not handled here and return false.
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Locks the resend link and schedules 61 main-thread callbacks at 0, 1000, …, 60000 ms, one
     * per second. Each callback writes the remaining time. The callback at 60 seconds makes the
     * link clickable again, turns it red and clears the countdown text.
     */
    private void resetTimer() {
        resend.setClickable(false);
        resend.setTextColor(getResources().getColor(R.color.warm_grey));

        for (int i = 0; i <= 60; i++) {
            final int seconds = i;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (seconds == 60) {
                        resend.setClickable(true);
                        resend.setTextColor(getResources().getColor(R.color.red));
                        countDown.setText("");
                    } else if (seconds > 50) {
                        countDown.setText("(0" + (60 - seconds) + "s)");
                    } else {
                        countDown.setText("(" + (60 - seconds) + "s)");
                    }
                }
            }, i * 1000);
        }
    }

    /**
     * Reads back the user record that onPostExecute has just saved. Role 1 opens the helper home,
     * and any other role opens the employer home; both get the "from" extra and "newPW" set to 1.
     */
    private void onSignUpSignInSuccess(int from) {
        System.out.println("Sign In/Up Success");
        User user = SharedPreferencesUtils.getUserFromSharedPreference(this);
        if (user != null) {
            // Fires and forgets the FCM token upload; navigation does not wait for it.
            new UpdateFCMToken(user, FirebaseInstanceId.getInstance().getToken()).execute();
            if (user.getRole() == 1) {
                Intent intent = new Intent(this, HelperMainActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the existing back stack, so Back from
                // the home screen cannot return to this verification screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("from", from);
                intent.putExtra("newPW", 1);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, EmployerMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("from", from);
                intent.putExtra("newPW", 1);
                startActivity(intent);
            }
        }
        // Runs even when no user could be read, so the screen closes either way.
        finish();
    }

    private void verifySignIn(String verifyCode, String content) {
        Log.d(TAG, "VerifyAndSignIn");
        // The button stays disabled until onPostExecute, so a second tap cannot start a parallel
        // sign-in. The non-cancelable dialog also blocks input in the meantime.
        cont.setEnabled(false);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Authenticating...");
        progressDialog.show();

        new SignInWithVerifyCodeTask().execute(content, verifyCode);
    }

    class SignInWithVerifyCodeTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... param) {
            // Any exception while building or sending the request leaves result null, which
            // onPostExecute reports as try-again-later.
            JSONObject result = null;
            try {
                JSONObject data = new JSONObject();
                JSONObject tmp = new JSONObject();
                if (type == 0) {
                    tmp.put("phone", param[0]);
                }
                tmp.put("verify_code", param[1]);
                data.put("data", tmp);
                result = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.service.example/api/signin_with_verify_sms_code", data, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            progressDialog.dismiss();
            cont.setEnabled(true);
            // The checks run in order: null, then a "data" object, then "network_error", then
            // "error". A response that matches none of them only dismisses the dialog and
            // re-enables the button. optString returns "" for a missing key, so isEmpty tests
            // whether the key is present.
            if (result == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            } else if (result.optJSONObject("data") != null) {
                //save user to shared preferences
                Log.d("SharedPreferences", "save user information");
                // The whole "data" object is stored as a JSON string under "user", which
                // onSignUpSignInSuccess reads back through getUserFromSharedPreference.
                SharedPreferencesUtils.saveStringPref(VerifyCodeActivity.this, "user", result.optJSONObject("data").toString());

                onSignUpSignInSuccess(1);
            } else if (!result.optString("network_error").isEmpty()) {
                Toast.makeText(getApplicationContext(), result.optString("network_error"), Toast.LENGTH_LONG).show();
            } else if (!result.optString("error").isEmpty()) {
                Toast.makeText(getApplicationContext(), result.optString("error"), Toast.LENGTH_LONG).show();
            }

            return;
        }
    }

    /**
     * Sends the device's FCM token to the user's record with a PUT, carrying the user's stored
     * token inside the request body. When it finishes, whatever the outcome, Utils.SubmitLog runs
     * for the same user.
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
            try {
                // update FCM token
                Log.d("FCM", "FCM token updating....");
                JSONObject request = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("token", user.getToken());
                JSONObject u = new JSONObject();
                u.put("fcm_token", fcmToken);
                data.put("user", u);
                request.put("data", data);
                // Locale.ROOT keeps the %d user id in ASCII digits whatever the device locale is.
                return HttpUtils.getJSONFromURL(VerifyCodeActivity.this, String.format(Locale.ROOT, "https://prod-v2.service.example/api/users/%d", user.getId()), request, true, "PUT");
            } catch (Exception e) {
                Log.e("FCM", e.toString());
            }
            // Reached only when building or sending the request throws.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            new Utils.SubmitLog(VerifyCodeActivity.this).execute(user);
        }
    }

    private void requestSendVerifyCode() {
        // Overwrites the shared progressDialog field; the task's onPostExecute dismisses whichever
        // dialog the field holds at that time.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Sending...");
        progressDialog.show();

        if (type == 0) {
            new RequestVerifyCodeTask().execute(phone);
        } else {
            new RequestVerifyCodeTask().execute(email);
        }
    }

    class RequestVerifyCodeTask extends AsyncTask<String, Void, JSONObject> {
        String phone = null;

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject result = null;
            try {
                // request a new verification code
                JSONObject data = new JSONObject();
                // The request key follows type: "phone" for 0, and "email" for any other value.
                if (type == 0) {
                    data.put("phone", params[0]);
                } else {
                    data.put("email", params[0]);
                }
                result = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.service.example/auth/request_verify_code_via_phone", data, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            progressDialog.dismiss();
            // A null result means the call threw. A non-empty "data" string means the code was
            // sent, and "network_error" is shown as given. Any other response is reported with the
            // phone_not_exist dialog.
            if (result == null) {
                Utils.showConfirmationDialog(activity, null, R.string.try_again_later);
            } else if (!result.optString("data").isEmpty()) {
                Toast.makeText(getApplicationContext(), "sent", Toast.LENGTH_LONG).show();
            } else if (!result.optString("network_error").isEmpty()) {
                Toast.makeText(getApplicationContext(), result.optString("network_error"), Toast.LENGTH_LONG).show();
            } else { // error
                Utils.showConfirmationDialog(activity, null, R.string.phone_not_exist);
            }
        }
    }

}
