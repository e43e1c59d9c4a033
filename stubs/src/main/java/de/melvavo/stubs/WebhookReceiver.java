// Stand-in-Empfänger für Discord-Webhooks und die Schreib-API von InfluxDB v2 (/api/v2/write), die hier
// nicht erreichbar sind: zeichnet jede Anfrage auf, gibt sie aus und antwortet mit 204.
package de.melvavo.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public class WebhookReceiver implements AutoCloseable {

    public record Request(String method, String uri, String authorization, String body) {}

    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Port 0 wählt einen freien Port. */
    public WebhookReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().toString(),
                    ex.getRequestHeaders().getFirst("Authorization"),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            received.add(r);
            System.out.println("[Webhook] " + r.method() + " " + r.uri() + " Authorization=" + r.authorization()
                    + "\n" + r.body());
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    @Override
    public void close() { server.stop(0); }
}
