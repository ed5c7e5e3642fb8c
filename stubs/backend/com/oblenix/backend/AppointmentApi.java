package com.oblenix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: interview appointments an
 * employer makes with a helper. Statuses as the app reads them: 2 waiting for the helper's answer
 * (new or rescheduled), 0 upcoming (accepted), 1 cancelled (by the employer, or declined).
 */
class AppointmentApi {

    static final int UPCOMING = 0, CANCELLED = 1, WAITING = 2;

    static void addTo(Backend backend) {
        // One appointment, for either of its two parties (a notification opens it).
        backend.route("POST", "/api/appointments/{id}", (r, s) -> {
            JsonObject me = s.userByToken(r.token());
            JsonObject appointment = s.appointments.get(r.id());
            if (me == null || appointment == null || (appointment.get("employer_id").getAsInt() != me.get("id").getAsInt()
                    && appointment.get("helper_id").getAsInt() != me.get("id").getAsInt())) {
                return error("Appointment not found");
            }
            return data(view(s, appointment));
        });

        backend.route("POST", "/api/make_appointment", (r, s) -> {
            JsonObject me = s.userByToken(r.token());
            if (me == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject appointment = new JsonObject();
            appointment.addProperty("id", s.appointments.size() + 1);
            String problem = fill(s, me, appointment, r.data().get("appointment_params"));
            if (problem != null) {
                return error(problem);
            }
            s.appointments.put(appointment.get("id").getAsInt(), appointment);
            tell(s, appointment, "helper_id", "Invited you to an interview");
            return data(view(s, appointment));
        });

        backend.route("POST", "/api/update_appointment", (r, s) -> {
            JsonObject me = s.userByToken(r.token());
            JsonObject appointment = mine(s, me, r, "employer_id");
            if (appointment == null || status(appointment) == CANCELLED) {
                return error("This appointment can't be changed");
            }
            JsonObject changed = appointment.deepCopy();
            String problem = fill(s, me, changed, r.data().get("appointment_params"));
            if (problem != null) {
                return error(problem);
            }
            s.appointments.put(changed.get("id").getAsInt(), changed);
            tell(s, changed, "helper_id", "Changed your interview");
            return data(view(s, changed));
        });

        backend.route("POST", "/api/cancel_appointment", (r, s) -> setStatus(s, r, "employer_id", CANCELLED, "Cancelled your interview"));
        backend.route("POST", "/api/accept_appointment", (r, s) -> setStatus(s, r, "helper_id", UPCOMING, "Accepted your interview"));
        backend.route("POST", "/api/decline_appointment", (r, s) -> setStatus(s, r, "helper_id", CANCELLED, "Declined your interview"));

        backend.route("POST", "/api/fetch_employer_appointments", (r, s) -> list(s, r, "employer_id"));
        backend.route("POST", "/api/fetch_helper_appointments", (r, s) -> list(s, r, "helper_id"));

        // The latest appointment between the caller and target_id that is not cancelled, or the
        // text "No result" the chat looks for.
        backend.route("POST", "/api/check_last_appointment", (r, s) -> {
            JsonObject me = s.userByToken(r.token());
            JsonElement target = r.data().get("target_id");
            if (me == null || target == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject last = null;
            for (JsonObject appointment : s.appointments.values()) {
                int employer = appointment.get("employer_id").getAsInt();
                int helper = appointment.get("helper_id").getAsInt();
                int myId = me.get("id").getAsInt();
                if (status(appointment) != CANCELLED && ((employer == myId && helper == target.getAsInt())
                        || (helper == myId && employer == target.getAsInt()))) {
                    last = appointment;
                }
            }
            return last == null ? data(new JsonPrimitive("No result")) : data(view(s, last));
        });
    }

    private static int status(JsonObject appointment) {
        return appointment.get("status").getAsInt();
    }

    /**
     * Copies the app's appointment_params into the appointment, which then waits for the helper's
     * answer. The caller must be the employer named; date_time comes as "yyyy-MM-dd HH:mm:ss.S" in
     * UTC and is kept as "yyyy-MM-ddTHH:mm:ss", the form the app parses. Returns a problem or null.
     */
    private static String fill(Store s, JsonObject me, JsonObject appointment, JsonElement params) {
        if (params == null || !params.isJsonObject()) {
            return "No appointment details";
        }
        JsonObject p = params.getAsJsonObject();
        String dateTime = Request.text(p, "date_time");
        String location = Request.text(p, "location");
        if (!p.has("employer_id") || p.get("employer_id").getAsInt() != me.get("id").getAsInt()) {
            return "Only the employer can arrange this appointment";
        }
        if (!p.has("helper_id") || s.user(p.get("helper_id").getAsInt()) == null) {
            return "Helper not found";
        }
        if (dateTime == null || dateTime.length() < 19 || location == null || location.isEmpty()) {
            return "Please fill in the date, time and place";
        }
        appointment.add("employer_id", p.get("employer_id"));
        appointment.add("helper_id", p.get("helper_id"));
        appointment.addProperty("location", location);
        appointment.addProperty("interview_type", p.has("interview_type") ? p.get("interview_type").getAsInt() : 0);
        appointment.addProperty("date_time", dateTime.substring(0, 10) + "T" + dateTime.substring(11, 19));
        appointment.add("remarks", p.get("remarks"));
        appointment.addProperty("status", WAITING);
        return null;
    }

    /** The appointment named by data.appointment_id when the caller is its party of that role. */
    private static JsonObject mine(Store s, JsonObject me, Request r, String role) {
        JsonElement id = r.data().get("appointment_id");
        JsonObject appointment = id == null ? null : s.appointments.get(id.getAsInt());
        return me == null || appointment == null || appointment.get(role).getAsInt() != me.get("id").getAsInt()
                ? null : appointment;
    }

    /**
     * Cancelling is the employer's; the helper answers (accepts or declines) only a waiting one.
     * The other party is told what happened.
     */
    private static JsonObject setStatus(Store s, Request r, String role, int status, String description) {
        JsonObject appointment = mine(s, s.userByToken(r.token()), r, role);
        if (appointment == null) {
            return error("Appointment not found");
        }
        if (status(appointment) == CANCELLED || ("helper_id".equals(role) && status(appointment) != WAITING)) {
            return error("This appointment can't be changed");
        }
        appointment.addProperty("status", status);
        tell(s, appointment, "employer_id".equals(role) ? "helper_id" : "employer_id", description);
        return data(view(s, appointment));
    }

    /**
     * Notifies the party in the role given of what the other did to the appointment, with its new
     * status as the type (the notification opens the appointment, whatever the type).
     */
    private static void tell(Store s, JsonObject appointment, String to, String description) {
        String from = "helper_id".equals(to) ? "employer_id" : "helper_id";
        s.addNotification(appointment.get(to).getAsInt(), appointment.get(from).getAsInt(), "Appointment",
                status(appointment), appointment.get("id").getAsInt(), description);
    }

    /** The caller's appointments in that role, latest date first. */
    private static JsonObject list(Store s, Request r, String role) {
        JsonObject me = s.userByToken(r.token());
        if (me == null) {
            return error(AccountApi.NOT_LOGGED_IN);
        }
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject appointment : s.appointments.values()) {
            if (appointment.get(role).getAsInt() == me.get("id").getAsInt()) {
                mine.add(appointment);
            }
        }
        mine.sort((a, b) -> b.get("date_time").getAsString().compareTo(a.get("date_time").getAsString()));
        JsonArray list = new JsonArray();
        for (JsonObject appointment : mine) {
            list.add(view(s, appointment));
        }
        return data(list);
    }

    /** An appointment as the app's AppointmentData reads it: both parties nested as users. */
    private static JsonObject view(Store s, JsonObject appointment) {
        JsonObject view = appointment.deepCopy();
        view.add("employer", Store.publicUser(s.user(appointment.get("employer_id").getAsInt())));
        view.add("helper", Store.publicUser(s.user(appointment.get("helper_id").getAsInt())));
        return view;
    }
}
