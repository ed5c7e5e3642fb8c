/*
 * Edits one work-experience entry of a foreign profile: it either creates the entry or updates it
 * on the server, then copies the result into the profile kept in shared preferences. The intent's
 * "exp" extra sets the mode. When it is present, the form is filled from it and saving sends a
 * PUT; otherwise a blank WorkExperience is used and saving sends a POST that carries the user's
 * token. The popups, the country and nationality pickers and the date picker callback each write
 * both the visible field and the shared exp object, while the free-text EditTexts are only read
 * when a save task is built. Saving runs validateWorkExp first; on a successful reply the returned
 * entry replaces an item in, or is appended to, the profile's list, and the screen finishes.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.SelectCountryActivity;
import com.oblenix.oblenix.activity.SelectNationalityActivity;
import com.oblenix.oblenix.callback.DatePickCallback;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.fragment.DatePickerFragment;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.model.WorkExperience;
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
 * Implements DatePickCallback so that DatePickerFragment can hand back the chosen date together
 * with the request code it was given.
 */
public class HelperWorkExpActivity extends AppCompatActivity implements DatePickCallback{

    private static final String TAG = HelperWorkExpActivity.class.getSimpleName();

    /**
     * Working copy of the entry. Picker handlers write into it, both save tasks read the non-text
     * fields from it, and a successful save replaces it with the server's version.
     */
    private WorkExperience exp;
    private TextView mWorkPeriodFrom, mWorkPeriodTo, mJobType, mNationalityOfEmployer, mLoc, mNumber, mQuitReason, mReferLetter;
    private EditText mNoMaids, mNoPeopleTakenCare, mNoBabies, mBabiesAge, mElderlyAge, mNoElderly, mChildrenAge, mNoChildren, mJobDuties, mJobDesc;
    /**
     * Entry number shown in mNumber. On update, the item at index position - 1 of the profile's
     * work_experiences list is replaced, so position 3 replaces index 2.
     */
    private int position;
    /**
     * Set in initUI from whether an exp extra arrived; on save it picks the update task or the add
     * task.
     */
    private boolean isEdit;
    private Button mSave;
    private ForeignProfile profile;
    private User user;
    private LinearLayout mForDomestic;
    /**
     * The stored type_of_jobs, reason_to_quit and has_ref_letter codes are positions in these
     * arrays. They are the same positions the popups report when an item is tapped.
     */
    String[] jobTypeList, reasonList, referLetterList;

    /**
     * REQUEST_COUNTRY and REQUEST_NATIONALITY go to startActivityForResult and are matched in
     * onActivityResult. REQUEST_START_TIME and REQUEST_END_TIME travel to the DatePickerFragment
     * under "code" and come back through onDatePickedCallback.
     */
    private final int REQUEST_COUNTRY = 0;
    private final int REQUEST_TYPE_OF_JOB = 1;
    private final int REQUEST_NUMBER_TAKEN = 2;
    private final int REQUEST_HAS_REF = 3;
    private final int REQUEST_QUIT_REASON = 4;
    private final int REQUEST_START_TIME = 5;
    private final int REQUEST_END_TIME = 6;
    private final int REQUEST_NATIONALITY = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper_work_exp);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.worK_exp);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), HelperWorkExpActivity.this);

        // The extras are read before initUI, because initUI uses exp to choose between edit and
        // add mode and uses position for the entry number.
        exp = (WorkExperience) getIntent().getSerializableExtra("exp");
        profile = (ForeignProfile) getIntent().getSerializableExtra("profile");
        position = getIntent().getIntExtra("position", 0);
        // The stored user supplies the token that the add request puts into its body.
        user = SharedPreferencesUtils.getUserFromSharedPreference(this);
        // Loaded before initUI, because initUI turns an existing entry's stored indices into
        // labels from these arrays.
        jobTypeList  = getResources().getStringArray(R.array.type_of_jobs_for_foreign_options);
        reasonList = getResources().getStringArray(R.array.quit_reason_options);
        referLetterList = getResources().getStringArray(R.array.has_ref_letter_options);

        initUI();
    }

    /**
     * Binds the views, fills them from exp when editing, and installs every click handler. It is
     * called again after a successful update, just before finishing.
     */
    private void initUI() {

        mWorkPeriodFrom = (TextView)findViewById(R.id.from);
        mWorkPeriodTo = (TextView)findViewById(R.id.to);
        mJobType = (TextView)findViewById(R.id.job_type);
        mNationalityOfEmployer = (TextView)findViewById(R.id.nationality_of_employer);
        mNoMaids = (EditText)findViewById(R.id.no_maids);
        mNoPeopleTakenCare = (EditText)findViewById(R.id.no_people_taken_care);
        mNoBabies = (EditText)findViewById(R.id.no_babies);
        mBabiesAge = (EditText)findViewById(R.id.babies_age);
        mNoElderly = (EditText)findViewById(R.id.no_elderly);
        mElderlyAge = (EditText)findViewById(R.id.elderly_age);
        mNoChildren = (EditText)findViewById(R.id.no_children);
        mChildrenAge = (EditText)findViewById(R.id.children_age);
        mJobDuties = (EditText) findViewById(R.id.job_duties);
        mQuitReason = (TextView)findViewById(R.id.quit_reason);
        mReferLetter = (TextView)findViewById(R.id.any_reference_letter);
        mJobDesc = (EditText)findViewById(R.id.more_job_desc);

        mLoc = (TextView)findViewById(R.id.job_location);
        mNumber = (TextView)findViewById(R.id.work_exp_id);
        mForDomestic = (LinearLayout)findViewById(R.id.for_domestic_helper_layout);

        mSave = (Button)findViewById(R.id.btn_save);

        // Edit mode: an existing entry came in through the intent.
        if(exp != null){
            isEdit = true;

            mWorkPeriodFrom.setText(exp.getStart_date());
            mWorkPeriodTo.setText(exp.getEnd_date());

            // A stored date is accepted in either the short-month pattern (Mar) or the full-month
            // pattern (March) and is always shown again with the short month. If neither parse
            // succeeds, d keeps the new Date() assigned just before, so the current date is shown.
            Date d;
            if(exp.getStart_date()!=null) {
                d = new Date();
                try {
                    d = new SimpleDateFormat("dd MMM yyyy",
                            Locale.ENGLISH).parse(exp.getStart_date());
                }catch (Exception e) {
                    try {
                        d = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).parse(exp.getStart_date());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                String show = sdf.format(d);
                mWorkPeriodFrom.setText(show);
            }

            if(exp.getEnd_date()!=null) {
                d = new Date();
                try {
                    d = new SimpleDateFormat("dd MMM yyyy",
                            Locale.ENGLISH).parse(exp.getEnd_date());
                } catch (Exception e) {
                    try {
                        d = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).parse(exp.getEnd_date());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                String show = sdf.format(d);
                mWorkPeriodTo.setText(show);
            }

            // Each stored code must lie within its array's length, since it is used directly as an
            // index. Counts are turned into text with +"", while nullable strings fall back to an
            // empty field.
            mJobType.setText(jobTypeList[exp.getType_of_jobs().intValue()]);
            mNationalityOfEmployer.setText(exp.getEmployer_nationality() == null? "":exp.getEmployer_nationality());
            mNoMaids.setText(exp.getNum_of_helpers()+"");
            mNoPeopleTakenCare.setText(exp.getNum_taken_care() == null? "" : ""+exp.getNum_taken_care());
            mNoBabies.setText(exp.getNum_of_babies()+"");
            mBabiesAge.setText(exp.getAge_of_babies() == null? "" : exp.getAge_of_babies());
            mNoElderly.setText(exp.getNum_of_elderly()+"");
            mElderlyAge.setText(exp.getAge_of_elderly() == null? "" : exp.getAge_of_elderly());
            mNoChildren.setText(exp.getNum_of_children()+"");
            mChildrenAge.setText(exp.getAge_of_children() == null? "" : exp.getAge_of_children());
            mJobDuties.setText(exp.getJob_duties() == null? "" : exp.getJob_duties());

            // Quit reason and reference letter may be null, which leaves the field empty and its
            // text colour unchanged. A stored value gets black text, the same colour the popups
            // apply after a choice.
            mQuitReason.setText(exp.getReason_to_quit() == null? "" : reasonList[exp.getReason_to_quit().intValue()]);
            mReferLetter.setText(exp.getHas_ref_letter() == null? "" : referLetterList[exp.getHas_ref_letter().intValue()]);
            if(exp.getReason_to_quit() != null){
                mQuitReason.setTextColor(getResources().getColor(R.color.black));
            }
            if(exp.getHas_ref_letter() != null){
                mReferLetter.setTextColor(getResources().getColor(R.color.black));
            }

            mJobDesc.setText(exp.getBrief_desc() == null? "": exp.getBrief_desc());
            mLoc.setText(exp.getCountry());
            mNumber.setText(""+position);
            // Only job type index 0 shows the for_domestic_helper_layout section. The job type
            // popup applies the same rule, and validateWorkExp and both tasks also handle type 0
            // separately.
            if(exp.getType_of_jobs().intValue()!=0){
                mForDomestic.setVisibility(View.GONE);
            }else {
                mForDomestic.setVisibility(View.VISIBLE);
            }
        }else {
            // Add mode: a fresh WorkExperience collects the picked values, and the type-specific
            // section stays hidden until index 0 is picked.
            isEdit = false;
            exp = new WorkExperience();
            mNumber.setText(""+position);
            mForDomestic.setVisibility(View.GONE);
        }

        // Opens the date picker preset to the date already shown, trying the short-month pattern
        // and then the full-month one. If the field is empty or parses with neither, the Calendar
        // stays at the current time.
        mWorkPeriodFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                Calendar c = Calendar.getInstance();
                String dateString = mWorkPeriodFrom.getText().toString();
                try {
                    Date date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(dateString);

                    c.setTime(date);
                } catch (ParseException e) {
                    try {
                        Date date = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).parse(dateString);
                        c.setTime(date);
                    } catch (ParseException e1) {
                    }
                }
                // The request code tells onDatePickedCallback which field the chosen date belongs
                // to.
                DatePickerFragment dialog = new DatePickerFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("calendar", c);
                bundle.putInt("code", REQUEST_START_TIME);
                dialog.setArguments(bundle);
                dialog.show(fm, "date");
            }
        });

        // Same as the start field, but tagged with REQUEST_END_TIME so the result lands in the end
        // date.
        mWorkPeriodTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                Calendar c = Calendar.getInstance();
                String dateString = mWorkPeriodTo.getText().toString();
                try {
                    Date date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(dateString);
                    c.setTime(date);
                } catch (ParseException e) {
                    try {
                        Date date = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).parse(dateString);
                        c.setTime(date);
                    } catch (ParseException e1) {
                    }
                }
                DatePickerFragment dialog = new DatePickerFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("code", REQUEST_END_TIME);
                bundle.putSerializable("calendar", c);
                dialog.setArguments(bundle);
                dialog.show(fm, "date");
            }
        });

        // Builds the choice list from the job type array and marks with the selected icon the item
        // whose text equals the current label.
        mJobType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown without its title area and filled through selectAdapter. A
                // choice is applied only in the list's item click listener below.
                final PopupDialog popupDialog = new PopupDialog(HelperWorkExpActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                String[] options = getResources().getStringArray(R.array.type_of_jobs_for_foreign_options);
                for (String s : options) {
                    if (s.equals(mJobType.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(s, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(s));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        // Here position is the list index and shadows the activity's position
                        // field. It is stored as the type code, so the array order defines the
                        // codes sent to the server, and index 0 also reveals the extra section.
                        String value = popupDialog.selectAdapter.getItem(position).getTitle();
                        mJobType.setText(value);
                        exp.setType_of_jobs(position);
                        if(position == 0){
                            mForDomestic.setVisibility(View.VISIBLE);
                        }else {
                            mForDomestic.setVisibility(View.GONE);
                        }
                        popupDialog.dismiss();
                    }
                });
                popupDialog.show();
            }
        });

        // The chosen nationality comes back through onActivityResult as the "nameString" extra.
        mNationalityOfEmployer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectLocation = new Intent(HelperWorkExpActivity.this, SelectNationalityActivity.class);
                startActivityForResult(selectLocation, REQUEST_NATIONALITY);
            }
        });

        // Works like the job type popup, but the index is saved as reason_to_quit and the label
        // turns black.
        mQuitReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupDialog popupDialog = new PopupDialog(HelperWorkExpActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                String[] options = getResources().getStringArray(R.array.quit_reason_options);

                for (String s : options) {
                    if (s.equals(mQuitReason.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(s, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(s));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        String value = popupDialog.selectAdapter.getItem(position).getTitle();
                        mQuitReason.setText(value);
                        mQuitReason.setTextColor(getResources().getColor(R.color.black));
                        exp.setReason_to_quit(position);
                        popupDialog.dismiss();
                    }
                });
                popupDialog.show();
            }
        });

        // Same pattern for the reference letter answer, saved as has_ref_letter.
        mReferLetter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupDialog popupDialog = new PopupDialog(HelperWorkExpActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                String[] options = getResources().getStringArray(R.array.has_ref_letter_options);

                for (String s : options) {
                    if (s.equals(mReferLetter.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(s, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(s));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        String value = popupDialog.selectAdapter.getItem(position).getTitle();
                        mReferLetter.setText(value);
                        mReferLetter.setTextColor(getResources().getColor(R.color.black));
                        exp.setHas_ref_letter(position);
                        popupDialog.dismiss();
                    }
                });
                popupDialog.show();
            }
        });

        // The chosen country returns under REQUEST_COUNTRY and fills both mLoc and exp.
        mLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectLocation = new Intent(HelperWorkExpActivity.this, SelectCountryActivity.class);
                startActivityForResult(selectLocation, REQUEST_COUNTRY);
            }
        });

        // Creating a task reads the EditTexts at once, on the main thread. The task then builds
        // and sends the request in the background.
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateWorkExp()) {
                    if (isEdit) {
                        new UpdateWorkExpTask().execute();
                    } else {
                        new AddWorkExpTask().execute();
                    }
                }
            }
        });
    }

    /**
     * Checks required fields in order and stops at the first empty one. It shows a toast made of
     * the "please fill in" text followed by the field name. Location, job type and both dates are
     * required in every case; for job type 0, people taken care of, quit reason and reference
     * letter are required too.
     */
    private boolean validateWorkExp() {
        if (mLoc.getText().toString().trim().isEmpty()) {
            String displayText = getString(R.string.please_fill_in) + getString(R.string.location);
            Toast.makeText(this, displayText, Toast.LENGTH_LONG).show();
            return false;
        }else if (mJobType.getText().toString().trim().isEmpty()) {
            String displayText = getString(R.string.please_fill_in) + getString(R.string.job_type);
            Toast.makeText(this, displayText, Toast.LENGTH_LONG).show();
            return false;
        }else if (mWorkPeriodFrom.getText().toString().trim().isEmpty()) {
            String displayText = getString(R.string.please_fill_in) + getString(R.string.working_period);
            Toast.makeText(this, displayText, Toast.LENGTH_LONG).show();
            return false;
        }else if (mWorkPeriodTo.getText().toString().trim().isEmpty()) {
            String displayText = getString(R.string.please_fill_in) + getString(R.string.working_period);
            Toast.makeText(this, displayText, Toast.LENGTH_LONG).show();
            return false;
        }else {
            // Reads the code from exp rather than the label. The job type text can only be
            // non-empty here if a type was loaded from the entry or set by the popup, which also
            // writes the code.
            if (exp.getType_of_jobs() == 0) {
                if (mNoPeopleTakenCare.getText().toString().trim().isEmpty()) {
                    String displayText = getString(R.string.please_fill_in) + getString(R.string.no_of_people_taken_care_of);
                    Toast.makeText(this, displayText, Toast.LENGTH_LONG).show();
                    return false;
                }else if (mQuitReason.getText().toString().trim().isEmpty()) {
                    String displayText = getString(R.string.please_fill_in) + getString(R.string.quit_reason);
                    Toast.makeText(this, displayText, Toast.LENGTH_LONG).show();
                    return false;
                }else if (mReferLetter.getText().toString().trim().isEmpty()) {
                    String displayText = getString(R.string.please_fill_in) + getString(R.string.any_reference_letter);
                    Toast.makeText(this, displayText, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK leaves the fields as they are. Both pickers report the
        // chosen name under "nameString", which is written to the view and to exp.
        if(resultCode == RESULT_OK){
            if(requestCode==REQUEST_COUNTRY){
                mLoc.setText(data.getStringExtra("nameString"));
                exp.setCountry(data.getStringExtra("nameString"));
            }else if(requestCode==REQUEST_NATIONALITY){
                mNationalityOfEmployer.setText(data.getStringExtra("nameString"));
                exp.setEmployer_nationality(data.getStringExtra("nameString"));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The help item opens the customer service dialog in its in-app message form; other items
        // go to the default handling.
        switch(id) {
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks before leaving through the toolbar up button, because edits not yet saved are dropped.
     * Yes goes through onBackPressed, No only closes the dialog, and returning true marks the up
     * navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.want_to_exit_without_save))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onBackPressed();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
        return true;
    }

    /**
     * The picker's result is parsed with the full-month pattern and then formatted with the
     * short-month pattern before it is shown and stored, so March becomes Mar. A result that does
     * not parse is only logged, and both the field and exp stay unchanged.
     */
    @Override
    public void onDatePickedCallback(int requestCode, String result) {
        if(requestCode == REQUEST_START_TIME){
            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
                String dateString = sdf.format(sdf2.parse(result));
                mWorkPeriodFrom.setText(dateString);
                exp.setStart_date(dateString);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }else if(requestCode == REQUEST_END_TIME){
            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
                String dateString = sdf.format(sdf2.parse(result));
                mWorkPeriodTo.setText(dateString);
                exp.setEnd_date(dateString);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the edited entry with PUT to the URL built from the profile id and the entry id.
     */
    class UpdateWorkExpTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Text values are copied in the constructor, which runs on the main thread when the save
         * button is tapped, because doInBackground runs off the main thread and must not touch
         * views.
         */
        private String maidsNum, takenCareNum, babiesNum, babiesAge, elderlyAge, noElderly, childrenAge, noChildren, jobDuties, jobDesc;

        public UpdateWorkExpTask(){
            maidsNum = mNoMaids.getText().toString().trim();
            takenCareNum = mNoPeopleTakenCare.getText().toString().trim();
            babiesNum = mNoBabies.getText().toString().trim();
            babiesAge = mBabiesAge.getText().toString().trim();
            elderlyAge = mElderlyAge.getText().toString().trim();
            noElderly = mNoElderly.getText().toString().trim();
            childrenAge = mChildrenAge.getText().toString().trim();
            noChildren = mNoChildren.getText().toString().trim();
            jobDuties = mJobDuties.getText().toString().trim();
            jobDesc = mJobDesc.getText().toString().trim();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                JSONObject work_exp = new JSONObject();
                // Type-specific fields go into the body only for job type 0; other types send just
                // the common fields below. Here an empty count is left out instead of being sent
                // as 0, except num_of_helpers, which defaults to 0. A non-numeric count makes
                // parseInt throw, and the catch turns that into a null result.
                if (exp.getType_of_jobs() == 0) {
                    work_exp.put("employer_nationality", exp.getEmployer_nationality());
                    work_exp.put("num_of_helpers", maidsNum.isEmpty() ? 0 : Integer.parseInt(maidsNum));
                    if(!takenCareNum.isEmpty()) {
                        Log.d(TAG, "====================="+takenCareNum);
                        work_exp.put("num_taken_care", Integer.parseInt(takenCareNum));
                    }
                    if(!babiesNum.isEmpty()) {
                        work_exp.put("num_of_babies", Integer.parseInt(babiesNum));
                    }
                    if(!noElderly.isEmpty()) {
                        work_exp.put("num_of_elderly", Integer.parseInt(noElderly));
                    }
                    if(!noChildren.isEmpty()) {
                        work_exp.put("num_of_children", Integer.parseInt(noChildren));
                    }
                    work_exp.put("age_of_babies", babiesAge);
                    work_exp.put("age_of_elderly", elderlyAge);
                    work_exp.put("age_of_children", childrenAge);
                    work_exp.put("job_duties", jobDuties);
                    work_exp.put("has_ref_letter", exp.getHas_ref_letter());
                    work_exp.put("reason_to_quit", exp.getReason_to_quit());
                }
                // Common fields for every type. The dates are the short-month strings set by
                // onDatePickedCallback or loaded in initUI.
                work_exp.put("country", exp.getCountry());
                work_exp.put("end_date", exp.getEnd_date());
                work_exp.put("start_date", exp.getStart_date());
                work_exp.put("type_of_jobs", exp.getType_of_jobs());
                work_exp.put("brief_desc", jobDesc);
                data.put("work_experience", work_exp);
                // The final body has the shape {"data": {"work_experience": {...}}}; unlike the
                // add request, it puts no token in the body.
                JSONObject sendManJSON = new JSONObject().put("data", data);

                String url = ApiUrls.getUpdateWorkExpURL(profile.getId(), exp.getId());

                // Any exception while building or sending the request lands in the catch below,
                // and the task then returns null.
                return HttpUtils.getJSONFromURL(HelperWorkExpActivity.this, url, sendManJSON, true, "PUT");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Checks the reply in this order: null for a failed request, then a non-empty "error"
         * string, then a "data" object holding the saved entry, then a "network_error" string. A
         * reply that matches none of these does nothing.
         */
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if(jsonObject!=null) {
                Log.d(TAG, jsonObject.toString());
            }

            if (jsonObject == null) {
                Toast.makeText(HelperWorkExpActivity.this, "Try again", Toast.LENGTH_LONG).show();
            } else if(!jsonObject.optString("error").isEmpty()){
                Toast.makeText(HelperWorkExpActivity.this, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
            }else if(jsonObject.optJSONObject("data") != null){
                Log.d("UpdateUserTask", "update user success");
                Gson gson = new Gson();
                // The server's copy replaces exp and then the list item at position - 1, and the
                // whole profile is serialized again to shared preferences under "profile".
                exp = gson.fromJson(jsonObject.optJSONObject("data").toString(),
                        WorkExperience.class);
                profile.getWork_experiences().set(position -1, exp);
                SharedPreferencesUtils.saveStringPref(HelperWorkExpActivity.this, "profile",
                        new Gson().toJson(profile));
                Log.d("SharedPreferences", "Updated User Information");
                initUI();
                finish();
            }else if(!jsonObject.optString("network_error").isEmpty()){
                Toast.makeText(HelperWorkExpActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates a new entry with POST to the add URL for the profile. On success, the returned entry
     * is appended to the profile's list.
     */
    class AddWorkExpTask extends AsyncTask<Void, Void, JSONObject> {

        private String maidsNum, takenCareNum, babiesNum, babiesAge, elderlyAge, noElderly, childrenAge, noChildren, jobDuties, jobDesc;

        /**
         * Snapshot of the text fields taken at tap time, as in UpdateWorkExpTask.
         */
        public AddWorkExpTask() {
            maidsNum = mNoMaids.getText().toString().trim();
            takenCareNum = mNoPeopleTakenCare.getText().toString().trim();
            babiesNum = mNoBabies.getText().toString().trim();
            babiesAge = mBabiesAge.getText().toString().trim();
            elderlyAge = mElderlyAge.getText().toString().trim();
            noElderly = mNoElderly.getText().toString().trim();
            childrenAge = mChildrenAge.getText().toString().trim();
            noChildren = mNoChildren.getText().toString().trim();
            jobDuties = mJobDuties.getText().toString().trim();
            jobDesc = mJobDesc.getText().toString().trim();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                JSONObject work_exp = new JSONObject();
                // Unlike the update request, every count is always sent for job type 0, and an
                // empty field becomes 0.
                if (exp.getType_of_jobs() == 0) {
                    work_exp.put("employer_nationality", exp.getEmployer_nationality());
                    work_exp.put("num_of_helpers", maidsNum.isEmpty() ? 0 : Integer.parseInt(maidsNum));
                    work_exp.put("num_taken_care", takenCareNum.isEmpty() ? 0 : Integer.parseInt(takenCareNum));
                    work_exp.put("num_of_babies", babiesNum.isEmpty() ? 0: Integer.parseInt(babiesNum));
                    work_exp.put("age_of_babies", babiesAge);
                    work_exp.put("age_of_elderly", elderlyAge);
                    work_exp.put("num_of_elderly", noElderly.isEmpty() ? 0 : Integer.parseInt(noElderly));
                    work_exp.put("age_of_children", childrenAge);
                    work_exp.put("num_of_children", noChildren.isEmpty() ? 0 : Integer.parseInt(noChildren));
                    work_exp.put("job_duties", jobDuties);
                    work_exp.put("has_ref_letter", exp.getHas_ref_letter());
                    work_exp.put("reason_to_quit", exp.getReason_to_quit());
                }
                work_exp.put("country", exp.getCountry());
                work_exp.put("end_date", exp.getEnd_date());
                work_exp.put("start_date", exp.getStart_date());
                work_exp.put("type_of_jobs", exp.getType_of_jobs());
                work_exp.put("brief_desc", jobDesc);
                data.put("work_experience", work_exp);
                // The user's token is sent inside data, next to work_experience.
                data.put("token", user.getToken());

                // Log only the work experience so the user token stays out of the log
                Log.d(TAG, work_exp.toString());

                JSONObject sendManJSON = new JSONObject().put("data", data);

                String url = ApiUrls.getAddWorkExpURL(profile.getId());

                return HttpUtils.getJSONFromURL(HelperWorkExpActivity.this, url, sendManJSON, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            Log.d("UpdateUserTask", "on post execute");
            if(jsonObject!=null) {
                Log.d(TAG, jsonObject.toString());
            }

            // Error handling differs from the update task: an "errors" object, not an "error"
            // string, marks a rejected request. A reply with none of errors, data or network_error
            // leaves the screen open with no message.
            if (jsonObject == null) {
                Toast.makeText(HelperWorkExpActivity.this, "Please try again", Toast.LENGTH_LONG).show();
            } else {
                if (jsonObject.optJSONObject("errors") != null) {
                    Toast.makeText(HelperWorkExpActivity.this, "Error", Toast.LENGTH_LONG).show();
                } else if(jsonObject.optJSONObject("data") != null){
                    Log.d("UpdateUserTask", "update user success");
                    Gson gson = new Gson();
                    exp = gson.fromJson(jsonObject.optJSONObject("data").toString(),
                            WorkExperience.class);
                    // Appended rather than set in place, since the entry is new. The profile is
                    // then saved under "profile" before the screen finishes.
                    profile.getWork_experiences().add(exp);
                    SharedPreferencesUtils.saveStringPref(HelperWorkExpActivity.this, "profile",
                            new Gson().toJson(profile));
                    Log.d("SharedPreferences", "Updated User Information");
                    finish();
                }else if(!jsonObject.optString("network_error").isEmpty()){
                    Toast.makeText(HelperWorkExpActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
