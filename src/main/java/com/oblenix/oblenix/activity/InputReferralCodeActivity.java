/*
 * Lets the user enter a referral code and submit it to the backend. A button click runs
 * submitReferralCode, which validates the input, locks the UI and starts SubmitReferralCodeTask.
 * The task posts the code off the main thread, then on the main thread unlocks the UI and reacts
 * to the JSON reply. A successful submission returns RESULT_OK to the caller and closes the
 * screen.
 */
package com.oblenix.oblenix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.Utils;

import org.json.JSONObject;

public class InputReferralCodeActivity extends AppCompatActivity {
    private static final String TAG = "InputReferralCodeActivity";

    private Toolbar mToolbar;
    private TextView mTitle;

    private EditText mEditTextReferralCode;
    private Button mSubmitButton;
    private Button mCloseButton;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_referral_code);
        // Lets taps outside the input fields on the page layout dismiss the soft keyboard.
        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), InputReferralCodeActivity.this);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mTitle = (TextView)mToolbar.findViewById(R.id.title);
        mTitle.setText(getString(R.string.referral_code));
        setSupportActionBar(mToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        mEditTextReferralCode = (EditText)findViewById(R.id.edit_text_referral_code);
        mSubmitButton = (Button)findViewById(R.id.btn_submit);
        mCloseButton = (Button)findViewById(R.id.btn_close);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReferralCode();
            }
        });
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button.
        onBackPressed();
        return super.onSupportNavigateUp();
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
                // The help item opens the in-app customer service dialog. Control then still falls
                // through to the superclass handler.
                Utils.showCustomerServiceDialog(InputReferralCodeActivity.this, Utils.CustomerServiceType.InAppMessage);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void submitReferralCode() {
        // Surrounding whitespace is trimmed, so a code made only of spaces counts as empty and is
        // rejected before any request is made.
        String code = mEditTextReferralCode.getText().toString().trim();

        if (code.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.referral_cannot_empty), Toast.LENGTH_LONG).show();
            return;
        }

        // The button is disabled and the dialog cannot be cancelled, so only one submission can be
        // in flight. Both are undone in onPostExecute, whatever the outcome.
        mSubmitButton.setEnabled(false);
        progressDialog = new ProgressDialog(InputReferralCodeActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Submitting...");
        progressDialog.show();

        new SubmitReferralCodeTask().execute(code);
    }

    class SubmitReferralCodeTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject retObj = null;

            try {
                // The body sent is {"data": {"referral_code": code}}.
                JSONObject jsonObject = new JSONObject();
                JSONObject dataObject = new JSONObject();
                dataObject.put("referral_code", params[0]);
                jsonObject.put("data", dataObject);

                retObj = HttpUtils.getJSONFromURL(
                        getApplicationContext(),
                        "https://prod-v2.app-backend.example/api/submit_referral_code",
                        jsonObject,
                        true,
                        "POST"
                );
            } catch (Exception e) {
                // Any exception while building or sending the request becomes a null result, which
                // onPostExecute reports as "try again later".
                e.printStackTrace();
                retObj = null;
            }

            return retObj;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            mSubmitButton.setEnabled(true);
            progressDialog.dismiss();

            // Replies are checked in a fixed order: null, then a "data" object as success, then an
            // "error" message, then a "network_error" message. A reply matching none of these
            // shows nothing and leaves the screen open.
            if(json == null){
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            } else if(json.optJSONObject("data")!= null) {
                Toast.makeText(getApplicationContext(), "Success", Toast.LENGTH_LONG).show();
                // RESULT_OK is set before finish so the caller's result callback can tell that the
                // code was accepted.
                setResult(Activity.RESULT_OK);
                finish();
            } else if(!json.optString("error").isEmpty()) {
                Toast.makeText(getApplicationContext(), json.optString("error"), Toast.LENGTH_LONG).show();
            } else if(!json.optString("network_error").isEmpty()) {
                Toast.makeText(getApplicationContext(), json.optString("network_error"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
