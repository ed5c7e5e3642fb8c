/*
 * Shows a read-only page of a foreign helper's basic personal details, taken from a ForeignProfile
 * and a User that arrive as serializable intent extras. onCreate sets up the toolbar, reads the
 * extras and loads the option label arrays, then initUI binds every view and fills it, turning
 * coded profile fields into text by indexing those arrays. The arrays must be loaded before initUI
 * runs, since its lookups depend on them. The up button acts as a back press, and the one menu
 * item opens a customer service dialog.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.Utils;

public class HelperBasicInfoActivity extends AppCompatActivity {
    private static final String TAG = HelperBasicInfoActivity.class.getSimpleName();
    private TextView mPlaceOfBirth,
            mAddress,
            mAge,
            mNationality,
            mGender,
            mMaritalStatus,
            mReligion,
            mEducation,
            mHeight,
            mWeight,
            mChineseZodiac,
            mHoroscope,
            mJobType,
            mJobCapacity;
    private LinearLayout mForAgencyHelper;
    /**
     * Label tables indexed by the integer codes stored in the profile, filled from resource arrays
     * in onCreate.
     */
    private String[] genderList, maritalStatusList, religionList, educationList, jobTypeList, jobCapactiyList;
    private ForeignProfile profile;
    private User user;
    private boolean isEditable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper_basic_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.basic_personal_info);

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true); //enable back button
        ab.setDisplayShowTitleEnabled(false); //hide other text

        // If an extra is absent, profile or user stays null and initUI leaves the matching views
        // as the layout defines them; isEditable defaults to false.
        this.profile = (ForeignProfile) getIntent().getSerializableExtra("profile");
        this.user = (User) getIntent().getSerializableExtra("user");
        this.isEditable = getIntent().getBooleanExtra("isEditable", false);
        this.genderList = this.getResources().getStringArray(R.array.gender_options);
        this.maritalStatusList = this.getResources().getStringArray(R.array.marital_status_options);
        this.religionList = this.getResources().getStringArray(R.array.religion_options);
        this.educationList = this.getResources().getStringArray(R.array.edu_level_options);
        this.jobTypeList = this.getResources().getStringArray(R.array.type_of_jobs_for_foreign_options);
        this.jobCapactiyList = this.getResources().getStringArray(R.array.job_capacity_options);

        // Must run after the label arrays above are loaded, because it indexes them.
        initUI();
    }

    private void initUI() {
        this.mPlaceOfBirth = (TextView) findViewById(R.id.place_of_birth);
        this.mAddress = (TextView) findViewById(R.id.address);
        this.mAge = (TextView) findViewById(R.id.age);
        this.mNationality = (TextView) findViewById(R.id.nationality);
        this.mGender = (TextView) findViewById(R.id.gender);
        this.mMaritalStatus = (TextView) findViewById(R.id.marital_status);
        this.mReligion = (TextView) findViewById(R.id.religion);
        this.mEducation = (TextView) findViewById(R.id.education);
        this.mHeight = (TextView) findViewById(R.id.height);
        this.mWeight = (TextView) findViewById(R.id.weight);
        this.mChineseZodiac = (TextView) findViewById(R.id.chinese_zodiac);
        this.mHoroscope = (TextView) findViewById(R.id.horoscope);
        this.mForAgencyHelper = (LinearLayout) findViewById(R.id.for_helper_in_agency_layout);
        this.mJobType = (TextView) findViewById(R.id.job_type);
        this.mJobCapacity = (TextView) findViewById(R.id.job_capacity);

        // A role of 1 hides the agency-only job type and capacity block, and any other role shows
        // it; with no user, the layout's own visibility is kept.
        if(this.user != null) {
            if(this.user.getRole() == 1) {
                this.mForAgencyHelper.setVisibility(View.GONE);
            } else {
                this.mForAgencyHelper.setVisibility(View.VISIBLE);
            }
        }

        if(this.profile != null) {
            // The text is set first and replaced with "-" when the value is null, so a missing
            // place of birth or address shows a dash.
            this.mPlaceOfBirth.setText(this.profile.getPlace_of_birth());
            if(this.profile.getPlace_of_birth() == null) {
                this.mPlaceOfBirth.setText("-");
            }
            this.mAddress.setText(this.profile.getAddress());
            if(this.profile.getAddress() == null) {
                this.mAddress.setText("-");
            }
            // The age is computed twice; a result of zero or below shows "-", so only a positive
            // age such as 34 appears, as the text "34".
            if(Utils.calculateHelperAge(this.profile) > 0) {
                this.mAge.setText(""+Utils.calculateHelperAge(this.profile));
            } else {
                this.mAge.setText("-");
            }
            this.mNationality.setText(this.profile.getNationality());
            // Gender, marital status, religion and education are codes used as array positions, so
            // gender 1 shows genderList[1]. A null code shows empty text rather than a dash, and
            // any code must lie within its array's bounds.
            if(this.profile.getGender() == null) {
                this.mGender.setText("");
            } else {
                this.mGender.setText(this.genderList[this.profile.getGender()]);
            }
            if(this.profile.getMarital_status() == null) {
                this.mMaritalStatus.setText("");
            } else {
                this.mMaritalStatus.setText(this.maritalStatusList[this.profile.getMarital_status()]);
            }
            if(this.profile.getReligion() == null) {
                this.mReligion.setText("");
            } else {
                this.mReligion.setText(this.religionList[this.profile.getReligion()]);
            }
            if(this.profile.getEdu_level() == null) {
                this.mEducation.setText("");
            } else {
                this.mEducation.setText(this.educationList[this.profile.getEdu_level()]);
            }
            // Height, weight, zodiac and horoscope are set exactly as returned, with no "-"
            // fallback.
            this.mHeight.setText(this.profile.getA_height_cm());
            this.mWeight.setText(this.profile.getA_weight_kg());
            this.mChineseZodiac.setText(this.profile.getA_chinese_zodiac());
            this.mHoroscope.setText(this.profile.getA_horoscope());
            // only show for agency helper
            this.mJobCapacity.setText(this.profile.getJob_capacity() == null ? "-" : this.jobCapactiyList[this.profile.getJob_capacity()]);
            // Job type and capacity fall back to "-" on null, unlike the personal codes above.
            // They are filled even when the agency block is hidden, so the values are ready if
            // role handling changes.
            this.mJobType.setText(this.profile.getType_of_jobs() == null ? "-" : this.jobTypeList[this.profile.getType_of_jobs()]);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is handled as a back press, so it returns to the previous screen, and the
        // superclass result is still passed on.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        // Returning true makes the inflated help menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The help item opens the customer service dialog in in-app message mode and consumes
            // the event; any other item is left to the superclass.
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
