// Stands in for the SnapClap account server (https://account.photo-service.example), which can't be
// had: a JDK HttpServer on loopback with registration, email login, social login, password reset,
// avatar images and the reachability probe. Users are kept in memory while it runs.
// Start: java stubs/src/main/java/com/obvirix/stubs/account/AccountServer.java 8090
package com.obvirix.stubs.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class AccountServer {
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    /** email -> password (empty for users known only through a social login) */
    final Map<String, String> users = new ConcurrentHashMap<>();
    final HttpServer server;

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AccountServer s = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Account server on http://127.0.0.1:" + s.getPort()
                + " (run the app with -Dsnapclap.account.url=http://127.0.0.1:" + s.getPort() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/api/ping")) {
                send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/avatar/")) {
                send(ex, 200, "image/png", avatar(path.hashCode()));
            } else if (!"POST".equals(ex.getRequestMethod())) {
                json(ex, 404, "{}");
            } else if (ex.getRequestHeaders().getFirst("X-Device-Id") == null) {
                json(ex, 401, "{\"error\":{\"code\":\"401\",\"errors\":[]}}");
            } else if (path.equals("/api/users")) {
                register(ex, body);
            } else if (path.equals("/api/login")) {
                Map<String, String> form = form(body);
                String password = users.get(String.valueOf(form.get("email")));
                boolean ok = password != null && !password.isEmpty() && password.equals(form.get("password"));
                json(ex, ok ? 200 : 401, ok ? "{}" : "{\"error\":{\"code\":\"401\",\"errors\":[]}}");
            } else if (path.startsWith("/api/social/")) {
                Map<String, String> form = form(body);
                if (form.get("id") == null || form.get("email") == null) {
                    json(ex, 400, "{}");
                    return;
                }
                users.putIfAbsent(form.get("email"), "");
                json(ex, 200, "{}");
            } else if (path.equals("/api/password/reset")) {
                json(ex, users.containsKey(String.valueOf(field(body, "email"))) ? 200 : 404, "{}");
            } else {
                json(ex, 404, "{}");
            }
        } finally {
            ex.close();
        }
    }

    private void register(HttpExchange ex, String body) throws IOException {
        String email = field(body, "email");
        String password = field(body, "password");
        String emailError = email == null || !EMAIL.matcher(email).matches() ? "is invalid"
                : users.containsKey(email) ? "has already been taken" : null;
        String passwordError = password == null || password.length() < 6 ? "is too short"
                : !password.equals(field(body, "password_confirmation")) ? "does not match the confirmation" : null;
        if (emailError != null || passwordError != null) {
            // The app reads the error code from the body, so the reply itself is a 200.
            json(ex, 200, "{\"error\":{\"code\":\"400\",\"errors\":[{\"email\":[" + quote(emailError, "Email ")
                    + "],\"password\":[" + quote(passwordError, "Password ") + "]}]}}");
            return;
        }
        users.put(email, password);
        long now = System.currentTimeMillis() / 1000;
        json(ex, 201, "{\"id\":\"" + Integer.toHexString(email.hashCode()) + "\",\"email\":\"" + email
                + "\",\"username\":\"" + field(body, "username") + "\",\"country\":\"" + field(body, "country")
                + "\",\"auth_method\":\"email\",\"valid_email\":false,\"is_subscribed\":false,\"created_at\":" + now
                + ",\"updated_at\":" + now + "}");
    }

    private static String quote(String message, String prefix) {
        return message == null ? "" : "\"" + prefix + message + "\"";
    }

    /** A string field of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** A plain square PNG, its colour taken from the path. */
    private static byte[] avatar(int seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, 0x404040 | (seed & 0xbfbfbf));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
