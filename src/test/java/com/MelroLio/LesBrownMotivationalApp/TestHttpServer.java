package com.MelroLio.LesBrownMotivationalApp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A loopback HTTP server for tests: serves registered bodies by path (any host), and can be made the
 * JVM's HTTP proxy so that the app's placeholder addresses reach it.
 */
public class TestHttpServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, Integer> delays = new ConcurrentHashMap<>();

    public TestHttpServer() throws IOException {
        // Port 0 lets the OS pick a free port. url() and useAsProxy() read the real one from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath drops scheme, host and query. A proxied request carries an absolute URI, so
            // any host maps to the same registered path.
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            try {
                if (body == null) {
                    // Length -1 sends no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                // The exact length is declared up front, so a client can detect a body that stops
                // early.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    int delay = delays.getOrDefault(path, 0);
                    // Writing in 1 KiB chunks with a flush after each lets a delay make the
                    // download visibly slow.
                    for (int i = 0; i < body.length; i += 1024) {
                        out.write(body, i, Math.min(1024, body.length - i));
                        out.flush();
                        if (delay > 0) {
                            Thread.sleep(delay);
                        }
                    }
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            } finally {
                // Always closing ends the exchange after a 404 or an aborted write, so no
                // connection is left hanging.
                exchange.close();
            }
        });
        // A cached pool keeps one slow, delayed response from blocking other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** Serves body under path; each 1 KiB chunk is followed by delayMillis of waiting (0: none). */
    public String serve(String path, String contentType, byte[] body, int delayMillis) {
        types.put(path, contentType);
        bodies.put(path, body);
        delays.put(path, delayMillis);
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Routes the JVM's plain-HTTP requests, whatever their host, to this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Empty, so no host, not even loopback, bypasses the proxy.
        System.setProperty("http.nonProxyHosts", "");
    }

    @Override
    public void close() {
        // System properties are JVM-wide. Clearing them stops later tests from sending requests to
        // a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.stop(0);
    }
}
