/*
 * Shows a form for a foreign helper's basic profile, prefills it from the profile and user stored
 * in shared preferences, and submits it as JSON to a verification endpoint. Fields are filled in
 * three ways: picker activities whose results come back through onActivityResult, popup lists
 * built on PopupDialog, and a DatePickerFragment that reports back through onDatePickedCallback.
 * Each launch and its result handler are matched by the REQUEST_ constants. The Next button runs
 * validateInput, then UpdateUserProfileTask, which posts the form with the stored token and
 * profile id. On success it saves the returned profile under the "profile" preference and finishes
 * the activity.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.oblenix.oblenix.activity.MultiSelectCountryActivity;
import com.oblenix.oblenix.activity.SelectCountryActivity;
import com.oblenix.oblenix.activity.TermsOfUseActivity;
import com.oblenix.oblenix.activity.UpdateChipsActivity;
import com.oblenix.oblenix.callback.DatePickCallback;
import com.oblenix.oblenix.fragment.DatePickerFragment;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class VerifiyAccountBasicActivity extends AppCompatActivity implements DatePickCallback {

    private static final String TAG = VerifiyAccountBasicActivity.class.getSimpleName();

    private EditText fullName;
    /**
     * Request codes pair each launch with the handler that reads its result. Codes 1, 2, 7 and 8
     * come back through onActivityResult. Codes 3 to 6 are put into the DatePickerFragment bundle
     * under "code" and come back through onDatePickedCallback. Keep all of them distinct so no
     * result lands in the wrong field.
     */
    private final int REQUEST_CUR_LOC = 1;
    private final int REQUEST_WORK_EXP_COUNTRY = 2;
    private final int REQUEST_DREAM_COUNTRY = 7;
    private final int REQUEST_MOVE_OUT_DATE = 3;
    private final int REQUEST_PASSPORT_DATE = 4;
    private final int REQUEST_VISA_DATE = 5;
    private final int REQUEST_AVAILABLE_DATE = 6;
    private final int REQUEST_LANGUAGE_TAGS = 8;
    private LinearLayout btnCurrentLocation, btnWorkExpCountries, btnYearsWorkExp, btnDreamCountries, btnLanguageAbility, btnTypeOfMaids;
    private LinearLayout btnEstMoveOutDate, btnPassportExpiryDate, btnVisaExpiryDate, btnEstAvailableDate;
    private TextView currentLocation, workExpCountries, dreamCountries, languageAbility, typeOfMaids, estMoveOutDate, passportExpiryDate, visaExpiryDate, estAvailableDate;
    private EditText yearsWorkExp;
    /**
     * Index into the contract_status_options string array. It is displayed through typeOfMaids and
     * sent unchanged as "contract_status", so the array order must match the server's numbering.
     */
    private int typeOfMaidsInt;
    private Button btnNext;
    private User user;
    private ForeignProfile profile;
    /**
     * Shared by every UpdateUserProfileTask run. It is replaced in onPreExecute and dismissed in
     * onPostExecute.
     */
    ProgressDialog progressDialog;
    private TextView descText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verifiy_account_basic);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.verify_acc);


        // Set up touch listener for non-text box views to hide keyboard.
        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // Both values are loaded before initUI because the prefill code and the language button
        // read profile, and the upload task reads user's token.
        profile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(VerifiyAccountBasicActivity.this);
        user = SharedPreferencesUtils.getUserFromSharedPreference(VerifiyAccountBasicActivity.this);
        // A null contract status falls back to index 0, the first option in the array.
        if (profile.getContract_status() != null) {
            typeOfMaidsInt = profile.getContract_status();
        } else {
            typeOfMaidsInt = 0;
        }

        // Runs after setContentView, so every findViewById in initUI finds its view.
        initUI();
    }

    private void initUI() {
        btnNext = (Button) findViewById(R.id.btn_next);
        fullName = (EditText) findViewById(R.id.full_name);
        btnCurrentLocation = (LinearLayout) findViewById(R.id.btn_current_location);
        btnWorkExpCountries = (LinearLayout) findViewById(R.id.btn_wrok_exp_countries);
        btnYearsWorkExp = (LinearLayout) findViewById(R.id.btn_years_work_exp);
        btnDreamCountries = (LinearLayout) findViewById(R.id.btn_dream_countries);
        btnLanguageAbility = (LinearLayout) findViewById(R.id.btn_language_ability);
        btnTypeOfMaids = (LinearLayout) findViewById(R.id.btn_type_of_maids);
        btnEstMoveOutDate = (LinearLayout) findViewById(R.id.btn_est_move_out);
        btnPassportExpiryDate = (LinearLayout) findViewById(R.id.btn_passport_expiry_date);
        btnVisaExpiryDate = (LinearLayout) findViewById(R.id.btn_visa_expiry_date);
        btnEstAvailableDate = (LinearLayout) findViewById(R.id.btn_estimated_available_date);

        currentLocation = (TextView) findViewById(R.id.current_location);
        workExpCountries = (TextView) findViewById(R.id.wrok_exp_countries);
        yearsWorkExp = (EditText) findViewById(R.id.years_work_exp);
        dreamCountries = (TextView) findViewById(R.id.dream_countries);
        languageAbility = (TextView) findViewById(R.id.language_ability);
        typeOfMaids = (TextView) findViewById(R.id.type_of_maids);
        estMoveOutDate = (TextView) findViewById(R.id.est_move_out);
        passportExpiryDate = (TextView) findViewById(R.id.passport_expiry_date);
        visaExpiryDate = (TextView) findViewById(R.id.visa_expiry_date);
        estAvailableDate = (TextView) findViewById(R.id.estimated_available_date);

        // Each null field becomes an empty string, which validateInput then treats as missing, so
        // the user must supply it before submitting.
        if(profile != null){
            final String[] options = getResources().getStringArray(R.array.contract_status_options);
            // typeOfMaidsInt must be a valid index for this array, or the lookup throws.
            typeOfMaids.setText(options[typeOfMaidsInt]);

            fullName.setText(profile.getFull_name() == null ? "" : profile.getFull_name());
            currentLocation.setText(profile.getCurrent_location() == null ? "" : profile.getCurrent_location());
            workExpCountries.setText(profile.getEx_countries() == null ? "" : "" + profile.getEx_countries());
            // A stored 0 is shown blank, so validateInput rejects it until the user types a
            // number. An explicitly typed "0" passes.
            yearsWorkExp.setText(profile.getYears_of_experience() == 0 ? "" : "" + profile.getYears_of_experience());
            dreamCountries.setText(profile.getDest_countries() == null ? "" : profile.getDest_countries());
            languageAbility.setText(profile.getLanguage_tags() == null ? "" : profile.getLanguage_tags());
            estMoveOutDate.setText(profile.getEst_move_out_date() == null ? "" : profile.getEst_move_out_date());
            passportExpiryDate.setText(profile.getPassport_expiry_date() == null ? "" : profile.getPassport_expiry_date());
            visaExpiryDate.setText(profile.getVisa_expiry_date() == null ? "" : profile.getVisa_expiry_date());
            estAvailableDate.setText(profile.getEmployment_start_date() == null ? "" : profile.getEmployment_start_date());
        }

        btnCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectLocation = new Intent(VerifiyAccountBasicActivity.this, SelectCountryActivity.class);
                // SelectCountryActivity answers with a single name under "nameString", which
                // onActivityResult writes into currentLocation.
                startActivityForResult(selectLocation, REQUEST_CUR_LOC);
            }
        });

        btnWorkExpCountries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectRegion = new Intent(VerifiyAccountBasicActivity.this, MultiSelectCountryActivity.class);
                // The current semicolon-joined text is passed as "selected" so the picker can
                // start from the existing choice. The new choice returns as a "selectedItems"
                // array.
                selectRegion.putExtra("selected", workExpCountries.getText().toString().trim());
                startActivityForResult(selectRegion, REQUEST_WORK_EXP_COUNTRY);
            }
        });

        btnDreamCountries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectRegion = new Intent(VerifiyAccountBasicActivity.this, MultiSelectCountryActivity.class);
                // Same flow as the work-experience picker. The result is told apart only by
                // REQUEST_DREAM_COUNTRY.
                selectRegion.putExtra("selected", dreamCountries.getText().toString().trim());
                startActivityForResult(selectRegion, REQUEST_DREAM_COUNTRY);
            }
        });

        btnLanguageAbility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VerifiyAccountBasicActivity.this, UpdateChipsActivity.class);
                intent.putExtra("key", getString(R.string.language_tags));
                // Passes the stored profile value, not the visible text. onActivityResult updates
                // both, so they stay in step after each edit.
                intent.putExtra("value", profile.getLanguage_tags());
                intent.putExtra("type", UpdateChipsActivity.LANGUAGE);
                startActivityForResult(intent, REQUEST_LANGUAGE_TAGS);
            }
        });

        btnTypeOfMaids.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the option whose text equals the current label with the selected icon, so
                // the popup shows the present choice.
                final PopupDialog popupDialog = new PopupDialog(VerifiyAccountBasicActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                final String[] options = getResources().getStringArray(R.array.contract_status_options);

                for(String s : options){
                    if (s.equals(typeOfMaids.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(s, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(s));
                    }
                }

                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Items are added in array order, so the clicked position equals the
                        // option's index. For example, tapping the third row stores 2 in
                        // typeOfMaidsInt.
                        String value = popupDialog.selectAdapter.getItem(position).getTitle();
                        typeOfMaids.setText(value);
                        typeOfMaidsInt = position;
                        popupDialog.dismiss();
                    }
                });

                popupDialog.show();
            }
        });

        btnEstMoveOutDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupDialog popupDialog = new PopupDialog(VerifiyAccountBasicActivity.this, true);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                // The date_pick_with_na list drives the branches below. Position 0 opens the date
                // picker, and position 1 stores "N/A". Any other position only closes the popup.
                final String[] locations = getResources().getStringArray(R.array.date_pick_with_na);

                for(String s : locations){
                    popupDialog.selectAdapter.add(new PopupDialogItem(s));
                }

                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        popupDialog.selectAdapter.getItem(position).getTitle();
                        if(position == 0){
                            FragmentManager fm = getFragmentManager();
                            Calendar c = Calendar.getInstance();

                            // Preselects the date already shown. Text in "dd MMMM yyyy" form (day,
                            // full English month name, year) parses. Empty text or "N/A" throws
                            // ParseException, which is swallowed, so the picker opens on today's
                            // date.
                            String dateString = estMoveOutDate.getText().toString();
                            try {
                                DateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
                                Date date;
                                date = formatter.parse(dateString);

                                c.setTime(date);
                            } catch (ParseException e) {
                            }

                            DatePickerFragment dialog = new DatePickerFragment();
                            Bundle bundle = new Bundle();
                            // DatePickerFragment reads the starting date from "calendar". It
                            // returns "code" to onDatePickedCallback, which uses it to choose the
                            // field.
                            bundle.putSerializable("calendar", c);
                            bundle.putInt("code", REQUEST_MOVE_OUT_DATE);
                            dialog.setArguments(bundle);

                            dialog.show(fm, "date");

                        } else if (position == 1) {
                            estMoveOutDate.setText("N/A");

                        }

                        // The popup closes whichever branch ran. The picked date arrives later
                        // through the callback.
                        popupDialog.dismiss();
                    }
                });

                popupDialog.show();
            }
        });

        btnPassportExpiryDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupDialog popupDialog = new PopupDialog(VerifiyAccountBasicActivity.this, true);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                final String[] locations = getResources().getStringArray(R.array.date_pick_with_na);

                for(String s : locations){
                    popupDialog.selectAdapter.add(new PopupDialogItem(s));
                }

                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        popupDialog.selectAdapter.getItem(position).getTitle();
                        // Same date-or-N/A flow as the move-out date, routed to passportExpiryDate
                        // by REQUEST_PASSPORT_DATE.
                        if(position == 0){
                            FragmentManager fm = getFragmentManager();
                            Calendar c = Calendar.getInstance();

                            String dateString = passportExpiryDate.getText().toString();
                            try {
                                DateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
                                Date date;
                                date = formatter.parse(dateString);

                                c.setTime(date);
                            } catch (ParseException e) {
                            }

                            DatePickerFragment dialog = new DatePickerFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("calendar", c);
                            bundle.putInt("code", REQUEST_PASSPORT_DATE);
                            dialog.setArguments(bundle);

                            dialog.show(fm, "date");

                        } else if (position == 1) {
                            passportExpiryDate.setText("N/A");

                        }

                        popupDialog.dismiss();
                    }
                });

                popupDialog.show();
            }
        });

        btnVisaExpiryDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupDialog popupDialog = new PopupDialog(VerifiyAccountBasicActivity.this, true);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                final String[] locations = getResources().getStringArray(R.array.date_pick_with_na);

                for(String s : locations){
                    popupDialog.selectAdapter.add(new PopupDialogItem(s));
                }

                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        popupDialog.selectAdapter.getItem(position).getTitle();
                        // Same date-or-N/A flow again, routed by REQUEST_VISA_DATE into
                        // visaExpiryDate.
                        if(position == 0){
                            FragmentManager fm = getFragmentManager();
                            Calendar c = Calendar.getInstance();

                            String dateString = visaExpiryDate.getText().toString();
                            try {
                                DateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
                                Date date;
                                date = formatter.parse(dateString);

                                c.setTime(date);
                            } catch (ParseException e) {
                            }

                            DatePickerFragment dialog = new DatePickerFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("calendar", c);
                            bundle.putInt("code", REQUEST_VISA_DATE);
                            dialog.setArguments(bundle);

                            dialog.show(fm, "date");

                        } else if (position == 1) {
                            visaExpiryDate.setText("N/A");

                        }

                        popupDialog.dismiss();
                    }
                });

                popupDialog.show();
            }
        });

        btnEstAvailableDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This field offers no "N/A" choice. Tapping it opens the date picker straight
                // away, preset from the shown text the same way.
                FragmentManager fm = getFragmentManager();
                Calendar c = Calendar.getInstance();

                String dateString = estAvailableDate.getText().toString();
                try {
                    DateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
                    Date date;
                    date = formatter.parse(dateString);

                    c.setTime(date);
                } catch (ParseException e) {
                }

                DatePickerFragment dialog = new DatePickerFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("calendar", c);
                bundle.putInt("code", REQUEST_AVAILABLE_DATE);
                dialog.setArguments(bundle);

                dialog.show(fm, "date");
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only a form that passes validateInput is uploaded. Otherwise a short toast asks
                // the user to fill in every field.
                if(validateInput()){
                    new UpdateUserProfileTask().execute();
                } else {
                    Toast.makeText(VerifiyAccountBasicActivity.this,"Please fill in all", Toast.LENGTH_SHORT).show();
                }

            }
        });

        descText = (TextView) findViewById(R.id.desc_text);
        ClickableSpan ppSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // Opens TermsOfUseActivity with a title and a page address as extras, for the
                // privacy policy.
                Intent intent = new Intent(VerifiyAccountBasicActivity.this, TermsOfUseActivity.class);
                intent.putExtra("title", getString(R.string.privacy_policy));
                intent.putExtra("link", "https://helperapp.example/privacy_policy.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link text without an underline. The remaining link styling comes from
                // super.updateDrawState.
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        // makeLinks throws if the privacy-policy string is not in desc_text. The catch keeps the
        // screen usable with plain text.
        try {
            makeLinks(descText, new String[]{
                            getString(R.string.privacy_policy)
                    },
                    new ClickableSpan[]{
                            ppSpan
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs links[i] with clickableSpans[i], so both arrays need at least links.length entries.
     * Only the first occurrence of each link string gets its span. If the string is missing,
     * indexOf gives -1 and setSpan throws, so callers must handle that.
     */
    public void makeLinks(TextView textView, String[] links, ClickableSpan[] clickableSpans) {
        SpannableString spannableString = new SpannableString(textView.getText());
        for (int i = 0; i < links.length; i++) {
            ClickableSpan clickableSpan = clickableSpans[i];
            String link = links[i];

            int startIndexOfLink = textView.getText().toString().indexOf(link);
            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without LinkMovementMethod, taps on the spans are not dispatched to
        // ClickableSpan.onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The new spannable replaces the original text, and SPANNABLE keeps the spans attached.
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * Returns false if any required field is blank after trim, so whitespace-only input counts as
     * empty. Work-experience countries and the move-out date are not checked, so they may be
     * submitted empty.
     */
    private boolean validateInput() {
        if(fullName.getText().toString().trim().isEmpty() ||
                currentLocation.getText().toString().trim().isEmpty() ||
                yearsWorkExp.getText().toString().trim().isEmpty() ||
                dreamCountries.getText().toString().trim().isEmpty() ||
                languageAbility.getText().toString().trim().isEmpty() ||
                typeOfMaids.getText().toString().trim().isEmpty() ||
                passportExpiryDate.getText().toString().trim().isEmpty() ||
                visaExpiryDate.getText().toString().trim().isEmpty() ||
                estAvailableDate.getText().toString().trim().isEmpty()){
            return false;
        }
        return true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds a help action, which onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_need_help:
                // Shows the in-app message customer-service dialog. Any other item goes to the
                // superclass.
                Utils.showCustomerServiceDialog(VerifiyAccountBasicActivity.this, Utils.CustomerServiceType.InAppMessage);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Asks for confirmation before leaving, because unsaved edits are lost. "Yes" calls
        // onBackPressed, and "No" only closes the dialog. Returning true marks the up navigation
        // as handled here.
        new AlertDialog.Builder(VerifiyAccountBasicActivity.this)
                .setMessage(getString(R.string.want_to_exit_without_save))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        return true;
    }

    @Override
    public void onDatePickedCallback(int requestCode, String result) {
        // Routes a picked date string to the field its request code names. Codes not listed here
        // are ignored.
        if(requestCode == REQUEST_MOVE_OUT_DATE){
            estMoveOutDate.setText(result);
        }
        if(requestCode == REQUEST_PASSPORT_DATE){
            passportExpiryDate.setText(result);
        }
        if(requestCode == REQUEST_VISA_DATE){
            visaExpiryDate.setText(result);
        } else if (requestCode == REQUEST_AVAILABLE_DATE){
            estAvailableDate.setText(result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed pickers return without touching any field, so earlier values stay.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CUR_LOC:
                    currentLocation.setText(data.getStringExtra("nameString"));
                    break;
                case REQUEST_WORK_EXP_COUNTRY:
                    // Joins the chosen names with a trailing ';' after each one. For example,
                    // {"A", "B"} becomes "A;B;", the form passed back as "selected" next time. A
                    // null array leaves the field unchanged.
                    String[] countryList = data.getExtras().getStringArray("selectedItems");
                    if (countryList != null) {
                        String countryString = "";
                        for (int i = 0; i < countryList.length; i++) {
                            countryString += countryList[i] + ";";
                        }
                        workExpCountries.setText(countryString);
                    }
                    break;
                case REQUEST_DREAM_COUNTRY:
                    String[] dreamCountryList = data.getExtras().getStringArray("selectedItems");
                    if (dreamCountryList != null) {
                        String countryString = "";
                        for (int i = 0; i < dreamCountryList.length; i++) {
                            countryString += dreamCountryList[i] + ";";
                        }
                        dreamCountries.setText(countryString);
                    }
                    break;
                case REQUEST_LANGUAGE_TAGS:
                    // Writes to both the label and profile, because the language button sends
                    // profile's value when the picker is reopened.
                    languageAbility.setText(data.getStringExtra("data"));
                    profile.setLanguage_tags(data.getStringExtra("data"));
                    break;
            }
        }
    }

    /**
     * An inner class, so it reads the form views, user, profile and progressDialog from the
     * enclosing activity. The work is split into three steps: onPreExecute opens a blocking
     * dialog, doInBackground builds and posts the JSON, and onPostExecute handles the response.
     */
    class UpdateUserProfileTask extends AsyncTask<Void, Void, JSONObject> {

        public UpdateUserProfileTask() {

        }

        @Override
        protected void onPreExecute() {
            // Any dialog left from an earlier run is dismissed before it is replaced, so two
            // dialogs are never shown at once.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(VerifiyAccountBasicActivity.this);
            // Not cancelable, so the user cannot use the form until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Updating...");
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject jsonObject;
            try {
                JSONObject data = new JSONObject();
                JSONObject profileJson = new JSONObject();
                profileJson.put("full_name", fullName.getText().toString().trim());
                profileJson.put("current_location", currentLocation.getText().toString().trim());

                if(workExpCountries.getText() != null){
                    profileJson.put("ex_countries", workExpCountries.getText().toString().trim());
                }

                // validateInput only checks that this field is non-empty, so text that is not a
                // whole number throws NumberFormatException here. The catch below then returns
                // null, and onPostExecute shows a failure toast.
                profileJson.put("years_of_experience", Integer.parseInt(yearsWorkExp.getText().toString().trim()));
                profileJson.put("dest_countries", dreamCountries.getText().toString().trim());
                profileJson.put("language_tags", languageAbility.getText().toString().trim());
                // Sends the option index, not its label. For example, the first option is sent as
                // 0.
                profileJson.put("contract_status", typeOfMaidsInt);

                // May send "N/A" or an empty string, since this field is optional and can be set
                // to "N/A" by the popup.
                if(estMoveOutDate.getText() != null){
                    profileJson.put("est_move_out_date", estMoveOutDate.getText().toString().trim());
                }

                profileJson.put("passport_expiry_date", passportExpiryDate.getText().toString().trim());
                profileJson.put("visa_expiry_date", visaExpiryDate.getText().toString().trim());
                profileJson.put("employment_start_date", estAvailableDate.getText().toString().trim());

                Log.d("UpdateUserProfileTask", "start update");

                data.put("foreign_helper_profile", profileJson);
                data.put("token", user.getToken());
                // Both values come from shared preferences loaded in onCreate.
                data.put("profile_id", profile.getId());

                String url = "https://api.helperapp.example/api/submit_basic_info_verification";
                JSONObject postData = new JSONObject();
                postData.put("data", data);
                // The request goes out as {"data": {"foreign_helper_profile": {...}, "token": ...,
                // "profile_id": ...}}. Any exception while building or sending it becomes a null
                // result, which onPostExecute reports to the user as a failure.
                jsonObject = HttpUtils.getJSONFromURL(VerifiyAccountBasicActivity.this, url, postData, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
                jsonObject = null;
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (jsonObject != null) {
                    // optString returns "" for a missing key, so the checks run in order: server
                    // "error", then a "data" object, then "network_error". A response with none of
                    // these dismisses the dialog and shows nothing, and the activity stays open.
                    if (!jsonObject.optString("error").isEmpty()) {
                        Toast.makeText(VerifiyAccountBasicActivity.this, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                    } else if (jsonObject.optJSONObject("data") != null) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Log.d("UpdateUserProfileTask", "update user profile success");
                        Log.d("UpdateUserProfileTask", "data:" + jsonObject.optJSONObject("data").toString());

                        // The server's returned profile replaces the local one and is saved as
                        // JSON under "profile", so later reads from preferences see the verified
                        // values. finish() then returns to the previous screen.
                        profile = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), ForeignProfile.class);
                        SharedPreferencesUtils.saveStringPref(VerifiyAccountBasicActivity.this, "profile",
                                new Gson().toJson(profile));
                        finish();
                    } else if (!jsonObject.optString("network_error").isEmpty()) {
                        Toast.makeText(VerifiyAccountBasicActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A null result means doInBackground failed while building or sending the
                    // request, for example on a non-numeric years value.
                    Toast.makeText(VerifiyAccountBasicActivity.this, "Update failed, please check your input and try again", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                // Exceptions while showing the result are only logged, so the activity stays open
                // with its current input.
                e.printStackTrace();
            }
        }
    }
}
