package com.iflytek.voiceads;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serves one file over HTTP on 127.0.0.1, honouring "Range: bytes=N-" requests (206, or 416 when N
 * is past the end), as a download server does.
 */
public class RangeFileServer implements AutoCloseable {
    private final HttpServer server;
    public volatile String lastRange;
    /** Set, the server answers every request with the whole file (200), as one without range support. */
    public volatile boolean ignoreRange;

    public RangeFileServer(Path file) throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Read on every request, so changes to the file between downloads are served.
            byte[] data = Files.readAllBytes(file);
            lastRange = exchange.getRequestHeaders().getFirst("Range");
            // All digits of the header are joined: "bytes=1000-" gives 1000.
            int from = lastRange == null || ignoreRange ? 0 : Integer.parseInt(lastRange.replaceAll("\\D", ""));
            if (from >= data.length) {
                // -1 sends no body.
                exchange.sendResponseHeaders(416, -1);
            } else {
                // Sends the rest of the file: from 1000 of 307200 sends 306200 bytes.
                exchange.sendResponseHeaders(lastRange == null || ignoreRange ? 200 : 206, data.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data, from, data.length - from);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
