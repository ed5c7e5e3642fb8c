package com.oblenix.oblenix.util;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;

/**
 * Blocking requests to the backend; call only from a background thread (doInBackground). Both
 * methods return the reply's JSON whatever the HTTP status, null when the reply is not JSON, and
 * {"network_error": "<message>"} when the server cannot be reached. No checked exception is thrown,
 * so callers read every failure from the returned object.
 */
public class HttpUtils {

    /**
     * Sends body as JSON for POST and PUT, and nothing for GET. With flag set, the stored user's
     * token is added at the top level of the body unless the caller already put one there.
     */
    public static JSONObject getJSONFromURL(Context context, String url, JSONObject body, boolean flag, String method) {
        try {
            if (flag) {
                body = body == null ? new JSONObject() : body;
                String token = storedToken(context);
                if (!body.has("token") && token != null) {
                    body.put("token", token);
                }
            }
            HttpURLConnection connection = open(url, method);
            if (body != null && !"GET".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            return readReply(connection);
        } catch (IOException e) {
            return networkError(e);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts params as multipart/form-data: each File value becomes a file part, any other value a
     * text field.
     */
    public static JSONObject uploadFile(Context context, String url, Map<String, Object> params) {
        String boundary = "----oblenix" + UUID.randomUUID().toString().replace("-", "");
        try {
            HttpURLConnection connection = open(url, "POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"";
                if (entry.getValue() instanceof File) {
                    File file = (File) entry.getValue();
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    out.write((head + "; filename=\"" + file.getName() + "\"\r\nContent-Type: "
                            + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8"));
                    InputStream in = new FileInputStream(file);
                    copy(in, out);
                    in.close();
                } else {
                    out.write((head + "\r\n\r\n" + entry.getValue()).getBytes("UTF-8"));
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            OutputStream body = connection.getOutputStream();
            body.write(out.toByteArray());
            body.close();
            return readReply(connection);
        } catch (IOException e) {
            return networkError(e);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the request to the origin in the "oblenix.server" system property when it is set,
     * keeping the URL's own path and query.
     */
    private static HttpURLConnection open(String url, String method) throws IOException {
        String server = System.getProperty("oblenix.server");
        if (server != null && !server.isEmpty()) {
            url = server.replaceAll("/+$", "") + new URL(url).getFile();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /**
     * Error statuses carry a JSON body too (e.g. {"error": "..."}), so it is read from the error
     * stream.
     */
    private static JSONObject readReply(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        copy(in, text);
        in.close();
        try {
            return new JSONObject(text.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the token of the user saved under the "user" preference, or null when none is saved.
     */
    private static String storedToken(Context context) throws JSONException {
        String user = PreferenceManager.getDefaultSharedPreferences(context).getString("user", null);
        JSONObject json = user == null ? null : new JSONObject(user);
        return json == null || json.isNull("token") ? null : json.optString("token");
    }

    private static JSONObject networkError(IOException e) {
        try {
            return new JSONObject().put("network_error", e.getMessage() == null ? e.toString() : e.getMessage());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
