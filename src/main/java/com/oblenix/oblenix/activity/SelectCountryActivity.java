/*
 * Shows the countries the app offers as a plain single-choice list and returns the tapped one's
 * name under nameString with RESULT_OK. The names come from the bundled JSON text in
 * CountryCodeJson, the same list the region picker shows, so a job location picked here is spelled
 * as one picked at sign-up (for example "Hong Kong").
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
import com.oblenix.oblenix.adapter.SelectNationalityAdapter;
import com.oblenix.oblenix.model.CountryCodeJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCountryActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private TextView mTitle;
    SelectNationalityAdapter adapter;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) mToolbar.findViewById(R.id.title);
        mTitle.setText(getString(R.string.select_country));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        try {
            JSONArray jsonArray = new JSONObject(CountryCodeJson.countryCode).optJSONArray("countries");
            lv = (ListView) findViewById(R.id.list_view_select_country);
            // No caller passes a current choice, so a plain list of names serves; the radio adapter
            // would need one.
            adapter = new SelectNationalityAdapter(this, R.layout.item_select_nationality);
            for (int i = 0; i < jsonArray.length(); i++) {
                adapter.add(jsonArray.optJSONObject(i).optString("name"));
            }
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("nameString", (String) adapterView.getItemAtPosition(index));
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            });
        } catch (JSONException e) {
            System.err.println("Caught JSONException: " + e.getMessage());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
