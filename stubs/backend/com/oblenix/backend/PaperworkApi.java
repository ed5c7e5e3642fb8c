package com.oblenix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: the paperwork catalogue
 * (seed "paperwork_services": core services per location and nationality, extra and special ones
 * for every nationality of a location), the orders employers make from it or for an agency's
 * helper, and their payment. The payment host's two pages are answered here too, by path.
 */
class PaperworkApi {

    private static final DateTimeFormatter T_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    static void addTo(Backend backend) {
        // The catalogue is public: the prices are shown before login.
        backend.route("POST", "/api/fetch_paperwork_services_by_location", (r, s) -> {
            String location = Request.text(r.body, "location");
            JsonObject byNationality = new JsonObject();
            for (JsonObject service : services(s, location, "core", null)) {
                String nationality = Request.text(service, "nationality");
                String key = location + "-" + nationality;
                if (!byNationality.has(key)) {
                    JsonObject group = offers(s, location, nationality);
                    group.add("core_services", new JsonArray());
                    byNationality.add(key, group);
                }
                byNationality.getAsJsonObject(key).getAsJsonArray("core_services").add(service);
            }
            return byNationality.size() == 0 ? error("No paperwork services for this location") : data(byNationality);
        });

        // Agency helpers work in Hong Kong.
        backend.route("POST", "/api/fetch_extra_services_of_premium_service", (r, s) -> {
            if (s.userByToken(r.token()) == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            return data(offers(s, "HK", Request.text(r.body, "nationality")));
        });

        backend.route("POST", "/api/employer_submit_paperwork_application_from_apps", (r, s) -> {
            JsonObject applicant = s.userByToken(r.token());
            if (applicant == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject d = r.data();
            JsonObject core = service(s, d.get("core_service_id"), "core");
            if (core == null) {
                return error("Please choose a service");
            }
            JsonObject helper = d.has("user_id") ? s.user(d.get("user_id").getAsInt()) : null;
            if (d.has("user_id") && helper == null) {
                return error("User not found");
            }
            JsonObject order = newOrder(s, applicant, Request.text(core, "code"), core.get("price").getAsInt(), d.get("extra_service_ids"));
            if (order == null) {
                return error("Unknown extra service");
            }
            order.addProperty("core_service_id", core.get("id").getAsInt());
            order.add("core_service", core);
            order.addProperty("is_find_helper_in_app", helper == null ? 0 : 1);
            if (helper != null) {
                order.add("user", Store.publicUser(helper));
            }
            return data(keep(s, order));
        });

        backend.route("POST", "/api/employer_submit_agency_helper_order_from_apps", (r, s) -> {
            JsonObject applicant = s.userByToken(r.token());
            if (applicant == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonElement profileId = r.body.get("foreign_helper_profile_id");
            JsonObject profile = profileId == null ? null : s.foreignProfiles.get(profileId.getAsInt());
            JsonObject agency = profile == null ? null : s.user(profile.get("user_id").getAsInt());
            if (agency == null || agency.get("role").getAsInt() != 3) {
                return error("This helper is not offered by an agency");
            }
            int price = profile.has("a_service_price") ? profile.get("a_service_price").getAsInt() : 0;
            JsonObject order = newOrder(s, applicant, "P", price, r.body.get("extra_service_ids"));
            if (order == null) {
                return error("Unknown extra service");
            }
            order.add("foreign_helper_profile", profile.deepCopy());
            order.addProperty("agency_id", agency.get("id").getAsInt());
            JsonObject agencyProfile = new JsonObject();
            agencyProfile.addProperty("user_id", agency.get("id").getAsInt());
            agencyProfile.add("name", agency.get("username"));
            JsonObject agencyView = new JsonObject();
            agencyView.add("profile", agencyProfile);
            order.add("agency", agencyView);
            s.addNotification(agency.get("id").getAsInt(), applicant.get("id").getAsInt(), "Paperwork_Sent_by_Applicant", 0,
                    order.get("id").getAsInt(), "Ordered the service package of " + Request.text(profile, "reference_no"));
            return data(keep(s, order));
        });

        // One order, for its applicant (a notification opens it).
        backend.route("POST", "/api/paperwork_applications/{id}", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            JsonObject order = s.paperwork.get(r.id());
            if (user == null || order == null || !order.get("applicant_id").equals(user.get("id"))) {
                return error("Order not found");
            }
            return data(order);
        });

        backend.route("POST", "/api/applicant_get_paperwork_applications", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonArray mine = new JsonArray();
            for (JsonObject order : s.paperwork.values()) {
                if (order.get("applicant_id").equals(user.get("id"))) {
                    mine.add(order);
                }
            }
            // Newest first.
            JsonArray newestFirst = new JsonArray();
            for (int i = mine.size() - 1; i >= 0; i--) {
                newestFirst.add(mine.get(i));
            }
            return data(newestFirst);
        });

        // The payment host: a client token for the PayPal step, then the payment itself.
        backend.route("GET", "/get_client_token.php", (r, s) ->
                data(new JsonPrimitive("client_token_" + UUID.randomUUID())));

        backend.route("POST", "/create_a_transaction.php", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonElement p = r.data().get("payment");
            JsonObject payment = p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
            JsonElement id = payment.get("paperwork_application_id");
            JsonObject order = id == null ? null : s.paperwork.get(id.getAsInt());
            if (order == null || !order.get("applicant_id").equals(user.get("id"))) {
                return error("Order not found");
            }
            if (!"submitted".equals(Request.text(order, "status"))) {
                return error("This order is not awaiting payment");
            }
            if (Request.text(payment, "nonce") == null || !payment.has("total_amount")
                    || payment.get("total_amount").getAsDouble() != order.get("total_amount").getAsDouble()) {
                return error("The payment does not match the order");
            }
            String now = T_TIME.format(Instant.now());
            JsonObject kept = payment.deepCopy();
            kept.addProperty("user_id", user.get("id").getAsInt());
            kept.addProperty("paid_at", now);
            s.payments.add(kept);
            order.addProperty("status", "paid");
            order.addProperty("paid_at", now);
            return data(new JsonPrimitive("Payment received, thank you"));
        });
    }

    /** The catalogue's services of a type at a location; for a nationality, also those for all. */
    private static List<JsonObject> services(Store s, String location, String type, String nationality) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : s.seed.getAsJsonArray("paperwork_services")) {
            JsonObject service = e.getAsJsonObject();
            String forNationality = Request.text(service, "nationality");
            if (type.equals(Request.text(service, "type")) && String.valueOf(location).equals(Request.text(service, "location"))
                    && (nationality == null || forNationality == null || nationality.equals(forNationality))) {
                found.add(service);
            }
        }
        return found;
    }

    /** The extra and special services a helper of the nationality can be given, with the currency. */
    private static JsonObject offers(Store s, String location, String nationality) {
        JsonObject offers = new JsonObject();
        JsonArray extras = new JsonArray();
        services(s, location, "extra", nationality).forEach(extras::add);
        JsonArray specials = new JsonArray();
        services(s, location, "special", nationality).forEach(specials::add);
        offers.add("extra_services", extras);
        offers.add("special_services", specials);
        offers.addProperty("price_currency", location);
        return offers;
    }

    /** The catalogue service with this id when it is of one of the types, else null. */
    private static JsonObject service(Store s, JsonElement id, String... types) {
        for (JsonElement e : s.seed.getAsJsonArray("paperwork_services")) {
            JsonObject service = e.getAsJsonObject();
            for (String type : types) {
                if (id != null && service.get("id").equals(id) && type.equals(Request.text(service, "type"))) {
                    return service;
                }
            }
        }
        return null;
    }

    /**
     * A submitted order of the applicant: base price plus the chosen extra and special services;
     * its number is the letter followed by its id. Null when an extra id is not in the catalogue.
     */
    private static JsonObject newOrder(Store s, JsonObject applicant, String letter, int basePrice, JsonElement extraIds) {
        JsonArray extras = new JsonArray();
        double total = basePrice;
        if (extraIds != null && extraIds.isJsonArray()) {
            for (JsonElement id : extraIds.getAsJsonArray()) {
                JsonObject extra = service(s, id, "extra", "special");
                if (extra == null) {
                    return null;
                }
                extras.add(extra);
                total += extra.get("price").getAsInt();
            }
        }
        int id = s.paperwork.size() + 1;
        JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("application_no", letter + String.format("%05d", id));
        order.addProperty("applicant_id", applicant.get("id").getAsInt());
        order.addProperty("status", "submitted");
        order.addProperty("submitted_at", T_TIME.format(Instant.now()));
        order.addProperty("total_amount", total);
        order.addProperty("transaction_fee", 0.0);
        order.add("extra_services", extras);
        return order;
    }

    private static JsonObject keep(Store s, JsonObject order) {
        s.paperwork.put(order.get("id").getAsInt(), order);
        return order;
    }
}
