/*
 * Stand-in for the liveness service: a small HTTP server on loopback that scores each POSTed PNG
 * and answers {"liveness": s}. The score comes from the image itself: the share of fine detail
 * (variance of the Laplacian of its gray values, v / (v + 100)), so a sharp, textured finger scores
 * higher than a flat picture; a body that is no image gets status 400. Its port comes from the
 * system property "liveness.server.port" (0 or unset: any free port); the library reaches it only
 * through the livenessUrl setting, which the tests and the example point at predictUrl().
 */
package com.talretor.onyxcamera.stubs;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class LivenessServer implements AutoCloseable {
    private final HttpServer server;
    private final List<Double> scores = new CopyOnWriteArrayList<>();

    public LivenessServer() throws IOException {
        int port = Integer.parseInt(System.getProperty("liveness.server.port", "0"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            byte[] body;
            if (image == null) {
                body = new byte[0];
                exchange.sendResponseHeaders(400, -1);
            } else {
                double score = score(image);
                scores.add(score);
                body = ("{\"liveness\": " + score + "}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static double score(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        double[][] gray = new double[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                gray[y][x] = 0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff);
            }
        }
        double sum = 0, sumOfSquares = 0;
        int count = 0;
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                double laplacian = gray[y - 1][x] + gray[y + 1][x] + gray[y][x - 1] + gray[y][x + 1] - 4 * gray[y][x];
                sum += laplacian;
                sumOfSquares += laplacian * laplacian;
                count++;
            }
        }
        double variance = count == 0 ? 0 : sumOfSquares / count - (sum / count) * (sum / count);
        return variance / (variance + 100);
    }

    /** The URL for the livenessUrl setting. */
    public String predictUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/dev/predict";
    }

    /** Each score sent, in order. */
    public List<Double> scores() {
        return scores;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
