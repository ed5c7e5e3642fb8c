/*
 * Shows the regions the app offers, each with its flag and dialling code, so the user can pick the
 * one a phone number or a job location belongs to. The list comes from the bundled JSON text in
 * CountryCodeJson. A tap finishes with RESULT_OK and the tapped entry's dialling code, name and
 * flag name under codeString, nameString and flagString. The callers lower-case flagString to look
 * up the flag drawable, so every result carries all three.
 */
package com.oblenix.oblenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.SelectRegionAdapter;
import com.oblenix.oblenix.model.CountryCodeJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectRegionActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private TextView mTitle;
    SelectRegionAdapter adapter;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_region);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) mToolbar.findViewById(R.id.title);
        mTitle.setText(getString(R.string.select_region));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        try {
            JSONArray jsonArray = new JSONObject(CountryCodeJson.countryCode).optJSONArray("countries");
            lv = (ListView) findViewById(R.id.list_view_select_region);
            adapter = new SelectRegionAdapter(this, R.layout.item_select_region);
            for (int i = 0; i < jsonArray.length(); i++) {
                adapter.add(jsonArray.optJSONObject(i));
            }
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                    JSONObject item = (JSONObject) adapterView.getItemAtPosition(index);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("codeString", item.optString("code"));
                    returnIntent.putExtra("nameString", item.optString("name"));
                    returnIntent.putExtra("flagString", item.optString("flagName"));
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            });
        } catch (JSONException e) {
            // Unparsable bundled text leaves the list empty; the user can only go back.
            System.err.println("Caught JSONException: " + e.getMessage());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
