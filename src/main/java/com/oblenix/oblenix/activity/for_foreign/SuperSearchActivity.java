/*
 * Collects job search filters and opens the search result screen with them. The job type is picked
 * in a popup list on this screen. Country and contract status are chosen on separate pick screens
 * that return through onActivityResult. The availability date comes from a date picker fragment
 * that calls back onDatePickedCallback. Each choice is kept in a TextView, plus an index for job
 * type, and searchNow reads these views when the user taps either search control.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.MultiSelectContractStatusActivity;
import com.oblenix.oblenix.activity.MultiSelectCountryActivity;
import com.oblenix.oblenix.activity.SuperSearchResultActivity;
import com.oblenix.oblenix.callback.DatePickCallback;
import com.oblenix.oblenix.fragment.DatePickerFragment;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SuperSearchActivity extends AppCompatActivity implements DatePickCallback {
	private static final String TAG = SuperSearchActivity.class.getSimpleName();

	private static final int REQUEST_JOB_TYPE = 1;
	/**
	 * Each request code tells which picker returned; the availability code goes to the date
	 * fragment as its "code" argument and comes back through onDatePickedCallback, not
	 * onActivityResult.
	 */
	private static final int REQUEST_COUNTRY = 2;
	private static final int REQUEST_CONTRACT_STATUS = 3;
	private static final int REQUEST_EMPLOYMENT_AVAILABLE = 4;

	private EditText searchText;
	private ImageView btnClearText;
	private CardView btnJobType;
	private CardView btnCountryOrRegion;
	private CardView btnContractStatus;
	private CardView btnEmploymentAvailableIn;
	private Button btnSearch;
	/**
	 * Index into jobTypes of the last popup pick; it stays 0 if the user never picks, and that 0
	 * is still sent with the filters.
	 */
	private int jobTypeSelected = 0;

	private TextView mJobType;
	private TextView mCountryOrRegion;
	private TextView mContractStatus;
	private TextView mEmploymentAvailableIn;
	/**
	 * Holds the selected contract status ids joined with "; ", in step with the labels in
	 * mContractStatus; searchNow sends these ids, not the labels.
	 */
	private TextView mStatusId;

    /**
     * The order of this array defines the indexes stored in jobTypeSelected.
     */
    String[] jobTypes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_super_search);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		((TextView)toolbar.findViewById(R.id.title)).setText(R.string.super_search);
		((TextView)toolbar.findViewById(R.id.rightAction)).setText(R.string.search);
        ((TextView)toolbar.findViewById(R.id.rightAction)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchNow();
            }
        });
		ActionBar ab = getSupportActionBar();
		ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(false);

		Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), SuperSearchActivity.this);

        jobTypes = getResources().getStringArray(R.array.type_of_jobs_for_foreign_options);

		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initUI() {
		searchText = (EditText) findViewById(R.id.search_text);
		btnClearText = (ImageView) findViewById(R.id.btn_clear_text);
		btnJobType = (CardView) findViewById(R.id.btn_job_type);
		btnCountryOrRegion = (CardView) findViewById(R.id.btn_country_or_region);
		btnContractStatus = (CardView) findViewById(R.id.btn_contract_status);
		btnEmploymentAvailableIn = (CardView) findViewById(R.id.btn_employement_available_in);

		mJobType = (TextView) findViewById(R.id.job_type);
		mCountryOrRegion = (TextView) findViewById(R.id.country_or_region);
		mContractStatus = (TextView) findViewById(R.id.contract_status);
		mEmploymentAvailableIn = (TextView) findViewById(R.id.employement_available_in);
		btnSearch = (Button) findViewById(R.id.btn_search);
		mStatusId = (TextView) findViewById(R.id.status_id);

		btnClearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText.setText("");
			}
		});
		btnJobType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupDialog popupDialog = new PopupDialog(SuperSearchActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
				// An item whose text equals the current mJobType text gets the selected icon, so
				// reopening the popup shows the current choice.
				for (String s : jobTypes) {
                    if (s.equals(mJobType.getText().toString())) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(s, R.drawable.ic_action_selected));
                    } else {
                        popupDialog.selectAdapter.add(new PopupDialogItem(s));
                    }
                }
				popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String value = popupDialog.selectAdapter.getItem(position).getTitle();
						mJobType.setText(value);
                        // The adapter position equals the index in jobTypes, because items were
                        // added in array order.
                        jobTypeSelected = position;
                        popupDialog.dismiss();
					}
				});
				popupDialog.show();
			}
		});
		btnCountryOrRegion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent selectRegion = new Intent(SuperSearchActivity.this, MultiSelectCountryActivity.class);
				// Passes the current "; "-joined country text under "selected".
				selectRegion.putExtra("selected", mCountryOrRegion.getText().toString().trim());
				startActivityForResult(selectRegion, REQUEST_COUNTRY);
			}
		});
		btnContractStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent selectRegion = new Intent(SuperSearchActivity.this, MultiSelectContractStatusActivity.class);
				startActivityForResult(selectRegion, REQUEST_CONTRACT_STATUS);
			}
		});
		btnEmploymentAvailableIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The calendar starts at the current time; if the label is empty or not in "dd
				// MMMM yyyy" form, the ParseException is ignored and the picker opens on today.
				Calendar c = Calendar.getInstance();
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
					Date d = formatter.parse(mEmploymentAvailableIn.getText().toString());
					c.setTime(d);
				} catch (ParseException e) {
				}
				FragmentManager fm = SuperSearchActivity.this.getFragmentManager();
				DatePickerFragment dialog = new DatePickerFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("code", REQUEST_EMPLOYMENT_AVAILABLE);
				bundle.putSerializable("calendar", c);
				dialog.setArguments(bundle);
				// Showing the dialog after the activity state is saved throws
				// IllegalStateException; it is caught and printed so the click does not crash the
				// screen.
				try {
					dialog.show(fm, "date");
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchNow();
			}
		});
	}

    private void searchNow() {
        Intent intent = new Intent(SuperSearchActivity.this, SuperSearchResultActivity.class);
        // Non-blank search text takes precedence: only employerID is sent, and every other filter
        // is ignored.
        if (!searchText.getText().toString().trim().isEmpty()) {
            intent.putExtra("employerID", searchText.getText().toString().trim());
        } else {
            intent.putExtra("type_of_jobs", jobTypeSelected);
            intent.putExtra("country", mCountryOrRegion.getText().toString().trim());
            intent.putExtra("contract_status", mStatusId.getText().toString().trim());

            // The chosen date is reduced to month and year, so "dd MMMM yyyy" becomes "MMMM yyyy";
            // if no date was picked, parsing fails and timeStamp stays null, and the null is still
            // put as the extra.
            Calendar c = Calendar.getInstance();
            String timeStamp = null;
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
                Date d = formatter.parse(mEmploymentAvailableIn.getText().toString());
                c.setTime(d);
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
                timeStamp = sdf.format(c.getTime());
            } catch (ParseException e) {
            }
            intent.putExtra("employment_start_month", timeStamp);
            Calendar now = Calendar.getInstance();
            // The current time in epoch milliseconds, sent as a decimal string.
            String cur = "" + now.getTimeInMillis();
            intent.putExtra("last_online_date_time", cur);
        }
        startActivity(intent);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick returns a result code other than RESULT_OK and leaves the previous
		// values unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_COUNTRY:
					// data and its extras are used without a null check whenever the result is
					// RESULT_OK.
					String[] countryList = data.getExtras().getStringArray("selectedItems");
					if (countryList!=null) {
						String countryString = "";
						// Example: ["A", "B"] builds "A; B; ", and the two replaceFirst(".$", "")
						// calls strip the trailing space and then the semicolon, giving "A; B". An
						// empty array leaves "", which neither call changes.
						for (int i=0; i<countryList.length; i++) {
							countryString += countryList[i] + "; ";
						}
						// drop the trailing "; "
						countryString = countryString.replaceFirst(".$","");
						countryString = countryString.replaceFirst(".$","");
						mCountryOrRegion.setText(countryString);
					}
					break;
				case REQUEST_CONTRACT_STATUS:
					Bundle bundle = data.getExtras();
					String[] contractStatusList = bundle.getStringArray("selectedItems");
					// Ids are read by the same index as the labels, so selectedId must be at least
					// as long as selectedItems.
					String[] contractStatusIdList = bundle.getStringArray("selectedId");
					if (contractStatusList!=null) {
						String contractStatusString = "";
						String contractStatus = "";
						for (int i=0; i<contractStatusList.length; i++) {
							contractStatusString += contractStatusList[i] + "; ";
							contractStatus += contractStatusIdList[i] + "; ";
						}
						// drop the trailing "; "
						contractStatusString = contractStatusString.replaceFirst(".$","");
						contractStatusString = contractStatusString.replaceFirst(".$","");
						// The id string is trimmed the same way as the labels, so mStatusId holds,
						// for example, "1; 3".
						contractStatus = contractStatus.replaceFirst(".$","");
						contractStatus = contractStatus.replaceFirst(".$","");
						mContractStatus.setText(contractStatusString);
						mStatusId.setText(contractStatus);
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onDatePickedCallback(int requestCode, String result) {
		// Any other request code is ignored, so only the availability field can be set from a
		// picked date.
		if (requestCode == REQUEST_EMPLOYMENT_AVAILABLE) {
			mEmploymentAvailableIn.setText(result);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Goes back first, then hides the soft keyboard using the search field's window token.
		onBackPressed();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		return super.onSupportNavigateUp();
	}
}
