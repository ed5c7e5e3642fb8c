/*
 * Runs a screen with four one-digit boxes where the user enters a code sent by phone, and sends
 * the entered code back to the server. onCreate reads the role, phone, location, from and is_edit
 * extras. initUI then wires the boxes and buttons and at once requests a code and starts a
 * 60-second resend countdown. When is_edit is false, a successful verify or a skip opens the
 * helper or employer main screen in a cleared task. When it is true, the stored user's phone
 * decides whether the code only verifies that number or switches the account to the new one. All
 * four network calls run in AsyncTask subclasses that share the progressDialog field and report
 * results by toast or dialog.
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

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import org.json.JSONObject;

public class VerificationCodeActivity extends AppCompatActivity {
    private static final String TAG = VerificationCodeActivity.class.getSimpleName();
    /**
     * The four one-digit input boxes; on continue their trimmed contents are joined in order into
     * the code.
     */
    private EditText vc01, vc02, vc03, vc04;
    private Button cont;
    private TextView resend, countDown, skipText;


    /**
     * Copied from the launching intent; location is only forwarded to the employer main screen.
     */
    private String phone, location;
    /**
     * Role 1 selects the helper main screen and any other value the employer one; from is passed
     * on unchanged to whichever main screen opens.
     */
    private int role, from;
    /**
     * True when launched to edit the phone; it hides skipping, changes the up icon and selects
     * which endpoints are called.
     */
    private boolean isEdit;
    /**
     * Reassigned by each request, so each task's onPostExecute dismisses whichever dialog is
     * stored at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Lets the nested tasks pass this activity to Utils.showConfirmationDialog.
     */
    private Activity activity;
    /**
     * Holds the posted countdown runnables so onDestroy can remove them all at once.
     */
    private final Handler timerHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //set action bar
        TextView mTitle = (TextView) toolbar.findViewById(R.id.title);
        final ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_close);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        //hide keyboard when touching outside of input fields
        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        activity = this;
        phone = null;

        Intent intent = getIntent();
        // Missing int extras fall back to 0, so without a role extra the employer path is taken.
        role = intent.getIntExtra("role", 0);
        phone = intent.getStringExtra("phone");
        location = intent.getStringExtra("location");
        from = intent.getIntExtra("from", 0);
        isEdit = intent.getBooleanExtra("is_edit", false);

        // In edit mode the close icon set above becomes a back arrow, matching
        // onSupportNavigateUp, which then returns to the caller instead of skipping.
        if (isEdit) {
            ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        }

        // Must run after the extras are read, because initUI immediately sends the first code
        // request using phone and isEdit.
        initUI();

    }

    private void initUI() {
        vc01 = (EditText) findViewById(R.id.vc01);
        vc02 = (EditText) findViewById(R.id.vc02);
        vc03 = (EditText) findViewById(R.id.vc03);
        vc04 = (EditText) findViewById(R.id.vc04);
        cont = (Button) findViewById(R.id.btn_cont);
        resend = (TextView) findViewById(R.id.resend_vc);
        countDown = (TextView) findViewById(R.id.count_down);
        skipText = (TextView) findViewById(R.id.skip_text);

        // Any text change in a box, deletion included, moves focus to the next box. vc04 has no
        // watcher, so focus stays on the last box.
        vc01.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                vc02.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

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
            public void afterTextChanged(Editable s) {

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
            public void afterTextChanged(Editable s) {

            }
        });

        // Resend requests a fresh code and restarts the countdown, which makes the link
        // unclickable again until the countdown ends.
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSendVerifyCode();
                resetTimer();
            }
        });

        //Send verify code
        requestSendVerifyCode();
        // Starts the first countdown together with the first send, so resend stays disabled until
        // 60 seconds after the screen opens.
        resetTimer();

        cont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the joined length is checked. For example, "1", "2", "" and "4" join to
                // "124", which has length 3 and shows the toast.
                String verifyCode = vc01.getText().toString().trim() + vc02.getText().toString().trim()+vc03.getText().toString().trim() + vc04.getText().toString().trim();
                if(verifyCode.length()!=4){
                    Toast.makeText(getApplicationContext(), "Verify code cannot be empty", Toast.LENGTH_LONG).show();
                }else {
                    if (!isEdit) {
                        verifyPhoneNumber(verifyCode);
                    } else {
                        //activity was launched from edit phone
                        if (phone.equals(SharedPreferencesUtils.getUserFromSharedPreference(getApplicationContext()).getPhone())) {
                            // phone unchanged: only verify it
                            verifyPhoneNumber(verifyCode);
                        } else {
                            // new phone: modify and verify it
                            modifyPhoneNumber(verifyCode, phone);
                        }
                    }
                }

            }
        });

        // Skipping is offered only on first verification; in edit mode the skip link is removed
        // from the layout.
        if (!isEdit) {
            skipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipVerify();
                }
            });
        } else {
            skipText.setVisibility(View.GONE);
        }
    }

    //add menu: only "need help"
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    //set help action handler
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled here. Returning false for other items, such as the up
        // item, lets AppCompatActivity route that item to onSupportNavigateUp.
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.WhatsApp);
                handled = true;
                break;
            default:
                break;
        }

        return handled;
    }

    //set action bar up indicator
    @Override
    public boolean onSupportNavigateUp() {
        // In edit mode up behaves like back. Otherwise it acts as skip, so the close icon leaves
        // for the main screen without verifying.
        if (isEdit) {
            onBackPressed();
            return super.onSupportNavigateUp();
        } else {
            skipVerify();
            return true;
        }
    }

    /**
     * Opens the main screen for the role extra. NEW_TASK together with CLEAR_TASK replaces the
     * whole back stack, so back cannot return here. The helper screen gets only from; the employer
     * screen gets from and location.
     */
    public void skipVerify() {
        if (role == 1) {
            Intent intent = new Intent(this, HelperMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("from", from);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, EmployerMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("from", from);
            intent.putExtra("location", location);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes every pending countdown runnable so none runs against this screen's views after
        // it is destroyed.
        timerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Posts 61 runnables at 0 through 60 seconds, and each shows the time left from its own index.
     * For example, t=3 fires at 3000 ms and shows "(57s)", t=55 shows "(05s)" because values above
     * 50 get a leading zero, and t=60 re-enables resend in red and clears the text.
     */
    private void resetTimer() {
        resend.setClickable(false);
        resend.setTextColor(getResources().getColor(R.color.warm_grey));


        for (int i = 0; i <= 60; i++) {
            final int t = i;
            timerHandler.postDelayed(new Runnable() {
                public void run() {
                    if (t == 60) {
                        resend.setClickable(true);
                        resend.setTextColor(getResources().getColor(R.color.red));
                        countDown.setText("");
                    } else if (t > 50) {
                        countDown.setText("(0" + (60 - t) + "s)");
                    } else {
                        countDown.setText("(" + (60 - t) + "s)");
                    }
                }
            }, t * 1000);

        }
    }


    /**
     * Verify Phone Number
     */
    private void verifyPhoneNumber(String verifyCode) {
        Log.d(TAG, "verifyPhoneNumber");
        // Continue stays disabled until onPostExecute re-enables it, which prevents a second
        // submission while a request is in flight.
        cont.setEnabled(false);

        progressDialog = new ProgressDialog(this);
        // The non-cancelable dialog blocks the screen until the task dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Verifying...");
        progressDialog.show();

        String[] params = {verifyCode};
        new VerifyPhoneNumberTask().execute(params);
    }

    /**
     * Posts {"data":{"verify_code":code}} to verify_phone_number. A non-empty "data" string in the
     * reply counts as success.
     */
    class VerifyPhoneNumberTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            try {
                JSONObject verify_code = new JSONObject();
                verify_code.put("verify_code", params[0]);

                JSONObject data = new JSONObject();
                data.put("data", verify_code);

                json = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.helperservice.example/api/verify_phone_number", data, true, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            progressDialog.dismiss();
            cont.setEnabled(true);
            if (json == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            } else {
                // The reply is judged by the first non-empty string among the keys data,
                // network_error and error, checked in that order. Because optString returns "" for
                // a missing key, a reply with none of them shows nothing and leaves the screen
                // open.
                if (!json.optString("data").isEmpty()) {
                    Toast.makeText(getApplicationContext(), json.optString("data"), Toast.LENGTH_LONG).show();

                    // Marks the cached user verified and rewrites the "user" preference as Gson
                    // JSON, so later reads of the stored user see the flag.
                    User user = SharedPreferencesUtils.getUserFromSharedPreference(VerificationCodeActivity.this);
                    if (user != null) {
                        user.setIs_verified(1);
                        SharedPreferencesUtils.saveStringPref(VerificationCodeActivity.this, "user", new Gson().toJson(user));
                    }
                    // The OK result reaches a caller that started this screen for a result. In
                    // non-edit mode the main screen is opened before finish.
                    setResult(RESULT_OK);
                    if (!isEdit) {
                        // The role is taken from the stored user when there is one, otherwise
                        // from the "role" extra.
                        if ((user != null ? user.getRole() : role) == 1) {
                            Intent intent = new Intent(VerificationCodeActivity.this, HelperMainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("from", from);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(VerificationCodeActivity.this, EmployerMainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("from", from);
                            intent.putExtra("location", location);
                            startActivity(intent);
                        }
                    }
                    finish();
                } else if (!json.optString("network_error").isEmpty()) {
                    Toast.makeText(getApplicationContext(), json.optString("network_error"), Toast.LENGTH_LONG).show();
                } else if (!json.optString("error").isEmpty()) {
                    Toast.makeText(getApplicationContext(), json.optString("error"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Modify Phone Number
     */
    private void modifyPhoneNumber(String verifyCode, String newPhone) {
        Log.d(TAG, "modifyPhoneNumber");
        cont.setEnabled(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Verifying...");
        progressDialog.show();

        // Phone first and code second, matching the params indices read in doInBackground.
        String[] params = {newPhone, verifyCode};
        new ModifyPhoneNumberTask(newPhone).execute(params);
    }

    /**
     * Also keeps newPhone in a field so onPostExecute can write it to the cached user after the
     * server accepts the change.
     */
    class ModifyPhoneNumberTask extends AsyncTask<String, Void, JSONObject> {
        private String newPhone;

        public ModifyPhoneNumberTask(String newPhone) {
            this.newPhone = newPhone;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            try {
                JSONObject data = new JSONObject();
                JSONObject tmp = new JSONObject();
                // Posts {"data":{"phone":newPhone,"verify_code":code}} to modify_phone_number.
                tmp.put("phone", params[0]);
                tmp.put("verify_code", params[1]);
                data.put("data", tmp);
                json = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.helperservice.example/api/modify_phone_number", data, true, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            progressDialog.dismiss();
            cont.setEnabled(true);
            if (json == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            } else {
                if (!json.optString("data").isEmpty()) {
                    Toast.makeText(getApplicationContext(), json.optString("data"), Toast.LENGTH_LONG).show();

                    // Updates the verified flag and the phone together, so the cached user matches
                    // the account the server just changed.
                    User user = SharedPreferencesUtils.getUserFromSharedPreference(VerificationCodeActivity.this);
                    if (user != null) {
                        user.setIs_verified(1);
                        user.setPhone(newPhone);
                        SharedPreferencesUtils.saveStringPref(VerificationCodeActivity.this, "user", new Gson().toJson(user));
                    }
                    // The cached user now holds the new phone, so a later edit with the same
                    // number takes the verify-only path.
                    setResult(RESULT_OK);
                    finish();
                } else if (!json.optString("network_error").isEmpty()) {
                    Toast.makeText(getApplicationContext(), json.optString("network_error"), Toast.LENGTH_LONG).show();
                } else if (!json.optString("error").isEmpty()) {
                    Toast.makeText(getApplicationContext(), json.optString("error"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Request send verify code
     */
    private void requestSendVerifyCode() {
        // Every request shows this dialog, including a resend while the continue request may still
        // be running.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Sending...");
        progressDialog.show();

        // A first-time verify and an unchanged phone in edit mode use
        // request_verify_code_via_phone; a new phone uses request_verify_code. Edit mode assumes a
        // stored user whose phone can be read.
        if (!isEdit) {
            new RequestVerifyCodeTask().execute(new String[]{phone});
        } else {
            Log.d(TAG, "phoe: " + this.phone + ", local: " + SharedPreferencesUtils.getUserFromSharedPreference(this).getPhone());
            if (this.phone.equals(SharedPreferencesUtils.getUserFromSharedPreference(this).getPhone())) {
                // The stored phone equals this.phone on this branch, so the same number is sent
                // either way.
                new RequestVerifyCodeTask().execute(new String[]{SharedPreferencesUtils.getUserFromSharedPreference(this).getPhone()});
            } else {
                new RequestVerifyCodeChangePhoneTask().execute(new String[]{phone});
            }
        }

    }

    /**
     * Posts {"phone":number} directly, without the "data" wrapper used by the verify calls, and
     * passes false as the fourth argument where the verify calls pass true.
     */
    class RequestVerifyCodeTask extends AsyncTask<String, Void, JSONObject> {
        String phone = null;

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            try {
                JSONObject data = new JSONObject();
                data.put("phone", params[0]);
                Log.d(TAG, "phone: " + params[0]);

                json = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.helperservice.example/auth/request_verify_code_via_phone", data, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            progressDialog.dismiss();
            if (json != null) {
                Log.d(TAG, "json: " + json.toString());
            } else {
                Log.d(TAG, "json: null");
            }
            // A null reply shows a confirmation dialog rather than a toast. Any reply without data
            // or network_error, including one with only an error key, is reported as
            // phone_not_exist.
            if (json == null) {
                Utils.showConfirmationDialog(activity, null, R.string.try_again_later);
            } else {
                if (!json.optString("data").isEmpty()) {
                    Toast.makeText(getApplicationContext(), "sent", Toast.LENGTH_LONG).show();
                } else if (!json.optString("network_error").isEmpty()) {
                    Toast.makeText(getApplicationContext(), json.optString("network_error"), Toast.LENGTH_LONG).show();
                } else {
                    Utils.showConfirmationDialog(activity, null, R.string.phone_not_exist);
                }
            }
        }
    }

    /**
     * Handles replies the same way as RequestVerifyCodeTask, but posts to request_verify_code; it
     * is used only in edit mode when the phone differs from the stored one.
     */
    class RequestVerifyCodeChangePhoneTask extends AsyncTask<String, Void, JSONObject> {
        String phone = null;

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            try {
                JSONObject data = new JSONObject();
                data.put("phone", params[0]);
                Log.d(TAG, "phone: " + params[0]);

                json = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.helperservice.example/auth/request_verify_code", data, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            progressDialog.dismiss();
            if (json != null) {
                Log.d(TAG, "json: " + json.toString());
            } else {
                Log.d(TAG, "json: null");
            }
            if (json == null) {
                Utils.showConfirmationDialog(activity, null, R.string.try_again_later);
            } else {
                if (!json.optString("data").isEmpty()) {
                    Toast.makeText(getApplicationContext(), "sent", Toast.LENGTH_LONG).show();
                } else if (!json.optString("network_error").isEmpty()) {
                    Toast.makeText(getApplicationContext(), json.optString("network_error"), Toast.LENGTH_LONG).show();
                } else {
                    Utils.showConfirmationDialog(activity, null, R.string.phone_not_exist);
                }
            }
        }
    }


}
