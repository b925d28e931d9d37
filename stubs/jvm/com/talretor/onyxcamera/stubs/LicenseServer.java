/*
 * Stand-in for the licensing server: a small HTTP server on loopback that answers every
 * validation request with {"data":{"license_status":"INVALID"}}. It always refuses. Its port comes
 * from the system property "license.server.port" (0 or unset: any free port); the library reaches
 * it only through the licensingUrl setting, which the tests and the example point at
 * validationUrl().
 */
package com.talretor.onyxcamera.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseServer implements AutoCloseable {
    private static final byte[] REFUSAL = "{\"data\":{\"license_status\":\"INVALID\"}}".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;
    private final List<String> queries = new CopyOnWriteArrayList<>();

    public LicenseServer() throws IOException {
        int port = Integer.parseInt(System.getProperty("license.server.port", "0"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, REFUSAL.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(REFUSAL);
            }
        });
        server.start();
    }

    /** The base URL for the licensingUrl setting; the library appends the query. */
    public String validationUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/validate?";
    }

    /** The query of each validation request received, in order. */
    public List<String> queries() {
        return queries;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
