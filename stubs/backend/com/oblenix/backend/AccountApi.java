package com.oblenix.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: login and the user's own
 * account. The token in the request says who is asking.
 */
class AccountApi {

    /** The user fields the app changes through PUT /api/users/{id}. */
    private static final List<String> EDITABLE = Arrays.asList("first_name", "last_name", "email", "fcm_token");

    static final String NOT_LOGGED_IN = "Please log in again";

    static void addTo(Backend backend) {
        // LoginPageActivity offers sign-up on exactly this text.
        backend.route("POST", "/auth/login", (r, s) -> {
            JsonObject user = s.userByPhone(Request.text(r.body, "phone"));
            if (user == null) {
                return error("Phone number doesn't exist");
            }
            String password = Request.text(r.body, "password");
            if (password == null || !password.equals(Request.text(user, "password"))) {
                return error("Wrong password");
            }
            return data(Store.ownUser(user));
        });

        backend.route("POST", "/api/fetch_user/{id}", (r, s) -> {
            if (s.userByToken(r.token()) == null) {
                return error(NOT_LOGGED_IN);
            }
            JsonObject user = s.user(r.id());
            return user == null ? error("User not found") : data(Store.publicUser(user));
        });

        // Only the user that the token names may change their own account.
        backend.route("PUT", "/api/users/{id}", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null || user.get("id").getAsInt() != r.id()) {
                return error(NOT_LOGGED_IN);
            }
            JsonElement fields = r.data().get("user");
            for (String key : EDITABLE) {
                if (fields != null && fields.isJsonObject() && fields.getAsJsonObject().has(key)) {
                    user.add(key, fields.getAsJsonObject().get(key));
                }
            }
            return data(Store.ownUser(user));
        });

        backend.route("POST", "/uploads/upload_avatar", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(NOT_LOGGED_IN);
            }
            String url = r.saveFile(s, "avatar");
            if (url == null) {
                return error("No photo was sent");
            }
            user.addProperty("avatar", url);
            return data(Store.ownUser(user));
        });
    }
}
