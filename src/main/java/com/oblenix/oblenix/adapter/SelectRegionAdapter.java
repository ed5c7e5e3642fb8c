/*
 * Binds country JSON objects into rows showing the name, code and a flag image. Missing keys read
 * as empty strings through optString.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblenix.oblenix.R;

import org.json.JSONObject;

public class SelectRegionAdapter extends ArrayAdapter<JSONObject> {
    Context context;
    int res;

    public SelectRegionAdapter(Context context, int res) {
        super(context, res);
        this.context = context;
        this.res = res;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are reused, so every view is written on each bind to replace the previous row's
        // values.
        JSONObject country = getItem(position);
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(res, null);
        }
        TextView textView = (TextView) view.findViewById(R.id.country_name);
        textView.setText(country.optString("name"));

        TextView codeView = (TextView) view.findViewById(R.id.country_code);
        codeView.setText(country.optString("code"));

        ImageView flagView = (ImageView) view.findViewById(R.id.flag);
        // The flag is looked up by name at runtime: flagName "GB" becomes "drawable/gb" in this
        // app's package. getIdentifier returns 0 when no such drawable exists.
        flagView.setImageResource(context.getResources().getIdentifier("drawable/" + country.optString("flagName").toLowerCase(), null, context.getPackageName()));

        return view;
    }
}
