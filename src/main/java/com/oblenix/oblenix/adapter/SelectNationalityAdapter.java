/*
 * Renders each string held by the ArrayAdapter as a row, inflating the layout given at
 * construction only when no recycled row is passed in, then writing the string into country_name.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblenix.oblenix.R;

public class SelectNationalityAdapter extends ArrayAdapter<String> {
    Context context;
    int res;

    public SelectNationalityAdapter(Context context, int res) {
        super(context, res);
        this.context = context;
        this.res = res;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        String country = getItem(position);
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout parameters declared on the row layout's
            // root are not applied from a parent.
            view = inflater.inflate(res, null);
        }
        TextView textView = (TextView) view.findViewById(R.id.country_name);
        textView.setText(country);
        return view;
    }
}
