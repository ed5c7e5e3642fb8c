/*
 * Handles appointment-reminder alarms and device boot. On boot it rebuilds the appointment time
 * from saved int preferences and re-arms the 24-hour and 2-hour reminders that are still pending.
 * On an alarm it shows the matching reminder notification and clears that reminder's pending mark.
 * The mark is the request code stored under "24h" or "2h", so a 0 there means the reminder was
 * already fired or never set.
 */
package com.oblenix.oblenix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.SplashActivity;
import com.oblenix.oblenix.util.NotificationSchedulerUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // An intent without a code extra falls back to the 24-hour code and so produces the
        // 24-hour reminder text.
        int code = intent.getIntExtra("code", NotificationSchedulerUtils.APPOINTMENT_REMINDER_24H_REQUEST_CODE);

        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction()) && context != null){
            Log.d(TAG, "onReceive: BOOT_COMPLETED");
            // Missing preferences read as 0. The month value goes straight to Calendar.set, where
            // 0 is January.
            int year = SharedPreferencesUtils.getIntPref(context,"appoint_alarm_year");
            int month = SharedPreferencesUtils.getIntPref(context,"appoint_alarm_month");
            int day = SharedPreferencesUtils.getIntPref(context,"appoint_alarm_day");
            int hour = SharedPreferencesUtils.getIntPref(context,"appoint_alarm_hour");
            int minute = SharedPreferencesUtils.getIntPref(context,"appoint_alarm_minute");

            Calendar c24 = Calendar.getInstance();
            c24.set(year,month,day,hour,minute);
            // Example: an appointment stored as day 10 at 15:00 gives a 24-hour alarm on day 9 at
            // 15:00 and, below, a 2-hour alarm on day 10 at 13:00.
            c24.add(Calendar.HOUR_OF_DAY,-24);

            Calendar c2 = Calendar.getInstance();
            c2.set(year,month,day,hour,minute);
            c2.add(Calendar.HOUR_OF_DAY,-2);

            code = SharedPreferencesUtils.getIntPref(context,"24h");
            if (code == NotificationSchedulerUtils.APPOINTMENT_REMINDER_24H_REQUEST_CODE){
                NotificationSchedulerUtils.setReminder(context, AlarmReceiver.class, c24,code);
            }

            code = SharedPreferencesUtils.getIntPref(context,"2h");
            if (code == NotificationSchedulerUtils.APPOINTMENT_REMINDER_2H_REQUEST_CODE){
                NotificationSchedulerUtils.setReminder(context, AlarmReceiver.class, c2,code);
            }
        } else {
            Log.d(TAG, "onReceive: ");
            String appointmentReminderContent = "";

            if (code == NotificationSchedulerUtils.APPOINTMENT_REMINDER_2H_REQUEST_CODE) {
                appointmentReminderContent = context.getResources().getString(R.string.appoint_noti_2h);
                // saveIntPref commits before the notification is shown, so a reboot after this
                // alarm will not re-arm it.
                SharedPreferencesUtils.saveIntPref(context,"2h",0);
            } else if (code == NotificationSchedulerUtils.APPOINTMENT_REMINDER_24H_REQUEST_CODE){
                appointmentReminderContent = context.getResources().getString(R.string.appoint_noti_24h);
                SharedPreferencesUtils.saveIntPref(context,"24h",0);
            }

            // The request code doubles as the notification id, so a repeat of the same reminder
            // replaces the earlier notification; an unknown code still posts, with empty text.
            NotificationSchedulerUtils.showNotification(context, SplashActivity.class,
                    context.getResources().getString(R.string.appoint_noti_title),
                    appointmentReminderContent,code);
        }
    }
}
