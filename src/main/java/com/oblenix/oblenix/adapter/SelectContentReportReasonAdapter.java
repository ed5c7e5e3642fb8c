package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblenix.oblenix.R;

/**
 * The report reasons, read from a string-array resource in its order, so a row's position is the
 * array index the report screen looks up again when it sends the report.
 */
public class SelectContentReportReasonAdapter extends ArrayAdapter<String> {
    Context context;
    int res;
    String[] items;

    public SelectContentReportReasonAdapter(Context context, int res, int itemsRes) {
        super(context, res);
        this.context = context;
        this.res = res;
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
        if (view == null) {
            view = LayoutInflater.from(context).inflate(res, parent, false);
        }
        TextView textView = (TextView) view.findViewById(R.id.reason);
        textView.setText(getItem(position));
        return view;
    }
}
