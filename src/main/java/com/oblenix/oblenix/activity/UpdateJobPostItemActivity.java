/*
 * Lets the user create or edit one foreign-helper job post: it shows the post's fields, collects
 * edits through pick-list popups, a date picker and child screens, then sends the post to the
 * server. onCreate loads the option arrays, binds views through findViews and findViewsForForeign,
 * then fills them through initUIForForeign and initUI; the post object, `mJobPost`, is the shared
 * state that every handler writes into. Saving goes through validJobPost and then either
 * CreateJobPostTask (POST) or UpdateJobPostTask (PUT), chosen by `isCreateJob`. Back navigation
 * also saves when the post passes validation.
 */
package com.oblenix.oblenix.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_foreign.ViewForeignJobItemActivity;
import com.oblenix.oblenix.callback.DatePickCallback;
import com.oblenix.oblenix.fragment.DatePickerFragment;
import com.oblenix.oblenix.model.ForeignJobPost;
import com.oblenix.oblenix.model.JobPost;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import fisk.chipcloud.ChipCloud;
import fisk.chipcloud.ChipCloudConfig;
import fisk.chipcloud.ChipListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Screen that edits a single ForeignJobPost and receives the chosen employment start date through
 * DatePickCallback.
 */
public class UpdateJobPostItemActivity extends AppCompatActivity implements DatePickCallback {

    private static final String TAG = UpdateJobPostItemActivity.class.getSimpleName();
    public static final int FOR_FOREIGN = 1;

    /**
     * Request codes passed to startActivityForResult or to the date picker; onActivityResult and
     * onDatePickedCallback switch on them to decide which field a returned value fills.
     */
    private static final int REQUEST_JOB_TITLE = 1;

    private static final int REQUEST_COUNTRY = 10;
    private static final int REQUEST_SALARY = 11;
    private static final int REQUEST_HOUSE_SIZE = 12;
    private static final int REQUEST_MORE_INFO = 3;
    private static final int REQUEST_EMPLOYMENT_START_DATE = 7;
    private static final int REQUEST_SKILLS = 5;
    /**
     * Option labels loaded from string-array resources. The post stores a chosen option as its
     * index into the matching array, so array order must stay in step with the integers the server
     * holds.
     */
    private String[] contractStatusOptions;
    private String[] jobCapacityOptions;
    private String[] livingConditionOptions;
    private String[] holidayOptions;
    private String[] houseSizeOptions;
    private String[] houseUnitOptions;
    private String[] jobTypes;

    private CircleImageView mAvatar;
    private TextView mUserID;
    private EditText mJobTitle;
    private TextView mMoreInfo;
    private TextView needHelp;
    private SwitchCompat mIsPublish;
    /**
     * True until an existing post arrives in the "job_post" extra. It picks POST versus PUT and
     * whether the save or the edit menu item is shown.
     */
    private boolean isCreateJob = true;
    /**
     * Holder for the foreign-post widgets. It is created in findViews and filled in
     * findViewsForForeign.
     */
    private ForeignViewHolder mForeignField;
    private User myUser;
    /**
     * The post being edited. UI handlers write into it as the user changes fields, and the save
     * tasks serialise it whole with Gson.
     */
    private JobPost mJobPost;
    /**
     * Shared by both save tasks; each onPreExecute replaces it with a new dialog and onPostExecute
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    private TextView btnSelectCurrency;
    private String[] currencyTypes;
    private EditText salaryInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_job_post_item);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(getIntent().getStringExtra("title"));

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        // Wires the page so that touching outside an input hides the soft keyboard.
        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), UpdateJobPostItemActivity.this);
        // Init variables
        contractStatusOptions = getResources().getStringArray(R.array.contract_status_options);
        jobCapacityOptions = getResources().getStringArray(R.array.job_capacity_options);
        livingConditionOptions = getResources().getStringArray(R.array.living_room_condition_options);
        holidayOptions = getResources().getStringArray(R.array.holidays_options);
        houseSizeOptions = getResources().getStringArray(R.array.size_of_house_options);
        houseUnitOptions = getResources().getStringArray(R.array.size_of_house_unit_options);

        // Init widgets
        findViews();

        needHelp = (TextView) findViewById(R.id.need_help);
        needHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showCustomerServiceDialog(UpdateJobPostItemActivity.this, Utils.CustomerServiceType.InAppMessage);
            }
        });
        // The stored user supplies the username and avatar for the header, and the token that the
        // save tasks send.
        myUser = SharedPreferencesUtils.getUserFromSharedPreference(this);

        getIntent().getIntExtra("type", 0);
        currencyTypes = getResources().getStringArray(R.array.currency_options);
        btnSelectCurrency = (TextView) findViewById(R.id.btn_select_currency);
        salaryInput = (EditText) findViewById(R.id.salary_input);

        // An incoming post means edit mode; without one a blank ForeignJobPost is used and the
        // screen stays in create mode. This must run before findViewsForForeign, because the popup
        // handlers there capture this object.
        mJobPost = (ForeignJobPost) getIntent().getSerializableExtra("job_post");
        if (mJobPost == null) {
            mJobPost = new ForeignJobPost();
        } else {
            isCreateJob = false;
        }
        // Order matters here: findViews created mForeignField, findViewsForForeign fills it and
        // loads jobTypes, and only then can initUIForForeign index into jobTypes and read the
        // holder's views. btnSelectCurrency and salaryInput are already bound above.
        findViewsForForeign();
        initUIForForeign();

        // Populate/display data
        initUI();
    }

    /**
     * Returns true only when title, description and, for foreign posts, skill tags are all
     * non-empty. As a side effect it copies the trimmed title from the text box into the post, so
     * every save path picks up the latest title. With doNotShowAlert false, a failure lists each
     * missing field in a dialog.
     */
    private boolean validJobPost(boolean doNotShowAlert) {

        boolean positive = true;

        StringBuilder message = new StringBuilder();
        message.append(getString(R.string.fill_in_require_field));

        // validate title
        mJobPost.setTitle(mJobTitle.getText().toString().trim());
        // The message begins with the resource prompt, and each missing field adds a "- name"
        // line. For example, an empty title and empty tags give two lines under the prompt.
        if (mJobPost.getTitle() == null || mJobPost.getTitle().isEmpty()) {
            message.append("- " + getString(R.string.job_title) + "\n");
            positive = false;
        }
        // validate job_description
        if (mJobPost.getJob_description() == null || mJobPost.getJob_description().isEmpty()) {
            message.append("- " + getString(R.string.tell_us_more) + "\n");
            positive = false;
        }
        // Skill tags count as missing only when they are exactly the empty string.
        if (mJobPost instanceof ForeignJobPost &&
                ((ForeignJobPost) mJobPost).getSkill_tags().equals("")) {
            message.append("- " + getString(R.string.skill_tags) + "\n");
            positive = false;
        }
        // Back navigation passes true, so a silent false there leads to the close-without-saving
        // prompt instead of this alert.
        if (!positive && !doNotShowAlert) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.publishing_failed));
            builder.setMessage(message.toString());
            builder.setNeutralButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        return positive;
    }

    /**
     * Binds the currency picker and the header, and applies the create-versus-edit state to the
     * title, description and publish switch.
     */
    private void initUI() {
        btnSelectCurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a fresh popup on each tap from currencyTypes and marks with a tick the
                // entry equal to the button's current text. The picked text becomes the button
                // label only; it is copied into the post when a save menu item is pressed.
                final PopupDialog popupDialog = new PopupDialog(UpdateJobPostItemActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                for (String type : currencyTypes) {
                    if (type.equals(btnSelectCurrency.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(type, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(type));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String selected = popupDialog.selectAdapter.getItem(position).getTitle();
                        btnSelectCurrency.setText(selected);
                        btnSelectCurrency.setTextColor(getResources().getColor(R.color.black));
                        popupDialog.dismiss();
                    }
                });
                popupDialog.show();
            }
        });

        // Header shows the stored username with an "@" prefix.
        mUserID.setText("@" + myUser.getUsername());

        // A null avatar is replaced with the string "null" so Picasso is always given a non-null
        // path. When that load fails the error drawable shows the default avatar. The image is
        // resized to a quarter of the screen width on each side, then centre-cropped.
        String avatar = myUser.getAvatar() == null ? "null" : myUser.getAvatar();
        Picasso.with(this).load(avatar)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar).resize(Utils.getScreenWidth() / 4, Utils.getScreenWidth() / 4)
                .centerCrop()
                .into(mAvatar);

        // If it is edit mode
        if (!isCreateJob) {
            // Edit mode copies the stored title and description into the views and places the
            // cursor after the title's last character.
            mJobTitle.setText(mJobPost.getTitle());
            mJobTitle.setSelection(mJobTitle.getText().length());
            mMoreInfo.setText(mJobPost.getJob_description());
            // The switch reflects is_published, where 1 means published. setChecked fires the
            // listener from findViews, which writes the same value back.
            mIsPublish.setChecked(mJobPost.getIs_published() == 1 ? true : false);
        } else {
            // New posts default to published. The explicit setter keeps the model at 1 even if
            // setChecked does not change the switch state and so fires no listener.
            mIsPublish.setChecked(true);
            mJobPost.setIs_published(1);
        }
    }

    /**
     * Shows the foreign-only input block and fills it from the post. Integer fields are turned
     * into labels by indexing the option arrays, so each stored value must be a valid index into
     * its array.
     */
    private void initUIForForeign() {

        ForeignJobPost foreignJobPost = (ForeignJobPost) mJobPost;
        findViewById(R.id.input_field_for_foreign).setVisibility(View.VISIBLE);
        // In create mode the initial values are drawn in grey. Each picker handler switches its
        // text to black once the user makes a choice.
        if (isCreateJob) {
            mForeignField.mCountry.setTextColor(getResources().getColor(R.color.warm_grey));
            mForeignField.mJobType.setTextColor(getResources().getColor(R.color.warm_grey));
            mForeignField.mJobCapacity.setTextColor(getResources().getColor(R.color.warm_grey));
            mForeignField.mEmploymentStartDate.setTextColor(getResources().getColor(R.color.warm_grey));
            mForeignField.mHoliday.setTextColor(getResources().getColor(R.color.warm_grey));
            mForeignField.mLivingCondition.setTextColor(getResources().getColor(R.color.warm_grey));
            mForeignField.mHouseSize.setTextColor(getResources().getColor(R.color.warm_grey));
            btnSelectCurrency.setTextColor(getResources().getColor(R.color.warm_grey));
        }
        mForeignField.mCountry.setText(foreignJobPost.getCountry());
        // Type of job, capacity, holiday, living condition and house size are stored as positions.
        // For example, a capacity of 2 shows jobCapacityOptions[2].
        mForeignField.mJobType.setText(jobTypes[foreignJobPost.getType_of_jobs()]);
        mForeignField.mJobCapacity.setText(jobCapacityOptions[foreignJobPost.getJob_capacity()]);

        mForeignField.mEmploymentStartDate.setText(foreignJobPost.getEmployment_start_date());
        mForeignField.mHoliday.setText(holidayOptions[foreignJobPost.getHoliday()]);
        mForeignField.mLivingCondition.setText(livingConditionOptions[foreignJobPost.getLiving_condition()]);
        mForeignField.mHouseSize.setText(houseSizeOptions[foreignJobPost.getSize_of_house()]);
        // A post with no currency is given "HKD" here before it is displayed, so saving without
        // touching the picker sends HKD.
        if (foreignJobPost.getCurrency() == null) {
            foreignJobPost.setCurrency("HKD");
        }
        btnSelectCurrency.setText(foreignJobPost.getCurrency());
        salaryInput.setText(foreignJobPost.getExpected_salary());

        // Checked and unchecked chips are given the same colours, so tapping a chip does not
        // change its look.
        ChipCloudConfig config = new ChipCloudConfig()
                .uncheckedChipColor(getResources().getColor(R.color.darkThemeColor))
                .uncheckedTextColor(getResources().getColor(R.color.colorPrimary))
                .useInsetPadding(true)
                .checkedChipColor(getResources().getColor(R.color.darkThemeColor))
                .checkedTextColor(getResources().getColor(R.color.colorPrimary));

        mForeignField.chipCloud = new ChipCloud(this, mForeignField.mSkills, config);
        // Tapping any chip, whichever index or state is reported, opens the chip editor with the
        // current semicolon-joined tags. The result comes back under REQUEST_SKILLS.
        mForeignField.chipCloud.setListener(new ChipListener() {
            @Override
            public void chipCheckedChange(int i, boolean b, boolean b1) {
                Intent intent = new Intent(UpdateJobPostItemActivity.this, UpdateChipsActivity.class);
                intent.putExtra("key", getString(R.string.select_skill_tags));
                intent.putExtra("value", ((ForeignJobPost) mJobPost).getSkill_tags());
                intent.putExtra("type", UpdateChipsActivity.SKILL);
                startActivityForResult(intent, REQUEST_SKILLS);
            }
        });
        // Chips are cleared before adding, so calling this again does not duplicate them. Tags are
        // stored as one string split on ";"; for example "cooking;cleaning" yields two chips. An
        // empty string shows the placeholder instead.
        mForeignField.mSkills.removeAllViews();
        if (!foreignJobPost.getSkill_tags().equals("")) {
            mForeignField.skillList = Arrays.asList(foreignJobPost.getSkill_tags().split(";"));
            mForeignField.mSkillsPlaceholder.setVisibility(View.GONE);
            mForeignField.chipCloud.addChips(mForeignField.skillList);

        } else {
            mForeignField.mSkillsPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the date text from DatePickerFragment, keyed by the code put in its arguments. Only
     * the employment start date is handled; the text is stored in the post exactly as the picker
     * formats it.
     */
    @Override
    public void onDatePickedCallback(int code, String date) {
        switch (code) {
            case REQUEST_EMPLOYMENT_START_DATE:
                mForeignField.mEmploymentStartDate.setText(date);
                mForeignField.mEmploymentStartDate.setTextColor(getResources().getColor(R.color.black));
                ((ForeignJobPost) mJobPost).setEmployment_start_date(date);
                break;
            default:
                break;

        }

    }

    /**
     * Preview is always hidden. Create mode shows the save item and edit mode shows the edit item,
     * so only one save action is visible at a time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_job_post_item, menu);
        MenuItem preview = menu.findItem(R.id.action_preview);
        preview.setVisible(false);
        MenuItem save = menu.findItem(R.id.action_save);
        MenuItem edit = menu.findItem(R.id.action_edit);
        if (isCreateJob) {
            save.setVisible(true);
            edit.setVisible(false);
        } else {
            save.setVisible(false);
            edit.setVisible(true);
        }


        return true;
    }

    /**
     * Both the edit and save items perform the same steps. The salary text and currency label
     * exist only in the views until this point, so they are copied into the post before validation
     * and upload.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                ((ForeignJobPost) mJobPost).setExpected_salary(salaryInput.getText().toString());
                ((ForeignJobPost) mJobPost).setCurrency(btnSelectCurrency.getText().toString());
                // isCreateJob, not which item was pressed, decides between POST and PUT. On
                // success the task finishes the activity with RESULT_OK.
                if (validJobPost(false)) {
                    if (isCreateJob) {
                        new CreateJobPostTask(mIsPublish.isChecked()).execute();

                    } else {
                        new UpdateJobPostTask().execute();
                    }
                }
                break;
            case R.id.action_save:
                ((ForeignJobPost) mJobPost).setExpected_salary(salaryInput.getText().toString());
                ((ForeignJobPost) mJobPost).setCurrency(btnSelectCurrency.getText().toString());
                if (validJobPost(false)) {
                    if (isCreateJob) {
                        new CreateJobPostTask(mIsPublish.isChecked()).execute();

                    } else {
                        new UpdateJobPostTask().execute();
                    }
                }
                break;
            // Preview attaches the current user to the post so the viewer can show the author, and
            // flags the launch with "preview".
            case R.id.action_preview:
                Intent intent = new Intent(this, ViewForeignJobItemActivity.class);
                mJobPost.setUser(myUser);
                intent.putExtra("preview", true);
                intent.putExtra("job_post", mJobPost);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The toolbar up arrow follows the same save-or-confirm path as the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Back never discards silently. A complete post is uploaded, and the activity closes only when
     * the upload returns data. An incomplete one brings up a dialog where "close" finishes without
     * saving and "cancel" stays on the screen.
     */
    @Override
    public void onBackPressed() {
        // save a complete post, otherwise ask before closing without saving
        if (validJobPost(true)) {
            // The publish flag comes from the switch at the moment back is pressed. Salary and
            // currency are copied from the views, as the save menu items do.
            ((ForeignJobPost) mJobPost).setExpected_salary(salaryInput.getText().toString());
            ((ForeignJobPost) mJobPost).setCurrency(btnSelectCurrency.getText().toString());
            if (isCreateJob) {
                new CreateJobPostTask(mIsPublish.isChecked()).execute();
            } else
                new UpdateJobPostTask().execute();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.close_without_saving))
                    .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Results are used only when RESULT_OK. Each case writes the returned value into both the view
     * and the post, so what is shown and what is saved stay in step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_JOB_TITLE:
                    String jobTitle = data.getStringExtra("value");
                    mJobTitle.setText(jobTitle);
                    mJobTitle.setSelection(mJobTitle.getText().length());
                    mJobPost.setTitle(jobTitle);
                    break;
                case REQUEST_MORE_INFO:
                    String moreInfo = data.getStringExtra("value");
                    mMoreInfo.setText(moreInfo);
                    mJobPost.setJob_description(moreInfo);
                    break;
                // The chip editor returns its semicolon-joined tags under "data". The post is
                // updated first, then the chips are rebuilt from scratch.
                case REQUEST_SKILLS:
                    String skill_tags = data.getStringExtra("data");
                    ((ForeignJobPost) mJobPost).setSkill_tags(skill_tags);
                    // Splitting "" on ";" gives a one-element list holding "", so chips are added
                    // only when the returned string is non-empty; otherwise the placeholder comes
                    // back.
                    mForeignField.skillList = Arrays.asList(skill_tags.split(";"));
                    mForeignField.mSkills.removeAllViews();
                    if (!skill_tags.equals("")) {
                        mForeignField.mSkillsPlaceholder.setVisibility(View.GONE);
                        mForeignField.chipCloud.addChips(mForeignField.skillList);
                    } else {
                        mForeignField.mSkillsPlaceholder.setVisibility(View.VISIBLE);
                    }
                    break;
                // SelectCountryActivity returns the country name under "nameString". It is stored
                // as text, not as an index.
                case REQUEST_COUNTRY:
                    String countrySelected = data.getStringExtra("nameString");
                    ((ForeignJobPost) mJobPost).setCountry(countrySelected);

                    mForeignField.mCountry.setText(countrySelected);
                    mForeignField.mCountry.setTextColor(getResources().getColor(R.color.black));
                    break;
                // Salary and currency from this result go into the post only; the salary field and
                // currency button are not refreshed here.
                case REQUEST_SALARY:
                    String selectedCurrency = data.getStringExtra("currency");
                    String amount = data.getStringExtra("salary");
                    ((ForeignJobPost) mJobPost).setExpected_salary(amount);
                    ((ForeignJobPost) mJobPost).setCurrency(selectedCurrency);
                    break;
                // Missing extras default to unit 0 and size 1. The label joins both arrays, so
                // size 2 with unit 1 shows houseSizeOptions[2] + " (" + houseUnitOptions[1] + ")".
                case REQUEST_HOUSE_SIZE:
                    int houseUnit = data.getIntExtra("unit", 0);
                    int houseSize = data.getIntExtra("size", 1);
                    ForeignJobPost foreignJobPost = ((ForeignJobPost) mJobPost);
                    foreignJobPost.setSize_of_house(houseSize);
                    foreignJobPost.setHouse_size_unit(houseUnit);
                    mForeignField.mHouseSize.setText(
                            houseSizeOptions[foreignJobPost.getSize_of_house()] + " (" + houseUnitOptions[foreignJobPost.getHouse_size_unit()] + ")");
                    mForeignField.mHouseSize.setTextColor(getResources().getColor(R.color.black));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds the common views and attaches the listeners that keep the post in step with them. It
     * must run before findViewsForForeign because it creates the ForeignViewHolder.
     */
    private void findViews() {

        mAvatar = (CircleImageView) findViewById(R.id.avatar);
        mUserID = (TextView) findViewById(R.id.user_id);
        mIsPublish = (SwitchCompat) findViewById(R.id.is_publish);
        // The holder is created empty here; its fields stay null until findViewsForForeign assigns
        // them.
        mForeignField = new ForeignViewHolder();
        mJobTitle = (EditText) findViewById(R.id.job_title);
        mMoreInfo = (TextView) findViewById(R.id.job_more_about);
        // The description is edited in UpdateTextActivity, which gets the current text and returns
        // the new text under REQUEST_MORE_INFO.
        findViewById(R.id.btn_edit_more_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpdateJobPostItemActivity.this, UpdateTextActivity.class);
                intent.putExtra("key", getString(R.string.more_about_your_job));
                intent.putExtra("value", mMoreInfo.getText().toString());
                startActivityForResult(intent, REQUEST_MORE_INFO);
            }
        });
        // Keeps is_published as 1 or 0 in step with the switch. CreateJobPostTask still overrides
        // it with the flag it was constructed with.
        mIsPublish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mJobPost.setIs_published(isChecked ? 1 : 0);
            }
        });

    }

    /**
     * Binds the foreign-only views and wires each pick-list, the date picker, the skills editor
     * and the country selector. Handlers write into `job`, the post captured when this method
     * runs, so mJobPost must not be replaced afterwards.
     */
    private void findViewsForForeign() {

        jobTypes = getResources().getStringArray(R.array.type_of_jobs_for_foreign_options);
        final ForeignJobPost job = ((ForeignJobPost) mJobPost);
        mForeignField.mSkills = (FlexboxLayout) findViewById(R.id.skills_flex_layout);
        mForeignField.mSkillsPlaceholder = findViewById(R.id.skills_placeholder);

        mForeignField.mJobType = (TextView) findViewById(R.id.type_of_jobs);
        // Each pick-list click builds a new popup and marks the entry matching the current label.
        // The chosen list position is stored as the field's integer value.
        findViewById(R.id.btn_edit_type_of_jobs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupDialog popupDialog = new PopupDialog(UpdateJobPostItemActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                for (String type : jobTypes) {
                    if (type.equals(mForeignField.mJobType.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(type, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(type));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String selected = popupDialog.selectAdapter.getItem(position).getTitle();
                        mForeignField.mJobType.setText(selected);
                        // The position in the list equals the index into jobTypes, because the
                        // list was filled in array order with no entries skipped.
                        job.setType_of_jobs(position);
                        popupDialog.dismiss();
                        mForeignField.mJobType.setTextColor(getResources().getColor(R.color.black));
                    }
                });
                popupDialog.show();
            }
        });

        mForeignField.mJobCapacity = (TextView) findViewById(R.id.job_capacity);
        findViewById(R.id.btn_edit_job_capacity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupDialog popupDialog = new PopupDialog(UpdateJobPostItemActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                for (String type : jobCapacityOptions) {
                    if (type.equals(mForeignField.mJobCapacity.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(type, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(type));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String selected = popupDialog.selectAdapter.getItem(position).getTitle();
                        mForeignField.mJobCapacity.setText(selected);
                        job.setJob_capacity(position);
                        popupDialog.dismiss();
                        mForeignField.mJobCapacity.setTextColor(getResources().getColor(R.color.black));
                    }
                });
                popupDialog.show();
            }
        });

        mForeignField.mHouseSize = (TextView) findViewById(R.id.size_of_house);
        findViewById(R.id.btn_edit_size_of_house).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The house-size popup stores the clicked position as size_of_house. The unit is
                // set only through REQUEST_HOUSE_SIZE.
                final PopupDialog popupDialog = new PopupDialog(UpdateJobPostItemActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                int i = 0;
                for (String type : houseSizeOptions) {
                    // The loop stops once i passes 4, so at most the first five size options,
                    // indices 0 to 4, are offered. The positions stay valid indices into
                    // houseSizeOptions.
                    if (i > 4) {
                        break;
                    }
                    if (type.equals(mForeignField.mHouseSize.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(type, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(type));
                    }
                    i++;
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String selected = popupDialog.selectAdapter.getItem(position).getTitle();
                        mForeignField.mHouseSize.setText(selected);

                        // The label shown here is the size alone, whereas the REQUEST_HOUSE_SIZE
                        // result adds the unit in parentheses.
                        job.setSize_of_house(position);
                        popupDialog.dismiss();
                        mForeignField.mHouseSize.setTextColor(getResources().getColor(R.color.black));
                    }
                });
                popupDialog.show();
            }
        });
        mForeignField.mHoliday = (TextView) findViewById(R.id.holiday);
        findViewById(R.id.btn_edit_holiday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupDialog popupDialog = new PopupDialog(UpdateJobPostItemActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                for (String type : holidayOptions) {
                    if (type.equals(mForeignField.mHoliday.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(type, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(type));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String selected = popupDialog.selectAdapter.getItem(position).getTitle();
                        mForeignField.mHoliday.setText(selected);

                        job.setHoliday(position);
                        popupDialog.dismiss();
                        mForeignField.mHoliday.setTextColor(getResources().getColor(R.color.black));
                    }
                });
                popupDialog.show();
            }
        });
        mForeignField.mLivingCondition = (TextView) findViewById(R.id.living_condition);
        findViewById(R.id.btn_edit_living_condition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupDialog popupDialog = new PopupDialog(UpdateJobPostItemActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                for (String type : livingConditionOptions) {
                    if (type.equals(mForeignField.mLivingCondition.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(type, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(type));
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String selected = popupDialog.selectAdapter.getItem(position).getTitle();
                        mForeignField.mLivingCondition.setText(selected);
                        job.setLiving_condition(position);
                        popupDialog.dismiss();
                        mForeignField.mLivingCondition.setTextColor(getResources().getColor(R.color.black));
                    }
                });
                popupDialog.show();
            }
        });
        mForeignField.mEmploymentStartDate = (TextView) findViewById(R.id.employment_start_date);
        findViewById(R.id.btn_edit_employment_start_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date already shown when that text parses. A blank or
                // unparseable label is ignored and the picker falls back to the current date.
                Calendar c = Calendar.getInstance();
                try {
                    // The pattern is day, full month name and four-digit year, in English. It must
                    // match the text format that onDatePickedCallback receives, or the picker will
                    // not reopen on the chosen date.
                    SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
                    Date date = format.parse(mForeignField.mEmploymentStartDate.getText().toString());
                    c.setTime(date);
                } catch (ParseException e) {

                }

                FragmentManager fm = getFragmentManager();
                DatePickerFragment dialog = new DatePickerFragment();

                Bundle bundle = new Bundle();
                // The code travels in the fragment arguments, and onDatePickedCallback switches on
                // it to route the picked date back to this field.
                bundle.putInt("code", REQUEST_EMPLOYMENT_START_DATE);
                bundle.putSerializable("calendar", c);

                dialog.setArguments(bundle);

                dialog.show(fm, "date");
            }
        });
        // Same launch as a chip tap: the editor receives the current tags and returns them under
        // REQUEST_SKILLS.
        findViewById(R.id.btn_edit_skills).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UpdateJobPostItemActivity.this, UpdateChipsActivity.class);
                intent.putExtra("key", getString(R.string.select_skill_tags));
                intent.putExtra("value", ((ForeignJobPost) mJobPost).getSkill_tags());
                intent.putExtra("type", UpdateChipsActivity.SKILL);
                startActivityForResult(intent, REQUEST_SKILLS);
            }
        });

        // The country label is bound to the view whose id is expected_born_year_month. Its value
        // comes only from SelectCountryActivity.
        mForeignField.mCountry = (TextView) findViewById(R.id.expected_born_year_month);
        findViewById(R.id.btn_edit_country).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UpdateJobPostItemActivity.this, SelectCountryActivity.class);
                startActivityForResult(intent, REQUEST_COUNTRY);
            }
        });


    }

    /**
     * View holder shared by findViewsForForeign, initUIForForeign and onActivityResult. skillList
     * holds the tag list most recently split from the stored tag string.
     */
    class ForeignViewHolder {
        private FlexboxLayout mSkills;
        private View mSkillsPlaceholder;
        private ChipCloud chipCloud;
        private TextView mJobType;
        private TextView mJobCapacity;
        private TextView mCountry;
        private TextView mEmploymentStartDate;
        private TextView mHoliday;
        private TextView mLivingCondition;
        private TextView mHouseSize;
        private List<String> skillList;

    }

    /**
     * Uploads a new post as a POST. It takes the publish flag as it was when the save started, and
     * writes that flag into the JSON instead of the post's own field.
     */
    class CreateJobPostTask extends AsyncTask<Void, Void, JSONObject> {
        private boolean isChecked;

        public CreateJobPostTask(boolean isChecked) {
            this.isChecked = isChecked;
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog blocks further taps until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(UpdateJobPostItemActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Submitting...");
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = null;
            try {

                JSONObject data = new JSONObject();
                // The post is serialised with Gson and re-parsed into a JSONObject so fields can
                // be overridden. The body is nested as {"data": {"foreign_helper_job_post": …,
                // "token": …}}.
                JSONObject job_post = new JSONObject(new Gson().toJson(mJobPost));
                job_post.put("is_published", isChecked ? 1 : 0);

                data.put("foreign_helper_job_post", job_post);
                data.put("token", myUser.getToken());
                Log.d(TAG, job_post.toString());
                // Any exception while building or sending the request results in null, which
                // onPostExecute reports with the generic failure toast.
                result = HttpUtils.getJSONFromURL(UpdateJobPostItemActivity.this, "https://prod-v2.jobsite.example/api/foreign_helper_job_posts", new JSONObject().put("data", data), false, "POST");

            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                // Success means the response carries a "data" object: the caller gets RESULT_OK
                // and the screen closes. Otherwise the branches check, in order, a "network_error"
                // string (toast), then an "error" string (alert), and fall back to a generic
                // toast.
                if (result != null && result.optJSONObject("data") != null) {
                    setResult(RESULT_OK);
                    finish();
                } else if (result != null && !result.optString("network_error").isEmpty()) {
                    Toast.makeText(UpdateJobPostItemActivity.this, result.optString("network_error"), Toast.LENGTH_LONG).show();
                } else if (result != null && !result.optString("error").isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UpdateJobPostItemActivity.this);
                    builder.setTitle(getString(R.string.publishing_failed));
                    builder.setMessage(result.optString("error"));
                    builder.setNeutralButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Toast.makeText(UpdateJobPostItemActivity.this, "Create job post failed", Toast.LENGTH_LONG).show();
                }
                // The dialog is dismissed on every non-throwing path. When the activity has
                // already finished, the dismiss happens after finish() on that same path.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the edited post as a PUT to the post's id. It relies on the post's stored
     * is_published, which the switch listener keeps current.
     */
    class UpdateJobPostTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(UpdateJobPostItemActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Updating...");
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = null;
            try {

                JSONObject data = new JSONObject();
                // Same body shape as creation, but nothing is overridden; the serialised post is
                // sent as it is.
                JSONObject job_post = new JSONObject(new Gson().toJson(mJobPost));
                data.put("token", myUser.getToken());
                data.put("foreign_helper_job_post", job_post);
                // The post id is appended to the collection path, so this needs a post loaded in
                // edit mode and not a new, blank one.
                result = HttpUtils.getJSONFromURL(UpdateJobPostItemActivity.this, "https://prod-v2.jobsite.example/api/foreign_helper_job_posts/" + mJobPost.getId(), new JSONObject().put("data", data), false, "PUT");

            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Only a "data" object counts as success. A "network_error" string is shown as-is, and
            // anything else, including a server "error" message, shows the missing-information
            // toast.
            if (result != null && result.optJSONObject("data") != null) {
                setResult(RESULT_OK);
                finish();
            } else if (result != null && !result.optString("network_error").isEmpty()) {
                Toast.makeText(UpdateJobPostItemActivity.this, result.optString("network_error"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(UpdateJobPostItemActivity.this, getString(R.string.missing_information), Toast.LENGTH_LONG).show();
            }
            // Unlike CreateJobPostTask, this dismiss is outside any try block.
            progressDialog.dismiss();

        }
    }
}
