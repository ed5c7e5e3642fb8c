/*
 * Shows a single-choice list of countries so the user can pick one, and returns its name to the
 * caller. The list comes from the bundled JSON text in CountryCodeJson, whose countries array is
 * loaded into the adapter item by item. The caller's current choice, passed as the location extra,
 * goes to the adapter's locationStr. A tap replaces that value with the tapped name, refreshes the
 * list, and finishes with RESULT_OK and the name stored under nameString. An optional title extra
 * replaces the default toolbar title.
 */
package com.oblenix.oblenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.SelectCountryWithRadioAdapter;
import com.oblenix.oblenix.model.CountryCodeJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCountryWithRadioActivity extends AppCompatActivity {

    private static final String TAG = SelectCountryWithRadioActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private TextView mTitle;
    SelectCountryWithRadioAdapter adapter;
    private String location;
    private ListView lv;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_select_country_with_radio);
        mToolbar = (Toolbar) findViewById( R.id.toolbar );
        mTitle = (TextView) mToolbar.findViewById( R.id.title );
        mTitle.setText( getString(R.string.select_country) );
        setSupportActionBar( mToolbar );
        getSupportActionBar().setDisplayShowTitleEnabled( false );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setHomeAsUpIndicator( R.drawable.ic_action_back );

        // Either extra may be absent, giving null; a null title keeps the default text set above.
        location = getIntent().getStringExtra("location");
        title = getIntent().getStringExtra( "title" );
        if (title != null) {
            mTitle.setText( title );
        }

        try {
            JSONObject countryCodeJsonjObj = new JSONObject(CountryCodeJson.countryCode);
            JSONArray jsonArray = countryCodeJsonjObj.optJSONArray("countries");
            lv = (ListView) findViewById(R.id.list_view_select_region);

            adapter = new SelectCountryWithRadioAdapter( getApplicationContext(), R.layout.item_country_radio);
            // Set before the list is attached, so the first drawing already sees the caller's
            // value.
            adapter.locationStr = location;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                // Each entry is kept as its raw JSONObject; the click handler later reads its name
                // field.
                adapter.add( object );
            }

            lv.setAdapter( adapter );

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View arg1, int index,
                                        long arg3) {

                    Log.d( TAG, "item: " + index );
                    // getItemAtPosition returns the adapter's JSONObject for the tapped row.
                    JSONObject item = (JSONObject) adapterView.getItemAtPosition(index);
                    try {
                        // getString throws for an entry without a name; the exception is caught
                        // below and the screen stays open with no result set.
                        String country = item.getString( "name" );
                        adapter.locationStr = country;
                        adapter.notifyDataSetChanged();

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("nameString", country);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (JSONException e) {
            // If the bundled text cannot be parsed, only the message is printed and no adapter is
            // attached, so no countries appear.
            System.err.println("Caught JSONException: " + e.getMessage());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
