package egle.android.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server on this machine for the request classes: it answers every request with the
 * status and body given, and keeps the last request it received.
 */
class LocalServer implements AutoCloseable {

    private final HttpServer server;
    volatile int status = 200;
    volatile String body = "";
    volatile String method;
    volatile String requestBody;
    volatile com.sun.net.httpserver.Headers requestHeaders;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" catches every path, so any URL from url() reaches handle.
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        requestHeaders = exchange.getRequestHeaders();
        // Reads the whole request body before replying, so it is recorded in full.
        requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For HttpExchange a length of -1 means no body; otherwise the exact byte count is sent,
        // e.g. 7 for "created".
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        // Closes the exchange even when no response stream was opened, which ends the empty-body
        // case.
        exchange.close();
    }

    URL url(String path) throws IOException {
        // Uses the port actually bound, which is known only after the server starts.
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    @Override
    public void close() {
        // Stops with no delay, dropping any exchange still open.
        server.stop(0);
    }
}
