package com.oblenix.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: app sessions and the
 * promotion config shown on the splash screen and banners.
 */
class AppApi {

    static void addTo(Backend backend) {
        backend.route("POST", "/api/show_latest_promot_config", (r, s) -> {
            JsonElement config = s.seed.get("promot_config");
            return config == null ? error("No promotion") : data(config);
        });

        // A logged-out app sends an empty token; its session has user_id 0.
        backend.route("POST", "/api/app_user_session_start", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            JsonObject session = new JsonObject();
            session.addProperty("id", s.sessions.size() + 1);
            session.addProperty("user_id", user == null ? 0 : user.get("id").getAsInt());
            session.addProperty("started", System.currentTimeMillis());
            s.sessions.put(session.get("id").getAsInt(), session);
            return data(session);
        });

        backend.route("POST", "/api/app_user_session_stop", (r, s) -> {
            JsonElement id = r.body.get("session_id");
            JsonObject session = id == null ? null : s.sessions.get(id.getAsInt());
            if (session == null) {
                return error("Session not found");
            }
            session.addProperty("stopped", System.currentTimeMillis());
            return data(session);
        });
    }
}
