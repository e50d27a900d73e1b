/*
 * Stands in for Google Cloud Vision's REST endpoint (https://vision.googleapis.com), label detection only:
 * POST /v1/images:annotate?key=... with {"requests":[{"image":{"content":"<base64 JPEG>"},"features":[...]}]}.
 * Each image is decoded and labelled from its own pixels: its dominant colours and its brightness, each
 * with its share of the pixels as score. A request without an image, or with one that does not decode,
 * gets 400 INVALID_ARGUMENT. Run: java stubs/src/main/java/com/obvirix/stubs/vision/VisionServer.java 8091
 */
package com.obvirix.stubs.vision;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class VisionServer {
    private static final Pattern CONTENT = Pattern.compile("\"content\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern MAX_RESULTS = Pattern.compile("\"maxResults\"\\s*:\\s*(\\d+)");
    private static final String[] HUES = { "red", "orange", "yellow", "green", "cyan", "blue", "purple", "pink" };
    private static final int[] HUE_ENDS = { 15, 40, 70, 160, 195, 255, 290, 340 };

    private VisionServer() {
    }

    /** Starts the endpoint on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The key query parameter is never checked here, whereas the real API rejects a request
        // without a valid key, and any HTTP method, not only POST, gets an answer.
        server.createContext("/v1/images:annotate", VisionServer::annotate);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        final HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Cloud Vision stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void annotate(HttpExchange exchange) throws IOException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final Matcher max = MAX_RESULTS.matcher(body);
        // One maxResults, the first found anywhere in the body, serves every request, and the
        // requested feature type is ignored, so labels are returned whatever features are asked
        // for.
        final int maxResults = max.find() ? Integer.parseInt(max.group(1)) : 10;
        final Matcher content = CONTENT.matcher(body);
        final StringBuilder out = new StringBuilder("{\"responses\":[");
        int index = 0;
        String error = "Invalid value at 'requests[0].image': no image content";
        // Only inline content is read, so an image given by a source URI counts as having no
        // content and gets the 400, while the real service fetches it.
        while (content.find()) {
            BufferedImage image;
            try {
                image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(unescape(content.group(1)))));
            } catch (IllegalArgumentException e) {
                image = null;
            }
            if (image == null) {
                error = "Invalid value at 'requests[" + index + "].image.content': bad image data";
                break;
            }
            out.append(index++ == 0 ? "" : ",").append(labels(image, maxResults));
            error = null;
        }
        if (error != null) {
            send(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"" + error + "\",\"status\":\"INVALID_ARGUMENT\"}}");
        } else {
            send(exchange, 200, out.append("]}").toString());
        }
    }

    /** Labels one image: each colour's share of the pixels, then "bright" or "dark" with its share. */
    static String labels(BufferedImage image, int maxResults) {
        final int[] counts = new int[HUES.length + 3];
        final String[] names = new String[counts.length];
        System.arraycopy(HUES, 0, names, 0, HUES.length);
        names[HUES.length] = "white";
        names[HUES.length + 1] = "gray";
        names[HUES.length + 2] = "black";
        int bright = 0;
        final int total = image.getWidth() * image.getHeight();
        final float[] hsb = new float[3];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                final int rgb = image.getRGB(x, y);
                final int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
                java.awt.Color.RGBtoHSB(r, g, b, hsb);
                if (0.299 * r + 0.587 * g + 0.114 * b >= 128) {
                    bright++;
                }
                counts[colour(hsb)]++;
            }
        }
        final List<double[]> found = new ArrayList<>();
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                found.add(new double[] { i, counts[i] / (double) total });
            }
        }
        found.add(new double[] { bright * 2 >= total ? -1 : -2, Math.max(bright, total - bright) / (double) total });
        found.sort((a, b) -> Double.compare(b[1], a[1]));
        final StringBuilder json = new StringBuilder("{\"labelAnnotations\":[");
        for (int i = 0; i < found.size() && i < maxResults; i++) {
            final double[] label = found.get(i);
            // Each entry lacks the mid field that the real API's label annotations carry.
            final String name = label[0] == -1 ? "bright" : label[0] == -2 ? "dark" : names[(int) label[0]];
            json.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"description\":\"%s\",\"score\":%.4f,\"topicality\":%.4f}", name, label[1], label[1]));
        }
        return json.append("]}").toString();
    }

    private static int colour(float[] hsb) {
        if (hsb[2] < 0.2f) {
            return HUES.length + 2;
        }
        if (hsb[1] < 0.2f) {
            return hsb[2] > 0.8f ? HUES.length : HUES.length + 1;
        }
        final float degrees = hsb[0] * 360f;
        for (int i = 0; i < HUE_ENDS.length; i++) {
            if (degrees < HUE_ENDS[i]) {
                return i;
            }
        }
        return 0;
    }

    /** Undoes the JSON escapes a client may put in base64 text, such as Gson's \u003d for '='. */
    private static String unescape(String text) {
        final Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})|\\\\(.)").matcher(text);
        final StringBuffer out = new StringBuffer();
        while (m.find()) {
            final String c = m.group(1) != null ? String.valueOf((char) Integer.parseInt(m.group(1), 16)) : m.group(2);
            m.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        return m.appendTail(out).toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
