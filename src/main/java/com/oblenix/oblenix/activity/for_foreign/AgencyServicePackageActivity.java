/*
 * Shows the agency service package of a helper profile passed in the intent and lets a role-3 user
 * start hiring. onCreate reads the "profile" and "user" extras, then initUI fills the text views
 * and wires the Hire button. A click checks login and runs FetchPremiumExtraService, which POSTs
 * the token and the profile's nationality. On success, ChooseExtraServiceActivity opens with
 * request code 1012. A reply with result 101 forwards the returned paperwork to
 * ConfirmOrderActivity and closes this screen. The menu offers only a customer-service dialog.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_paperwork.ChooseExtraServiceActivity;
import com.oblenix.oblenix.activity.for_paperwork.ConfirmOrderActivity;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AgencyServicePackageActivity extends AppCompatActivity {
    private static final String TAG = AgencyServicePackageActivity.class.getSimpleName();
    private TextView mPrice;
    private TextView mCurrency;
    private TextView mDetail;
    private TextView mRemark;
    private Button btnHire;

    private ForeignProfile profile;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_service_package);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.agency_service_package);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // initUI reads user.getRole() and the fetch task reads profile, so both extras are
        // expected to be present.
        profile = (ForeignProfile) getIntent().getSerializableExtra("profile");
        user = (User) getIntent().getSerializableExtra("user");
        initUI();
    }

    private void initUI() {
        mPrice = (TextView) findViewById(R.id.price);
        mCurrency = (TextView) findViewById(R.id.currency);
        mDetail = (TextView) findViewById(R.id.details);
        mRemark = (TextView) findViewById(R.id.remark);
        btnHire = (Button) findViewById(R.id.btn_hire);

        // The fields are filled and the button wired only when a profile exists and the role is 3;
        // otherwise the views keep their layout defaults and Hire does nothing.
        if (profile!= null && user.getRole()== 3) {
            // Appending "" turns the price into a String, so setText displays the value itself
            // rather than treating a number as a resource id.
            mPrice.setText(profile.getA_service_price()+"");
            // Missing text fields are shown as "-" instead of being left blank.
            mCurrency.setText(profile.getA_price_currency()==null?"-":profile.getA_price_currency());
            mDetail.setText(profile.getA_service_content()==null?"-":profile.getA_service_content());
            mRemark.setText(profile.getA_service_remarks()==null?"-":profile.getA_service_remarks());

            btnHire.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fetch starts only when Utils.checkNeedsLogin returns false.
                    if(!Utils.checkNeedsLogin(AgencyServicePackageActivity.this))
                        new FetchPremiumExtraService().execute();
                }
            });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    class FetchPremiumExtraService extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = null;
            JSONObject data = new JSONObject();
            SharedPreferencesUtils
                    .getUserFromSharedPreference(AgencyServicePackageActivity.this);

            try {
                // The token comes from SharedPreferences rather than the "user" extra, and the
                // body is flat, with no "data" wrapper.
                data.put("token", SharedPreferencesUtils.getToken(AgencyServicePackageActivity.this));
                // The profile's nationality selects which extra services the server returns.
                data.put("nationality", profile.getNationality());

                result = HttpUtils.getJSONFromURL(AgencyServicePackageActivity.this,
                        "https://prod-v2.backend.example/api/fetch_extra_services_of_premium_service",
                        data, false, "POST");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Null on a JSONException, which reaches the generic "Fetching data failed" toast.
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if(jsonObject!=null)
                Log.d(TAG, jsonObject.toString());

            // The checks run in order: a "data" object, then "network_error", then "error", then a
            // generic message. optString returns "" for a missing key, so isEmpty tests for
            // presence; {"error":"x"} toasts x.
            if (jsonObject != null && jsonObject.optJSONObject("data") != null) {
                JSONObject jobsArray=jsonObject.optJSONObject("data");
                Intent detailsIntent = new Intent(AgencyServicePackageActivity.this, ChooseExtraServiceActivity.class);
                detailsIntent.putExtra("data", jobsArray.toString());
                // The next screen gets the service list as a JSON string, plus the profile id and
                // price.
                detailsIntent.putExtra("foreign_helper_profile_id",profile.getId());
                detailsIntent.putExtra("profile_price",profile.getA_service_price());
                // 1012 is the code that onActivityResult matches.
                startActivityForResult(detailsIntent,1012);

            } else if(jsonObject != null && !jsonObject.optString("network_error").isEmpty()){
                Toast.makeText(AgencyServicePackageActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
            } else if(jsonObject != null && !jsonObject.optString("error").isEmpty()){
                Toast.makeText(AgencyServicePackageActivity.this, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
            }  else{
                Toast.makeText(AgencyServicePackageActivity.this, "Fetching data failed", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1012: request sent to ChooseExtraServiceActivity
        if (requestCode == 1012 && resultCode == 101) {
            // Only result code 101 continues; the returned "data" extra becomes "paperwork", and
            // finish removes this screen so Back from the confirmation skips it.
            Intent intent = new Intent(this, ConfirmOrderActivity.class);
            intent.putExtra("paperwork", data.getSerializableExtra("data"));
            startActivity(intent);
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so the help item counts as consumed; every other item goes to the
        // superclass.
        boolean res = true;

        switch (item.getItemId()) {
            case R.id.action_need_help:
                // Opens the customer-service dialog for paperwork as an in-app message.
                Utils.showCustomerServiceDialogForPaperWork(this, Utils.CustomerServiceType.InAppMessage);
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

}
