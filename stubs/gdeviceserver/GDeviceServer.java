// Stand-in for the device SDK's config host and report server: a loopback HTTP server that serves
// the config files of one folder (GET /config/<name>) and keeps the reports posted to /report.
package gdeviceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GDeviceServer {
    private final HttpServer server;
    private final File folder;
    /** Each report's form body, decoded ("eventid=...&msg=..."), in the order received. */
    public final List<String> reports = new ArrayList<>();

    public GDeviceServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config/", this::serveConfig);
        server.createContext("/report", this::keepReport);
        server.start();
    }

    public String configUrl(String name) {
        return url("config/" + name);
    }

    public String reportUrl() {
        return url("report");
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Waits until at least count reports arrived; false on timeout. */
    public boolean awaitReports(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (reports) {
            while (reports.size() < count && System.currentTimeMillis() < end) {
                reports.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return reports.size() >= count;
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void serveConfig(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
            reply(exchange, 404, new byte[0]);
        } else {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private void keepReport(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, new byte[0]);
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (reports) {
            reports.add(URLDecoder.decode(body, StandardCharsets.UTF_8));
            reports.notifyAll();
        }
        reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
