/*
 * Shows the countries the app offers as a plain single-choice list and returns the tapped one's
 * name under nameString with RESULT_OK. The names come from the bundled JSON text in
 * CountryCodeJson, the same list the region picker shows, so a job location picked here is spelled
 * as one picked at sign-up (for example "Hong Kong").
 */
package com.oblenix.oblenix.activity;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.CountryCodeJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The nationality picker's screen with the country names: no caller passes a current choice, so
 * a plain list of names serves.
 */
public class SelectCountryActivity extends SelectNationalityActivity {

    @Override
    protected int titleRes() {
        return R.string.select_country;
    }

    @Override
    protected Collection<String> names() throws JSONException {
        JSONArray countries = new JSONObject(CountryCodeJson.countryCode).optJSONArray("countries");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < countries.length(); i++) {
            names.add(countries.optJSONObject(i).optString("name"));
        }
        return names;
    }
}
