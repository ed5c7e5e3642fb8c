/*
 * Lets a user create, edit or cancel an interview appointment between an employer and a helper,
 * and sets the local reminder alarms for it. onCreate takes the two users from the intent
 * according to the mode extra, and for an edit it also takes the stored appointment. initUI then
 * fills the screen and wires the date, time, method, schedule and cancel controls. The pickers
 * write the chosen moment into the shared mYear, mMonth, mDay, mHour and mMinute fields, and the
 * method popup writes interviewType; the background tasks read those fields to build the request
 * body. Each task posts JSON on a worker thread, then on the main thread sets or cancels the
 * reminders and closes the screen only when the reply carries a non-empty data value.
 */
package com.oblenix.oblenix.activity.appointment;

import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.callback.DatePickCallback;
import com.oblenix.oblenix.fragment.DatePickerFragment;
import com.oblenix.oblenix.model.AppointmentData;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.receiver.AlarmReceiver;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.NotificationSchedulerUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Implements DatePickCallback; onDatePickedCallback takes a date string in dd MMMM yyyy form and
 * updates both the shown date and the date fields.
 */
public class ScheduleAppointmentActivity extends AppCompatActivity implements
        DatePickCallback {

    private static final String TAG = ScheduleAppointmentActivity.class
            .getSimpleName();
    private TextView mDate;
    private TextView mTime;
    private EditText mLocation;
    private TextView mMethod;
    private CardView mDeletePlanContainer;
    /**
     * Index into the methods_options string array, sent as interview_type. It stays 0 for a new
     * appointment until the method popup picks another position.
     */
    private int interviewType = 0;
    /**
     * True when the button creates an appointment and false when it saves an edit. It chooses the
     * task, the required fields and whether the existing appointment is loaded into the form.
     */
    private boolean isNew;
    private TextView mDeletePlan;
    private TextView targetName;
    private CircleImageView mWithAvatar;
    private TextView mWithName;
    private CircleImageView mHostAvatar;
    private TextView mHostName;
    private TextView viewRemarks;
    private EditText addRemarks;
    private Button btnSchedule;
    /**
     * The host and the other party. initUI dereferences both, so onCreate must have set them for
     * the mode in use.
     */
    private User employer;
    private User helper;
    /**
     * The picked moment in device local time. mMonth is zero-based like Calendar.MONTH and mHour
     * runs 0 to 23. setReminder and both submit tasks read these five fields.
     */
    private int mHour;
    private int mMinute;
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Set only in mode 1, from the appointment extra. The edit and cancel paths read its id and
     * fields.
     */
    private AppointmentData appmt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_appointment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(getString(R.string.schedule_appointment));
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        // The mode is read before the extras so that it decides which extras are used. With no
        // extras at all, none of the branches run.
        mode = getIntent().getIntExtra("mode", 0);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Mode 2 takes both users from the extras and lets the caller choose create or edit,
            // defaulting to create.
            if (mode == 2) {
                isNew = extras.getBoolean("isNew", true);
                employer = (User) extras.getSerializable("employer");
                helper = (User) extras.getSerializable("helper");
            }
            // Mode 0 always creates, with the user stored in shared preferences as employer and
            // the request extra as helper.
            if (mode == 0) {
                isNew = true;
                employer = SharedPreferencesUtils
                        .getUserFromSharedPreference(this);
                helper = (User) extras.getSerializable("request");
            }
            // Mode 1 edits an existing appointment, so the users and the interview type come from
            // it rather than from separate extras.
            if (mode == 1) {
                isNew = false;
                appmt = (AppointmentData) extras.getSerializable("appointment");
                employer = appmt.getEmployer();
                helper = appmt.getHelper();
                interviewType = appmt.getInterview_type();
            }
        }
        // Must run after the mode branches, since initUI reads helper, employer, isNew and, for an
        // edit, appmt.
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set from the mode intent extra, default 0: 0 is a new appointment for the stored user, 1 is
     * an edit of a passed appointment, 2 passes both users directly.
     */
    int mode;

    @Override
    public boolean onSupportNavigateUp() {
        // Asks before leaving because unsaved fields are lost. Yes goes through onBackPressed, no
        // just closes the dialog, and returning true marks the up event handled either way.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.want_to_exit_without_save))
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressed();
                            }
                        })
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_schedule_appointment, menu);
        // The done and save items are hidden for both new and existing appointments, so submission
        // goes through btnSchedule.
        if (isNew) {
            menu.findItem(R.id.action_done).setVisible(false);
            menu.findItem(R.id.action_save).setVisible(false);
        } else {
            menu.findItem(R.id.action_done).setVisible(false);
            menu.findItem(R.id.action_save).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done only stores the reminder alarms and sends nothing to the server. Returning false
        // lets normal menu processing continue.
        if (item.getItemId() == R.id.action_done) {
            setReminder();
        }
        if (item.getItemId() == R.id.action_save) {
        }
        return false;
    }

    @Override
    public void onDatePickedCallback(int code, String result) {
        // The text is shown before parsing, so a result that fails to parse stays visible while
        // mYear, mMonth and mDay keep their previous values.
        mDate.setText(result);
        Calendar cal = Calendar.getInstance();
        // The pattern and English locale must match what the mDate click handler parses, or
        // reopening the picker falls back to today.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy",
                Locale.ENGLISH);
        try {
            cal.setTime(sdf.parse(result));
            // Calendar.MONTH is zero-based, so a picked March gives mMonth 2.
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH);
            mDay = cal.get(Calendar.DAY_OF_MONTH);
        } catch (ParseException e) {
            Log.e("msg", e.toString());
        }
    }

    private void initUI() {
        mDate = (TextView) findViewById(R.id.date);
        mTime = (TextView) findViewById(R.id.time);
        mLocation = (EditText) findViewById(R.id.location);
        mMethod = (TextView) findViewById(R.id.method);
        mDeletePlanContainer = (CardView) findViewById(R.id.del_plan_container);
        mDeletePlan = (TextView) findViewById(R.id.del_plan);
        mWithAvatar = (CircleImageView) findViewById(R.id.with_avatar);
        mWithName = (TextView) findViewById(R.id.with_name);
        mHostAvatar = (CircleImageView) findViewById(R.id.host_avatar);
        mHostName = (TextView) findViewById(R.id.host_name);
        targetName = (TextView) findViewById(R.id.target_name);
        viewRemarks = (TextView) findViewById(R.id.view_remarks);
        addRemarks = (EditText) findViewById(R.id.add_remarks);
        btnSchedule = (Button) findViewById(R.id.btn_schedule);
        String name = "";
        if (helper.getFirst_name() == null && helper.getLast_name() == null) {
            name = helper.getUsername();
        } else if (helper.getFirst_name() == null) {
            name = helper.getLast_name();
        } else if (helper.getLast_name() == null) {
            name = helper.getFirst_name();
        } else {
            name = helper.getFirst_name() + " " + helper.getLast_name();
        }
        // Replaces whatever the chain above chose, so the helper's username is the name displayed.
        name = helper.getUsername();
        String hostName = "";
        if (employer.getFirst_name() == null
                && employer.getLast_name() == null) {
            hostName = employer.getUsername();
        } else if (employer.getFirst_name() == null) {
            hostName = employer.getLast_name();
        } else if (employer.getLast_name() == null) {
            hostName = employer.getFirst_name();
        } else {
            hostName = employer.getFirst_name() + " " + employer.getLast_name();
        }
        // Likewise replaces the chain's result, so the employer's username is shown as host.
        hostName = employer.getUsername();
        targetName.setText(name);
        mWithName.setText(name);
        mHostName.setText(hostName);
        // Starting state for both modes: remarks are edited rather than viewed, the submit button
        // shows, and the cancel card stays hidden until the edit branch below reveals it.
        viewRemarks.setVisibility(View.GONE);
        btnSchedule.setVisibility(View.VISIBLE);
        mDeletePlanContainer.setVisibility(View.GONE);
        if (!isNew)
            btnSchedule.setText(R.string.save);
        // Creating needs date, time and location. Editing checks only location, because the date
        // and time are prefilled from the appointment.
        btnSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNew) {
                    if (mDate.getText().toString().trim().isEmpty()
                            || mTime.getText().toString().trim().isEmpty()
                            || mLocation.getText().toString().trim().isEmpty()) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.appmt_not_fill),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Set on the shared static in Utils before the request starts, so it holds
                        // even if the request later fails.
                        Utils.RESUME_STATUS = Utils.APPOINTMENT;
                        new MakeAppointTask().execute();
                    }
                } else {
                    if (mLocation.getText().toString().trim().isEmpty()) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.appmt_not_fill),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Utils.RESUME_STATUS = Utils.APPOINTMENT;
                        new UpdateAppointTask().execute();
                    }
                }
            }
        });

        if (helper != null) {
            // A missing avatar is replaced by the text null rather than passed as null. The image
            // is sized to a square a quarter of the screen width and centre-cropped, with
            // default_avatar shown while loading and on error.
            String avatar = helper.getAvatar() == null ? "null" : helper
                    .getAvatar();
            Picasso.with(this).load(avatar)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .resize(Utils.getScreenWidth() / 4, Utils.getScreenWidth() / 4)
                    .centerCrop()
                    .into(mWithAvatar);
        }
        if (employer != null) {
            String avatar = employer.getAvatar() == null ? "null" : employer
                    .getAvatar();
            Picasso.with(this).load(avatar)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .resize(Utils.getScreenWidth() / 4, Utils.getScreenWidth() / 4)
                    .centerCrop()
                    .into(mHostAvatar);
        }
        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);
        if (!isNew) {
            // The server time carries no zone and is parsed as UTC, then formatted in the device
            // zone. For example, 02:00:00 shows as 10:00 am on a device at UTC+8. If parsing
            // fails, the current moment is shown instead.
            String dateTime = appmt.getDate_time();
            SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            f1.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date();
            try {
                date = f1.parse(dateTime);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            String dateString = new SimpleDateFormat("dd MMMM yyyy")
                    .format(date);
            String timeString = new SimpleDateFormat("hh:mm aaa", Locale.ENGLISH).format(date);
            mYear = Integer.parseInt(new SimpleDateFormat("yyyy").format(date));
            // MM gives 1 to 12 while Calendar months run 0 to 11, so 03 becomes 2.
            mMonth = Integer.parseInt(new SimpleDateFormat("MM").format(date)) - 1;
            mDay = Integer.parseInt(new SimpleDateFormat("dd").format(date));
            // HH gives the 24-hour value the time picker and the reminders expect, while the shown
            // text uses the 12-hour form.
            mHour = Integer.parseInt(new SimpleDateFormat("HH").format(date));
            mMinute = Integer.parseInt(new SimpleDateFormat("mm").format(date));
            Log.d(TAG, mYear + "-" + (mMonth) + "-" + mDay + " " + mHour + ":" + mMinute);
            mDate.setText(dateString);
            mTime.setText(timeString);
            mLocation.setText(appmt.getLocation());
            if (appmt.getRemarks() != null) {
                addRemarks.setText(appmt.getRemarks());
            }
            String[] some_array = getResources().getStringArray(
                    R.array.methods_options);
            // interviewType was taken from the appointment in onCreate, so it selects the label
            // for the stored method.
            mMethod.setText(some_array[interviewType]);
            mDeletePlanContainer.setVisibility(View.VISIBLE);
            // Cancelling is offered only for an existing appointment, and only after a
            // confirmation dialog.
            mDeletePlanContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(ScheduleAppointmentActivity.this)
                            .setMessage(getString(R.string.want_to_cancel))
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            Utils.RESUME_STATUS = Utils.APPOINTMENT;
                                            new CancelAppointmentTask()
                                                    .execute();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                        }
                                    }).show();
                }
            });
        }
        mDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the picker on the date already shown. If the text is empty or unparseable,
                // the ParseException is logged and the calendar keeps the current date.
                FragmentManager fm = getFragmentManager();
                Calendar c = Calendar.getInstance();
                if (mDate.getText() != null) {
                    Date date;
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "dd MMMM yyyy", Locale.ENGLISH);
                        date = sdf.parse(mDate.getText().toString());
                        c.setTime(date);
                    } catch (ParseException e) {
                        Log.e("msg", e.toString());
                    }
                }
                DatePickerFragment dialog = new DatePickerFragment();
                Bundle bundle = new Bundle();
                // The code 0 and the starting calendar reach DatePickerFragment through its
                // arguments bundle.
                bundle.putInt("code", 0);
                bundle.putSerializable("calendar", c);
                dialog.setArguments(bundle);
                dialog.show(fm, "date");
            }
        });
        mTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimePickerDialog();
            }
        });
        // The popup writes both the method label and interviewType.
        mMethod.setOnClickListener(new OnClickListenerWithPopup(mMethod,
                R.array.methods_options));
    }

    private void updateReminder() {
        setReminder();
    }

    /**
     * The alarm time is saved to preferences, then two alarms are set under request codes 100 and
     * 101. The first fires 24 hours before the appointment and the second 2 hours before, as
     * AlarmReceiver sets them again after a reboot. For 10:00 on the 5th, that is 10:00 on the
     * 4th and 8:00 on the 5th.
     */
    private void setReminder() {
        SharedPreferencesUtils.saveIntPref(this, "appoint_alarm_year", mYear);
        SharedPreferencesUtils
                .saveIntPref(this, "appoint_alarm_month", mMonth);
        SharedPreferencesUtils.saveIntPref(this, "appoint_alarm_day", mDay);
        SharedPreferencesUtils.saveIntPref(this, "appoint_alarm_hour", mHour);
        SharedPreferencesUtils
                .saveIntPref(this, "appoint_alarm_minute", mMinute);
        // Stores the two request codes under the 24h and 2h keys; cancelReminder later sets these
        // keys to 0.
        SharedPreferencesUtils.saveIntPref(this, "24h", NotificationSchedulerUtils.APPOINTMENT_REMINDER_24H_REQUEST_CODE);
        SharedPreferencesUtils.saveIntPref(this, "2h", NotificationSchedulerUtils.APPOINTMENT_REMINDER_2H_REQUEST_CODE);
        Calendar c24 = Calendar.getInstance();
        // set changes only the fields passed, so seconds and milliseconds stay from the current
        // clock. An alarm meant for 10:00 may therefore be set for 10:00:37.
        c24.set(mYear, mMonth, mDay, mHour, mMinute);
        // Calendar.add carries over across day and month boundaries.
        c24.add(Calendar.HOUR_OF_DAY, -24);
        Calendar c2 = Calendar.getInstance();
        c2.set(mYear, mMonth, mDay, mHour, mMinute);
        c2.add(Calendar.HOUR_OF_DAY, -2);
        Log.d("c24: ",
                c24.get(Calendar.YEAR) + "-" + (c24.get(Calendar.MONTH) + 1)
                        + "-" + c24.get(Calendar.DAY_OF_MONTH) + " "
                        + c24.get(Calendar.HOUR_OF_DAY) + ":"
                        + c24.get(Calendar.MINUTE));
        Log.d("c2: ", c2.get(Calendar.YEAR) + "-" + (c2.get(Calendar.MONTH) + 1)
                + "-" + c2.get(Calendar.DAY_OF_MONTH) + " "
                + c2.get(Calendar.HOUR_OF_DAY) + ":" + c2.get(Calendar.MINUTE));
        // Each alarm is keyed by its request code, and updateReminder and cancelReminder use the
        // same two codes.
        NotificationSchedulerUtils.setReminder(this, AlarmReceiver.class, c24,
                NotificationSchedulerUtils.APPOINTMENT_REMINDER_24H_REQUEST_CODE);
        NotificationSchedulerUtils
                .setReminder(this, AlarmReceiver.class, c2, NotificationSchedulerUtils.APPOINTMENT_REMINDER_2H_REQUEST_CODE);
        Toast.makeText(this, "Appointment saved", Toast.LENGTH_SHORT);
    }

    /**
     * Opens a PopupDialog listing a string array, ticks the entry equal to the view's current text
     * and, on a tap, writes the chosen text back to that view. It also sets the activity's
     * interviewType to the tapped position, so the array order defines the interview_type values
     * sent and read back in initUI.
     */
    class OnClickListenerWithPopup implements View.OnClickListener {
        int arrayResource;
        TextView rootView;

        OnClickListenerWithPopup(TextView view, int arrayResource) {
            this.rootView = view;
            this.arrayResource = arrayResource;
        }

        @Override
        public void onClick(View v) {
            /*
             * Build popup for list selector
			 */
            final PopupDialog popupDialog = new PopupDialog(
                    ScheduleAppointmentActivity.this, false);
            // The title row is hidden, so only the list shows.
            popupDialog.layoutTitle.setVisibility(View.GONE);

            /*
             * Fill the popup data (source from string array resource)
			 */
            String[] locations = getResources().getStringArray(arrayResource);

            // This is an exact string match. An entry gets the tick icon only if it equals the
            // current text, and if none match, nothing is ticked.
            for (String s : locations) {
                if (s.equals(rootView.getText().toString()))
                    popupDialog.selectAdapter.add(new PopupDialogItem(s,
                            R.drawable.ic_action_selected));
                else
                    popupDialog.selectAdapter.add(new PopupDialogItem(s));
            }

            popupDialog.selectList
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {

                            String value = popupDialog.selectAdapter.getItem(
                                    position).getTitle();
                            rootView.setText(value);
                            // Items were added here in array order, so the list position is used
                            // directly as the array index.
                            interviewType = position;
                            popupDialog.dismiss();
                        }
                    });
            popupDialog.show();
        }
    }

    /**
     * Opens a 12-hour TimePickerDialog starting at mHour and mMinute. When a time is set, it
     * writes both the shown text and the fields.
     */
    public void showTimePickerDialog() {
        final Calendar c = Calendar.getInstance();
        // New appointments open the picker at the current time until a time has been picked.
        if (mTime.getText().toString().trim().isEmpty()) {
            mHour = c.get(Calendar.HOUR_OF_DAY);
            mMinute = c.get(Calendar.MINUTE);
        }
        // For an edit, the fields are read back from the shown text. For example, 2:05 pm splits
        // into 2 and 05 pm, giving minute 5 and, after the period check, hour 14.
        if (!isNew) {
            String time = mTime.getText().toString().trim();
            String[] separated = time.split(":");
            mHour = Integer.parseInt(separated[0]);
            mMinute = Integer.parseInt(separated[1].split(" ")[0]);
            // The shown time is in 12-hour form; convert back to hour of day
            String period = separated[1].trim().toLowerCase(Locale.ENGLISH);
            if (period.endsWith("pm") && mHour < 12) {
                mHour += 12;
            } else if (period.endsWith("am") && mHour == 12) {
                mHour = 0;
            }
        }
        // The final false asks for the 12-hour view with an am/pm choice.
        final TimePickerDialog tpd = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        // Minutes are zero-padded but the hour is not: 14:05 shows as 2:05 pm,
                        // 12:30 as 12:30 pm and 0:07 as 12:07 am. This is the form
                        // showTimePickerDialog parses back.
                        String minString = String.format("%02d", minute);
                        if (hourOfDay > 12) {
                            mTime.setText((hourOfDay - 12) + ":" + minString
                                    + " pm");
                        } else if (hourOfDay == 12) {
                            mTime.setText((hourOfDay) + ":" + minString + " pm");
                        } else if (hourOfDay == 0) {
                            mTime.setText("12" + ":" + minString + " am");
                        } else {
                            mTime.setText((hourOfDay) + ":" + minString + " am");
                        }
                        // The fields keep the 24-hour value, not the displayed one.
                        mHour = hourOfDay;
                        mMinute = minute;
                    }
                }, mHour, mMinute, false);
        tpd.show();
    }

    /**
     * Cancels the two alarms by the same request codes that setReminder used.
     */
    private void cancelReminder() {
        NotificationSchedulerUtils.cancelReminder(this, AlarmReceiver.class, NotificationSchedulerUtils.APPOINTMENT_REMINDER_24H_REQUEST_CODE);
        NotificationSchedulerUtils.cancelReminder(this, AlarmReceiver.class, NotificationSchedulerUtils.APPOINTMENT_REMINDER_2H_REQUEST_CODE);
        // Cleared as after a reminder fires, so that AlarmReceiver's boot path sets neither again.
        SharedPreferencesUtils.saveIntPref(this, "24h", 0);
        SharedPreferencesUtils.saveIntPref(this, "2h", 0);
    }

    /**
     * Posts the appointment id on a worker thread. onPostExecute then cancels the reminders and
     * closes the screen on success.
     */
    class CancelAppointmentTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject json = new JSONObject();
            try {
                JSONObject json2 = new JSONObject();
                // The body is wrapped as data, with only appointment_id inside.
                json2.put("appointment_id", appmt.getId());
                json = HttpUtils
                        .getJSONFromURL(
                                getApplicationContext(),
                                "https://api.appointments.example/api/cancel_appointment",
                                new JSONObject().put("data", json2), true,
                                "POST");
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure building or sending the request returns null, which onPostExecute
                // shows as try again later.
                return null;
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result == null) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.try_again_later), Toast.LENGTH_LONG)
                        .show();
            } else {
                // A non-empty data value is taken as success and a network_error value is shown as
                // it is. Any other reply shows nothing and leaves the screen open.
                if (!result.optString("data").isEmpty()) {
                    cancelReminder();
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.cancelled), Toast.LENGTH_LONG)
                            .show();
                    finish();
                } else if (!result.optString("network_error").isEmpty()) {
                    Toast.makeText(getApplicationContext(),
                            result.optString("network_error"),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Sends the edited fields for the existing appointment. On success it resets the reminders
     * from the same fields and closes the screen.
     */
    class UpdateAppointTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject json2 = new JSONObject();
            try {
                JSONObject json = new JSONObject();
                // appointment_id sits beside appointment_params, not inside it, giving data, then
                // appointment_id and appointment_params.
                json.put("appointment_id", appmt.getId());
                json2.put("employer_id", employer.getId());
                json2.put("helper_id", helper.getId());
                json2.put("location", mLocation.getText().toString().trim());
                json2.put("interview_type", interviewType);
                SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The local moment is formatted in UTC, so 10:00 local on a UTC+8 device is sent
                // as 02:00:00. Timestamp.valueOf followed by toString adds a fraction, so the
                // value ends 02:00:00.0.
                f1.setTimeZone(TimeZone.getTimeZone("UTC"));
                Calendar c = Calendar.getInstance();
                c.set(mYear, mMonth, mDay, mHour, mMinute);
                json2.put("date_time", Timestamp.valueOf(f1.format(c.getTime()))
                        .toString());
                // Blank remarks are left out of the request rather than sent empty.
                if (!addRemarks.getText().toString().trim().isEmpty()) {
                    json2.put("remarks", addRemarks.getText().toString().trim());
                }
                json.put("appointment_params", json2);
                Log.d(TAG, "json: " + json);
                json = HttpUtils
                        .getJSONFromURL(
                                getApplicationContext(),
                                "https://api.appointments.example/api/update_appointment",
                                new JSONObject().put("data", json), true,
                                "POST");
                return json;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result == null) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.try_again_later), Toast.LENGTH_LONG)
                        .show();
            } else {
                // Unlike the other tasks, a reply with neither data nor network_error shows the
                // cannot-edit message.
                if (!result.optString("data").isEmpty()) {
                    // Reminders are reset from the edited fields before the screen finishes.
                    updateReminder();
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.scheduled), Toast.LENGTH_LONG)
                            .show();
                    finish();
                } else if (!result.optString("network_error").isEmpty()) {
                    Toast.makeText(getApplicationContext(),
                            result.optString("network_error"),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.appmt_cannot_edit),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Builds the same appointment_params body as UpdateAppointTask, without appointment_id, and
     * posts it to make_appointment.
     */
    class MakeAppointTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject json2 = new JSONObject();
            try {
                JSONObject json = new JSONObject();
                json2.put("employer_id", employer.getId());
                json2.put("helper_id", helper.getId());
                json2.put("location", mLocation.getText().toString().trim());
                json2.put("interview_type", interviewType);
                SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                f1.setTimeZone(TimeZone.getTimeZone("UTC"));
                Calendar c = Calendar.getInstance();
                // As in setReminder, seconds and milliseconds come from the current clock, since
                // set touches only the fields passed.
                c.set(mYear, mMonth, mDay, mHour, mMinute);
                json2.put("date_time", Timestamp.valueOf(f1.format(c.getTime()))
                        .toString());
                if (!addRemarks.getText().toString().trim().isEmpty()) {
                    json2.put("remarks", addRemarks.getText().toString().trim());
                }
                json.put("appointment_params", json2);
                Log.d(TAG, "json: " + json);
                json = HttpUtils
                        .getJSONFromURL(getApplicationContext(),
                                "https://api.appointments.example/api/make_appointment",
                                new JSONObject().put("data", json), true,
                                "POST");
                return json;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result == null) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.try_again_later), Toast.LENGTH_LONG)
                        .show();
            } else {
                // Reminders are set only after the server accepts. On network_error only the
                // message shows, and any other reply shows nothing and keeps the form open.
                if (!result.optString("data").isEmpty()) {
                    setReminder();
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.scheduled), Toast.LENGTH_LONG)
                            .show();
                    finish();
                } else if (!result.optString("network_error").isEmpty()) {
                    Toast.makeText(getApplicationContext(),
                            result.optString("network_error"),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    }
}
