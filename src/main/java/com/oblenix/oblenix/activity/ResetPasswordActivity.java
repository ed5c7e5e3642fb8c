/*
 * Lets a signed-in user set a new password: the button checks the new and confirmation fields
 * locally, then posts the new value to the reset endpoint on a background thread and reports the
 * outcome in a toast or a confirmation dialog. validatePW both checks the input and stores the new
 * password in the value field, which the click handler then passes to ResetPasswordTask as a
 * key/value pair. The task shows a shared, non-cancelable progress dialog before the request and
 * dismisses it as soon as the response arrives.
 */
package com.oblenix.oblenix.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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

public class ResetPasswordActivity extends AppCompatActivity {

    private static final String TAG = ResetPasswordActivity.class.getSimpleName();

    private EditText oldPW, newPW, conPW;
    private TextView btnSend;
    /**
     * Set by validatePW on every check, valid or not; it is only read after a check has passed.
     */
    private String value;
    /**
     * Created lazily on the first send and reused for any later sends from the same screen.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar );
        setSupportActionBar( toolbar );

        TextView title = (TextView) toolbar.findViewById( R.id.title );
        title.setText(getString(R.string.reset_password));

        //hide keyboard
        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        //for showing back button in the action bar
        ActionBar ab = getSupportActionBar();
        // Home-as-up needs an action bar, so this runs after setSupportActionBar has installed the
        // toolbar.
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        initUI();
    }

    private void initUI() {
        oldPW = (EditText) findViewById(R.id.old_pw);
        newPW = (EditText) findViewById(R.id.new_pw);
        conPW = (EditText) findViewById(R.id.con_pw);
        btnSend = (TextView) findViewById(R.id.btn_send);
        btnSend.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order matters: validatePW fills value, so the array built next holds the
                // text that was just checked.
                if ( validatePW() ) {
                    // Element 0 becomes the JSON key and element 1 its value inside the request's
                    // data object.
                    String[] params = new String[] { "new_pass", value };
                    new ResetPasswordTask().execute( params );
                }
            }
        } );
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items return true; anything else gets the framework's answer.
        boolean retVal = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
                break;

            default:
                retVal = super.onOptionsItemSelected( item );
                break;
        }
        return retVal;
    }

    /**
     * Runs the checks in order and stops at the first failure, showing its message and focusing
     * the field to correct. Example: a new password of "abc123" and a confirmation of "abc124"
     * both pass the length checks at 6 characters but fail the equality check, so the mismatch
     * toast appears and focus goes to the confirmation field. Returns true only when all three
     * checks pass.
     */
    private boolean validatePW() {
        boolean isValidate = false;
        value = newPW.getText().toString();
        // Length counts characters, so five characters or an empty field fail here.
        if ( value.length() < 6 ) {
            Toast.makeText( this, getString( R.string.password_at_least_6 ), Toast.LENGTH_LONG ).show();
            newPW.requestFocus();
        } else if ( conPW.getText().toString().length() < 6 ) {
            Toast.makeText( this, getString( R.string.password_at_least_6 ), Toast.LENGTH_LONG ).show();
            conPW.requestFocus();
        } else if ( !conPW.getText().toString().equals( value ) ) {
            Toast.makeText( this, getString( R.string.password_doesnot_match ), Toast.LENGTH_LONG ).show();
            conPW.requestFocus();
        } else {
            isValidate = true;
        }
        return isValidate;
    }



    class ResetPasswordTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog( ResetPasswordActivity.this );
                // Not cancelable, so the user cannot dismiss it while the request is still
                // running.
                progressDialog.setCancelable( false );
                progressDialog.setMessage( "Saving..." );
            }
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            try {
                JSONObject jsonParamWithoutToken = new JSONObject();
                JSONObject jsonParamWithinParamWithoutToken = new JSONObject();
                // Builds a body shaped as {"data": {"new_pass": <password>}}.
                jsonParamWithinParamWithoutToken.put( params[0], params[1] );
                jsonParamWithoutToken.put( "data", jsonParamWithinParamWithoutToken );
                String urlStr = "https://prod-v2.service.example/auth/reset_password";
                // Any failure while building or sending the request is printed and leaves the
                // result null.
                jsonObject = HttpUtils.getJSONFromURL( ResetPasswordActivity.this, urlStr, jsonParamWithoutToken, true, "POST" );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Dismissed before the result is examined, so it closes on both success and failure.
            progressDialog.dismiss();
            // A null result from a failed request ends here with only the dialog dismissed.
            if ( result != null ) {

                // optString returns an empty string for a missing key, so each check below treats
                // an absent key and an empty value the same way.
                String error = result.optString( "error" );
                if ( !error.isEmpty() ) {
                    Toast.makeText( ResetPasswordActivity.this, result.optString( "error" ), Toast.LENGTH_LONG ).show();
                } else {
                    String data = result.optString( "data" );
                    // Any non-empty data value counts as success; its content is not inspected.
                    if ( !data.isEmpty() ) {
                        Utils.showConfirmationDialog( ResetPasswordActivity.this, getResources().getDrawable( R.drawable.ic_tick ), R.string.reset_pw_success );
                    } else {
                        //if network error
                        String network_error = result.optString( "network_error" );
                        // When none of error, data or network_error carries text, nothing is
                        // shown.
                        if ( !network_error.isEmpty() ) {
                            Toast.makeText( ResetPasswordActivity.this, result.optString( "network_error" ), Toast.LENGTH_LONG ).show();
                        }
                    }
                }

            }
        }

    }
}
