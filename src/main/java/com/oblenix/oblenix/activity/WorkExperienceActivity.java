/*
 * Shows one work-experience record from the launching intent as read-only text, and asks the
 * server to start a helper profile session when none is open yet. onCreate reads the "exp",
 * "position" and "pid" extras and the three option arrays, then initUI binds and fills the views.
 * The arrays must be loaded before initUI because it uses the record's numeric codes as indexes
 * into them. onStart runs StartProfileSessionTask, which writes the returned id into the static
 * Utils.HelperProfileSessionID; WorkExperiencesActivity checks and sets the same id, so both
 * screens share one session.
 */
package com.oblenix.oblenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.WorkExperience;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class WorkExperienceActivity extends AppCompatActivity{

    private static final String TAG = WorkExperienceActivity.class.getSimpleName();

    private TextView mWorkPeriodFrom;
    private TextView mWorkPeriodTo;
    private TextView mJobType;
    private TextView mNationalityOfEmployer;
    private TextView mNoMaids;
    private TextView mNoPeopleTakenCare;
    private TextView mNoBabies;
    private TextView mBabiesAge;
    private TextView mNoElderly;
    private TextView mElderlyAge;
    private TextView mNoChildren;
    private TextView mChildrenAge;
    private TextView mJobDuties;
    private TextView mQuitReason;
    private TextView mReferLetter;
    private TextView mJobDesc;
    private TextView mLoc;
    private TextView mNumber;

    private LinearLayout mForDomestic;

    /**
     * Record to display; it is null when the intent has no "exp" extra, and then every field keeps
     * its layout text.
     */
    private WorkExperience exp;
    /**
     * Number shown as the record's label, from the "position" extra; it is 0 when the extra is
     * absent.
     */
    private int position;
    /**
     * Profile id sent with the session-start request; it is -1 when the intent has no "pid" extra.
     */
    private int pid;

    /**
     * Label arrays indexed by the record's integer codes: jobTypeList by type_of_jobs, reasonList
     * by reason_to_quit and referLetterList by has_ref_letter.
     */
    String jobTypeList[];
    String reasonList[];
    String referLetterList[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_experience);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.worK_exp);

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        exp = (WorkExperience) getIntent().getSerializableExtra("exp");
        position = getIntent().getIntExtra("position", 0);
        pid = getIntent().getIntExtra("pid", -1);

        jobTypeList = getResources().getStringArray(R.array.type_of_jobs_for_foreign_options);
        reasonList  = getResources().getStringArray(R.array.quit_reason_options);
        referLetterList = getResources().getStringArray(R.array.has_ref_letter_options);

        initUI();
    }

    private void initUI() {
        mWorkPeriodFrom = (TextView) findViewById(R.id.from);
        mWorkPeriodTo = (TextView) findViewById(R.id.to);
        mJobType = (TextView) findViewById(R.id.job_type);
        mNationalityOfEmployer = (TextView) findViewById(R.id.nationality_of_employer);
        mNoMaids = (TextView) findViewById(R.id.no_maids);
        mNoPeopleTakenCare = (TextView) findViewById(R.id.no_people_taken_care);
        mNoBabies = (TextView) findViewById(R.id.no_babies);
        mBabiesAge = (TextView) findViewById(R.id.babies_age);
        mNoElderly = (TextView) findViewById(R.id.no_elderly);
        mElderlyAge = (TextView) findViewById(R.id.elderly_age);
        mNoChildren = (TextView) findViewById(R.id.no_children);
        mChildrenAge = (TextView) findViewById(R.id.children_age);
        mJobDuties = (TextView) findViewById(R.id.job_duties);
        mQuitReason = (TextView) findViewById(R.id.quit_reason);
        mReferLetter = (TextView) findViewById(R.id.any_reference_letter);
        mJobDesc = (TextView) findViewById(R.id.more_job_desc);
        mLoc = (TextView) findViewById(R.id.job_location);
        mNumber = (TextView) findViewById(R.id.work_exp_id);

        mForDomestic = (LinearLayout) findViewById(R.id.for_domestic_helper_layout);

        // All findViewById calls run before this return, so the fields are bound even when there
        // is no record to show.
        if (exp == null)
            return;

        // The "-" placeholder stays only while the date is null; a non-null date always overwrites
        // it.
        mWorkPeriodFrom.setText("-");
        mWorkPeriodTo.setText("-");
        // Dates may come in short or full month form; both are shown in short form
        if (exp.getStart_date() != null) {
            Date date = new Date();
            try {
                // The short month pattern is tried first, e.g. "05 Mar 2015"; if parsing fails,
                // the full month name is tried, e.g. "05 March 2015", and both print as "05 Mar
                // 2015". If neither pattern matches, date still holds the current time set just
                // above, and that time is what gets formatted.
                date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(exp.getStart_date());
            } catch (Exception e) {
                try {
                    date = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).parse(exp.getStart_date());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
            String dateString = format.format(date);
            mWorkPeriodFrom.setText(dateString);
        }

        if (exp.getEnd_date() != null) {
            Date date = new Date();
            try {
                // The end date goes through the same two-pattern parse and the same fallback as
                // the start date.
                date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(exp.getEnd_date());
            } catch (Exception e) {
                try {
                    date = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).parse(exp.getEnd_date());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
            String dateString = format.format(date);
            mWorkPeriodTo.setText(dateString);
        }

        // The job type code is used directly as an array index, so it must lie in
        // 0..jobTypeList.length-1; any other value throws ArrayIndexOutOfBoundsException and stops
        // initUI at this point.
        mJobType.setText(jobTypeList[exp.getType_of_jobs()]);
        mNationalityOfEmployer.setText(exp.getEmployer_nationality()==null? "-": exp.getEmployer_nationality());
        // Each count is joined with "" so TextView receives text; passing the number alone would
        // select setText(int), which treats it as a string resource id.
        mNoMaids.setText(exp.getNum_of_helpers()+"");
        mNoPeopleTakenCare.setText(exp.getNum_taken_care()+"");
        mNoBabies.setText(exp.getNum_of_babies()+"");
        mBabiesAge.setText(exp.getAge_of_babies()==null? "-": exp.getAge_of_babies());
        mNoElderly.setText(exp.getNum_of_elderly()+"");
        mElderlyAge.setText(exp.getAge_of_elderly()==null? "-": exp.getAge_of_elderly());
        mNoChildren.setText(exp.getNum_of_children()+"");
        mChildrenAge.setText(exp.getAge_of_children() == null? "-":exp.getAge_of_children());
        mJobDuties.setText(exp.getJob_duties() == null? "-":exp.getJob_duties());
        // A null code shows "-"; otherwise the code is unboxed and used as an index into
        // reasonList, and the next line does the same with referLetterList.
        mQuitReason.setText(exp.getReason_to_quit() == null? "-":reasonList[exp.getReason_to_quit()]);
        mReferLetter.setText(exp.getHas_ref_letter() == null? "-":referLetterList[exp.getHas_ref_letter()]);
        mJobDesc.setText(exp.getBrief_desc() == null? "-":exp.getBrief_desc());
        // Unlike the other text fields, the country gets no "-" placeholder when it is missing.
        mLoc.setText(exp.getCountry());
        mNumber.setText("" + position);

        // Details only shown for domestic helper jobs
        if(exp.getType_of_jobs() != 0){
            mForDomestic.setVisibility(View.GONE);
        }else{
            mForDomestic.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // -1 means no session id has been stored yet; the request is repeated on every onStart
        // until a response stores an id.
        if(Utils.HelperProfileSessionID==-1){
            new StartProfileSessionTask().execute();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);

        // The help item is inflated but hidden, so the user cannot tap it on this screen.
        menu.findItem(R.id.action_need_help).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        switch (item.getItemId()) {
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(WorkExperienceActivity.this, Utils.CustomerServiceType.InAppMessage);
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through onBackPressed, so it behaves the same as the back key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    class StartProfileSessionTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject json = null;
            try {

                JSONObject data = new JSONObject();
                data.put("token", SharedPreferencesUtils.getToken(getApplicationContext()));
                data.put("helper_profile_id", pid);

                json =  HttpUtils.getJSONFromURL(
                        getApplicationContext(),
                        "https://prod-v2.helperapp.example/api/app_user_helper_profile_session_start"
                        , data, false, "POST");


            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // The session id is stored only when the response has a "data" object with an integer
            // "id"; in every other case the static value is left unchanged and a later onStart
            // tries again.
            if(jsonObject!=null){
                if(jsonObject.has("data")){
                    try {
                        JSONObject data = jsonObject.getJSONObject("data");
                        Utils.HelperProfileSessionID = data.getInt("id");
                        Log.d(TAG, "helper profile session start");

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
