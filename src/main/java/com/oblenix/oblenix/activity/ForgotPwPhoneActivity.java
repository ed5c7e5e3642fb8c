/*
 * Collects a local phone number plus a dial-code prefix and asks the server to send a
 * password-reset verification code. onCreate sets up the toolbar, then initUI wires the listeners.
 * The prefix field and the flag can only be filled from the region picker's result in
 * onActivityResult. Tapping send runs requestSendVerifyCode, which validates the number, disables
 * the button, shows a modal progress dialog and starts RequestVerifyCodeTask. That task's
 * onPostExecute re-enables the button, closes the dialog and either opens VerifyCodeActivity or
 * reports the failure.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.Utils;

import org.json.JSONObject;

public class ForgotPwPhoneActivity extends AppCompatActivity {

  /**
   * Request code passed to the region picker by both the prefix field and the flag button;
   * onActivityResult only acts on results tagged with it.
   */
  private final static int REQUEST_COUNTRY  = 1;

  private static final String TAG = ForgotPwPhoneActivity.class.getSimpleName();

  private TextView gotoEmail;
  private EditText phoneNum;
  private EditText phone_prefix;
  private TextView send;
  private View btnFlag;
  private ImageView flag;

  /**
   * Kept so the inner task can pass this activity to the Utils dialog helpers.
   */
  private Activity activity;
  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forgot_pw_phone);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    TextView header = (TextView) toolbar.findViewById(R.id.title);
    header.setText(R.string.forgot_password_);

    ActionBar ab = getSupportActionBar();
    ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowTitleEnabled(false);

    activity = this;
    Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

    initUI();
  }

  private void initUI() {
    gotoEmail = (TextView) findViewById(R.id.goto_email);
    phoneNum = (EditText) findViewById(R.id.phone_number);
    phone_prefix = (EditText) findViewById(R.id.input_prefix);
    send = (TextView) findViewById(R.id.btn_send);
    flag = (ImageView) findViewById(R.id.flag);
    btnFlag = (View) findViewById(R.id.btn_flag);

    gotoEmail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(ForgotPwPhoneActivity.this, ForgotPwEmailActivity.class);
        ForgotPwPhoneActivity.this.startActivity(intent);
        // Finishing here takes this screen off the back stack, so back from the email screen does
        // not return to it.
        ForgotPwPhoneActivity.this.finish();
      }
    });

    // Removing the key listener stops typing into the field but keeps it clickable, so the prefix
    // can only come from the region picker.
    phone_prefix.setKeyListener(null);
    phone_prefix.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(ForgotPwPhoneActivity.this, SelectRegionActivity.class);
        startActivityForResult(i, REQUEST_COUNTRY);
      }
    });

    btnFlag.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(ForgotPwPhoneActivity.this, SelectRegionActivity.class);
        startActivityForResult(i, REQUEST_COUNTRY);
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
    // Only the need-help item is reported as handled; any other id returns false so the framework
    // can process it.
    boolean ret = false;
    switch (item.getItemId()) {
      case R.id.action_need_help:
        Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.WhatsApp);
        ret = true;
        break;
    }

    return ret;
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return super.onSupportNavigateUp();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Show the dial code and flag of the selected region
    if (requestCode == REQUEST_COUNTRY && resultCode == Activity.RESULT_OK) {
      // A cancelled pick arrives with a result code other than RESULT_OK and is skipped by the
      // outer check; a null intent is skipped here, so the prefix and flag keep their previous
      // values.
      if (data != null) {
        String codeString = data.getStringExtra("codeString");
        String nameString = data.getStringExtra("nameString");

        EditText et = phone_prefix;
        et.setText(codeString);

        String flagString = data.getStringExtra("flagString");
        // The flag drawable is looked up by name at runtime: the picker's flag string is
        // lowercased and resolved under "drawable/" in this app's package.
        flag.setImageResource(getResources().getIdentifier("drawable/" + flagString.toLowerCase(),
            null, getPackageName()));
      }
    }
  }

  private void requestSendVerifyCode() {
    // Only the local number is checked, against Android's PHONE pattern; an empty or non-matching
    // entry goes to the else branch and no request is sent.
    String phone = phoneNum.getText().toString().trim();
    if (!phone.isEmpty() && android.util.Patterns.PHONE.matcher(phone).matches()) {
      // The prefix and the local number are joined with no separator, so "65" and "91234567"
      // become "6591234567".
      phone = phone_prefix.getText().toString().trim() + phoneNum.getText().toString().trim();
      // Disabled so a second tap can't start another request while one is in flight; onPostExecute
      // makes it clickable again.
      send.setClickable(false);

      progressDialog = new ProgressDialog(this);
      // Not cancelable, so the user can't dismiss the dialog while waiting; onPostExecute
      // dismisses it.
      progressDialog.setCancelable(false);
      progressDialog.setMessage("Verifying...");
      progressDialog.show();

      RequestVerifyCodeTask task = new RequestVerifyCodeTask();
      task.execute(phone);
    } else {
      // Invalid input gets the same "phone not exist" dialog as a server rejection, offering retry
      // or registering a new account through SelectRoleActivity.
      Intent intent = new Intent(this, SelectRoleActivity.class);
      Utils.showConfirmationDialogWithIntentWithNoCustomize(this,
          getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.phone_not_exist, intent,
          R.string.retry, R.string.register_new, R.drawable.btn_bg_selector, R.drawable.btn_bg_selector_blue,
          false);
    }
  }

  /**
   * Sends the POST off the UI thread and handles the reply on it; the field below keeps the
   * submitted number for the result handler.
   */
  class RequestVerifyCodeTask extends AsyncTask<String, Void, JSONObject> {
    String phone = null;

    @Override
    protected JSONObject doInBackground(String... params) {
      JSONObject json = null;
      try {
        JSONObject jsonData = new JSONObject();
        jsonData.put("phone", params[0]);
        // Stored so that onPostExecute forwards exactly the number that was sent.
        phone = params[0];
        json = HttpUtils.getJSONFromURL(getApplicationContext(),
            "https://api.example/auth/request_verify_code_via_phone", jsonData, false, "POST");
      } catch (Exception e) {
        // Any failure leaves json null, which onPostExecute reports as try-again-later.
        e.printStackTrace();
      }
      return json;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
      //send button becomes clickable again
      send.setClickable(true);
      progressDialog.dismiss();
      // The branches are checked in order: no response, then a non-empty "data" field (success),
      // then a "network_error" message shown as a toast, and otherwise the phone is treated as
      // unknown.
      if (json == null) {
        Utils.showConfirmationDialog(activity, getResources().getDrawable(R.drawable.ic_dialog_warning),
            R.string.try_again_later);
      } else if (!json.optString("data").isEmpty()) {
        Intent intent = new Intent(ForgotPwPhoneActivity.this, VerifyCodeActivity.class);
        // VerifyCodeActivity receives type 0 and the full prefixed phone number.
        intent.putExtra("type", 0);
        intent.putExtra("phone", phone);

        startActivity(intent);
      } else if (!json.optString("network_error").isEmpty()) {
        Toast.makeText(getApplicationContext(), json.optString("network_error"), Toast.LENGTH_LONG).show();
      } else {
        Intent intent = new Intent(ForgotPwPhoneActivity.this, SelectRoleActivity.class);
        Utils.showConfirmationDialogWithIntentWithNoCustomize(activity,
            getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.phone_not_exist, intent,
            R.string.retry, R.string.register_new, R.drawable.btn_bg_selector, R.drawable.btn_bg_selector_blue,
            false);
      }
    }
  }
}
