/*
 * Binds PopupDialogItem entries held by the ArrayAdapter into rows of a given layout, each with a
 * title and an optional icon, reusing convertView when one is supplied.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.PopupDialogItem;

public class PopupListViewAdapter extends ArrayAdapter<PopupDialogItem> {
    Context context;
    int res;
    private boolean textCenter;

    /**
     * resourceId is the row layout and must contain R.id.textview and R.id.icon; textCenter hides
     * the icon in every row and centers the title.
     */
    public PopupListViewAdapter(Context context, int resourceId, boolean textCenter) {
        super(context, resourceId);
        this.context = context;
        res = resourceId;
        this.textCenter = textCenter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PopupDialogItem view = getItem(position);

        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(res, null);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.textview);
        textView.setText(view.getTitle());

        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
        // A resId of -1 means no icon; INVISIBLE keeps the icon's space so titles stay aligned.
        if(view.getResId() == -1){
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(view.getResId());
        }

        // Runs after the icon branch so GONE overrides it and the icon's space collapses.
        if (textCenter) {
            imageView.setVisibility(View.GONE);
            textView.setGravity(Gravity.CENTER);
        }
        return convertView;
    }
}
