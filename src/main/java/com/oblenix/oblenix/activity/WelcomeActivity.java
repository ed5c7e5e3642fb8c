/*
 * Serves as the entry screen. On launch it either auto-signs-in a stored user and forwards them to
 * a role-specific main screen, or shows sign-up, log-in, help and Facebook login options. The
 * launch intent's is_sign_up_popup flag switches between this auto-login entry mode and a closable
 * popup mode. Facebook login runs from the SDK callback to a Graph profile request, then to
 * CheckFacebookIdTask, which either stores the returned user through onLoginSuccess or hands the
 * profile fields to role selection. Background tasks push the FCM token and a missing email to the
 * server, and fetch the employer profile before opening the employer screen.
 */
package com.oblenix.oblenix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.EmployerProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.ConfirmationDialog;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {
    private static final String TAG = WelcomeActivity.class.getSimpleName();
    private ImageView mCloseButton;
    /**
     * True when the screen was opened as a popup over another screen. It is read once in onCreate
     * and then checked by the close and skip handlers.
     */
    private boolean isSignupPopup = false;
    private TextView login;
    private TextView needHelp;
    private Button createAccount;
    private TextView termsOfUse;
    private TextView skipSignUp;

    /**
     * Created in the Facebook success callback. It is dismissed by the Graph callback on error, or
     * by CheckFacebookIdTask when its check finishes.
     */
    ProgressDialog progressDialog;
    /**
     * Receives the activity results forwarded from onActivityResult so the Facebook login button
     * can complete its flow.
     */
    CallbackManager callbackManager;
    private LoginButton fbLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // setContentView above must run first so that initFacebookLogin can find the login button
        // in the layout.
        FacebookSdk.sdkInitialize(getApplicationContext());
        initFacebookLogin();

        isSignupPopup = getIntent().getBooleanExtra("is_sign_up_popup", false);

        //check user
        if (!isSignupPopup) {
            // Auto-login happens only in normal entry mode, and only when a previous login saved
            // the user JSON in shared preferences.
            User user = SharedPreferencesUtils.getUserFromSharedPreference(this);
            if (user != null) {
                Log.d("Login", "Auto Login");
                try {
                    // The token update runs in the background and does not delay navigation. An
                    // IllegalStateException from the Firebase lookup is only logged, so the
                    // redirect still happens.
                    new UpdateFCMToken(user, FirebaseInstanceId.getInstance().getToken()).execute();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                //redirect to main activity
                if (user.getRole() == 1) {
                    // Role 1 opens the helper screen, role 0 depends on a cached employer profile,
                    // and role 3 opens the employer screen with a fixed location extra. Any other
                    // role starts nothing but still finishes this screen.
                    startActivity(new Intent(this, HelperMainActivity.class));
                } else if (user.getRole() == 0) {
                    // The profile is the Gson JSON that GetUserProfileTask stores under the key
                    // profile. If nothing is cached, the task fetches the profile and opens the
                    // employer screen itself when it completes.
                    EmployerProfile userProfile = new Gson().fromJson(SharedPreferencesUtils.getStringPref(this, "profile"), EmployerProfile.class);
                    Intent intent;
                    if (userProfile != null) {
                        intent = new Intent(this, EmployerMainActivity.class);
                        startActivity(intent);
                    } else {
                        new GetUserProfileTask().execute();
                    }
                } else if (user.getRole() == 3) {
                    Intent intent = new Intent(this, EmployerMainActivity.class);
                    intent.putExtra("location", "Hong Kong");
                    startActivity(intent);
                }
                // Finishing removes the welcome screen, so back navigation from the main screen
                // does not return here.
                finish();
            }
        }
        initUI();
    }

    private void initUI() {
        mCloseButton = (ImageView) findViewById(R.id.closeButton);
        login = (TextView) findViewById(R.id.login);
        needHelp = (TextView) findViewById(R.id.need_help);
        createAccount = (Button) findViewById(R.id.btn_create_acc);
        termsOfUse = (TextView) findViewById(R.id.terms_of_use);
        skipSignUp = (TextView) findViewById(R.id.skip_sign_up);

        // In popup mode, skipping just closes the popup. In entry mode it asks for confirmation
        // through ConfirmationDialog instead.
        skipSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSignupPopup) {
                    finish();
                } else {
                    ConfirmationDialog confirmationDialog = new ConfirmationDialog(WelcomeActivity.this);
                    confirmationDialog.show();
                }
            }
        });
        // The close button is shown only in popup mode, where it simply finishes this screen.
        if (isSignupPopup) {
            mCloseButton.setVisibility(View.VISIBLE);
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } else {
            mCloseButton.setVisibility(View.GONE);
        }

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launches the login page with from=signup, the same extra used when role
                // selection returns the matching result.
                Intent intent = new Intent(getApplicationContext(), LoginPageActivity.class);
                intent.putExtra("from", "signup");
                startActivity(intent);
            }
        });
        needHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showCustomerServiceDialog(WelcomeActivity.this, Utils.CustomerServiceType.WhatsApp);
            }
        });
        createAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //redirect to role selection for sign up
                Intent intent = new Intent(getApplicationContext(), SelectRoleActivity.class);
                intent.putExtra("from", "signup");
                // Request code 52735 is matched in onActivityResult. If role selection answers
                // with result code 39682, the flow continues to the login page.
                startActivityForResult(intent, 52735);
            }
        });

        termsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Each span opens TermsOfUseActivity with a page link. updateDrawState keeps the base
        // span's link colour but turns off its underline.
        ClickableSpan termSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent termIntent = new Intent(WelcomeActivity.this, TermsOfUseActivity.class);
                termIntent.putExtra("link", "https://helperapp.example/terms_of_use.html");
                startActivity(termIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan ppSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent termIntent = new Intent(WelcomeActivity.this, TermsOfUseActivity.class);
                // Unlike the terms span, this one also passes a title extra.
                termIntent.putExtra("title", getString(R.string.privacy_policy));
                termIntent.putExtra("link", "https://helperapp.example/privacy_policy.html");
                startActivity(termIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        try {
            // Any exception from makeLinks, such as a phrase not found in the view's text, is only
            // logged. setText is then never reached, so the text stays plain and unlinked.
            makeLinks(termsOfUse, new String[]{getString(R.string.terms_of_use), getString(R.string.privacy_policy)}, new ClickableSpan[]{termSpan
                    , ppSpan});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Attaches each span to the first occurrence of its text in the view
    public void makeLinks(TextView textView, String[] links, ClickableSpan[] clickableSpans) {
        // Links and clickableSpans are paired by index, so both arrays must use the same order,
        // and clickableSpans must be at least as long as links.
        SpannableString spannableString = new SpannableString(textView.getText());
        for (int i = 0; i < links.length; i++) {
            ClickableSpan clickableSpan = clickableSpans[i];
            String link = links[i];

            // The span range comes from indexOf. For example, a link "Privacy" found at index 10
            // gets start 10 and end 17, covering characters 10 to 16. An absent link gives -1, and
            // setSpan then throws.
            int startIndexOfLink = textView.getText().toString().indexOf(link);
            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // LinkMovementMethod routes taps on the text to the ClickableSpans. Without it the spans
        // would still draw but would not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    private void initFacebookLogin() {
        // Logging out first clears any session the SDK has cached, so each button press starts a
        // fresh login.
        LoginManager.getInstance().logOut();
        fbLogin = (LoginButton) findViewById(R.id.fb_login_button);
        fbLogin.setReadPermissions(Arrays.asList("public_profile"));
        callbackManager = CallbackManager.Factory.create();
        fbLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.v("LoginActivity", "hihi");

                System.out.println("onSuccess");
                // The dialog cannot be cancelled and stays up through both the Graph request and
                // the account check. Every path that ends the flow must dismiss it.
                progressDialog = new ProgressDialog(WelcomeActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Loading...");
                progressDialog.show();

                // newMeRequest fetches the signed-in user's profile with the new access token. The
                // callback runs once the request finishes.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            Log.v("LoginActivity", response.toString());

                            // optString returns an empty string for any field missing from the
                            // response, so absent fields do not throw here.
                            String id = object.optString("id");
                            String name = object.optString("name");
                            String first_name = object.optString("first_name");
                            String last_name = object.optString("last_name");
                            String email = object.optString("email");
                            //check if id exists
                            new CheckFacebookIdTask(id, name, first_name, last_name, email).execute();
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                            Toast.makeText(WelcomeActivity.this, "Graph Request Error. For more help, please click \"Need Help?\"", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // Lists exactly the profile fields that the callback reads.
                parameters.putString("fields", "id, name, email, first_name, last_name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.v("LoginActivity", "hihi");
                System.out.println("onCancel");
                // Cancelling ends the flow with a toast. No progress dialog exists on this path,
                // because one is created only on success.
                Toast.makeText(WelcomeActivity.this, "Log in with Facebook permission denied.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Log.v("LoginActivity", "hihi");
                System.out.println(exception.getMessage());
                Toast.makeText(WelcomeActivity.this, "Log in with Facebook Error. For more help, please click \"Need Help?\"", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called by CheckFacebookIdTask with the data object of a found account. It stores that object
     * as the user and redirects as onCreate does, except that role 0 always fetches the profile
     * fresh.
     */
    public void onLoginSuccess(JSONObject data, String email) {
        //save the data to shared preference
        Log.d("SharedPreferences", "Save User Information");
        SharedPreferencesUtils.saveStringPref(this,
                "user", data.toString());

        User user = SharedPreferencesUtils.getUserFromSharedPreference(this);
        // The email is sent to the server only when Facebook supplied one and the stored user has
        // none. An empty string from optString is skipped.
        if (email != null && !email.isEmpty() && user != null) {
            if (user.getEmail() == null) {
                new UpdateEmail(user, email).execute();
            }
        }
        // If reading the user back gives null, no redirect happens and the screen stays open.
        if (user != null) {
            Log.d("Login", "Auto Login");
            new UpdateFCMToken(user, FirebaseInstanceId.getInstance().getToken()).execute();
            //redirect to main activity
            if (user.getRole() == 1) {
                startActivity(new Intent(this, HelperMainActivity.class));
            } else if (user.getRole() == 0) {
                new GetUserProfileTask().execute();
            } else if (user.getRole() == 3) {
                Intent intent = new Intent(this, EmployerMainActivity.class);
                intent.putExtra("location", "Hong Kong");
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the role-selection request code paired with result code 39682 leads to the login
        // page. Every other result, Facebook's included, goes to callbackManager and then to the
        // default handling.
        if (requestCode == 52735 && resultCode == 39682) {
            //redirect to login page
            Intent intent = new Intent(getApplicationContext(), LoginPageActivity.class);
            intent.putExtra("from", "signup");
            startActivity(intent);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fetches the employer profile for the stored user, then opens the employer screen whether or
     * not the profile arrived.
     */
    class GetUserProfileTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Runs on a background thread. The URL is built from the user saved in shared
            // preferences, so a user must be stored before execute is called.
            String url = ApiUrls.getEmployerProfileURL(SharedPreferencesUtils.getUserFromSharedPreference(WelcomeActivity.this));
            return HttpUtils.getJSONFromURL(WelcomeActivity.this, url, null, false, "GET");
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            Intent intent = new Intent(WelcomeActivity.this, EmployerMainActivity.class);
            // The error, data and network_error keys are checked in that order. Only the data
            // branch caches the profile and sets the location extra, so on a null response or an
            // error the employer screen opens without a location.
            if (jsonObject != null) {
                if (!jsonObject.optString("error").isEmpty()) {
                    Toast.makeText(WelcomeActivity.this, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                } else if (jsonObject.optJSONObject("data") != null) {
                    Log.d("GetUserPaperworkTask", "get user profile success");

                    EmployerProfile userProfile = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), EmployerProfile.class);
                    SharedPreferencesUtils.saveStringPref(WelcomeActivity.this, "profile", new Gson().toJson(userProfile));

                    intent.putExtra("location", userProfile.getJobLocation());
                } else if (!jsonObject.optString("network_error").isEmpty()) {
                    Toast.makeText(WelcomeActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            }
            startActivity(intent);

        }
    }

    /**
     * Sends the device's FCM token to the server as a PUT on the user's endpoint, with the user's
     * token carried in the request body.
     */
    class UpdateFCMToken extends AsyncTask<Void, Void, JSONObject> {
        private User user;
        private String fcmToken;

        public UpdateFCMToken(User user, String fcmToken) {
            this.user = user;
            this.fcmToken = fcmToken;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {

            try {
                Log.d("FCM", "FCM token updating....");
                String EMPLOYER_EDIT_PROFILE_URL = "https://prod-v2.helperapp.example/api/" + "users/%d";

                // The body has the shape {"data":{"token":...,"user":{"fcm_token":...}}}.
                JSONObject param = new JSONObject();
                JSONObject data = new JSONObject();

                data.put("token", user.getToken());
                JSONObject options = new JSONObject();
                options.put("fcm_token", fcmToken);
                data.put("user", options);

                // The user id fills the %d placeholder, and Locale.ROOT keeps the digits ASCII
                // under any device locale. For example, id 42 gives .../users/42.
                String URL = String.format(Locale.ROOT, EMPLOYER_EDIT_PROFILE_URL, user.getId());

                param.put("data", data);
                JSONObject response = HttpUtils.getJSONFromURL(WelcomeActivity.this,
                        URL, param, true, "PUT");
                return response;
            } catch (Exception e) {
                // Any exception is logged and the task returns null. The task has no
                // onPostExecute, so its result is not read.
                Log.e("FCM", e.toString());
            }
            return null;
        }
    }

    /**
     * Sends the same request as UpdateFCMToken, but with the email under the user object.
     * onLoginSuccess uses it when the stored user has no email.
     */
    class UpdateEmail extends AsyncTask<Void, Void, JSONObject> {
        private User user;
        private String email;

        public UpdateEmail(User user, String email) {
            this.user = user;
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                Log.d("Update Email", "updating....");
                String EMPLOYER_EDIT_PROFILE_URL = "https://prod-v2.helperapp.example/api/" + "users/%d";

                JSONObject param = new JSONObject();
                JSONObject data = new JSONObject();

                data.put("token", user.getToken());
                JSONObject options = new JSONObject();
                options.put("email", email);
                data.put("user", options);
                String URL = String.format(Locale.ROOT, EMPLOYER_EDIT_PROFILE_URL, user.getId());

                param.put("data", data);
                JSONObject response = HttpUtils.getJSONFromURL(WelcomeActivity.this,
                        URL, param, true, "PUT");
                return response;
            } catch (Exception e) {
                Log.e("Update Email", e.toString());
            }
            return null;
        }
    }

    /**
     * Asks the server whether a Facebook id already has an account. It then either logs in with
     * the returned data or continues sign-up in role selection.
     */
    class CheckFacebookIdTask extends AsyncTask<String, Void, JSONObject> {
        private String fb_id;
        private String name;
        private String first_name;
        private String last_name;
        private String email;

        public CheckFacebookIdTask(String id, String name, String first_name, String last_name, String email) {
            this.fb_id = id;
            this.name = name;
            this.first_name = first_name;
            this.last_name = last_name;
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                JSONObject post = new JSONObject();
                JSONObject data = new JSONObject();

                // Only the Facebook id is sent. The other profile fields are kept for the sign-up
                // hand-off.
                data.put("fb_id", fb_id);

                post.put("data", data);

                Log.d(TAG, "check if account exist");
                return HttpUtils.getJSONFromURL(getApplicationContext(),
                        "https://prod-v2.helperapp.example/auth/check_facebook_id_existence", post, false, "POST");

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject response) {
            try {
                // The progress dialog is dismissed before any branch runs, so it closes on every
                // outcome.
                progressDialog.dismiss();
                if (response == null) {
                    Toast.makeText(WelcomeActivity.this, "Check Facebook Id Error. For more help, please click \"Need Help?\"", Toast.LENGTH_LONG).show();
                } else if (!response.optString("network_error").isEmpty()) {
                    Toast.makeText(getApplicationContext(), response.optString("network_error"), Toast.LENGTH_LONG).show();
                } else {
                    // A data object means the id is already registered. Without one, the Facebook
                    // profile fields go to role selection with from=facebook, under the same
                    // request code the create-account button uses.
                    if (response.optJSONObject("data") != null) {
                        onLoginSuccess(response.optJSONObject("data"), email);
                    } else {
                        Intent intent = new Intent(WelcomeActivity.this, SelectRoleActivity.class);
                        intent.putExtra("from", "facebook");
                        intent.putExtra("fb_id", fb_id);
                        intent.putExtra("name", name);
                        intent.putExtra("first_name", first_name);
                        intent.putExtra("last_name", last_name);
                        intent.putExtra("email", email);
                        startActivityForResult(intent, 52735);
                    }
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }

}
