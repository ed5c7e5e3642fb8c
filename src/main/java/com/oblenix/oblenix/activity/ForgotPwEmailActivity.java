/*
 * Starts password recovery by email. It checks the address format locally, posts it to request a
 * verification code, and opens VerifyCodeActivity when the reply carries a non-empty "data". A
 * link switches to the phone-based flow and closes this screen. While RequestVerifyCodeTask runs,
 * the send button is non-clickable and a non-cancelable progress dialog shows. Both are restored
 * in onPostExecute before the reply is examined.
 */
package com.oblenix.oblenix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.Utils;

import org.json.JSONObject;

public class ForgotPwEmailActivity extends AppCompatActivity {
    private static final String TAG = ForgotPwEmailActivity.class.getSimpleName();
    /**
     * Holds this activity so the task's onPostExecute can pass it as the dialog context.
     */
    private Activity activity;

    private TextView gotoPhone;
    private EditText email;
    private TextView send;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pw_email);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.title)).setText(R.string.forgot_password_);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        activity = this;

        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        initUI();
    }

    private void initUI() {
        gotoPhone = (TextView) findViewById(R.id.goto_phone);
        email = (EditText) findViewById(R.id.email);
        send = (TextView) findViewById(R.id.btn_send);

        gotoPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling finish() means Back from the phone screen does not return here.
                Intent intent = new Intent(ForgotPwEmailActivity.this, ForgotPwPhoneActivity.class);
                startActivity(intent);
                finish();
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSendVerifyCode();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the help item. Every other item is reported as unhandled.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.WhatsApp);
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public boolean onSupportNavigateUp(){
        // Runs the back handling first, then returns whatever the superclass's navigate-up
        // reports.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    private void requestSendVerifyCode() {
        String email_add = email.getText().toString().trim();
        // An empty or malformed address shows the email_not_exist dialog without any request. A
        // null server response shows that same message.
        if (!email_add.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email_add).matches()) {
            // Blocks repeat taps until onPostExecute makes the button clickable again.
            send.setClickable(false);

            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Verifying...");
            progressDialog.show();

            new RequestVerifyCodeTask().execute(email_add);
        } else {
            Utils.showConfirmationDialog(this, null, R.string.email_not_exist);
        }
    }

    class RequestVerifyCodeTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject response = null;
            try {
                JSONObject reqData = new JSONObject();
                reqData.put("email", params[0]);

                // Any exception leaves response null, which onPostExecute treats like an unknown
                // email.
                response = HttpUtils.getJSONFromURL(getApplicationContext(),
                        "https://prod-v2.service.example/auth/request_verify_code",
                        reqData, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            send.setClickable(true);
            progressDialog.dismiss();

            // A reply with neither "data" nor "network_error" only resets the button and dialog,
            // and shows nothing.
            if (response == null) {
                Utils.showConfirmationDialog(activity, null, R.string.email_not_exist);
            } else if (!response.optString("data").isEmpty()) {
                // No extras are passed, and this activity stays open, so Back from the code screen
                // returns here.
                Intent intent = new Intent(ForgotPwEmailActivity.this, VerifyCodeActivity.class);
                startActivity(intent);
            } else if (!response.optString("network_error").isEmpty()) {
                Toast.makeText(getApplicationContext(), response.optString("network_error"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
