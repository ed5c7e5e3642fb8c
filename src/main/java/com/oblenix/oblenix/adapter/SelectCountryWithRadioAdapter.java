/*
 * Binds country JSON objects into list rows that show the name and a radio button. The button is
 * checked when the row's name occurs in the public locationStr, which the owner must set before
 * any row is drawn.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.oblenix.oblenix.R;

import org.json.JSONObject;

public class SelectCountryWithRadioAdapter extends ArrayAdapter<JSONObject> {
    Context context;
    int res;
    /**
     * Compared by substring, so for "Japan, Korea" the rows named Japan and Korea are both
     * checked. It must be non-null before getView runs.
     */
    public String locationStr;

    public SelectCountryWithRadioAdapter(Context context, int res) {
        super(context, res);
        this.context = context;
        this.res = res;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        JSONObject country = getItem(position);
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(res, null);
        }
        TextView textView = (TextView) view.findViewById(R.id.country_name);
        RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio);
        if(locationStr.contains(country.optString("name"))) {
            radioButton.setChecked(true);
        } else {
            radioButton.setChecked(false);
        }
        textView.setText(country.optString("name"));
        return view;
    }
}
