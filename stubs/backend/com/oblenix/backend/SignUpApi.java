package com.oblenix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: sign-up (by phone and by
 * Facebook), codes sent "by SMS" (there is no SMS host: the code is kept in Store.smsCodes and
 * printed on the console), phone verification, sign-in by code and the new password after it,
 * the referral code given at sign-up, the launch log and the upgrade check.
 */
class SignUpApi {

    /** The user fields a sign-up may set; the rest are made by the store. */
    private static final List<String> SIGN_UP = Arrays.asList("phone", "first_name", "last_name", "email",
            "password", "role", "is_verified", "language_code", "job_location", "fb_id", "username", "source_from");

    static final String PHONE_USED = "This phone number has been used";
    static final String WRONG_CODE = "Invalid verification code";

    private static final Random RANDOM = new Random();

    static void addTo(Backend backend) {
        // Each taken field is reported under "errors", which the sign-up screens read.
        backend.route("POST", "/api/users", (r, s) -> {
            JsonObject fields = object(r.body, "user");
            JsonObject errors = new JsonObject();
            for (String key : Arrays.asList("phone", "username", "email")) {
                String value = Request.text(fields, key);
                if (value != null && !value.isEmpty() && find(s, key, value) != null) {
                    JsonArray messages = new JsonArray();
                    messages.add("has already been taken");
                    errors.add(key, messages);
                }
            }
            if (errors.size() > 0) {
                JsonObject reply = new JsonObject();
                reply.add("errors", errors);
                return reply;
            }
            JsonObject user = new JsonObject();
            for (String key : SIGN_UP) {
                if (fields.has(key) && !fields.get(key).isJsonNull()) {
                    user.add(key, fields.get(key));
                }
            }
            return data(Store.ownUser(s.addUser(user)));
        });

        // CreateAcc_2_Activity offers the login page on this text.
        backend.route("POST", "/api/check_phone_existence", (r, s) ->
                s.userByPhone(Request.text(object(r.body, "user"), "phone")) != null
                        ? error(PHONE_USED) : data(new JsonPrimitive("Phone number is available")));

        // FBSignupActivity focuses the field the text names.
        backend.route("POST", "/api/check_phone_username_existence", (r, s) -> {
            JsonObject fields = object(r.body, "user");
            if (s.userByPhone(Request.text(fields, "phone")) != null) {
                return error(PHONE_USED);
            }
            if (find(s, "username", Request.text(fields, "username")) != null) {
                return error("This username has been taken");
            }
            return data(new JsonPrimitive("Phone number and username are available"));
        });

        backend.route("POST", "/auth/check_facebook_id_existence", (r, s) -> {
            JsonObject user = find(s, "fb_id", Request.text(r.data(), "fb_id"));
            return user == null ? error("No account for this Facebook id") : data(Store.ownUser(user));
        });

        // To a registered phone (after sign-up, forgotten password); the email forgot-password
        // screen's resend sends no phone at all.
        backend.route("POST", "/auth/request_verify_code_via_phone", (r, s) -> {
            String phone = Request.text(r.body, "phone");
            String email = Request.text(r.body, "email");
            if ((phone != null ? s.userByPhone(phone) : find(s, "email", email)) == null) {
                return error("Phone number doesn't exist");
            }
            return sendCode(s, phone != null ? phone : email);
        });

        // To a registered email (forgotten password), or to a phone no one uses yet (a new number).
        backend.route("POST", "/auth/request_verify_code", (r, s) -> {
            String email = Request.text(r.body, "email");
            if (email != null) {
                return find(s, "email", email) == null ? error("Email doesn't exist") : sendCode(s, email);
            }
            String phone = Request.text(r.body, "phone");
            if (phone == null || s.userByPhone(phone) != null) {
                return error(phone == null ? "No phone number" : PHONE_USED);
            }
            return sendCode(s, phone);
        });

        // The code sent to the signed-in user's own phone; the reply text is shown as it is.
        backend.route("POST", "/api/verify_phone_number", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            String phone = Request.text(user, "phone");
            if (phone == null || !useCode(s, phone, Request.text(r.data(), "verify_code"))) {
                return error(WRONG_CODE);
            }
            user.addProperty("is_verified", 1);
            return data(new JsonPrimitive("Your phone number is verified"));
        });

        // The email flow sends the code alone, so without a phone the code itself finds its owner.
        backend.route("POST", "/api/signin_with_verify_sms_code", (r, s) -> {
            String phone = Request.text(r.data(), "phone");
            String code = Request.text(r.data(), "verify_code");
            String key = phone;
            if (key == null) {
                for (String sentTo : s.smsCodes.keySet()) {
                    if (s.smsCodes.get(sentTo).equals(code)) {
                        key = sentTo;
                    }
                }
            }
            JsonObject user = s.userByPhone(key) != null ? s.userByPhone(key) : find(s, "email", key);
            if (user == null || !useCode(s, key, code)) {
                return error(WRONG_CODE);
            }
            return data(Store.ownUser(user));
        });

        backend.route("POST", "/auth/reset_password", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            String password = Request.text(r.data(), "new_pass");
            if (password == null || password.length() < 6) {
                return error("Password must be at least 6 characters");
            }
            user.addProperty("password", password);
            return data(new JsonPrimitive("Password changed"));
        });

        backend.route("POST", "/api/loggers", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            JsonObject log = object(r.data(), "logger").deepCopy();
            log.addProperty("id", s.logs.size() + 1);
            log.addProperty("user_id", user == null ? 0 : user.get("id").getAsInt());
            if (r.data().has("location")) {
                log.add("location", r.data().get("location"));
            }
            s.logs.add(log);
            return data(log);
        });

        // The level the seed gives this platform's version: 0 none, 1 optional, more forced.
        backend.route("POST", "/api/check_upgrade_level", (r, s) -> {
            int level = 0;
            for (JsonElement entry : s.seed.getAsJsonArray("upgrade_levels")) {
                JsonObject version = entry.getAsJsonObject();
                if (version.get("platform").getAsString().equals(Request.text(r.body, "platform"))
                        && version.get("version_code").getAsString().equals(Request.text(r.body, "version_code"))) {
                    level = version.get("upgrade_level").getAsInt();
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("upgrade_level", level);
            return data(answer);
        });
    }

    /** Makes and keeps a 4-digit code for the phone or email, and prints it in place of sending it. */
    private static JsonObject sendCode(Store s, String sentTo) {
        String code = String.format("%04d", RANDOM.nextInt(10000));
        s.smsCodes.put(sentTo, code);
        System.out.println("Verification code for " + sentTo + ": " + code);
        return data(new JsonPrimitive("Verification code sent"));
    }

    /** True when the code is the one kept for the phone or email, which is then used up. */
    static boolean useCode(Store s, String sentTo, String code) {
        if (code == null || !code.equals(s.smsCodes.get(sentTo))) {
            return false;
        }
        s.smsCodes.remove(sentTo);
        return true;
    }

    /** The user whose field holds the value, or null. */
    private static JsonObject find(Store s, String key, String value) {
        for (JsonObject user : s.users.values()) {
            if (value != null && value.equals(Request.text(user, key))) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }
}
