package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the event platform's backend, which can't be had: a small working replacement written from what the
 * app sends and reads. It listens on 127.0.0.1, keeps its data in memory (Store, seeded from seed.json) and computes
 * every answer from that data and from the request. Each module of the app registers its calls in its own *Calls class.
 */
public class Server {
    public static final int PORT = 18080;

    /** One call: answers a JSONObject, a JSONArray or a String (sent as is), or null for 404. */
    public interface Call {
        Object handle(Request request) throws Exception;
    }

    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> params = new HashMap<>();
        public String body = "";

        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String fallback) {
            String value = params.get(name);
            return value == null ? fallback : value;
        }
    }

    private static Server running;

    public final Store store = new Store();
    private final Map<String, Call> calls = new HashMap<>();
    private HttpServer http;

    Server() {
        // each module's calls, one line a module
        CoreCalls.register(this);
        AgendaCalls.register(this);
        QuestionCalls.register(this);
        ContainerCalls.register(this);
        FeedCalls.register(this);
        PushCalls.register(this);
        LeaderboardCalls.register(this);
    }

    /** Starts the server on 127.0.0.1:port once; later calls return the running one. */
    public static synchronized Server start(int port) throws IOException {
        if (running == null) {
            Server server = new Server();
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.http.createContext("/", server::serve);
            server.http.start();
            running = server;
        }
        return running;
    }

    public static Server start() throws IOException {
        return start(PORT);
    }

    /** Registers a call on an exact path, e.g. "/gateway/call/1.5/getApp". */
    public void on(String path, Call call) {
        calls.put(path, call);
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/images/")) {
            serveImage(exchange);
            return;
        }
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        request.body = read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(request.body, request.params);
        }
        int status = 200;
        String answer;
        Call call = calls.get(request.path);
        try {
            Object result = call == null ? null : call.handle(request);
            if (result == null) {
                status = 404;
                answer = "{\"error\":\"not found\"}";
            } else {
                answer = result.toString();
            }
        } catch (Exception e) {
            status = 500;
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                answer.startsWith("{") || answer.startsWith("[") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The images the seed data links to, from the images folder beside seed.json. */
    private static void serveImage(HttpExchange exchange) throws IOException {
        String name = new java.io.File(exchange.getRequestURI().getPath()).getName();
        java.io.File file = new java.io.File(Store.seedFile().getAbsoluteFile().getParentFile(), "images/" + name);
        byte[] bytes = file.isFile() ? java.nio.file.Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Replacement server on http://127.0.0.1:" + running.http.getAddress().getPort());
    }
}
