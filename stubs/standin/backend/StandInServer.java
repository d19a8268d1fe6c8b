// Stands in for the servers the app talks to: the store platform's backend (AppConstants.BASE_API_URL),
// the Shopify store website (STORE_URL: /cart/*.js, /account/login.js) and the third-party hosts
// the code names (store pickup rates, payment push). One HTTP server on 127.0.0.1:18080, answering
// from the small store in stubs/data (or the folder named by -Dstandin.data).
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every request on one context. Paths under /images/ get a generated PNG, upload paths and
 * the size chart get raw bytes from Backend, and anything else goes first to Website and then to
 * Backend, with a null from both giving a 404. Failures become a JSON body whose status is
 * failure: an HttpError keeps its own code, a JSONException gives 400 and any other runtime
 * exception gives 500. start builds Backend and Website from the data folder before binding the
 * port, and installs StandInNetwork only once the server is running.
 */
public final class StandInServer {

    public static final int PORT = 18080;

    private static HttpServer server;

    private StandInServer() {
    }

    /** Runs the server until the process ends. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on http://127.0.0.1:" + PORT + " (data: " + dataDir() + ")");
        Thread.currentThread().join();
    }

    /**
     * Loads the store data afresh (the Storefront shop's too), serves it on 127.0.0.1:PORT and sends
     * the fixed hosts the app names to it. A running server is stopped first, so every start begins
     * from the data files.
     */
    public static synchronized void start() throws IOException {
        stop();
        Backend backend;
        try {
            backend = new Backend(dataDir());
        } catch (JSONException e) {
            throw new IOException("Bad data in " + dataDir(), e);
        }
        Website website = new Website(backend);
        HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        created.createContext("/", exchange -> handle(exchange, backend, website));
        created.start();
        server = created;
        StandInNetwork.install(PORT);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static File dataDir() {
        return new File(System.getProperty("standin.data", "stubs/data"));
    }

    private static void handle(HttpExchange exchange, Backend backend, Website website) throws IOException {
        try {
            Call call = new Call(exchange);
            if (call.path.startsWith("/images/")) {
                sendImage(exchange, call.path);
                return;
            }
            if (call.path.startsWith(Backend.UPLOADS)) {
                sendBytes(exchange, "image/jpeg", backend.upload(call.path));
                return;
            }
            if (call.path.equals("/v0.7/sizechart")) {
                sendBytes(exchange, "text/html; charset=utf-8", backend.sizeChart(call).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject answer = website.handle(call);
            if (answer == null) {
                answer = backend.handle(call);
            }
            if (answer == null) {
                throw new HttpError(404, "No such endpoint: " + call.method + " " + call.path);
            }
            send(exchange, call.status, answer.toString());
        } catch (HttpError e) {
            send(exchange, e.status, failure(e.getMessage()));
        } catch (JSONException e) {
            send(exchange, 400, failure("Bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, failure(String.valueOf(e)));
        }
    }

    private static String failure(String message) {
        return "{\"status\":\"failure\",\"message\":" + JSONObject.quote(message) + "}";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A small square in a colour taken from the file name, so every image URL of the data shows something. */
    static BufferedImage image(String path) {
        if (!path.startsWith("/images/") || !path.endsWith(".png")) {
            throw new HttpError(404, "No such image");
        }
        // Any well-formed /images/ path gets a 16x16 PNG, whether or not such a file exists. This
        // differs from a host that serves stored files and answers 404 for unknown ones.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(path.hashCode() & 0xFFFFFF).getRGB();
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }

    private static void sendImage(HttpExchange exchange, String path) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image(path), "png", png);
        sendBytes(exchange, "image/png", png.toByteArray());
    }

    private static void sendBytes(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An answer other than 200: the status and the message sent back in the JSON body. */
    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: method, path (repeated slashes folded), query and form parameters, headers, body. */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final String body;
        int status = 200;
        private JSONObject json;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            String rawPath = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            this.path = decode(rawPath);
            parseParams(exchange.getRequestURI().getRawQuery());
            this.body = read(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseParams(body);
            }
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String require(String name) {
            String value = param(name);
            if (value == null || value.length() == 0) {
                throw new HttpError(400, "Missing parameter " + name);
            }
            return value;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The JSON body; an empty body reads as an empty object. */
        JSONObject json() {
            if (json == null) {
                if (body.trim().length() == 0) {
                    json = new JSONObject();
                } else {
                    try {
                        json = new JSONObject(body);
                    } catch (JSONException e) {
                        throw new HttpError(400, "The body is not a JSON object");
                    }
                }
            }
            return json;
        }

        private void parseParams(String raw) {
            if (raw == null || raw.length() == 0) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        private static String decode(String value) {
            try {
                return URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return value;
            }
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
