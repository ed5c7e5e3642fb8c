/*
 * Lets a foreign helper edit personal details on one screen and push them to the server. onCreate
 * loads the option arrays from resources and the cached profile and user from shared preferences;
 * initUI then fills the views and wires the click handlers. Each choice field opens a popup list,
 * the nationality screen or a date picker, and the chosen value is written straight into the
 * shared profile object. Enumerated fields are stored as list positions. The save button and the
 * up arrow both start UpdateUserProfileTask, which copies the two free-text fields, sends the
 * whole profile as a JSON PUT with the user's token, and on success caches the returned profile
 * and closes the screen.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.app.FragmentManager;
import android.app.ProgressDialog;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.SelectNationalityActivity;
import com.oblenix.oblenix.callback.DatePickCallback;
import com.oblenix.oblenix.fragment.DatePickerFragment;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * As a DatePickCallback it receives picked dates in onDatePickedCallback, keyed by the request
 * code that was handed to the picker.
 */
public class EditBasicInfoActivity extends AppCompatActivity implements DatePickCallback {
    private static final String TAG = EditBasicInfoActivity.class.getSimpleName();

    /**
     * Request code given to the date picker opened from the age field; onDatePickedCallback treats
     * a result carrying this code as the birthday.
     */
    private static final int REQUEST_EMPLOYMENT_START_DATE = 7;
    /**
     * Request code for SelectNationalityActivity; onActivityResult matches it to read the chosen
     * country name.
     */
    private static final int REQUEST_COUNTRY = 10;

    private EditText mPlaceOfBirth;
    private EditText mAddress;
    private TextView mAge;
    private TextView mNationality;
    private TextView mGender;
    private TextView mMaritalStatus;
    private TextView mReligion;
    private TextView mEducation;
    private TextView mJobType;
    private TextView mJobCapacity;
    private Button mSave;

    /**
     * Edited in place by every picker handler and serialized by UpdateUserProfileTask; replaced by
     * the server's copy after a successful save.
     */
    private ForeignProfile profile;
    /**
     * Only its token is used, and it is sent with each update request.
     */
    private User user;
    /**
     * Shared with UpdateUserProfileTask, which creates it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Option labels from resources. The profile stores a position in these arrays, not the label,
     * so reordering a resource array changes which label an already stored number shows.
     */
    private String[] genderList;
    private String[] maritalStatusList;
    private String[] religionList;
    private String[] educationList;
    private String[] jobTypeList;
    private String[] jobCapactiyList;
    private int gender;
    private int maritalStatus;
    private int religion;
    private int education;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_basic_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.detailed_personal_information);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        genderList = getResources().getStringArray(R.array.gender_options);
        maritalStatusList = getResources().getStringArray(R.array.marital_status_options);
        religionList = getResources().getStringArray(R.array.religion_options);
        educationList = getResources().getStringArray(R.array.edu_level_options);
        jobTypeList = getResources().getStringArray(R.array.type_of_jobs_for_foreign_options);
        jobCapactiyList = getResources().getStringArray(R.array.job_capacity_options);

        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);
        // The cast requires the cached profile to be a ForeignProfile. This must run before
        // initUI, which reads profile to fill the views.
        profile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(this);
        user = SharedPreferencesUtils.getUserFromSharedPreference(this);
        initUI();
    }

    private void initUI () {
        mPlaceOfBirth = (EditText) findViewById(R.id.place_of_birth);
        mAddress = (EditText) findViewById(R.id.address);
        mAge = (TextView) findViewById(R.id.age);
        mNationality = (TextView) findViewById(R.id.nationality);
        mGender = (TextView) findViewById(R.id.gender);
        mMaritalStatus = (TextView) findViewById(R.id.marital_status);
        mReligion = (TextView) findViewById(R.id.religion);
        mEducation = (TextView) findViewById(R.id.education);
        mSave = (Button) findViewById(R.id.btn_save);
        mJobCapacity = (TextView) findViewById(R.id.job_capacity);
        mJobType = (TextView) findViewById(R.id.job_type);
        // With no cached profile the fields keep whatever the layout defines.
        if (profile != null) {
            mPlaceOfBirth.setText(profile.getPlace_of_birth());
            mAddress.setText(profile.getAddress());
            mAge.setText(profile.getBirthday());
            mNationality.setText(profile.getNationality());
            // A null index means the value was never set and shows as blank. Example: a stored
            // gender of 1 shows genderList[1].
            mGender.setText(profile.getGender() == null ? "" : genderList[profile.getGender()]);
            mMaritalStatus.setText(profile.getMarital_status() == null ? "" : maritalStatusList[profile.getMarital_status()]);
            mReligion.setText(profile.getReligion() == null ? "" : religionList[profile.getReligion()]);
            mEducation.setText(profile.getEdu_level() == null ? "" : educationList[profile.getEdu_level()]);
            mJobCapacity.setText(profile.getJob_capacity() == null ? "" : jobCapactiyList[profile.getJob_capacity()]);
            mJobType.setText(profile.getType_of_jobs() == null ? "" : jobTypeList[profile.getType_of_jobs()]);
        }

        mNationality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditBasicInfoActivity.this, SelectNationalityActivity.class);
                startActivityForResult(intent, REQUEST_COUNTRY);

            }
        });

        mAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seeds the picker with the date already shown, parsed with English month names,
                // for example "05 March 1990". If the text is empty or in another form, the parse
                // fails and the calendar keeps the current date.
                Date d;
                Calendar c = Calendar.getInstance();
                try {
                    d = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH)
                            .parse(mAge.getText().toString());
                    c.setTime(d);
                } catch (ParseException e) {
                }
                FragmentManager fm = getFragmentManager();
                DatePickerFragment dialog = new DatePickerFragment();
                Bundle bundle = new Bundle();
                // The picker gets the request code and the starting calendar through its arguments
                // bundle; onDatePickedCallback acts only on this code.
                bundle.putInt("code", REQUEST_EMPLOYMENT_START_DATE);
                bundle.putSerializable("calendar", c);
                dialog.setArguments(bundle);
                dialog.show(fm, "date");
            }
        });

        mGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupDialog popupDialog = new PopupDialog(EditBasicInfoActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                // Rows are added in array order, so a clicked row position i is the same index as
                // in genderList. The row whose label equals the displayed text gets the selected
                // icon.
                for (String gender : genderList) {
                    if (gender.equals(mGender.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(gender, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(gender));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String value = popupDialog.selectAdapter.getItem(i).getTitle();
                        mGender.setText(value);
                        // Stores the index, not the label. For example, tapping the second row
                        // stores 1, which initUI later maps back through genderList[1]. Nothing
                        // reaches the server until a save.
                        if (profile != null) profile.setGender(i);
                        popupDialog.dismiss();
                    }
                });
                popupDialog.show();
            }
        });

        mMaritalStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupDialog popupDialog = new PopupDialog(EditBasicInfoActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                // Same pattern as gender: row order follows maritalStatusList, so the clicked
                // position is stored as the index.
                for (String marital_status : maritalStatusList) {
                    if (marital_status.equals(mMaritalStatus.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(marital_status, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(marital_status));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String value = popupDialog.selectAdapter.getItem(i).getTitle();
                        mMaritalStatus.setText(value);
                        if (profile != null) profile.setMarital_status(i);
                        popupDialog.dismiss();
                    }
                });
                popupDialog.show();
            }
        });

        mReligion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupDialog popupDialog = new PopupDialog(EditBasicInfoActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                // Row order follows religionList, so the clicked position doubles as the stored
                // religion index.
                for (String religion : religionList) {
                    if (religion.equals(mReligion.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(religion, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(religion));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String value = popupDialog.selectAdapter.getItem(i).getTitle();
                        mReligion.setText(value);
                        if (profile != null) profile.setReligion(i);
                        popupDialog.dismiss();
                    }
                });
                popupDialog.show();
            }
        });


        mEducation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupDialog popupDialog = new PopupDialog(EditBasicInfoActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                // Row order follows educationList; the clicked position is stored as edu_level.
                for (String education : educationList) {
                    if (education.equals(mEducation.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(education, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(education));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String value = popupDialog.selectAdapter.getItem(i).getTitle();
                        mEducation.setText(value);
                        if (profile != null) profile.setEdu_level(i);
                        popupDialog.dismiss();
                    }
                });
                popupDialog.show();
            }
        });

        mJobCapacity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupDialog popupDialog = new PopupDialog(EditBasicInfoActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                // Row order follows jobCapactiyList; the clicked position is stored as
                // job_capacity.
                for (String jobCapacity : jobCapactiyList) {
                    if (jobCapacity.equals(mJobCapacity.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(jobCapacity, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(jobCapacity));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String value = popupDialog.selectAdapter.getItem(i).getTitle();
                        mJobCapacity.setText(value);
                        if (profile != null) profile.setJob_capacity(i);
                        popupDialog.dismiss();
                    }
                });
                popupDialog.show();
            }
        });

        mJobType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupDialog popupDialog = new PopupDialog(EditBasicInfoActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                // Row order follows jobTypeList; the clicked position is stored as type_of_jobs.
                for (String jobType : jobTypeList) {
                    if (jobType.equals(mJobType.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(jobType, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(jobType));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String value = popupDialog.selectAdapter.getItem(i).getTitle();
                        mJobType.setText(value);
                        if (profile != null) profile.setType_of_jobs(i);
                        popupDialog.dismiss();
                    }
                });
                popupDialog.show();
            }
        });

        // Saving sends everything held in profile, including choices made earlier on this screen.
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu offers only the help action, which is handled below.
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_need_help:
                // Opens the customer service dialog in in-app message mode and consumes the click.
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The back arrow saves instead of leaving directly. The screen closes only when the update
     * succeeds, so after a failed save the user stays here with the edits intact.
     */
    @Override
    public boolean onSupportNavigateUp() {
        saveProfile();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, leaving the nationality unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_COUNTRY:
                    // The chosen name is read from the nameString extra and stored as text, unlike
                    // the index-based fields.
                    String countryName = data.getStringExtra("nameString");
                    if (profile != null) profile.setNationality(countryName);
                    mNationality.setText(countryName);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDatePickedCallback(int requestCode, String result) {
        // The picked string goes into both the age view and the profile birthday. Reopening the
        // picker starts from this date only if the string parses in the dd MMMM yyyy form used in
        // the age click handler.
        switch (requestCode) {
            case REQUEST_EMPLOYMENT_START_DATE:
                mAge.setText(result);
                if (profile != null) profile.setBirthday(result);
                break;
            default:
                break;
        }
    }

    /**
     * Each call starts a fresh task. The task's non-cancelable progress dialog covers the screen
     * while a save runs.
     */
    private void saveProfile () {
        new UpdateUserProfileTask().execute();
    }

    /* update user profile on server */
    class UpdateUserProfileTask extends AsyncTask<Void, Void, JSONObject> {

        public UpdateUserProfileTask() {

        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so it stays up until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(EditBasicInfoActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Updating...");
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonObject = null;
            try {
                JSONObject data = new JSONObject();

                JSONObject foreign_helper_profile = new JSONObject();
                // Place of birth and address are free text, trimmed and copied from their fields
                // only here. The other fields were already written into profile when they were
                // picked.
                profile.setPlace_of_birth(mPlaceOfBirth.getText().toString().trim());
                profile.setAddress(mAddress.getText().toString().trim());
                foreign_helper_profile.put("place_of_birth", profile.getPlace_of_birth());
                foreign_helper_profile.put("address", profile.getAddress());
                foreign_helper_profile.put("birthday", profile.getBirthday());
                foreign_helper_profile.put("nationality", profile.getNationality());
                // Enumerated values are sent as indices. org.json's put removes the key when the
                // value is null, so fields that were never set are left out of the request.
                foreign_helper_profile.put("gender", profile.getGender());
                foreign_helper_profile.put("marital_status", profile.getMarital_status());
                foreign_helper_profile.put("religion", profile.getReligion());
                foreign_helper_profile.put("edu_level", profile.getEdu_level());
                foreign_helper_profile.put("type_of_jobs", profile.getType_of_jobs());
                foreign_helper_profile.put("job_capacity", profile.getJob_capacity());

                // The body has the shape {"data": {"foreign_helper_profile": {...}, "token": ...}}
                // and is sent with PUT to a path ending in the profile id.
                data.put("foreign_helper_profile", foreign_helper_profile);
                data.put("token", user.getToken());
                jsonObject = HttpUtils.getJSONFromURL(
                        EditBasicInfoActivity.this,
                        "https://api.example/api/foreign_helper_profiles/" + profile.getId(),
                        (new JSONObject()).put("data", data), false, "PUT");

            } catch (Exception e) {
                // Any failure while building or sending the request leaves jsonObject null, and
                // onPostExecute then dismisses the dialog and shows a failure message.
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            try {
                // Dismissed first, so the dialog closes whatever the response holds.
                if(progressDialog!=null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (null != jsonObject) {
                    // optString returns an empty string for a missing key. The checks run in the
                    // order error, data, network_error, and only the first one present acts.
                    if (!jsonObject.optString("error").isEmpty()) {
                        Toast.makeText(EditBasicInfoActivity.this, jsonObject.optString("error"),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (jsonObject.optJSONObject("data") != null) {
                        Log.d("UpdateUserProfileTask", "update user profile success");
                        // The server's copy replaces the local profile and is cached as JSON under
                        // the "profile" preference key before the screen closes.
                        profile = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), ForeignProfile.class);
                        SharedPreferencesUtils.saveStringPref(EditBasicInfoActivity.this, "profile", new Gson().toJson(profile));

                        // Finishing only on success means an error response keeps the form open
                        // with the user's edits.
                        EditBasicInfoActivity.this.finish();

                    }
                    else if (!jsonObject.optString("network_error").isEmpty()) {
                        Toast.makeText(EditBasicInfoActivity.this, jsonObject.optString("network_error"),
                                Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(EditBasicInfoActivity.this, "Update failed",
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Exceptions while reading the response are only logged, and the screen stays
                // open.
                e.printStackTrace();
            }
        }
    }

}
