/*
 * Collects employer search filters on one screen and opens the results screen with them. onCreate
 * sets up the toolbar and calls initUI, which links each card to a picker. Job type uses an inline
 * popup; countries, nationality, contract status and skills use activities started for a result;
 * the availability date comes from a date picker fragment through onDatePickedCallback.
 * onActivityResult and the callback write the picked values into TextViews and skillsString, and
 * searchNow reads those same views back. So the text on screen is the state shared between the
 * pickers and the search.
 */
package com.oblenix.oblenix.activity.for_employer;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.MultiSelectContractStatusActivity;
import com.oblenix.oblenix.activity.MultiSelectCountryActivity;
import com.oblenix.oblenix.activity.UpdateChipsActivity;
import com.oblenix.oblenix.callback.DatePickCallback;
import com.oblenix.oblenix.fragment.DatePickerFragment;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;

import fisk.chipcloud.ChipCloud;
import fisk.chipcloud.ChipCloudConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.florescu.android.rangeseekbar.RangeSeekBar;

/**
 * Implements DatePickCallback so the DatePickerFragment shown from the availability card can
 * report its chosen date back to this activity.
 */
public class EmployerSuperSearchActivity extends AppCompatActivity implements DatePickCallback {

    private static final String TAG = EmployerSuperSearchActivity.class.getSimpleName();

    /**
     * Request codes that tell results apart in onActivityResult. REQUEST_EMPLOYMENT_AVAILABLE is
     * not used with startActivityForResult; it is put in the date picker's arguments as "code" and
     * checked again in onDatePickedCallback. REQUEST_JOB_TYPE is not referenced in the shown code.
     */
    private static final int REQUEST_JOB_TYPE = 1;
    private static final int REQUEST_COUNTRY = 2;
    private static final int REQUEST_CONTRACT_STATUS = 3;
    private static final int REQUEST_EMPLOYMENT_AVAILABLE = 4;
    private static final int REQUEST_NAIONALITY = 5;
    private static final int REQUEST_SKILLS = 6;

    /**
     * Position of the row last tapped in the job type popup, sent as "type_of_jobs". It stays 0
     * until the user picks something, even while mJobType shows no text.
     */
    private int jobTypeSelected = 0;

    String[] jobTypes;

    private CardView btnJobType, btnCountryOrRegion, btnContractStatus, btnEmploymentAvailableIn, btnNationality, btnSkills;
    /**
     * mStatusId holds the contract status ids from the picker, and searchNow sends them as
     * "contract_status". mContractStatus only shows the matching names.
     */
    private TextView mJobType, mCountryOrRegion, mContractStatus, mEmploymentAvailableIn, mStatusId, mNationality, mSkills;
    private Button btnSearch;

    private EditText searchText;
    private ImageView btnClearText;

    private RangeSeekBar ageBar;

    private ChipCloudConfig config;
    private ChipCloud skillsCloud;
    private FlexboxLayout flexboxLayout;
    private List<String> skillTags;

    /**
     * Skill tags joined with ";". The UpdateChipsActivity result replaces this value, and it is
     * both handed back to that activity and sent with the search.
     */
    private String skillsString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employer_super_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.title)).setText(R.string.super_search);
        ((TextView) toolbar.findViewById(R.id.rightAction)).setText(R.string.search);
        ((TextView) toolbar.findViewById(R.id.rightAction)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchNow();
            }
        });

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        jobTypes = getResources().getStringArray(R.array.type_of_jobs_for_foreign_options);

        // Must be set before initUI runs, because initUI splits this string right away; a null
        // here would throw there.
        skillsString = "";

        initUI();

    }

    private void initUI() {

        searchText = findViewById(R.id.search_text);
        btnClearText = findViewById(R.id.btn_clear_text);
        btnJobType = findViewById(R.id.btn_job_type);
        btnCountryOrRegion = findViewById(R.id.btn_country_or_region);
        btnContractStatus = findViewById(R.id.btn_contract_status);
        btnEmploymentAvailableIn = findViewById(R.id.btn_employement_available_in);
        btnNationality = findViewById(R.id.btn_nationality);
        btnSkills = findViewById(R.id.btn_skills);
        mJobType = findViewById(R.id.job_type);
        mCountryOrRegion = findViewById(R.id.country_or_region);
        mContractStatus = findViewById(R.id.contract_status);
        mEmploymentAvailableIn = findViewById(R.id.employement_available_in);
        mNationality = findViewById(R.id.nationality);
        btnSearch = findViewById(R.id.btn_search);
        mStatusId = findViewById(R.id.status_id);
        mSkills = findViewById(R.id.skills);
        ageBar = findViewById(R.id.age_bar);
        // The upper age handle starts at 50, and searchNow sends it as "age_end" unless the user
        // moves it.
        ageBar.setSelectedMaxValue(50);

        flexboxLayout = findViewById(R.id.skills_flex_layout);

        // init chipcloud
        config = new ChipCloudConfig()
                .selectMode(ChipCloud.SelectMode.none)
                .uncheckedChipColor(getResources().getColor(R.color.darkThemeColor))
                .uncheckedTextColor(getResources().getColor(R.color.colorPrimary))
                .useInsetPadding(true);
        skillsCloud = new ChipCloud(this, flexboxLayout, config);


        btnClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchText.setText("");
            }
        });

        btnJobType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Show popup for job type selection
                final PopupDialog popupDialog = new PopupDialog(EmployerSuperSearchActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);

                for (String jobType : jobTypes) {
                    if (jobType.equals(mJobType.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(jobType, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(jobType));
                    }
                }

                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The tapped row's title becomes the visible value, and its position is
                        // what the search actually sends.
                        String value = popupDialog.selectAdapter.getItem(i).getTitle();
                        mJobType.setText(value);
                        jobTypeSelected = i;
                        popupDialog.dismiss();
                    }
                });
                popupDialog.show();
            }
        });

        btnNationality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent selectRegion = new Intent(EmployerSuperSearchActivity.this, MultiSelectCountryActivity.class);
                // The current comma-free text is passed as "selected" so the picker can start with
                // it. The "nationality" flag marks this use of the same country picker, and the
                // separate request code routes the result to mNationality instead of
                // mCountryOrRegion.
                selectRegion.putExtra("selected", mNationality.getText().toString().trim());
                selectRegion.putExtra("nationality", true);
                startActivityForResult(selectRegion, REQUEST_NAIONALITY);
            }
        });

        btnCountryOrRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent selectRegion = new Intent(EmployerSuperSearchActivity.this, MultiSelectCountryActivity.class);
                selectRegion.putExtra("selected", mCountryOrRegion.getText().toString().trim());
                startActivityForResult(selectRegion, REQUEST_COUNTRY);
            }
        });

        btnContractStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent selectRegion = new Intent(EmployerSuperSearchActivity.this, MultiSelectContractStatusActivity.class);
                selectRegion.putExtra("selected", mContractStatus.getText().toString().trim());
                startActivityForResult(selectRegion, REQUEST_CONTRACT_STATUS);
            }
        });

        btnEmploymentAvailableIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The calendar defaults to now. If the shown text does not match "dd MMMM yyyy",
                // for example while still empty, parse throws, the exception is ignored and the
                // picker opens on today.
                Calendar c = Calendar.getInstance();
                try {
                    Date d = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).parse(mEmploymentAvailableIn.getText().toString());
                    c.setTime(d);

                } catch (ParseException e) {

                }

                FragmentManager fm = getFragmentManager();
                DatePickerFragment dialog = new DatePickerFragment();
                Bundle bundle = new Bundle();
                // The code travels with the fragment and comes back in onDatePickedCallback, which
                // uses it to decide which field to fill.
                bundle.putInt("code", REQUEST_EMPLOYMENT_AVAILABLE);
                bundle.putSerializable("calendar", c);
                dialog.setArguments(bundle);
                dialog.show(fm, "date");
            }
        });

        btnSkills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EmployerSuperSearchActivity.this, UpdateChipsActivity.class);
                intent.putExtra("key", getString(R.string.skill_tags));
                intent.putExtra("value", skillsString);
                intent.putExtra("type", UpdateChipsActivity.SKILL);
                intent.putExtra("isSearch", true);
                startActivityForResult(intent, REQUEST_SKILLS);
            }
        });

        // On first run skillsString is empty, so split gives a list with one empty string and one
        // blank chip is added. The layout stays hidden because the check below uses the string
        // length, not the list size.
        skillTags = new ArrayList<>(Arrays.asList(skillsString.split(";")));
        skillsCloud.addChips(skillTags);

        if (skillsString.length() > 0) {
            mSkills.setVisibility(View.GONE);
            flexboxLayout.setVisibility(View.VISIBLE);
        } else {
            mSkills.setVisibility(View.VISIBLE);
            flexboxLayout.setVisibility(View.GONE);
        }

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchNow();
            }
        });

    }

    private void searchNow() {
        Intent intent = new Intent(EmployerSuperSearchActivity.this, EmployerSuperSearchResultActivity.class);
        // Any non-blank text in the search field takes priority: only "employerID" is sent and
        // none of the filters are added.
        if (!searchText.getText().toString().trim().isEmpty()) {
            intent.putExtra("employerID", searchText.getText().toString().trim());
        } else {

            intent.putExtra("type_of_jobs", jobTypeSelected);
            intent.putExtra("current_location", mCountryOrRegion.getText().toString().trim());
            intent.putExtra("contract_status", mStatusId.getText().toString().trim());
            intent.putExtra("nationality", mNationality.getText().toString().trim());
            intent.putExtra("skills", skillsString);
            // Forwards the "location" extra this activity was started with; it is null if the
            // caller gave none.
            intent.putExtra("location", getIntent().getStringExtra("location"));

            // Reformats the shown date from "dd MMMM yyyy" to "MMMM yyyy", dropping the day. If
            // the text does not parse, timeStamp stays null and the extra carries null.
            Calendar c = Calendar.getInstance();
            String timeStamp = null;
            try {
                Date d = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).parse(mEmploymentAvailableIn.getText().toString());
                c.setTime(d);

                SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
                timeStamp = sdf.format(c.getTime());
            } catch (ParseException e) {
            }

            intent.putExtra("employment_start_month", timeStamp);

            Calendar c2 = Calendar.getInstance();
            // The current time in epoch milliseconds, sent as a decimal string.
            String cur = "" + c2.getTimeInMillis();
            intent.putExtra("last_online_date_time", cur);

            intent.putExtra("age_start", ageBar.getSelectedMinValue());
            intent.putExtra("age_end", ageBar.getSelectedMaxValue());

            Log.d(TAG, "min: " + ageBar.getSelectedMinValue());
            Log.d(TAG, "max: " + ageBar.getSelectedMaxValue());

        }
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers are ignored, so the fields keep their previous values.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_COUNTRY:
                    String[] countryList = data.getExtras().getStringArray("selectedItems");
                    if (countryList != null) {
                        String countryString = "";
                        for (int i = 0; i < countryList.length; i++) {
                            countryString += countryList[i] + "; ";
                        }
                        // Every item is followed by "; ", and each replaceFirst(".$", "") removes
                        // the last character: first the space, then the semicolon. For example
                        // ["A","B"] becomes "A; B; ", then "A; B;", then "A; B". An empty array
                        // gives "", which clears the field.
                        countryString = countryString.replaceFirst(".$", "").replaceFirst(".$", "");
                        mCountryOrRegion.setText(countryString);
                    }
                    break;

                case REQUEST_NAIONALITY:
                    String[] nationalityList = data.getExtras().getStringArray("selectedItems");
                    if (nationalityList != null) {
                        String nationalityString = "";
                        for (int i = 0; i < nationalityList.length; i++) {
                            nationalityString += nationalityList[i] + "; ";
                        }
                        nationalityString = nationalityString.replaceFirst(".$", "").replaceFirst(".$", "");
                        mNationality.setText(nationalityString);
                    }
                    break;

                case REQUEST_CONTRACT_STATUS:
                    Bundle bundle2 = data.getExtras();
                    String[] contractStatusList = bundle2.getStringArray("selectedItems");
                    // Ids are read by the same index as the names, so this array must be at least
                    // as long as contractStatusList.
                    String[] contractStatusIdList = bundle2.getStringArray("selectedId");
                    if (contractStatusList != null) {
                        String contractStatusString = "";
                        String contractStatus = "";
                        for (int i = 0; i < contractStatusList.length; i++) {
                            contractStatusString += contractStatusList[i] + "; ";
                            contractStatus += contractStatusIdList[i] + "; ";
                        }
                        // Both joined strings are trimmed the same way as the country list: the
                        // final "; " is removed one character at a time.
                        contractStatusString = contractStatusString.replaceFirst(".$", "").replaceFirst(".$", "");
                        contractStatus = contractStatus.replaceFirst(".$", "").replaceFirst(".$", "");
                        mContractStatus.setText(contractStatusString);
                        mStatusId.setText(contractStatus);
                    }
                    break;
                case REQUEST_SKILLS:
                    // Old chip views are removed first; otherwise addChips would append the new
                    // tags after the old ones.
                    flexboxLayout.removeAllViews();
                    // The returned "data" extra becomes the new skills value used by later
                    // searches and by the next skills edit. It is split right away, so a missing
                    // extra would fail there.
                    skillsString = data.getStringExtra("data");
                    // Splitting an empty result gives a one-element list containing "", so the
                    // visibility check below is based on the string length rather than the list
                    // size. The chips are rebuilt from scratch because the old views were removed
                    // above.
                    skillTags = new ArrayList<>(Arrays.asList(skillsString.split(";")));
                    skillsCloud.addChips(skillTags);

                    // The placeholder text and the chip layout are swapped the same way as in
                    // initUI, so an empty result shows the placeholder again.
                    if (skillsString.length() > 0) {
                        mSkills.setVisibility(View.GONE);
                        flexboxLayout.setVisibility(View.VISIBLE);
                    } else {
                        mSkills.setVisibility(View.VISIBLE);
                        flexboxLayout.setVisibility(View.GONE);
                    }
                    break;

            }
        }
    }

    @Override
    public void onDatePickedCallback(int requestCode, String result) {
        // Only the availability request is handled. The text is stored unchanged and later parsed
        // with "dd MMMM yyyy", so a result in any other format is dropped from the search.
        if (requestCode == REQUEST_EMPLOYMENT_AVAILABLE) {
            mEmploymentAvailableIn.setText(result);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The screen is left before the keyboard is hidden; the window token of searchText is used
        // so the keyboard it raised is closed.
        onBackPressed();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        return super.onSupportNavigateUp();
    }
}
