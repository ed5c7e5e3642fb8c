package com.oblenix.oblenix.adapter;

import android.content.Context;

/**
 * The report reasons, read from a string-array resource in its order, so a row's position is the
 * array index the report screen looks up again when it sends the report: the district list's
 * adapter, whose rows (R.id.district_name) show the array's entries.
 */
public class SelectContentReportReasonAdapter extends SelectDistrictAdapter {

    public SelectContentReportReasonAdapter(Context context, int res, int itemsRes) {
        super(context, res, itemsRes);
    }
}
