/*
 * Shows district names from a string-array resource, one per row, by serving getItem and getCount
 * from that array instead of the list ArrayAdapter keeps internally.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblenix.oblenix.R;

public class SelectDistrictAdapter extends ArrayAdapter<String> {
    Context context;
    int res;
    String[] items;

    public SelectDistrictAdapter(Context context, int res, int itemsRes) {
        super(context, res);
        this.context = context;
        this.res = res;
        // The array is read once here. Adding items through ArrayAdapter methods does not change
        // what is shown, since getCount returns this array's length.
        items = context.getResources().getStringArray(itemsRes);
    }

    @Nullable
    @Override
    public String getItem(int position) {
        return items[position];
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        String district = getItem(position);
        // A recycled row is reused as is, and only its text is replaced.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(res, null);
        }
        TextView textView = (TextView) view.findViewById(R.id.district_name);
        textView.setText(district);
        return view;
    }
}
