package com.oblenix.backend;

import com.google.gson.JsonObject;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: employers' and helpers'
 * profiles as others and their owners read them.
 */
class ProfileApi {

    static void addTo(Backend backend) {
        // Read without a token, as the employer's own screens do after login.
        backend.route("GET", "/api/users/{id}/employer_profile", (r, s) -> {
            JsonObject profile = s.employerProfiles.get(r.id());
            return profile == null ? error("Profile not found") : data(profile);
        });

        backend.route("POST", "/api/users/{id}/fetch_user_foreign_helper_profile", (r, s) -> {
            if (s.userByToken(r.token()) == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject profile = s.foreignProfileOf(r.id());
            return profile == null ? error("Profile not found") : data(s.profileView(profile));
        });
    }
}
