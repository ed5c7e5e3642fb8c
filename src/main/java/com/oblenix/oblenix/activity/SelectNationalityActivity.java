/*
 * Shows nationality names ("Filipino", "Indonesian", ...) as a single-choice list and returns the
 * tapped one under nameString with RESULT_OK. The names come from NationalityData, whose list
 * repeats some entries; each name is shown once, in the order it first appears.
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
import com.oblenix.oblenix.model.NationalityData;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class SelectNationalityActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private TextView mTitle;
    SelectNationalityAdapter adapter;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_nationality);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) mToolbar.findViewById(R.id.title);
        mTitle.setText(getString(titleRes()));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        try {
            lv = (ListView) findViewById(R.id.list_view_select_nationality);
            adapter = new SelectNationalityAdapter(this, R.layout.item_select_nationality);
            adapter.addAll(names());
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

    /**
     * The toolbar's title; SelectCountryActivity lists countries on this same screen.
     */
    protected int titleRes() {
        return R.string.select_nationality;
    }

    /**
     * The names listed. A LinkedHashSet drops NationalityData's repeated entries and keeps the
     * first-seen order.
     */
    protected Collection<String> names() throws JSONException {
        JSONArray list = new JSONArray(NationalityData.nationalityList);
        Set<String> names = new LinkedHashSet<>();
        for (int i = 0; i < list.length(); i++) {
            names.add(list.getString(i));
        }
        return names;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
