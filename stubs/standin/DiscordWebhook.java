// Stand-in for Discord's webhook endpoint, which cannot be reached here: an HTTP server on 127.0.0.1 that
// prints each JSON body POSTed to /api/webhooks/... and answers 204; any other path answers 404 with a JSON error.
// Start: mvn -q compile exec:java -Dexec.mainClass=standin.DiscordWebhook -Dexec.args=8765
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscordWebhook {
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    public final HttpServer http;

    public DiscordWebhook(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("Discord webhook stand-in on http://127.0.0.1:" + http.getAddress().getPort() + "/api/webhooks/1/test");
    }

    public static void main(String[] args) throws Exception {
        new DiscordWebhook(Integer.parseInt(args[0]));
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Any body gets 204 without checks, unlike Discord, which validates the token and the
        // JSON.
        if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().startsWith("/api/webhooks/")) {
            bodies.add(body);
            System.out.println("[discord] " + body);
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] error = "{\"message\": \"No webhook at this path\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, error.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(error);
            }
        }
        exchange.close();
    }
}
