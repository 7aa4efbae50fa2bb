package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the licence server: an HTTP server on 127.0.0.1 that refuses every licence post
 * (200 with a body that is never the confirmation the app waits for) and answers any GET with a
 * small page, so the privacy and register screens have something to show. It keeps the posts it
 * received. Run alone with: java -cp target/classes licenseserver.LicenseServerStandIn [port]
 */
public class LicenseServerStandIn {

    private final HttpServer server;
    private volatile Map<String, String> lastPost;
    private volatile int posts;

    public LicenseServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public Map<String, String> getLastPost() {
        return lastPost;
    }

    public int getPosts() {
        return posts;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseForm(exchange.getRequestBody());
            lastPost = form;
            posts++;
            answer = "refused: no licence for " + form.getOrDefault("account", "") + " on " + form.getOrDefault("id", "");
        } else {
            answer = "<html><body><p>Licence server stand-in: " + exchange.getRequestURI() + "</p></body></html>";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                         URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        LicenseServerStandIn standIn = new LicenseServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Licence server stand-in at " + standIn.url("/license"));
    }
}
