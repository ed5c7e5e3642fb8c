/*
 * Shows one foreign job post in read-only form and lets the viewer message or request to connect
 * with its poster, mark it as a favourite, report it or share it. onCreate picks the post from one
 * of three sources: fetch by post id, fetch a user's first post, or a serialized post passed in
 * the intent. Each source ends in initUI, which fills the views and wires the message button.
 * Background tasks share the jobPost, isFavorited, favouriteID, menu and greetingMsg fields with
 * the activity. onStart and onStop open and close a viewing session whose id is kept in the shared
 * Utils.JobPostSessionID.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ContentReportActivity;
import com.oblenix.oblenix.activity.ConversationActivity;
import com.oblenix.oblenix.activity.ImageViewerActivity;
import com.oblenix.oblenix.activity.UpdateTextActivity;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.ForeignJobPost;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.ImageUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import fisk.chipcloud.ChipCloud;
import fisk.chipcloud.ChipCloudConfig;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewForeignJobItemActivity extends AppCompatActivity {
    private static final String TAG = ViewForeignJobItemActivity.class.getSimpleName();
    /**
     * Request code for a screen whose return only redraws the current post through initUI,
     * whatever its result code.
     */
    static final int REQUEST_FILL_INFO = 0;
    /**
     * Request code for the greeting-text editor; an OK result sends a connect request carrying the
     * entered text.
     */
    static final int REQUEST_GREETING_TEXT = 1;

    private ForeignJobPost jobPost;
    /**
     * Set only from the intent's "preview" extra; when true no options menu is inflated, so
     * favourite, report and share are unavailable.
     */
    private boolean isPreview = false;
    /**
     * Stays null in preview mode or until the menu is created, which is why CheckIsFavorited tests
     * it before setting the icon.
     */
    private Menu menu;
    /**
     * Decides whether the favourite action adds or removes; it is set from the server's answer,
     * not from local state.
     */
    private boolean isFavorited = false;
    /**
     * Server id of this post's favourite record, or -1 until CheckIsFavorited or SetFavouriteTask
     * returns one; DeleteFavouriteTask sends it back.
     */
    private int favouriteID = -1;
    /**
     * Kept as the context for confirmation dialogs shown from the favourite tasks.
     */
    private Activity activity;

    private TextView jobTime;

    private TextView userName;
    private RelativeLayout btnMessage;
    private TextView btnMessageText;

    private TextView mTitle;
    private TextView mJobType;
    private TextView mCountry;
    private TextView mMoreAboutTheJob;

    private TextView mEmploymentStartDate;
    private TextView mLivingCondition;
    private TextView mContractStatus;
    private TextView mSizeOfHouse;
    private TextView mHoliday;

    private FlexboxLayout mSkills;

    private ChipCloud chipCloud;

    private TextView mSalary;
    private TextView mCapacity;
    /**
     * Holds the poster's avatar once Picasso delivers it; stays null before that or when loading
     * fails, and is the image attached when sharing.
     */
    private Bitmap avatarBitmap = null;
    /**
     * The only popup that onStop dismisses; the options popup built in onOptionsItemSelected is a
     * separate local instance.
     */
    private PopupDialog popupDialog;
    /**
     * Written in onActivityResult before SendConnectRequestTask starts, and read by that task on
     * its background thread.
     */
    private String greetingMsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_foreign_job_item);

        popupDialog = new PopupDialog(this, false);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        TextView title = toolbar.findViewById(R.id.title);

        title.setText(getString(R.string.job_post_details));
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        activity = this;

        findViews();

        // A missing extra and an explicit -1 are treated alike, so -1 can never be requested as a
        // real post or user id.
        if(getIntent().getIntExtra("id", -1) != -1){
            int itemID = getIntent().getIntExtra("id", -1);
            new GetThisJobPost().execute(itemID);
        }
        else if(getIntent().getIntExtra("user_id", -1) != -1){
            // Second source: no post id, but a user id, so the first post of that user is loaded
            // instead.
            new GetFirstJobItemByUserID().execute(getIntent().getIntExtra("user_id", -1));
        }
        else {
            // Third source: the post arrives serialized in the intent, so no fetch is needed and
            // the favourite check starts at once.
            jobPost = (ForeignJobPost)getIntent().getSerializableExtra("job_post");
            isPreview = getIntent().getBooleanExtra("preview", false);
            if (jobPost == null)
                finish();

            // If jobPost was null, finish() has only been requested; initUI still runs but its
            // null check makes it do nothing.
            initUI(jobPost);

            new CheckIsFavorited().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true while inflating nothing leaves the bar empty in preview mode and keeps
        // the menu field null.
        if(!isPreview) {
            getMenuInflater().inflate(R.menu.menu_job_post_details, menu);
            this.menu = menu;
        }
        return true;
    }

    private void findViews() {
        mTitle = findViewById(R.id.job_title);
        mJobType = findViewById(R.id.job_type);
        mEmploymentStartDate = findViewById(R.id.employment_start_date);
        mLivingCondition = findViewById(R.id.living_condition);
        mSizeOfHouse = findViewById(R.id.size_of_house);
        mHoliday = findViewById(R.id.holiday);

        mSalary = findViewById(R.id.salary);
        mContractStatus = findViewById(R.id.contract_status);

        mCapacity = findViewById(R.id.job_capacity);

        mSkills = findViewById(R.id.flex_layout);
        mMoreAboutTheJob = findViewById(R.id.job_more_about);

        // The country label lives in a view whose id says otherwise; the layout reuses that id for
        // the country text.
        mCountry = findViewById(R.id.expected_born_year_month);

        userName = findViewById(R.id.username);
        btnMessage = findViewById(R.id.btn_message);
        btnMessageText = findViewById(R.id.btn_message_text);

        jobTime = findViewById(R.id.job_time);
    }

    /**
     * Copies every displayed field from the post into the views, sets up the message button for
     * the viewer's relation to the poster, builds the skill chips and starts the avatar load. It
     * is called again from onActivityResult, so every view it touches is set fresh and the skill
     * container is cleared first.
     */
    private void initUI(final ForeignJobPost jobPost) {
        if(jobPost != null) {
            mTitle.setText(jobPost.getTitle());

            try {
                // The post stores option indexes; each is turned into text by indexing a
                // string-array resource, and any exception, such as an index outside the array,
                // shows "-" instead.
                mJobType.setText(getResources().getStringArray(R.array.type_of_jobs_for_foreign_options)[jobPost.getType_of_jobs()]);
            } catch (Exception e1) {
                mJobType.setText("-");
            }

            mCountry.setText(jobPost.getCountry());

            mMoreAboutTheJob.setText(jobPost.getJob_description());
            mEmploymentStartDate.setText(jobPost.getEmployment_start_date());
            try {
                mLivingCondition.setText(getResources().getStringArray(R.array.living_room_condition_options)[jobPost.getLiving_condition()]);
            } catch (Exception e1) {
                mLivingCondition.setText("-");
            }

            // The amount is shown with the post's currency, falling back to HKD when none is set;
            // for example 5000 with no currency shows "5000 HKD".
            mSalary.setText(jobPost.getExpected_salary() + " " + (jobPost.getCurrency() == null ? "HKD" : jobPost.getCurrency()));

            try {
                // Combines two array lookups, the size option and its unit in parentheses; a
                // failure in either one replaces the whole text with "-".
                mSizeOfHouse.setText(getResources().getStringArray(R.array.size_of_house_options)[jobPost.getSize_of_house()] + " (" + getResources().getStringArray(R.array.size_of_house_unit_options)[jobPost.getHouse_size_unit()] + ")");
            } catch (Exception e1) {
                mSizeOfHouse.setText("-");
            }

            try {
                mHoliday.setText(getResources().getStringArray(R.array.holidays_options)[jobPost.getHoliday()]);
            } catch (Exception e1) {
                mHoliday.setText("-");
            }

            try {
                mContractStatus.setText(getResources().getStringArray(R.array.contract_status_options)[jobPost.getContract_status()]);
            } catch (Exception e1) {
                mContractStatus.setText("-");
            }

            try {
                mCapacity.setText(getResources().getStringArray(R.array.job_capacity_options)[jobPost.getJob_capacity()]);
            } catch (Exception e1) {
                mCapacity.setText("-");
            }

            jobTime.setText(jobPost.getLast_online_date_time_formatted());
            Log.d(TAG, "============" + jobPost.getUser_connect_status());

            // Role 3 posts can be messaged directly; otherwise the button follows the connect status
            if(jobPost.getUser().getRole() == 3){
                Log.d(TAG, "user: " + jobPost.getName());
                btnMessageText.setText(R.string.message_now);
                btnMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!Utils.checkNeedsLogin(ViewForeignJobItemActivity.this)) {
                            Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
                            intent.putExtra("receiver", jobPost.getUser());
                            intent.putExtra("hint", jobPost.getReference_no());
                            intent.putExtra("agency", jobPost.getName());
                            startActivity(intent);
                        }
                    }
                });
            }
            else if(jobPost.getUser_connect_status() == 0) {
                btnMessageText.setText(R.string.request_to_connect);
                btnMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!Utils.checkNeedsLogin(ViewForeignJobItemActivity.this)) {
                            ForeignProfile userProfile = (ForeignProfile)SharedPreferencesUtils.getUserProfileFromSharedPreference(getApplicationContext());
                            // Only a stored foreign profile marked as looking for an employer may
                            // send a request; it first collects a greeting, and the result returns
                            // through onActivityResult.
                            if(userProfile != null && userProfile.getIs_looking_for_employer() == 1){
                                Intent intent = new Intent(ViewForeignJobItemActivity.this, UpdateTextActivity.class);
                                intent.putExtra("key", getString(R.string.greeting_msg));
                                intent.putExtra("value", "");
                                intent.putExtra("no_save_notice", true);
                                startActivityForResult(intent, REQUEST_GREETING_TEXT);
                            }
                            else {
                                // Without a qualifying profile, the dialog offers to open the
                                // resume screen so the viewer can fill one in.
                                Intent intent = new Intent(ViewForeignJobItemActivity.this, HelperResumeActivity.class);
                                Utils.showConfirmationDialogWithIntent(ViewForeignJobItemActivity.this, getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.fill_profile_to_contact, intent);
                            }
                        }
                    }
                });
            }
            else if(jobPost.getUser_connect_status() == 1) {
                btnMessageText.setText(R.string.requested);
            }
            else if(jobPost.getUser_connect_status() == 2) {
                btnMessageText.setText(R.string.message_now);
                btnMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!Utils.checkNeedsLogin(ViewForeignJobItemActivity.this)) {
                            Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
                            intent.putExtra("receiver", jobPost.getUser());
                            startActivity(intent);
                        }
                    }
                });
            }

            // Clearing first keeps chips from piling up when initUI runs a second time for the
            // same post.
            mSkills.removeAllViews();

            ChipCloudConfig config = new ChipCloudConfig()
                    .selectMode(ChipCloud.SelectMode.none)
                    .uncheckedChipColor(getResources().getColor(R.color.darkThemeColor))
                    .uncheckedTextColor(getResources().getColor(R.color.colorPrimary))
                    .useInsetPadding(true);

            chipCloud = new ChipCloud(this, mSkills, config);

            // Skill tags are one string separated by semicolons; Java's split drops trailing empty
            // pieces, so "cooking;cleaning;" gives two chips.
            String[] skills = (jobPost.getSkill_tags() == null ? "" : jobPost.getSkill_tags()).split(";");
            // A null or empty tag string splits into one empty element; this test keeps that case
            // from producing a blank chip.
            if(!(skills.length == 1 && skills[0].isEmpty()))
                chipCloud.addChips(skills);

            final User user = jobPost.getUser();

            final CircleImageView avatar = findViewById(R.id.avatar);
            // Picasso holds its Target weakly, so the anonymous target is stored as the view's tag
            // to keep it alive until the load ends.
            avatar.setTag(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    avatar.setImageBitmap(bitmap);
                    // Keeping the loaded bitmap lets the share action attach the avatar image
                    // later.
                    avatarBitmap =  bitmap;
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    avatar.setImageDrawable(errorDrawable);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    avatar.setImageDrawable(placeHolderDrawable);
                }
            });

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The viewer opens only when an avatar URL exists, and is given the screen
                    // width for both sides, so the image is shown square.
                    if (user.getAvatar() != null) {
                        Intent intent = new Intent(ViewForeignJobItemActivity.this, ImageViewerActivity.class);
                        intent.putExtra("file_path", user.getAvatar());
                        intent.putExtra("img_width", Utils.getScreenWidth());
                        intent.putExtra("img_height", Utils.getScreenWidth());
                        startActivity(intent);
                    }
                }
            });

            // The default avatar is both placeholder and error image, so the view shows it while
            // loading and when the URL is missing or fails.
            Picasso.with(this).load(user.getAvatar())
                    .error(R.drawable.default_avatar).placeholder(R.drawable.default_avatar)
                    .into((Target) avatar.getTag());

            String agentName;
            // Role 3 posters are shown by the post's reference number, others by "@" plus their
            // username.
            if(user.getRole() == 3)
                agentName = jobPost.getReference_no();
            else
                agentName = "@" + user.getUsername();

            userName.setText(agentName);
        }
    }

    /**
     * Tells the server that viewing of this post has begun and stores the returned session id in
     * the shared Utils.JobPostSessionID for the stop task.
     */
    class StartJobPostSessionTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject responseObj = null;

            try {
                JSONObject requestObj = new JSONObject();
                requestObj.put("token", SharedPreferencesUtils.getToken(getApplicationContext()));
                // Reads jobPost on the background thread; when onStart runs before a fetch has
                // finished, jobPost is still null, the exception is caught and null is returned.
                requestObj.put("job_post_id", jobPost.getId());
                responseObj = HttpUtils.getJSONFromURL(getApplicationContext(), "https://api.jobboard.example/api/app_user_job_post_session_start", requestObj, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseObj;
        }

        @Override
        protected void onPostExecute(JSONObject responseObj) {
            // A response without "data" leaves the stored session id untouched.
            if (responseObj != null && responseObj.has("data")) {
                try {
                    Utils.JobPostSessionID = responseObj.getJSONObject("data").getInt("id");
                    Log.d(TAG, "job post session start");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes the session named by Utils.JobPostSessionID and resets that id to -1 only once the
     * server returns "data".
     */
    class StopJobPostSessionTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject responseObj = null;

            try {
                JSONObject requestObj = new JSONObject();
                requestObj.put("token", SharedPreferencesUtils.getToken(getApplicationContext()));
                // The id is read when the task runs, so it is whatever the last successful start
                // task stored.
                requestObj.put("session_id", Utils.JobPostSessionID);

                responseObj = HttpUtils.getJSONFromURL(getApplicationContext(), "https://api.jobboard.example/api/app_user_job_post_session_stop", requestObj, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseObj;
        }

        @Override
        protected void onPostExecute(JSONObject responseObj) {
            if (responseObj != null && responseObj.has("data")) {
                try {
                    // Resetting to -1 happens only on success; after a failed stop the old id
                    // stays and is sent again by the next stop.
                    Utils.JobPostSessionID = -1;
                    Log.d(TAG, "job post session stop");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "session start");
        // Runs on every onStart, including returning from another screen, so each visible period
        // gets its own session.
        new StartJobPostSessionTask().execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the popup before the activity leaves the screen so it is not left attached to a
        // stopped window.
        if (popupDialog != null && popupDialog.isShowing()){
            popupDialog.dismiss();
            System.out.println("exit");
        }
        Log.d(TAG, "session stop");
        // Paired with the start task in onStart; together they bracket the time the screen is
        // visible.
        new StopJobPostSessionTask().execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like the back button, finishing this screen rather than rebuilding
        // a parent.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refresh the job post view
        if(requestCode == REQUEST_FILL_INFO) {
            initUI(jobPost);
        }

        if (resultCode == RESULT_OK && requestCode == REQUEST_GREETING_TEXT) {
            // The editor returns the typed greeting under "value"; it may be empty, and is sent as
            // is.
            String greeting = data.getStringExtra("value");
            Log.d(TAG, "greeting: " + greeting);

            greetingMsg = greeting;

            User myUser = SharedPreferencesUtils.getUserFromSharedPreference(getApplicationContext());
            // Without a stored user no request is sent and nothing is shown; the employer id comes
            // from the post's owner.
            if(myUser != null)
                new SendConnectRequestTask().execute(myUser.getId(), jobPost.getUser().getId());
        }
    }

    /**
     * Sends a connect request from the viewer to the post's owner, wrapped as
     * data.connect_request_params with user_id, employer_id and greeting_message, and updates the
     * button once the server accepts.
     */
    class SendConnectRequestTask extends AsyncTask<Integer, Void, JSONObject> {
        /**
         * Filled from the two execute arguments, viewer id first and then owner id.
         */
        int uid, eid;

        @Override
        protected JSONObject doInBackground(Integer... params) {
            JSONObject responseObj = null;

            try {
                uid = params[0];
                eid = params[1];

                JSONObject requestObj = new JSONObject();

                JSONObject connectRequestParams = new JSONObject();
                connectRequestParams.put("user_id", uid);
                connectRequestParams.put("employer_id", eid);
                connectRequestParams.put("greeting_message", greetingMsg);

                requestObj.put("connect_request_params", connectRequestParams);

                JSONObject postObject = new JSONObject();
                postObject.put("data", requestObj);

                responseObj = HttpUtils.getJSONFromURL(getApplicationContext(), "https://api.jobboard.example/api/send_connect_request", postObject, true, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseObj;
        }

        @Override
        protected void onPostExecute(JSONObject responseObj) {
            // A null response means the call failed or threw, so the user is asked to retry later.
            if(responseObj == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            }
            else if (!responseObj.optString("data").isEmpty()) {
                btnMessageText.setText(R.string.requested);
                btnMessage.setOnClickListener(null);
                Toast.makeText(getApplicationContext(), getString(R.string.requested), Toast.LENGTH_LONG).show();
            }
            else if (!responseObj.optString("network_error").isEmpty()) {
                Toast.makeText(getApplicationContext(), responseObj.optString("network_error"), Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //handle action
        if(item.getItemId() == R.id.action_favourite) {
            // Unauthenticated users are sent to log in, and the item still counts as handled.
            if (Utils.checkNeedsLogin(ViewForeignJobItemActivity.this))
                return true;

            if (!isFavorited) {
                // Whether to add or delete is decided by isFavorited, which only a server answer
                // sets, so the icon and the action stay in step.
                new SetFavouriteTask().execute();
            } else {
                User myUser = SharedPreferencesUtils.getUserFromSharedPreference(this);
                // Deleting needs the favourite record id, taken from the earlier check or add
                // response.
                new DeleteFavouriteTask(myUser, favouriteID).execute();
            }
        }
        else if(item.getItemId() == R.id.action_more) {
            // A fresh popup is built each time the item is pressed; its rows come from a string
            // array, and each row's position selects the action below.
            final PopupDialog popupDialog = new PopupDialog(this, true);
            popupDialog.layoutTitle.setVisibility(View.GONE);

            String[] options = getResources().getStringArray(R.array.share_report_option);
            for (String option : options)
                popupDialog.selectAdapter.add(new PopupDialogItem(option));

            popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
                    popupDialog.dismiss();

                    switch (idx) {
                        // Position 0 reports the post; the report screen gets the post id and a
                        // confirmation text naming the owner's username.
                        case 0:
                            if(!Utils.checkNeedsLogin(ViewForeignJobItemActivity.this)) {
                                Intent intent = new Intent(getApplicationContext(), ContentReportActivity.class);
                                intent.putExtra("key", getString(R.string.confirm_report_user, ViewForeignJobItemActivity.this.jobPost.getUser().getUsername()));
                                intent.putExtra("content_type", ContentReportActivity.REPORT_JOB_POST);
                                intent.putExtra("related_res_id", ViewForeignJobItemActivity.this.jobPost.getId());
                                startActivity(intent);
                            }
                            break;
                        // Position 1 shares the post as plain text, switching to an image share
                        // when the avatar can be saved as a file.
                        case 1:
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");

                            // This short text is used only when there is no post; with a post, the
                            // block below replaces it entirely by assignment.
                            String shareBody = "I found a job post '"
                                    + (ViewForeignJobItemActivity.this.jobPost != null ? ViewForeignJobItemActivity.this.jobPost.getTitle() : "")
                                    + "' on ObleNix!\n" + "View more: https://play.google.com/store/apps/details?id=com.oblenix.oblenix";

                            if(ViewForeignJobItemActivity.this.jobPost != null) {
                                User user = jobPost.getUser();
                                if (user != null)
                                    shareBody = (user.getRole() == 3 ? jobPost.getReference_no() : ("@" + user.getUsername())) + ":\n";
                                else
                                    shareBody = jobPost.getReference_no() + ":\n";

                                // mJobType
                                try {
                                    // Each option field repeats the screen's lookup; any exception
                                    // writes the label followed by "-" so the text never breaks
                                    // midway.
                                    shareBody += getString(R.string.job_type) + " " + getResources().getStringArray(R.array.type_of_jobs_for_foreign_options)[(ViewForeignJobItemActivity.this.jobPost.getType_of_jobs())] + "\n";
                                } catch (Exception e) {
                                    shareBody += getString(R.string.job_type) + " -\n";
                                }

                                // Employer location
                                shareBody += getString(R.string.job_location_text) + ": " + ViewForeignJobItemActivity.this.jobPost.getCountry() + "\n";

                                // Capacity
                                try {
                                    shareBody += getString(R.string.job_capacity) + " " + getResources().getStringArray(R.array.job_capacity_options)[(ViewForeignJobItemActivity.this.jobPost.getJob_capacity())] + "\n";
                                } catch (Exception e) {
                                    shareBody += getString(R.string.job_capacity) + " -\n";
                                }
                                // Employment start date
                                shareBody += getString(R.string.employment_start_date_text) + " " + ViewForeignJobItemActivity.this.jobPost.getEmployment_start_date() + "\n";

                                // Salary
                                shareBody += getString(R.string.salary) + ": " + ViewForeignJobItemActivity.this.jobPost.getExpected_salary() + " " + (jobPost.getCurrency() == null ? "HKD" : jobPost.getCurrency()) + "\n";

                                // size of house
                                try {
                                    shareBody += getString(R.string.house_size) + ": " + getResources().getStringArray(R.array.size_of_house_options)[(ViewForeignJobItemActivity.this.jobPost.getSize_of_house())] + " (" + getResources().getStringArray(R.array.size_of_house_unit_options)[ViewForeignJobItemActivity.this.jobPost.getHouse_size_unit()] + ")\n";
                                } catch (Exception e) {
                                    shareBody += getString(R.string.house_size) + ": -\n";
                                }

                                // mLivingCondition
                                try {
                                    shareBody += getString(R.string.living_condition) + ": " + getResources().getStringArray(R.array.living_room_condition_options)[ViewForeignJobItemActivity.this.jobPost.getLiving_condition()] + "\n";
                                } catch (Exception e) {
                                    shareBody += getString(R.string.living_condition) + ": -\n";
                                }


                                // mHoliday
                                try {
                                    shareBody += getString(R.string.holiday) + ": " + getResources().getStringArray(R.array.holidays_options)[ViewForeignJobItemActivity.this.jobPost.getHoliday()] + "\n";
                                } catch (Exception e) {
                                    shareBody += getString(R.string.holiday) + ": -\n";
                                }

                                // skill tags
                                shareBody += getString(R.string.skills_word) + ": " + ((jobPost.getSkill_tags() == null || jobPost.getSkill_tags().isEmpty() || jobPost.getSkill_tags().equals(";")) ? "-" : ViewForeignJobItemActivity.this.jobPost.getSkill_tags().replace(";", ", ").replaceFirst(".$", "").replaceFirst(".$", "")) + "\n";

                                // website address
                                shareBody += "\n";
                                // The link to the post's page is built from its url token.
                                shareBody += ViewForeignJobItemActivity.this.getString(R.string.view_more) + ": " + "https://www.jobboard.example/app/job-post/" + ViewForeignJobItemActivity.this.jobPost.getUrl_token() + "\n";
                            }

                            Uri screenshotUri = null;
                            try {
                                if (ViewForeignJobItemActivity.this.jobPost != null && ViewForeignJobItemActivity.this.jobPost.getUser() != null)
                                    screenshotUri = ImageUtils.createDirectoryAndSaveFile(ViewForeignJobItemActivity.this, avatarBitmap, "share.jpg");

                                if (screenshotUri != null) {
                                    sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                                    sharingIntent.setType("image/*");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            startActivity(Intent.createChooser(sharingIntent, "Share via"));

                            popupDialog.dismiss();
                            break;
                    }
                }
            });
            // The list listener dismisses the popup itself, so showing it is all that is left
            // here.
            popupDialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server whether the current user has already saved this post as a favourite, type 2,
     * and sets isFavorited, favouriteID and the menu icon from the answer.
     */
    class CheckIsFavorited extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject responseObj = null;
            try {
                // With no stored user, getToken throws; the empty catch below then returns null
                // and the favourite state stays false.
                User myUser = SharedPreferencesUtils.getUserFromSharedPreference(ViewForeignJobItemActivity.this);
                JSONObject requestObj = new JSONObject();
                requestObj.put("token", myUser.getToken());

                JSONObject favoriteObj = new JSONObject();
                favoriteObj.put("type", 2);     // foreign jobs
                favoriteObj.put("related_id", ViewForeignJobItemActivity.this.jobPost.getId());
                requestObj.put("favorite", favoriteObj);

                JSONObject postObject = new JSONObject();
                postObject.put("data", requestObj);

                responseObj = HttpUtils.getJSONFromURL(ViewForeignJobItemActivity.this, "https://api.jobboard.example/api/check_favorite", postObject, false, "POST");

            } catch (Exception e) {
            }
            return responseObj;
        }

        @Override
        protected void onPostExecute(JSONObject responseObj) {
            if (responseObj != null) {
                if (responseObj.has("data")) {
                    try {
                        // A "data" object with an "id" means a favourite exists; its id is kept so
                        // it can be deleted later.
                        int id = responseObj.getJSONObject("data").getInt("id");
                        isFavorited = true;
                        favouriteID = id;
                        if(menu != null)
                            menu.findItem(R.id.action_favourite).setIcon(R.drawable.ic_fav);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (responseObj.has("error")) {
                    isFavorited = false;
                }
            }
        }
    }

    /**
     * Saves this post as a favourite of type 2, with its title and description joined by a newline
     * as the stored description.
     */
    class SetFavouriteTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Holds the activity weakly so the result dialog is shown only while the activity is alive
         * and not finishing.
         */
        final WeakReference<ViewForeignJobItemActivity> weakReference = new WeakReference<>(ViewForeignJobItemActivity.this);

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject responseObj = null;
            try {
                User myUser = SharedPreferencesUtils.getUserFromSharedPreference(ViewForeignJobItemActivity.this);

                JSONObject requestObj = new JSONObject();
                requestObj.put("token", myUser.getToken());

                JSONObject favoriteObj = new JSONObject();
                favoriteObj.put("type", 2);     // foreign job
                favoriteObj.put("related_id", jobPost.getId());
                favoriteObj.put("description", jobPost.getTitle() + "\n" + jobPost.getJob_description());
                requestObj.put("favorite", favoriteObj);

                JSONObject postObject = new JSONObject();
                postObject.put("data", requestObj);

                responseObj = HttpUtils.getJSONFromURL(ViewForeignJobItemActivity.this, "https://api.jobboard.example/api/favorites", postObject, false, "POST");
            } catch (Exception e) {
            }
            return responseObj;
        }

        @Override
        protected void onPostExecute(JSONObject responseObj) {
            if (responseObj != null) {
                if (responseObj.has("data")) {
                    try {
                        isFavorited = true;
                        // The new record's id is kept so the next press deletes this exact record.
                        ViewForeignJobItemActivity.this.favouriteID = responseObj.optJSONObject("data").getInt("id");

                        menu.findItem(R.id.action_favourite).setIcon(R.drawable.ic_fav);
                        if (weakReference.get() != null && !weakReference.get().isFinishing())
                            Utils.showConfirmationDialog(activity, getResources().getDrawable(R.drawable.ic_tick), R.string.favorite_success, R.string.ok);
                        else System.out.println("exit");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (responseObj.has("error")) {
                    Toast.makeText(ViewForeignJobItemActivity.this, responseObj.optString("error"), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(ViewForeignJobItemActivity.this, "Please check your network", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(ViewForeignJobItemActivity.this, "Unknown Error. Please try it later", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Removes one favourite record; the user and record id are fixed when the task is constructed,
     * so later changes to favouriteID do not affect a running task.
     */
    class DeleteFavouriteTask extends AsyncTask<Void, Void, JSONObject> {
        private User user;
        private int favorite;
        /**
         * Same weak check as SetFavouriteTask before showing the confirmation dialog.
         */
        final WeakReference<ViewForeignJobItemActivity> weakReference = new WeakReference<>(ViewForeignJobItemActivity.this);

        public DeleteFavouriteTask(User user, int favorite){
            this.user = user;
            this.favorite = favorite;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject responseObj = null;
            try {

                JSONObject requestObj = new JSONObject();
                requestObj.put("token", user.getToken());

                JSONObject postObject = new JSONObject();
                postObject.put("data", requestObj);

                // The record to delete is identified by the URL that ApiUrls builds from the user
                // and the favourite id; the body carries only the token.
                responseObj = HttpUtils.getJSONFromURL(ViewForeignJobItemActivity.this, ApiUrls.delete_my_favorites(user, favorite), postObject, false, "POST");

            } catch (Exception e) {
            }
            return responseObj;
        }

        @Override
        protected void onPostExecute(JSONObject responseObj) {
            // Only a "data" answer flips the icon back to the outline and clears isFavorited;
            // anything else leaves both and shows an error.
            if (responseObj != null && responseObj.has("data")) {
                menu.findItem(R.id.action_favourite).setIcon(R.drawable.ic_fav_border);
                isFavorited = false;
                if (weakReference.get() != null && !weakReference.get().isFinishing())
                    Utils.showConfirmationDialog(activity, getResources().getDrawable(R.drawable.ic_tick), R.string.remove_favorite_success, R.string.ok);
                else System.out.println("exit");
            }
            else {
                Toast.makeText(ViewForeignJobItemActivity.this, "Error. Please try it later", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Loads the first job post of the given user
    class GetFirstJobItemByUserID extends AsyncTask<Integer, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.content).setVisibility(View.INVISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Integer... params) {
            JSONObject responseObj = null;
            try {
                JSONObject requestObj = new JSONObject();

                JSONObject postObject = new JSONObject();
                postObject.put("data", requestObj);

                // The body is an empty data wrapper; the user id is passed only through the URL
                // that ApiUrls builds.
                responseObj = HttpUtils.getJSONFromURL(ViewForeignJobItemActivity.this, ApiUrls.getMyForeignJobPost(params[0]), postObject, true, "POST");
            } catch (Exception e) {
                // do nothing
            }
            return responseObj;
        }

        @Override
        protected void onPostExecute(JSONObject responseObj) {
            if(responseObj != null && responseObj.optJSONArray("data") != null) {
                try {
                    // The response holds a list of posts; only the first one is shown.
                    int len = responseObj.optJSONArray("data").length();    // number of items
                    if(len > 0) {
                        // Gson maps the first element onto ForeignJobPost; a parse failure falls
                        // to the catch, which shows "not available" and closes.
                        jobPost = new Gson().fromJson(responseObj.optJSONArray("data").getJSONObject(0).toString(), ForeignJobPost.class);

                        // An unpublished post calls finish() and returns, so the catch below does
                        // not run for it.
                        if(jobPost.getIs_published() == 0) {
                            Toast.makeText(ViewForeignJobItemActivity.this, R.string.no_job_post_found, Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }

                        if(jobPost.getIs_published() != 0) {
                            initUI(jobPost);
                            // The favourite check starts only after jobPost is set, since it reads
                            // the post id.
                            new CheckIsFavorited().execute();
                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                            findViewById(R.id.content).setVisibility(View.VISIBLE);
                        }
                        else {
                            throw new Exception();
                        }
                    }
                    else {
                        Toast.makeText(ViewForeignJobItemActivity.this, R.string.no_job_post_found, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(ViewForeignJobItemActivity.this, R.string.job_post_not_available, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            else {
                Toast.makeText(ViewForeignJobItemActivity.this, R.string.job_post_not_available, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Fetches one post by its id, with the viewer's token in the body, and shows it only if the
     * server marks it as published.
     */
    class GetThisJobPost extends AsyncTask<Integer, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.content).setVisibility(View.INVISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Integer... params) {
            JSONObject responseObj = null;
            try {
                JSONObject requestObj = new JSONObject();
                requestObj.put("token", SharedPreferencesUtils.getToken(ViewForeignJobItemActivity.this));
                responseObj = HttpUtils.getJSONFromURL(ViewForeignJobItemActivity.this, ApiUrls.get_foreign_helper_job_posts_by_jobID(params[0]), requestObj, false, "POST");
            } catch (Exception e) {
                // do nothing
            }
            return responseObj;
        }

        @Override
        protected void onPostExecute(JSONObject responseObj) {
            // A null response or a missing "data" object is only logged before the screen closes,
            // with no toast.
            if (responseObj != null && responseObj.optJSONObject("data") != null) {
                ForeignJobPost tempJobPost = new com.google.gson.Gson().fromJson(responseObj.optJSONObject("data").toString(), ForeignJobPost.class);
                // A null or zero published flag closes the screen without a message; the post is
                // assigned to jobPost only after passing this check.
                if (tempJobPost.getIs_published() != null && tempJobPost.getIs_published() != 0) {
                    jobPost = tempJobPost;
                    if (jobPost.getIs_published() == 0) {
                        Toast.makeText(ViewForeignJobItemActivity.this, R.string.job_post_not_available, Toast.LENGTH_LONG).show();
                        finish();
                    }
                    initUI(jobPost);
                    // As in the other fetch, the favourite check follows the assignment of
                    // jobPost, and the content is revealed last.
                    new CheckIsFavorited().execute();
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    findViewById(R.id.content).setVisibility(View.VISIBLE);
                }
                else {
                    finish();
                }
            } else {
                Log.e("activity", "no data");
                finish();
            }
        }
    }
}
