/*
 * Shows the paperwork intro screen and lets the user either browse or submit, both through the
 * same background POST that fetches paperwork services. Both buttons start
 * GetPaperworkServicesTask, which differs only by the isSubmit flag it forwards. On success it
 * opens ChooseNationalityActivity for a result, passing the response's "data" object, the user id
 * and that flag. When that activity returns result 101, its "data" extra is handed to
 * ConfirmOrderActivity and this screen closes. The progressDialog field is shared between the
 * task's pre- and post-execute steps on the UI thread.
 */
package com.oblenix.oblenix.activity.for_paperwork;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PaperworkIntroActivity extends AppCompatActivity{
    private static final String TAG = PaperworkIntroActivity.class.getSimpleName();
    private WebView webView;
    private Button btnView, btnSubmit;
    private TextView needHelp;
    private ImageView info;
    /**
     * Holds -1 until onCreate reads the launching intent; it is forwarded unchanged, so a missing
     * extra reaches the next screen as -1.
     */
    private int user_id = -1;
    /**
     * Replaced by each new task in onPreExecute and dismissed by that task's onPostExecute, so
     * only the most recent dialog is tracked here.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paperwork_intro);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.title);
        mTitle.setText(R.string.paperwork_intro_title);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back); // set a custom icon for the default home button
        ab.setDisplayHomeAsUpEnabled(true); // show or hide the default home button
        ab.setDisplayShowTitleEnabled(false);

        user_id = getIntent().getIntExtra("user_id",-1);
        initUI();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back key, leaving this screen instead of going to
        // a declared parent.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
    private void initUI(){
        webView = (WebView) findViewById(R.id.webview);

        btnView = (Button) findViewById(R.id.btn_view_service_and_price);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Browsing needs no login check; false tells the next screen this is not a
                // submission.
                new GetPaperworkServicesTask().execute(false);
            }
        });
        btnSubmit = (Button) findViewById(R.id.btn_submit_application);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The services request runs only when checkNeedsLogin returns false. Otherwise
                // nothing is fetched from this click.
                if(!Utils.checkNeedsLogin(PaperworkIntroActivity.this)){
                    new GetPaperworkServicesTask().execute(true);

                }
            }
        });
        needHelp = (TextView) findViewById(R.id.need_help);
        info = (ImageView) findViewById(R.id.btn_info);
        needHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showCustomerServiceDialogForPaperWork(PaperworkIntroActivity.this, Utils.CustomerServiceType.InAppMessage);
            }
        });
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showConfirmationDialog(PaperworkIntroActivity.this, R.string.direct_hire, R.string.direct_hire_info);
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes must match: 1012 is the request code used in onPostExecute, and any other
        // result, including a cancel, leaves this screen open.
        if(requestCode==1012 && resultCode==101) {
            Intent intent = new Intent(PaperworkIntroActivity.this, ConfirmOrderActivity.class);
            intent.putExtra("paperwork", data.getSerializableExtra("data"));
            startActivity(intent);
            // Finishing after starting the confirmation means back from there skips this intro
            // screen.
            finish();
        }
    }

    class GetPaperworkServicesTask extends AsyncTask<Boolean, Void, JSONObject> {
        /**
         * Stored in doInBackground so onPostExecute can forward the same flag it was executed
         * with.
         */
        boolean isSubmit;
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(PaperworkIntroActivity.this);
            // Not cancelable, so back or an outside touch cannot dismiss it while the request
            // runs.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("loading..");
            progressDialog.show();

        }

        @Override
        protected JSONObject doInBackground(Boolean... params) {
            // Only the first argument is read; execute is always called here with exactly one
            // Boolean.
            isSubmit = params[0];
            JSONObject object = null;
            try {
                JSONObject data = new JSONObject();
                // The location is fixed, so every request asks for the same location's services
                // along with the saved token.
                data.put("location", "HK");
                data.put("token", SharedPreferencesUtils.getToken(PaperworkIntroActivity.this));
                Log.d(TAG, "location: " + data.optString("location"));

                object = HttpUtils.getJSONFromURL(PaperworkIntroActivity.this, "https://api.helper-service.example/api/fetch_paperwork_services_by_location", data, false, "POST");
            } catch (JSONException e) {
            }
            // Null when building the request throws JSONException, which is swallowed, or when the
            // HTTP helper returns null; either way onPostExecute shows the generic error.
            return object;
        }
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Checks run in order, so a non-empty "error" wins even if "data" is present. A
            // response with none of "error", "data" or "network_error" only dismisses the dialog
            // and shows nothing.
            if (jsonObject == null) {
                Toast.makeText(PaperworkIntroActivity.this, getString(R.string.error), Toast
                        .LENGTH_LONG).show();
            } else if(!jsonObject.optString("error").isEmpty()){
                Toast.makeText(PaperworkIntroActivity.this, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
            } else if (jsonObject.optJSONObject("data")!=null){
                Log.d(TAG, jsonObject.toString());
                Intent intent = new Intent(PaperworkIntroActivity.this, ChooseNationalityActivity.class);
                try {
                    intent.putExtra("data", jsonObject.getJSONObject("data").toString());
                    intent.putExtra("user_id",user_id);
                    intent.putExtra("isSubmit", isSubmit);
                    // The response's "data" object is passed as a string, so the receiving screen
                    // must parse it again.
                    startActivityForResult(intent,1012);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!jsonObject.optString("network_error").isEmpty()) {
                Toast.makeText(PaperworkIntroActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
