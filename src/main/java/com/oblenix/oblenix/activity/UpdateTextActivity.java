/*
 * Edits one text value whose purpose is picked by the "key" extra, compared against string
 * resources, and ends one of three ways depending on that key. Certificate names open the upload
 * screen. Name and password keys are sent to the server through the two background tasks. Every
 * other key, including the greeting, is returned to the caller as the trimmed "value" result. The
 * key also sets the hint and the line count, and for the greeting it sets the save button label.
 * The isRunning flag and the progress dialog are shared by both tasks. isRunning is set before a
 * task starts and cleared on every rejecting path and in each task's onPostExecute, so only one
 * request runs at a time.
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
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_foreign.VerifyAccountUploadMoreCertActivity;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.util.Locale;

import org.json.JSONObject;

public class UpdateTextActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private TextView mTitle;
    private EditText mEditText;
    private String key;
    private boolean isRunning;
    ProgressDialog progressDialog;
    /**
     * When true, leaving by the toolbar arrow skips the confirmation dialog.
     */
    private boolean noSaveNotice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_text);
        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        mToolbar = findViewById(R.id.toolbar);
        mTitle = mToolbar.findViewById(R.id.title);

        key = getIntent().getStringExtra("key");
        String value = getIntent().getStringExtra("value");
        noSaveNotice = getIntent().getBooleanExtra("no_save_notice", false);

        mTitle.setText(key);
        // Show back icon
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        mEditText = (EditText) findViewById(R.id.edit_text);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);

        // Long-text keys get a six-line box with text starting at the top; the comparison is
        // against localized strings, so a key matches only when the caller passed that same
        // resource text.
        if (getString(R.string.more_about_your_job).equals(key)) {
            mEditText.setHint(getString(R.string.job_d_d));
            mEditText.setSingleLine(false);
            mEditText.setLines(6);
            mEditText.setGravity(Gravity.TOP);
        } else if (getString(R.string.input_cert_name).equals(key)) {
            mEditText.setHint(getString(R.string.input_cert_name));
        } else if (getString(R.string.greeting_msg).equals(key)) {
            // set hint
            mEditText.setHint(getString(R.string.greeting_message_hint));
            mEditText.setSingleLine(false);
            mEditText.setLines(6);
            mEditText.setGravity(Gravity.TOP);
        } else if (getString(R.string.self_intro).equals(key)) {
            mEditText.setHint(getString(R.string.type_self_intro));
            mEditText.setSingleLine(false);
            mEditText.setLines(6);
            mEditText.setGravity(Gravity.TOP);
        } else {
            // Unknown keys use the key itself as the hint.
            mEditText.setHint(key);
        }

        mEditText.setText(value);
        // The cursor goes to the end of the prefilled text; with no value there is no length to
        // use, so no selection is set.
        if(value != null){
            mEditText.setSelection(value.length());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_update_text, menu);
        if(key.equals(getString(R.string.greeting_msg))){
            MenuItem item = menu.findItem(R.id.action_save);
            // For the greeting the save item is relabelled as send; its id stays action_save, so
            // the same handler runs.
            item.setTitle(getString(R.string.send));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for any menu item, before the choice is made.
        Utils.hideKeyboard(this);
        if (item.getItemId() == R.id.action_save) {
            // Whitespace-only input counts as blank and is refused for every key.
            if (mEditText.getText().toString().trim().equals("")) {
                Toast.makeText(this, getString(R.string.cannot_be_blank), Toast.LENGTH_LONG).show();
            } else {
                // After starting the upload screen, the rest of the chain below is skipped.
                if (key.equals(getString(R.string.input_cert_name))) {
                    // The trimmed name is passed as "title" and this screen finishes, so back from
                    // the upload screen does not return here.
                    Intent intent = new Intent(getApplicationContext(), VerifyAccountUploadMoreCertActivity.class);
                    intent.putExtra("key", "other_cert");
                    intent.putExtra("title", mEditText.getText().toString().trim());
                    startActivity(intent);
                    finish();
                }
                else if (key.equals(getString(R.string.greeting_msg))) {
                    String greetingMsg = mEditText.getText().toString().trim();
                    // The limit is measured after trimming; 500 characters pass, 501 are refused
                    // and the screen stays open.
                    if(greetingMsg.length() > 500) {
                        Toast.makeText(this, getString(R.string.cannot_longer_than_500_chars), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent();
                        intent.putExtra("value", mEditText.getText().toString().trim());
                        setResult(RESULT_OK, intent);
                        this.finish();
                    }
                }
                else if (key.equals(getString(R.string.last_name)) || key.equals(getString(R.string.first_name)) || key.equals(getString(R.string.reset_password))) {
                    // A second tap while a request is in flight does nothing.
                    if (isRunning == false) {
                        isRunning = true;
                        String value = mEditText.getText().toString().trim();
                        // The 255 limit covers all three keys. Passwords must also be at least 6,
                        // so valid lengths are 6 to 255. Each refusal clears isRunning so the user
                        // can try again.
                        if(value.length() > 255) {
                            Toast.makeText(this, getString(R.string.cannot_longer_than_255_chars), Toast.LENGTH_LONG).show();
                            isRunning = false;
                        }
                        else {
                            if (getString(R.string.last_name).equals(key)) {
                                // The first argument is the user field name on the server, and the
                                // second is its new value.
                                new UpdateUserTask().execute("last_name", value);
                            } else if (getString(R.string.first_name).equals(key)) {
                                new UpdateUserTask().execute("first_name", value);
                            } else if (getString(R.string.reset_password).equals(key)) {
                                String new_pass = value;
                                if (new_pass.length() < 6) {
                                    Toast.makeText(this, getString(R.string.password_at_least_6), Toast.LENGTH_LONG).show();
                                    isRunning = false;
                                } else {
                                    new ResetPasswordTask().execute("new_pass", new_pass);
                                }
                            }
                        }
                    }
                }
                else {
                    // Any other key, such as the job description or self introduction, is handed
                    // back to the caller without a server call.
                    Intent intent = new Intent();
                    intent.putExtra("value", mEditText.getText().toString().trim());
                    setResult(RESULT_OK, intent);
                    this.finish();
                }
            }
        }  else {
            // Other items, including home, go to the default handling.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Otherwise a yes/no dialog asks before leaving; choosing no just closes it and keeps the
        // edits.
        if(noSaveNotice){
            onBackPressed();
        }
        else {
            new AlertDialog.Builder(this).setMessage(getString(R.string.want_to_exit_without_save)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    onBackPressed();
                }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                }
            }).show();
        }
        // Returning true marks the up action handled whichever path ran.
        return true;
    }

    /**
     * Sends one user field as a PUT and, on success, rewrites the stored user and finishes with
     * RESULT_OK; params are the field name, then the value.
     */
    class UpdateUserTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            // The dialog is made once and shared with ResetPasswordTask; it cannot be cancelled,
            // so the screen stays blocked until onPostExecute dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(UpdateTextActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Saving...");
            }
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                JSONObject json = new JSONObject();
                JSONObject user = new JSONObject();
                user.put(params[0], params[1]);
                json.put("user", user);
                // The id comes from the stored user; Locale.ROOT keeps the digits plain ASCII
                // whatever the device locale.
                String url = String.format(Locale.ROOT, "https://api.service.example/api/users/%d",
                        SharedPreferencesUtils.getUserFromSharedPreference(UpdateTextActivity.this).getId());
                // The body ends up as {"data": {"user": {field: value}}}, for example {"data":
                // {"user": {"first_name": "X"}}}.
                json = new JSONObject().put("data", json);
                return HttpUtils.getJSONFromURL(UpdateTextActivity.this, url, json, true, "PUT");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Cleared first, so every outcome below lets the user save again.
            isRunning = false;
            progressDialog.dismiss();
            // A null result means an exception was thrown in the background. The dialog closes and
            // a short error message is shown to the user.
            if (json == null) {
                Toast.makeText(UpdateTextActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                return;
            }
            // Keys are checked in the order error, data, network_error. optString returns "" for a
            // missing key. If none is set, nothing is shown and the screen stays open.
            if (!json.optString("error").isEmpty()) {
                Toast.makeText(UpdateTextActivity.this, json.optString("error"), Toast.LENGTH_LONG).show();
            } else if (json.optJSONObject("data") != null) {
                Log.d("UpdateUserTask", "update user success");
                User updatedUser = new Gson().fromJson(json.optJSONObject("data").toString(), User.class);

                String oldUserString = SharedPreferencesUtils.getStringPref(UpdateTextActivity.this, "user");
                User oldUser = new Gson().fromJson(oldUserString, User.class);

                // The token from the stored user is copied onto the parsed one, so the saved
                // record keeps that token whatever the response holds.
                updatedUser.setToken(oldUser.getToken());
                SharedPreferencesUtils.saveStringPref(UpdateTextActivity.this, "user", new Gson().toJson(updatedUser));

                Log.d("SharedPreferences", "Updated User Information");

                Intent intent = new Intent();
                // No extras are attached; the updated user is only in the stored preference.
                setResult(RESULT_OK, intent);
                UpdateTextActivity.this.finish();
            } else if (!json.optString("network_error").isEmpty()) {
                Toast.makeText(UpdateTextActivity.this, json.optString("network_error"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the new password as {"data": {"new_pass": value}} and, on success, shows a message and
     * finishes.
     */
    class ResetPasswordTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(UpdateTextActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Saving...");
            }
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                JSONObject json = new JSONObject();
                JSONObject query = new JSONObject();
                query.put(params[0], params[1]);
                json.put("data", query);
                String url = "https://api.service.example/auth/reset_password";
                return HttpUtils.getJSONFromURL(UpdateTextActivity.this, url, json, true, "POST");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            isRunning = false;
            progressDialog.dismiss();
            if (json == null) {
                Toast.makeText(UpdateTextActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                return;
            }
            if (!json.optString("error").isEmpty()) {
                Toast.makeText(UpdateTextActivity.this, json.optString("error"), Toast.LENGTH_LONG).show();
            } else if (!json.optString("data").isEmpty()) {
                Toast.makeText(UpdateTextActivity.this, UpdateTextActivity.this.getString(R.string.reset_success), Toast.LENGTH_LONG).show();
                // Finishes without setResult, so the caller gets the default canceled result.
                UpdateTextActivity.this.finish();
            } else if (!json.optString("network_error").isEmpty()) {
                Toast.makeText(UpdateTextActivity.this, json.optString("network_error"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
