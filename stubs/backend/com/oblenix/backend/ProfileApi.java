package com.oblenix.backend;

import com.google.gson.JsonObject;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: employers', helpers' and
 * agencies' profiles as others and their owners read them.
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

        // {id} is the profile's id, as a favourite keeps it.
        backend.route("POST", "/api/foreign_helper_profiles/{id}", (r, s) -> {
            if (s.userByToken(r.token()) == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject profile = s.foreignProfiles.get(r.id());
            return profile == null ? error("Profile not found") : data(s.profileView(profile));
        });

        // The agency's profile with the agency user nested under "user", as a helper's profile is.
        backend.route("POST", "/api/users/{id}/agency_profile", (r, s) -> {
            JsonObject profile = s.agencyProfiles.get(r.id());
            if (s.userByToken(r.token()) == null || profile == null) {
                return error("Profile not found");
            }
            JsonObject view = profile.deepCopy();
            view.addProperty("user_id", r.id());
            view.add("user", Store.publicUser(s.user(r.id())));
            return data(view);
        });
    }
}
