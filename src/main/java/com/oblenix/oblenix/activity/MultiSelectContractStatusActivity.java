/*
 * Lets the user tick any number of contract statuses from a fixed string-array resource and hands
 * the choice back to the caller. onCreate fills a multi-choice list and pre-checks the entries
 * named in the "selected" extra. Up navigation then calls onClick, which returns the checked
 * labels and their list positions in a RESULT_OK intent and closes the screen.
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

import java.util.ArrayList;

public class MultiSelectContractStatusActivity extends AppCompatActivity {
    private String input;
    private final static String TAG = MultiSelectContractStatusActivity.class.getSimpleName();
    private int len;
    private ListView lv;
    private Toolbar mToolbar;
    private TextView mTitle;
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_contract_status);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        mTitle = (TextView)mToolbar.findViewById(R.id.title);
        mTitle.setText(getString(R.string.select_contract_status));

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        // Stays -1 if building the list throws, which skips the pre-check loop below.
        len = -1;
        Intent intent = getIntent();
        input = intent.getStringExtra("selected");

        try {
            String[] contractStatus = getResources().getStringArray(R.array.contract_status_options);
            lv = (ListView) findViewById(R.id.list_view_select_region);
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            len = contractStatus.length;
            adapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.item_multi_select_country, contractStatus);
            lv.setAdapter(adapter);
        } catch (Exception e) {
            System.err.println("Caught JSONException: " + e.getMessage());
        }

        //Check the selected item
        if (input != null && !input.isEmpty()) {
            Log.d(TAG, "stirng: " + lv.getAdapter().getItem(0));
            // Entries are split on ";", or on "," when the input has no ";"; for example "A, B"
            // splits into "A" and " B", and trim() removes the space before comparing.
            String[] selectedList = input.split(";");

            if (!input.contains(";")) {
                selectedList = input.split(",");
            }

            // One pass walks the options while curIdx walks the selections, so the input must list
            // statuses in option order: with options A, B, C, "A;C" checks both, but "C;A" checks
            // only C.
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
        // onClick sets the result and finishes before the default up handling runs; the back key
        // isn't overridden, so it returns without this selection.
        onClick();
        return super.onSupportNavigateUp();
    }

    public void onClick() {

        SparseBooleanArray checked = lv.getCheckedItemPositions();
        ArrayList<String> selectedItems = new ArrayList<String>();
        ArrayList<String> selectedID = new ArrayList<String>();

        // checked can hold positions that were unticked again, with a false value, so valueAt
        // filters them out; positions come back as strings such as "0" and "2", in step with the
        // labels.
        for (int i = 0; i < checked.size(); i++) {
            // Item position in adapter
            int position = checked.keyAt(i);
            // Add item if it is checked
            if (checked.valueAt(i)) {
                String item = adapter.getItem(position);

                selectedItems.add(item);
                selectedID.add(position+"");
            }
        }

        String[] outputStrArr = new String[selectedItems.size()];
        String[] outputIdArr = new String[selectedItems.size()];


        for (int i = 0; i < selectedItems.size(); i++) {
            outputStrArr[i] = selectedItems.get(i);
            outputIdArr[i] = selectedID.get(i);
        }

        Intent resultIntent;
        resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putStringArray("selectedItems", outputStrArr);
        bundle.putStringArray("selectedId", outputIdArr);
        resultIntent.putExtras(bundle);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

}
