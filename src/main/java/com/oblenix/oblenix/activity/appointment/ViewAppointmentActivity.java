package com.oblenix.oblenix.activity.appointment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.AppointmentData;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only view of one appointment, passed whole in the "appointment" extra by the chat, the
 * appointment list and the notifications. A helper (role 1) may accept or decline an appointment
 * that is still waiting for an answer and not yet past; nobody reschedules from here (employers do
 * that in ScheduleAppointmentActivity).
 */
public class ViewAppointmentActivity extends AppCompatActivity {
    private AppointmentData appmt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_appointment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.title)).setText(getString(R.string.view_appointment));
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        appmt = (AppointmentData) getIntent().getSerializableExtra("appointment");
        if (appmt == null) {
            finish();
            return;
        }
        showUser(appmt.getEmployer(), R.id.host_avatar, R.id.host_name);
        showUser(appmt.getHelper(), R.id.with_avatar, R.id.with_name);

        // Stored in UTC and shown in the device's zone, as the list and the schedule screen do.
        SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f1.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        try {
            date = f1.parse(appmt.getDate_time());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.date)).setText(new SimpleDateFormat("dd MMMM yyyy").format(date));
        ((TextView) findViewById(R.id.time)).setText(new SimpleDateFormat("hh:mm aaa").format(date));
        ((TextView) findViewById(R.id.location)).setText(appmt.getLocation());
        String method = "-";
        try {
            method = getResources().getStringArray(R.array.methods_options)[appmt.getInterview_type()];
        } catch (Exception e) {
            // an unknown method index shows "-"
        }
        ((TextView) findViewById(R.id.method)).setText(method);
        ((TextView) findViewById(R.id.view_remarks)).setText(appmt.getRemarks() == null ? "-" : appmt.getRemarks());

        // Same meanings as the appointment list: 0 upcoming (ended once past), 1 cancelled, any
        // other value waiting for the helper's answer.
        boolean past = new Date().after(date);
        int status;
        switch (appmt.getStatus()) {
            case 0:
                status = past ? R.string.end : R.string.upcoming;
                break;
            case 1:
                status = R.string.cancelled;
                break;
            default:
                status = R.string.waiting;
        }
        ((TextView) findViewById(R.id.status)).setText(status);

        User me = SharedPreferencesUtils.getUserFromSharedPreference(this);
        if (me != null && me.getRole() == 1 && status == R.string.waiting && !past) {
            findViewById(R.id.reply_container).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ReplyTask(ApiUrls.accept_appointment, R.string.appmt_accepted).execute();
                }
            });
            findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ReplyTask(ApiUrls.decline_appointment, R.string.appmt_declined).execute();
                }
            });
        }
    }

    private void showUser(User user, int avatarId, int nameId) {
        if (user == null)
            return;
        ((TextView) findViewById(nameId)).setText(user.getUsername());
        // "null" never loads, so the error drawable shows for a user without an avatar.
        Picasso.with(this).load(user.getAvatar() == null ? "null" : user.getAvatar())
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .fit().centerCrop()
                .into((ImageView) findViewById(avatarId));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Sends the helper's answer for this appointment, in the body shape of the employer's cancel
     * request. On success the appointment list reloads when it shows again.
     */
    class ReplyTask extends AsyncTask<Void, Void, JSONObject> {
        private final String url;
        private final int doneText;

        ReplyTask(String url, int doneText) {
            this.url = url;
            this.doneText = doneText;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject json = new JSONObject();
                json.put("appointment_id", appmt.getId());
                return HttpUtils.getJSONFromURL(getApplicationContext(), url,
                        new JSONObject().put("data", json), true, "POST");
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null && !result.optString("data").isEmpty()) {
                Utils.RESUME_STATUS = Utils.APPOINTMENT;
                Toast.makeText(getApplicationContext(), getString(doneText), Toast.LENGTH_LONG).show();
                finish();
            } else if (result != null && !result.optString("network_error").isEmpty()) {
                Toast.makeText(getApplicationContext(), result.optString("network_error"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            }
        }
    }
}
