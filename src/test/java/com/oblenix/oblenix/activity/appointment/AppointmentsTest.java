/*
 * Robolectric tests cover interview appointments between one employer and one helper, who are
 * created before each test. They drive the schedule, view, chat and list screens, then check the
 * backend store, toasts, scheduled alarms and notifications. appointment seeds records directly,
 * with ids counting up from one, so the order of calls fixes each record's id. appointmentsTab and
 * helperAppointments sign in one side and open its list. saveReminders writes the same preference
 * keys scheduling writes, which AlarmReceiver reads to restore both alarms on a boot intent. A new
 * appointment is saved with status 2, accepting sets 0, and declining or cancelling sets 1.
 */
package com.oblenix.oblenix.activity.appointment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.AllConnectedActivity;
import com.oblenix.oblenix.activity.ConversationActivity;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.receiver.AlarmReceiver;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.view.PopupDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Schedule an interview (from the appointments tab and from the chat) with its two reminder
 * alarms, reschedule and cancel, the helper's view with accept and decline, the reminders
 * when alarms fire and after a reboot; which screen each status opens, and no rescheduling for
 * helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest extends AppHarness {
    /**
     * Recreated by users() before every test.
     */
    private JsonObject employer, helper;

    @Before
    public void users() {
        employer = addUser("role", "0", "username", "emma");
        helper = addUser("role", "1", "username", "hana");
    }

    private static int id(JsonObject user) {
        return user.get("id").getAsInt();
    }

    /** An appointment as the app makes it (and the helper answers it) at a UTC time. */
    private JsonObject appointment(int status, String dateTime) {
        JsonObject a = new JsonObject();
        // Ids follow the store's size, so the first appointment gets 1 and the second 2; the tests
        // that read get(1) and get(2) rely on this.
        int appointmentId = backend.store.appointments.size() + 1;
        a.addProperty("id", appointmentId);
        a.addProperty("employer_id", id(employer));
        a.addProperty("helper_id", id(helper));
        a.addProperty("location", "Cafe at Central");
        a.addProperty("interview_type", 0);
        // The time is UTC as the backend stores it; the screens convert it to the device's zone.
        a.addProperty("date_time", dateTime);
        a.addProperty("status", status);
        backend.store.appointments.put(appointmentId, a);
        return a;
    }

    private EmployerMainActivity appointmentsTab() {
        signIn(employer);
        EmployerMainActivity main = launch(EmployerMainActivity.class, new Intent());
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_appointments);
        pass(1000);
        return main;
    }

    private HelperMainActivity helperAppointments() {
        signIn(helper);
        HelperMainActivity main = launch(HelperMainActivity.class, new Intent());
        // The helper's appointments are opened from an options menu item.
        shadowOf(main).clickMenuItem(R.id.action_appointments);
        pass(1000);
        return main;
    }

    private static void tapRow(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Scrolling binds the row first, because findViewHolderForAdapterPosition gives null for a
        // row that is not bound.
        list.scrollToPosition(position);
        pass(100);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card_view).performClick();
    }

    private static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(1000);
    }

    private ConversationActivity chatWithHelper() {
        Intent intent = new Intent(app, ConversationActivity.class);
        // The helper's JSON is turned into a User through Gson, because the chat takes the
        // receiver as a serializable extra.
        intent.putExtra("receiver", new Gson().fromJson(helper, User.class));
        ConversationActivity chat = launch(ConversationActivity.class, intent);
        pass(1000);
        return chat;
    }

    private void connect() {
        JsonObject request = new JsonObject();
        request.addProperty("id", 1);
        request.addProperty("user_id", id(helper));
        request.addProperty("employer_id", id(employer));
        request.addProperty("greeting_message", "Hello");
        request.addProperty("status", 1);
        // Stored directly, so the connected-helpers list has the helper at position 0.
        backend.store.connectRequests.put(1, request);
    }

    /** The reminders' alarms: a day and two hours before the given time, to the minute. */
    private void assertRemindersBefore(long at) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Minutes are compared, so the seconds and milliseconds of the picked time do not matter.
        // For 15:30 on 20 March, the first alarm is at 15:30 on 19 March and the second at 13:30
        // on 20 March.
        assertEquals(2, alarms.size());
        assertEquals((at - 24 * 3600000L) / 60000, alarms.get(0).getTriggerAtMs() / 60000);
        assertEquals((at - 2 * 3600000L) / 60000, alarms.get(1).getTriggerAtMs() / 60000);
    }

    /** The reminders of an appointment at 15:30 on 20 March 2030 as scheduling saves them, both pending. */
    private void saveReminders() {
        int[] at = {2030, Calendar.MARCH, 20, 15, 30};
        String[] keys = {"appoint_alarm_year", "appoint_alarm_month", "appoint_alarm_day", "appoint_alarm_hour", "appoint_alarm_minute"};
        for (int i = 0; i < keys.length; i++) {
            SharedPreferencesUtils.saveIntPref(app, keys[i], at[i]);
        }
        // Non-zero values mark both reminders as pending; after the two-hour alarm fires, its key
        // is reset to 0, as the last test checks.
        SharedPreferencesUtils.saveIntPref(app, "24h", 100);
        SharedPreferencesUtils.saveIntPref(app, "2h", 101);
    }

    /** Picks 20 March 2030 in the date picker and 15:30 in the time picker, as a user would. */
    private static void pickMarch20At1530(ScheduleAppointmentActivity schedule) {
        schedule.findViewById(R.id.date).performClick();
        // The date dialog is a DialogFragment, so pending transactions must run before it can be
        // found by its "date" tag.
        schedule.getFragmentManager().executePendingTransactions();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) schedule.getFragmentManager().findFragmentByTag("date")).getDialog();
        // Calendar months count from zero, so MARCH is used rather than 3.
        date.updateDate(2030, Calendar.MARCH, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(100);
        schedule.findViewById(R.id.time).performClick();
        // The time picker is shown as a plain dialog, so it is the latest dialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(15, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void employerSchedulesAnInterviewWithAConnectedHelper() {
        connect();
        EmployerMainActivity main = appointmentsTab();
        // The add button opens the list of connected helpers; the pause lets it load before the
        // first row is tapped.
        main.findViewById(R.id.fab).performClick();
        AllConnectedActivity connected = follow(AllConnectedActivity.class);
        pass(1000);
        ((RecyclerView) connected.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        ScheduleAppointmentActivity schedule = follow(ScheduleAppointmentActivity.class);

        pickMarch20At1530(schedule);
        pass(100);
        ((EditText) schedule.findViewById(R.id.location)).setText("Cafe at Central");
        schedule.findViewById(R.id.method).performClick();
        ((PopupDialog) ShadowDialog.getLatestDialog()).selectList.performItemClick(null, 1, 1);
        ((EditText) schedule.findViewById(R.id.add_remarks)).setText("Bring your passport");
        schedule.findViewById(R.id.btn_schedule).performClick();
        pass(1000);

        JsonObject made = backend.store.appointments.get(1);
        Calendar at = Calendar.getInstance();
        // The picked local time is converted to UTC and matched only to the minute, since the
        // saved value may carry seconds.
        at.set(2030, Calendar.MARCH, 20, 15, 30, 0);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(made.get("date_time").getAsString().startsWith(utc.format(at.getTime())));
        assertEquals("Cafe at Central", made.get("location").getAsString());
        assertEquals(1, made.get("interview_type").getAsInt());
        assertEquals("Bring your passport", made.get("remarks").getAsString());
        assertEquals(id(helper), made.get("helper_id").getAsInt());
        assertEquals(2, made.get("status").getAsInt());
        assertEquals(schedule.getString(R.string.scheduled), ShadowToast.getTextOfLatestToast());
        assertRemindersBefore(at.getTimeInMillis());
        // Scheduling stores these two values under the reminder keys.
        assertEquals(100, SharedPreferencesUtils.getIntPref(app, "24h"));
        assertEquals(101, SharedPreferencesUtils.getIntPref(app, "2h"));
    }

    @Test
    public void aPickedTimeStaysWhenTheTimePickerIsOpenedAgainAndCancelled() throws Exception {
        signIn(employer);
        Intent intent = new Intent(app, ScheduleAppointmentActivity.class).putExtra("mode", 2).putExtra("isNew", true)
                .putExtra("employer", new Gson().fromJson(employer, User.class)).putExtra("helper", new Gson().fromJson(helper, User.class));
        ScheduleAppointmentActivity schedule = launch(ScheduleAppointmentActivity.class, intent);
        pickMarch20At1530(schedule);
        schedule.findViewById(R.id.time).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ((EditText) schedule.findViewById(R.id.location)).setText("Cafe at Central");
        schedule.findViewById(R.id.btn_schedule).performClick();
        pass(1000);

        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar at = Calendar.getInstance();
        // The UTC string, parsed and then formatted in the default zone, gives back the local time
        // that was picked.
        at.setTime(utc.parse(backend.store.appointments.get(1).get("date_time").getAsString()));
        assertEquals("15:30", new SimpleDateFormat("HH:mm").format(at.getTime()));
    }

    @Test
    public void chatScheduleOffersANewAppointmentWhenThereIsNone() {
        signIn(employer);
        ConversationActivity chat = chatWithHelper();
        chat.findViewById(R.id.btn_schedule).performClick();
        pass(1000);
        // With no appointment yet, the chat's button offers a new one; confirming starts the
        // schedule screen in mode 2.
        confirm();
        Intent intent = nextStarted(1000);
        assertEquals(ScheduleAppointmentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("mode", -1));
        assertEquals(id(helper), ((User) intent.getSerializableExtra("helper")).getId());
    }

    @Test
    public void employerReschedulesAnUpcomingAppointment() throws Exception {
        // Status 0 opens the schedule screen prefilled from the record, as the location check
        // shows.
        appointment(0, "2030-03-20T07:30:00");
        EmployerMainActivity main = appointmentsTab();
        tapRow(main, 0);
        ScheduleAppointmentActivity schedule = follow(ScheduleAppointmentActivity.class);
        assertEquals("Cafe at Central", ((EditText) schedule.findViewById(R.id.location)).getText().toString());
        ((EditText) schedule.findViewById(R.id.location)).setText("City Library");
        schedule.findViewById(R.id.time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(16, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        schedule.findViewById(R.id.btn_schedule).performClick();
        pass(1000);
        JsonObject changed = backend.store.appointments.get(1);
        assertEquals("City Library", changed.get("location").getAsString());
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar at = Calendar.getInstance();
        at.setTime(utc.parse(changed.get("date_time").getAsString()));
        // Only the time was changed; the date stays as it was stored.
        assertEquals("16:45", new SimpleDateFormat("HH:mm").format(at.getTime()));
        // The reminders stand at the new time.
        assertRemindersBefore(at.getTimeInMillis());
        // A rescheduled appointment goes back to status 2, waiting for the helper's answer.
        assertEquals(2, changed.get("status").getAsInt());
        assertTrue(schedule.isFinishing());
    }

    @Test
    public void employerCancelsThePlanFromTheChat() {
        appointment(0, "2030-03-20T07:30:00");
        // The reminders are restored first, so the cancellation has alarms to remove.
        saveReminders();
        AlarmReceiver reboot = new AlarmReceiver();
        reboot.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        signIn(employer);
        chatWithHelper().findViewById(R.id.btn_schedule).performClick();
        ScheduleAppointmentActivity schedule = follow(ScheduleAppointmentActivity.class);
        // The cancel control is the del_plan_container view.
        schedule.findViewById(R.id.del_plan_container).performClick();
        confirm();
        assertEquals(1, backend.store.appointments.get(1).get("status").getAsInt());
        assertEquals(schedule.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
        // No reminder is left, nor set again after a reboot.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A second boot restores nothing, so the cancellation must have cleared the saved
        // reminders as well.
        reboot.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void helperAcceptsOrDeclinesAWaitingAppointment() {
        appointment(2, "2030-03-21T07:30:00");
        appointment(2, "2030-03-20T07:30:00");
        // Position 0 opens appointment 1 and position 1 opens appointment 2, as the status checks
        // below show.
        HelperMainActivity main = helperAppointments();
        // The helper's list shows the employer's username.
        assertTrue(visibleTexts(main).contains("emma"));
        tapRow(main, 0);
        ViewAppointmentActivity view = follow(ViewAppointmentActivity.class);
        view.findViewById(R.id.btn_accept).performClick();
        pass(1000);
        assertEquals(0, backend.store.appointments.get(1).get("status").getAsInt());
        assertEquals(view.getString(R.string.appmt_accepted), ShadowToast.getTextOfLatestToast());

        tapRow(main, 1);
        follow(ViewAppointmentActivity.class).findViewById(R.id.btn_decline).performClick();
        pass(1000);
        assertEquals(1, backend.store.appointments.get(2).get("status").getAsInt());
    }

    /** Employer: upcoming opens the schedule screen (mode 1), the rest the view; helper: always the view, without rescheduling. */
    @Test
    public void eachStatusOpensTheScreenTheListSays() {
        // Statuses 0, 1 and 2 go to appointments 1, 2 and 3, which the list shows at positions 0,
        // 1 and 2.
        appointment(0, "2030-03-22T07:30:00");
        appointment(1, "2030-03-21T07:30:00");
        appointment(2, "2030-03-20T07:30:00");
        EmployerMainActivity main = appointmentsTab();
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            tapRow(main, i);
            Intent intent = nextStarted(1000);
            // The mode extra is -1 when absent, so the view screen is recorded with -1.
            opened.add(intent.getComponent().getShortClassName() + ":" + intent.getIntExtra("mode", -1));
        }
        assertEquals("[.activity.appointment.ScheduleAppointmentActivity:1, .activity.appointment.ViewAppointmentActivity:-1, "
                + ".activity.appointment.ViewAppointmentActivity:-1]", opened.toString());

        HelperMainActivity helperMain = helperAppointments();
        for (int i = 0; i < 3; i++) {
            tapRow(helperMain, i);
            ViewAppointmentActivity view = follow(ViewAppointmentActivity.class);
            // The helper's view lacks these views entirely, so findViewById returns null.
            assertNull(view.findViewById(R.id.btn_schedule));
            assertNull(view.findViewById(R.id.del_plan_container));
            // Only the third row, the waiting appointment with status 2, shows the reply buttons.
            assertEquals(i == 2, view.findViewById(R.id.reply_container).isShown());
        }
    }

    @Test
    public void remindersComeBackAfterARebootAndShowWhenTheyFire() {
        saveReminders();
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        Calendar twoHoursBefore = Calendar.getInstance();
        // set leaves the current seconds in place, which is why the comparison below is in
        // minutes.
        twoHoursBefore.set(2030, Calendar.MARCH, 20, 13, 30);
        ShadowAlarmManager.ScheduledAlarm last = alarms.getScheduledAlarms().get(1);
        // The second scheduled alarm is the one two hours before 15:30.
        assertEquals(twoHoursBefore.getTimeInMillis() / 60000, last.getTriggerAtMs() / 60000);

        // The system delivers the alarm's intent to the receiver.
        new AlarmReceiver().onReceive(app, shadowOf(last.operation).getSavedIntent());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The fired two-hour alarm posts the two-hour reminder text.
        assertEquals(app.getString(R.string.appoint_noti_2h), shadowOf(shown.get(0)).getContentText().toString());
        // Once shown, the two-hour reminder is no longer pending.
        assertEquals(0, SharedPreferencesUtils.getIntPref(app, "2h"));
    }
}
