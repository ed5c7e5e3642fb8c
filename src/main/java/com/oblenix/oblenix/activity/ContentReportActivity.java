/*
 * Lets the user pick a reason for reporting a piece of content and sends that report. The intent
 * supplies content_type, related_res_id and key, and the reasons come from the
 * content_report_reasons string array. Tapping a reason calls onConfirmReport. When key is "-1",
 * it shows the sent message and closes without a request. Otherwise it shows a dialog whose text
 * is key. Confirming shows a progress dialog and starts ReportTask, which posts the type, id and
 * reason text with the stored user's token. Its onPostExecute dismisses the dialog and either
 * closes the screen or shows a message.
 */
package com.oblenix.oblenix.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.SelectContentReportReasonAdapter;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import org.json.JSONObject;

public class ContentReportActivity extends AppCompatActivity {
    /**
     * Codes expected in the content_type extra; the chosen code is sent to the server as a string,
     * for example REPORT_JOB_POST as "2".
     */
    public static final int REPORT_USER_MESSAGE = 0;
    public static final int REPORT_HELPER_PROFILE = 1;
    public static final int REPORT_JOB_POST = 2;
    public static final int REPORT_FORUM_POST = 3;
    public static final int REPORT_FORUM_POST_COMMENT = 4;
    public static final int REPORT_REVIEW_POST = 5;
    public static final int REPORT_REVIEW_POST_COMMENT = 6;
    public static final int REPORT_FOREIGN_HELPER_COMMENT = 7;
    public static final int REPORT_LOCAL_HELPER_COMMENT = 8;

    /**
     * Both default to -1 when their extra is missing, and either one at -1 makes the confirm step
     * show "Error" instead of sending.
     */
    private int type, related_res_id;
    ProgressDialog progressDialog;
    private Toolbar mToolbar;
    private TextView mTitle;
    private String key;
    SelectContentReportReasonAdapter adapter;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which is fine because they only touch the launching intent.
        type = getIntent().getIntExtra("content_type", -1);
        related_res_id = getIntent().getIntExtra("related_res_id", -1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_report);

        lv = (ListView) findViewById(R.id.list_view_select_reason);
        try {
            // Built from the same array resource that the confirm step indexes, so a list position
            // maps straight to a reason string; if construction throws, the list stays without an
            // adapter.
            adapter = new SelectContentReportReasonAdapter(this, R.layout.item_content_report_reason, R.array.content_report_reasons);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // The list position is passed on as the index into the reasons array.
                    onConfirmReport(position);
                }
            });
        } catch (Exception e) {
            System.err.println("Caught JSONException: " + e.getMessage());
        }
        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) mToolbar.findViewById(R.id.title);

        // This value both picks the flow in onConfirmReport and supplies the confirmation dialog's
        // text.
        key = getIntent().getStringExtra("key");
        mTitle.setText(getString(R.string.report_reason));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
    }

    public void onConfirmReport(final int report_position) {

        // The string "-1" skips both the dialog and the network call.
        if (!key.equals("-1")) {
            new AlertDialog.Builder(this)
                    .setMessage(key)
                    .setNegativeButton(getString(R.string.close),
                            new DialogInterface.OnClickListener() {
                                // Closing needs no extra work here, because the dialog dismisses
                                // itself when a button is pressed.
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            }
                    )
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent conversationData = new Intent();
                            // The position travels as text, so the third reason is sent back as
                            // "2".
                            conversationData.putExtra("nameString", "" + report_position);

                            // Position 2, for example, resolves to the third entry of the array,
                            // and that text is what gets sent.
                            String report_desc = getResources().getStringArray(R.array.content_report_reasons)[report_position];

                            // Created on the first confirm and reused on later ones.
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(ContentReportActivity.this);
                                progressDialog.setCancelable(false);
                                progressDialog.setMessage("Saving...");
                            }
                            // The dialog is shown before the -1 check. On the error path no task
                            // runs, so it is dismissed here, as it is not cancelable.
                            progressDialog.show();
                            if (type == -1 || related_res_id == -1) {
                                progressDialog.dismiss();
                                Toast.makeText(ContentReportActivity.this,"Error",Toast.LENGTH_SHORT).show();
                            } else {
                                // The argument order must match params[0], params[1] and params[2]
                                // in doInBackground: type, id, then description.
                                new ReportTask().execute(""+type,""+related_res_id,report_desc);
                            }
                            // RESULT_OK is set on both branches, even before the task has
                            // finished; the caller only receives it once the activity finishes.
                            ContentReportActivity.this.setResult(RESULT_OK, conversationData);
                        }
                    })
                    .show();
        }
        else {
            Toast.makeText(this, getString(R.string.your_report_is_sent), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // Returning true marks the navigation as handled.
        return true;
    }

    private boolean isRunning;
    class ReportTask extends
            AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject ret = null;
            try {
                // The stored user is read on the background thread, and its token goes into the
                // body next to content_report.
                User user = SharedPreferencesUtils.getUserFromSharedPreference(ContentReportActivity.this);
                JSONObject data = new JSONObject();
                JSONObject content_report = new JSONObject();
                content_report.put("content_type", params[0]);
                content_report.put("related_res_id", params[1]);
                content_report.put("report_desc", params[2]);

                // The resulting body is {"data": {"content_report": {...}, "token": ...}}.
                data.put("content_report", content_report);
                data.put("token", user.getToken());

                final JSONObject urlParams = new JSONObject()
                        .put("data", data);
                ret = HttpUtils.getJSONFromURL(ContentReportActivity.this,
                        "https://prod-v2.app-backend.example/api/content_reports", urlParams, false,
                        "POST");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            isRunning = false;
            // This dismisses the dialog that the confirm handler showed just before starting the
            // task.
            progressDialog.dismiss();
            Log.d("Report", String.valueOf(data));
            if (data == null) {
                Toast.makeText(ContentReportActivity.this, "Error", Toast.LENGTH_LONG).show();
            } else {
                // Checks run in order: "error", then a "data" object, then "network_error". Only
                // the "data" case closes the screen; a null reply shows "Error", and the user can
                // pick a reason again.
                if (!data.optString("error").isEmpty()) {
                    Toast.makeText(ContentReportActivity.this, data.optString("error"), Toast.LENGTH_LONG).show();
                }
                else if (data.optJSONObject("data") != null) {
                    Toast.makeText(ContentReportActivity.this, getString(R.string.your_report_is_sent), Toast.LENGTH_LONG).show();

                    // The screen closes with the RESULT_OK that was set when the report was
                    // confirmed.
                    finish();
                    return;
                }
                else if (!data.optString("network_error").isEmpty()) {
                    Toast.makeText(ContentReportActivity.this, data.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
