package com.oblenix.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in for the app's own server, which can't be had: everything it holds, in
 * memory. It starts from stubs/backend/seed.json (read relative to the working directory, the
 * project root), which holds only what no screen can create. Users are JSON objects with the
 * keys of the app's User model plus the server-only "password" and "fcm_token".
 */
public class Store {

    /** A file kept from an upload and served back at /files/&lt;name&gt;. */
    public static class StoredFile {
        public final String type;
        public final byte[] bytes;

        StoredFile(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** The User model's keys; the token is added only in replies to the user themself. */
    private static final List<String> PUBLIC = Arrays.asList("id", "username", "first_name", "last_name",
            "avatar", "role", "phone", "email", "is_admin", "is_verified", "is_referred", "referral_code");
    private static final List<String> INTS = Arrays.asList("id", "role", "is_admin", "is_verified", "is_referred");

    public final JsonObject seed;
    public final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    /** Sessions by id: user_id (0 when logged out), started, stopped (epoch ms). */
    public final Map<Integer, JsonObject> sessions = new LinkedHashMap<>();
    /** Verification codes by phone or email, for the issues that add the SMS endpoints. */
    public final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();

    public Store() {
        try {
            byte[] text = Files.readAllBytes(Paths.get("stubs/backend/seed.json"));
            seed = new JsonParser().parse(new String(text, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("seed.json not found; run from the project root", e);
        }
        for (JsonElement user : seed.getAsJsonArray("users")) {
            addUser(user.getAsJsonObject());
        }
    }

    /**
     * Adds a user from the given fields (ints may come as strings, as sign-up sends them); makes
     * the id, token, username and referral code when absent. Returns the stored object.
     */
    public synchronized JsonObject addUser(JsonObject fields) {
        JsonObject user = fields.deepCopy();
        int id = user.has("id") ? user.get("id").getAsInt() : users.keySet().stream().max(Integer::compare).orElse(0) + 1;
        for (String key : INTS) {
            user.addProperty(key, user.has(key) ? user.get(key).getAsInt() : 0);
        }
        user.addProperty("id", id);
        if (!user.has("token")) {
            user.addProperty("token", UUID.randomUUID().toString());
        }
        if (!user.has("username")) {
            user.addProperty("username", "user" + id);
        }
        if (!user.has("referral_code")) {
            user.addProperty("referral_code", "REF" + id);
        }
        users.put(id, user);
        return user;
    }

    public synchronized JsonObject user(int id) {
        return users.get(id);
    }

    /** The user holding this token, or null for a missing or unknown token. */
    public synchronized JsonObject userByToken(String token) {
        for (JsonObject user : users.values()) {
            if (token != null && token.equals(Request.text(user, "token"))) {
                return user;
            }
        }
        return null;
    }

    public synchronized JsonObject userByPhone(String phone) {
        for (JsonObject user : users.values()) {
            if (phone != null && phone.equals(Request.text(user, "phone"))) {
                return user;
            }
        }
        return null;
    }

    /** The user as others see it: the User model's keys, without token or password. */
    public static JsonObject publicUser(JsonObject user) {
        JsonObject view = new JsonObject();
        for (String key : PUBLIC) {
            if (user.has(key)) {
                view.add(key, user.get(key));
            }
        }
        return view;
    }

    /** The user as they see themself: the public view plus their token. */
    public static JsonObject ownUser(JsonObject user) {
        JsonObject view = publicUser(user);
        view.add("token", user.get("token"));
        return view;
    }

    /** Keeps an upload under a new name and returns that name. */
    public synchronized String addFile(String filename, String type, byte[] bytes) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        String name = UUID.randomUUID().toString().substring(0, 8) + (dot < 0 ? "" : filename.substring(dot));
        files.put(name, new StoredFile(type, bytes));
        return name;
    }

    public synchronized StoredFile file(String name) {
        return files.get(name);
    }
}
