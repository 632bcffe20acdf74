/*
 * Serves fixed responses on a loopback port the system picks, so tests must build URLs through
 * url() and call close() when done. One handler on "/" picks each reply by path. The test thread
 * may set statusPage at any time and read statusRequests to see how often the status page was
 * asked for. No executor is set, so requests are handled one at a time on the server's own thread.
 */
package com.soltazo.weapon;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

// A small HTTP server on 127.0.0.1 for the download tests: /track.mp3 (audio), /page (HTML),
// /slow.mp3 (audio sent slowly until the client goes away), /7.html (a stream server's status page, when one
// is set) and a 404 for anything else.
final class TestServer implements AutoCloseable {
    /**
     * 300 KiB whose bytes follow the index, so a download that drops, repeats or shifts data won't
     * match it.
     */
    static final byte[] AUDIO = new byte[300 * 1024];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
    }

    final HttpServer server;
    /**
     * Volatile because the test thread writes it while the server thread reads it; while it is
     * null, /7.html gets a 404.
     */
    volatile String statusPage;
    final AtomicInteger statusRequests = new AtomicInteger();

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html")) {
                // Counted before the reply is chosen, so a request that ends in a 404 still
                // counts.
                statusRequests.incrementAndGet();
            }
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/track.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    out.write(AUDIO);
                } else if (path.equals("/page")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, 5);
                    // Only the first five bytes are sent, matching the declared length.
                    out.write("<p>x</p>".getBytes(), 0, 5);
                } else if (path.equals("/7.html") && statusPage != null) {
                    byte[] page = statusPage.getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "text/html");
                    exchange.sendResponseHeaders(200, page.length);
                    out.write(page);
                } else if (path.equals("/slow.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // Declares 64 MiB, which is exactly 256 chunks of 256 KiB, and waits 20 ms
                    // after each chunk. A full transfer therefore takes over five seconds, and the
                    // client normally closes the connection first.
                    exchange.sendResponseHeaders(200, 64L * 1024 * 1024);
                    byte[] chunk = new byte[256 * 1024];
                    for (int i = 0; i < 256; i++) {
                        out.write(chunk);
                        out.flush();
                        Thread.sleep(20);
                    }
                } else {
                    // A length of -1 sends headers with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
