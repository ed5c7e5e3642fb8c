/*
 * Entry splash that sets up the recent-apps entry and the Facebook SDK, starts fetching the
 * promotion config in the background, and after one second decides where to go. If the launch
 * carries a /foreign/ link and an employer (role 0) is already stored, it fetches that helper's
 * profile. It opens the profile when the helper is looking for an employer and goes to
 * WelcomeActivity otherwise. Every other launch goes to Splash2Activity. The config fetch runs
 * alongside the delay and only writes shared preferences, so Splash2Activity may read the copy
 * saved on an earlier launch.
 */
package com.oblenix.oblenix.activity;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.ViewForeignProfileActivity;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.ForeignUserWithProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // TaskDescription exists from API 21 onward, so older devices keep the default recents
        // entry.
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String title = getString(R.string.app_name);
            Bitmap icon = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher_v2_0_1);
            int color = getResources().getColor(R.color.themeColor);
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(title, icon, color);
            this.setTaskDescription(taskDesc);
        }

        // Initialised here, before any later screen uses Facebook login or events.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp( getApplication() );

        new FetchPromotConfigTask().execute();

        final Intent intent = getIntent();
        // The link that started the app, or null for a normal launch; it is captured now for use
        // inside the delayed task.
        final Uri data = intent.getData();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                User user = SharedPreferencesUtils.getUserFromSharedPreference(SplashActivity.this);

                // All three conditions must hold, so a link opened by a helper or a signed-out
                // user still goes to the second splash.
                if (data != null && user != null && user.getRole() == 0) {
                    Log.e("output", data.toString());

                    if (data.toString().contains("/foreign/"))
                    {
                        // Takes the text starting one character past the last /foreign/, removes
                        // every non-digit and parses the rest. Example: a link ending in
                        // /foreign/123 leaves foreign/123, which becomes 123.
                        int userid = Integer.parseInt(data.toString().substring(data.toString().lastIndexOf("/foreign/") + 1).replaceAll("[\\D]", ""));

                        new GetForeignProfile().execute(userid);
                    }
                    else if (data.toString().contains("/local/"))
                    {
                        Intent intent = new Intent(SplashActivity.this, Splash2Activity.class);
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        Intent intent = new Intent(SplashActivity.this, Splash2Activity.class);
                        startActivity(intent);
                        finish();
                    }

                } else {
                    Intent intent = new Intent(SplashActivity.this, Splash2Activity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 1000);
    }

    /**
     * Back is ignored so the user cannot leave before the delayed routing runs.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    class FetchPromotConfigTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {

            JSONObject responseJSON = null;

            try {
                JSONObject jsonParamWithoutToken = new JSONObject();
                // The request body carries only from set to app.
                jsonParamWithoutToken.put("from", "app");

                responseJSON = HttpUtils.getJSONFromURL(SplashActivity.this, "https://prod-v2.service.example/api/show_latest_promot_config" ,jsonParamWithoutToken, false, "POST");

            } catch (Exception e) {
            }

            // The result is null after any failure; onPostExecute then saves nothing and the
            // previously stored config stays.
            return responseJSON;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if (result != null && result.optJSONObject("data") != null)
            {
                // Stored as a JSON string under promot_config, the key that Splash2Activity parses
                // with Gson.
                SharedPreferencesUtils.saveStringPref(SplashActivity.this,"promot_config",result.optJSONObject("data").toString());
            }

        }
    }

    class GetForeignProfile extends AsyncTask<Integer, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Integer... params) {

            JSONObject jsonObject = null;
            try {
                JSONObject jsonParamWithoutToken = new JSONObject();
                // The saved token is sent in the body, and ApiUrls places the helper id in the
                // URL.
                jsonParamWithoutToken.put("token", SharedPreferencesUtils.getToken(SplashActivity.this));
                jsonObject = HttpUtils.getJSONFromURL(SplashActivity.this, ApiUrls.fetchForeignProfileUrl(params[0]), jsonParamWithoutToken, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SplashActivity.this,getString(R.string.error),Toast.LENGTH_LONG).show();
                    }
                });
                finish();
            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if (result != null && result.optJSONObject("data") != null) {

                // The same data object is read twice: as a whole for the profile, and through its
                // nested user object for the User.
                ForeignProfile profile = new Gson().fromJson(result.optJSONObject("data").toString(), ForeignProfile.class);
                User user = new Gson().fromJson(result.optJSONObject("data").optJSONObject("user").toString(), User.class);

                final ForeignUserWithProfile foreignUserProfile = new ForeignUserWithProfile();

                // A null or zero flag sends the employer to the welcome screen instead of the
                // profile.
                if (profile.getIs_looking_for_employer() == null || profile.getIs_looking_for_employer() == 0)
                {
                    Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                else {
                    foreignUserProfile.setProfile(profile);
                    foreignUserProfile.setUser(user);

                    Intent intent = new Intent(SplashActivity.this, ViewForeignProfileActivity.class);
                    // ForeignUserWithProfile pairs the profile and the user so the next screen
                    // gets both in one extra.
                    intent.putExtra("profile", foreignUserProfile);
                    startActivity(intent);
                    finish();
                }
            } else {
                // A missing or failed response also ends at the welcome screen, so the splash
                // finishes either way.
                Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
