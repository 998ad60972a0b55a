package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push console (BreakingPush's device updates and push states, under
 * /{appId}/update and /{appId}/pushstate) and the app's push-status endpoint: a small HTTP server on
 * 127.0.0.1 that records every request it is sent (method, path, form and query fields) and answers
 * as the console does, with {"error":0}. The manifest's CONSOLE_URL meta-data points at its port 8093.
 */
public class PushConsoleServer {
    public static final int PORT = 8093;

    /** One request as received. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> fields;

        Request(String method, String path, Map<String, String> fields) {
            this.method = method;
            this.path = path;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + fields;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    /** Starts the server on the given port of 127.0.0.1 (0: any free port). */
    public PushConsoleServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Request> getRequests() {
        return requests;
    }

    /** Stops with a second's grace, as ContentServer does: stop(0) can leave a request that arrives meanwhile unanswered. */
    public void stop() {
        server.stop(1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : (body + "&" + (query == null ? "" : query)).split("&")) {
            if (!part.isEmpty()) {
                int eq = part.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), fields));
        byte[] answer = "{\"error\":0}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Runs the stand-in on its port (or the one given) until the process ends. */
    public static void main(String[] args) throws IOException {
        PushConsoleServer server = new PushConsoleServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Push console stand-in on " + server.getUrl());
    }
}
