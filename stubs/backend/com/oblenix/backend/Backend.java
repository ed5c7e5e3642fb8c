package com.oblenix.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's own server, which can't be had: a small HTTP server on 127.0.0.1 that
 * keeps everything in a {@link Store} in memory. Endpoints sit in a route table (method + path
 * pattern → handler); each group of endpoints is a class with an {@code addTo(Backend)} method
 * called from the constructor. Replies are {"data": …} or {"error": "text"} with HTTP 200, as the
 * app reads only the keys. Uploaded files are served back at GET /files/&lt;name&gt;.
 */
public class Backend {

    /** Answers one request from the parsed request and the store; returns the whole reply. */
    public interface Handler {
        JsonObject handle(Request request, Store store) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    public final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;

    public Backend() {
        AccountApi.addTo(this);
        AppApi.addTo(this);
        ProfileApi.addTo(this);
        ExploreApi.addTo(this);
        PaperworkApi.addTo(this);
        VerificationApi.addTo(this);
        NotificationApi.addTo(this);
        ReferralApi.addTo(this);
        ForumApi.addTo(this);
        MessagingApi.addTo(this);
        AppointmentApi.addTo(this);
        SignUpApi.addTo(this);
        MyProfileApi.addTo(this);
        JobPostApi.addTo(this);
    }

    /** Starts a backend with a fresh store on the given port; 0 picks a free one. */
    public static Backend start(int port) throws IOException {
        Backend backend = new Backend();
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.server.createContext("/", backend::serve);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The origin to put in the "oblenix.server" property, e.g. http://127.0.0.1:8765. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds an endpoint; "{id}" in the path matches one numeric segment, read with Request.id(). */
    public void route(String method, String path, Handler handler) {
        String regex = Pattern.quote(path).replace("{id}", "\\E(\\d+)\\Q");
        routes.add(new Route(method, Pattern.compile(regex), handler));
    }

    public static JsonObject data(JsonElement value) {
        JsonObject reply = new JsonObject();
        reply.add("data", value);
        return reply;
    }

    public static JsonObject error(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", text);
        return reply;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JsonObject reply = null;
        try {
            if (path.startsWith("/files/") && store.file(path.substring(7)) != null) {
                Store.StoredFile file = store.file(path.substring(7));
                exchange.getResponseHeaders().set("Content-Type", file.type);
                send(exchange, 200, file.bytes);
                return;
            }
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    Request request = new Request(exchange, matcher);
                    synchronized (store) {
                        reply = route.handler.handle(request, store);
                    }
                    break;
                }
            }
            if (reply == null) {
                status = 404;
                reply = error("Not found: " + exchange.getRequestMethod() + " " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = error(String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Runs the backend alone: args[0] is the port (default 8765). */
    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stand-in backend listening at " + backend.url());
    }
}
