package com.oblenix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: referral codes. Every user
 * has one (Store.addUser makes it); each user may enter another user's code once.
 */
class ReferralApi {

    static void addTo(Backend backend) {
        backend.route("POST", "/api/submit_referral_code", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            if (user.get("is_referred").getAsInt() != 0) {
                return error("You have already entered a referral code");
            }
            String code = Request.text(r.data(), "referral_code");
            JsonObject referrer = null;
            for (JsonObject other : s.users.values()) {
                if (other != user && code != null && code.trim().equalsIgnoreCase(Request.text(other, "referral_code"))) {
                    referrer = other;
                }
            }
            if (referrer == null) {
                return error("This referral code doesn't exist");
            }
            JsonObject referral = new JsonObject();
            referral.addProperty("id", s.referrals.size() + 1);
            referral.add("user_id", user.get("id"));
            referral.add("referrer_id", referrer.get("id"));
            referral.add("referral_code", referrer.get("referral_code"));
            referral.addProperty("inserted_at", Store.now());
            s.referrals.add(referral);
            user.addProperty("is_referred", 1);
            return data(Store.ownUser(user));
        });

        backend.route("POST", "/api/get_my_referred_list", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonArray list = new JsonArray();
            // Newest first.
            for (int i = s.referrals.size() - 1; i >= 0; i--) {
                JsonObject referral = s.referrals.get(i);
                if (referral.get("referrer_id").getAsInt() == user.get("id").getAsInt()) {
                    JsonObject item = new JsonObject();
                    for (String key : new String[]{"id", "referral_code", "inserted_at"}) {
                        item.add(key, referral.get(key));
                    }
                    item.add("user", Store.publicUser(s.user(referral.get("user_id").getAsInt())));
                    list.add(item);
                }
            }
            return data(list);
        });
    }
}
