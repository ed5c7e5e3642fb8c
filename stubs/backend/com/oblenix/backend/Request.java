package com.oblenix.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the app's own server, which can't be had: one parsed request. A JSON
 * body becomes {@link #body}; a multipart body puts its text fields in {@link #body} and its file
 * parts in {@link #files}.
 */
public class Request {

    /** One file part of a multipart body. */
    public static class Upload {
        public final String filename;
        public final String type;
        public final byte[] bytes;

        Upload(String filename, String type, byte[] bytes) {
            this.filename = filename;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

    public final JsonObject body = new JsonObject();
    public final Map<String, Upload> files = new HashMap<>();
    /** The origin the client used (from the Host header), for absolute URLs in replies. */
    public final String origin;
    private final Matcher path;

    Request(HttpExchange exchange, Matcher path) throws IOException {
        this.path = path;
        this.origin = "http://" + exchange.getRequestHeaders().getFirst("Host");
        byte[] raw = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(raw, type.substring(type.indexOf("boundary=") + 9));
        } else if (raw.length > 0) {
            JsonElement json = new JsonParser().parse(new String(raw, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    body.add(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** The number matched by "{id}" in the route's path. */
    public int id() {
        return Integer.parseInt(path.group(1));
    }

    /** The number matched by the n-th "{id}" in the route's path, counted from 1. */
    public int id(int n) {
        return Integer.parseInt(path.group(n));
    }

    /** The "data" object most callers wrap their fields in; empty when absent. */
    public JsonObject data() {
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    /** The caller's token: top-level "token" (also a multipart field) or "data.token". */
    public String token() {
        String token = text(body, "token");
        return token != null ? token : text(data(), "token");
    }

    /**
     * Keeps the file part of the given field in the store and returns the absolute URL it is
     * served back at, or null when the request has no such part.
     */
    public String saveFile(Store store, String field) {
        Upload upload = files.get(field);
        return upload == null ? null : origin + "/files/" + store.addFile(upload.filename, upload.type, upload.bytes);
    }

    /** A string field, or null when absent or JSON null. */
    public static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Parts are split on the boundary in ISO-8859-1, which maps bytes one to one, so file bytes survive. */
    private void parseMultipart(byte[] raw, String boundary) {
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = DISPOSITION.matcher(head);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (name.group(2) != null) {
                Matcher type = Pattern.compile("(?i)Content-Type: *(\\S+)").matcher(head);
                files.put(name.group(1), new Upload(name.group(2), type.find() ? type.group(1) : "application/octet-stream", bytes));
            } else {
                body.addProperty(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
