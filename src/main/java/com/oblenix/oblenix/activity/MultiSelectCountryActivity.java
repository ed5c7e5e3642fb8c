/*
 * Lets the user tick several entries from a country list or, when the "nationality" extra is true,
 * a nationality list, and returns the checked names to the caller. onCreate builds the list and
 * pre-checks the names given in the "selected" extra. Both the back key and up navigation pass
 * through onClick, which packs the checked names into a RESULT_OK intent and finishes.
 */
package com.oblenix.oblenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.CountryCodeJson;
import com.oblenix.oblenix.model.NationalityData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiSelectCountryActivity extends AppCompatActivity {
    private String input;
    private final static String TAG = MultiSelectCountryActivity.class.getSimpleName();
    private int len;
    private ListView lv;
    private Toolbar mToolbar;
    private TextView mTitle;
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_country);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        mTitle = (TextView)mToolbar.findViewById(R.id.title);
        mTitle.setText(getString(R.string.select_region));

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        len = -1;
        Intent intent = getIntent();
        input = intent.getStringExtra("selected");

        try {
            // Countries come as objects whose "name" is shown, while nationalities are plain
            // strings, so the loop below reads each source differently under the same flag.
            JSONArray list = new JSONObject(CountryCodeJson.countryCode).optJSONArray("countries");
            if(getIntent().getBooleanExtra("nationality", false)) {
                list = new JSONArray(NationalityData.nationalityList);
            }

            lv = (ListView) findViewById(R.id.list_view_select_region);
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            len = list.length();
            String[] listItems = new String[list.length()];
            for (int i = 0; i < list.length(); i++) {
                if(getIntent().getBooleanExtra("nationality", false)) {
                    listItems[i] = list.getString(i);
                }else {
                    listItems[i] = list.optJSONObject(i).getString("name");
                }
            }
            adapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.item_multi_select_country, listItems);
            lv.setAdapter(adapter);
        } catch (JSONException e) {
            System.err.println("Caught JSONException: " + e.getMessage());
        }

        //Check the selected item
        if (input != null && !input.isEmpty()) {
            Log.d(TAG, "stirng: " + lv.getAdapter().getItem(0));
            // ";" is the preferred separator; only input with no ";" falls back to ",".
            String[] selectedList = input.split(";");

            if (!input.contains(";")) {
                selectedList = input.split(",");
            }

            // Matches selections against the list in a single forward pass, so every name in the
            // extra is checked only if the names follow list order.
            int curIdx = 0;
            if (len != -1) {
                for (int i = 0; i < len; i++) {
                    if (selectedList[curIdx].trim().equals(lv.getAdapter().getItem(i))) {
                        lv.setItemChecked(i, true);
                        curIdx++;
                        if (curIdx == selectedList.length) break;
                    }
                }
            }
        }



    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes up navigation through onBackPressed so both paths return the selection.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Saves the current ticks as the result before the default handling, so pressing back returns
     * RESULT_OK with the ticked names rather than a cancel.
     */
    @Override
    public void onBackPressed() {
        onClick();
        super.onBackPressed();
    }

    public void onClick() {

        SparseBooleanArray checked = lv.getCheckedItemPositions();
        ArrayList<String> selectedItems = new ArrayList<String>();

        // Entries with a false value are positions that were unticked, so only true ones are kept,
        // in ascending position order.
        for (int i = 0; i < checked.size(); i++) {
            // Item position in adapter
            int position = checked.keyAt(i);
            // Add item if it is checked
            if (checked.valueAt(i)) {
                String item = adapter.getItem(position);

                selectedItems.add(item);
            }
        }

        String[] outputStrArr = new String[selectedItems.size()];

        for (int i = 0; i < selectedItems.size(); i++) {
            outputStrArr[i] = selectedItems.get(i);
        }

        Intent resultIntent;
        resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putStringArray("selectedItems", outputStrArr);
        resultIntent.putExtras(bundle);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

}
