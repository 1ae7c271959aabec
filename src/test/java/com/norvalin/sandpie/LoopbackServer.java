/*
 * Each instance answers requests from in-memory path-to-body maps and counts every request, while
 * a JVM-wide https handler rewrites requests for the routed hosts to plain http on loopback. The
 * constructor installs that handler at most once, starts the server on a free port and publishes
 * the port. routeTo can later point the same hosts at any other socket.
 */
package com.norvalin.sandpie;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the update and model servers' files from this machine. Their https hosts are routed
 * here by a URL stream handler set once for the JVM; the port is kept in a system property so
 * that every Robolectric sandbox reaches the current server.
 */
final class LoopbackServer implements AutoCloseable {
    private static final String PORT = "sandpie.loopback.port";
    /** The update server's and the model server's hosts. */
    private static final Set<String> ROUTED = Set.of("webapp.example", "alphacephei.com");
    private final HttpServer server;
    /**
     * Bodies and content types are keyed by request path and can be replaced while requests are
     * being served, hence the concurrent maps.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /**
     * Every request is counted, including 404s, so tests can assert whether a check went to the
     * network.
     */
    final AtomicInteger requests = new AtomicInteger();

    LoopbackServer() throws IOException {
        routeHttpsHere();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Only the path selects a body; the query string is ignored.
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(exchange.getRequestURI().getPath()));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.start();
        routeTo(server.getAddress().getPort());
    }

    LoopbackServer serve(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
        return this;
    }

    /** Routes the update and model servers' hosts to the server on this machine's port. */
    void routeTo(int port) {
        System.setProperty(PORT, String.valueOf(port));
    }

    @Override
    public void close() {
        // Delay 0 stops at once. The port property stays set, so the handler remains installed for
        // later servers.
        server.stop(0);
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex with two digits per byte, the form published as sha256 in the release
        // manifest.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static synchronized void routeHttpsHere() {
        // setURLStreamHandlerFactory can be called only once per JVM, so the port property serves
        // as the installed flag. routeTo sets it right after.
        if (System.getProperty(PORT) != null) return;
        // Returning null for other protocols leaves them on the default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // https hosts outside the routed set fail as unknown hosts, so a redirect to them
                // cannot connect.
                if (!ROUTED.contains(url.getHost())) throw new UnknownHostException(url.getHost());
                int port = Integer.parseInt(System.getProperty(PORT));
                // The port is read on every connection, so a later routeTo takes effect at once.
                // The path and query are kept, and the scheme changes to http on 127.0.0.1.
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }
}
