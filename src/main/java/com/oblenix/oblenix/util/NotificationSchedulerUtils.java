/*
 * Schedules, cancels and shows reminder notifications. setReminder first cancels any alarm for the
 * same class and code, then enables the target component and arms a wake-up alarm that broadcasts
 * to it with the code as an extra. cancelReminder disables that component and cancels the matching
 * alarm. showNotification builds the notification that a fired alarm displays, opening the given
 * activity on top of its parent stack.
 */
package com.oblenix.oblenix.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.oblenix.oblenix.R;

import java.util.Calendar;

public class NotificationSchedulerUtils {

    public static final String TAG = "NotificationSchedulerUtils";

    /**
     * Each code serves as the alarm request code, the notification id and the value stored under
     * the "2h" or "24h" preference, so the two codes must stay distinct and non-zero.
     */
    public static final int APPOINTMENT_REMINDER_2H_REQUEST_CODE = 101;
    public static final int APPOINTMENT_REMINDER_24H_REQUEST_CODE = 100;

    public static void setReminder(Context context, Class<?> cls, Calendar c, int code) {
        // Cancel existing notification of the same id
        cancelReminder(context, cls, code);

        // Enable the receiver so that it can restore the alarm when the device is rebooted.
        ComponentName receiver = new ComponentName(context, cls);
        // The enabled state belongs to the component, not to a code, so every reminder using cls
        // shares it; this re-enables it after the cancel above disabled it.
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        Intent intent1 = new Intent(context, cls);
        intent1.putExtra("code", code);
        // PendingIntents are matched by request code and target, not by extras, so the same code
        // replaces a prior alarm, and FLAG_UPDATE_CURRENT carries the new code extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, code,
                intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; a time already past fires almost
        // at once.
        am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);

        Log.d("setReminder", "Reminder set");
    }

    public static void cancelReminder(Context context, Class<?> cls, int code) {
        // Disable the receiver so that it doesn't restore the alarm when the device is rebooted.
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        Intent intent = new Intent(context, cls);
        // Built without the code extra, yet it still matches the alarm set by setReminder because
        // extras are ignored in the comparison.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, code,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static void showNotification(Context context, Class<?> cls, String title, String content, int notificationId) {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent notificationIntent = new Intent(context, cls);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(cls);
        stackBuilder.addNextIntent(notificationIntent);
        // notificationId is also the request code here, which keeps the tap actions of different
        // reminders apart.
        PendingIntent intent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Notification notification = builder.setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setSmallIcon(R.mipmap.logo)
                .setContentIntent(intent)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);

        Log.d("showNotification", "Notification show");
    }
}
