// Replacement for the Google Drive server, for runs and tests on this machine: it takes the
// resumable uploads that the Drive v3 Java client sends, stores each file's bytes (DIR/ID) and its
// metadata with the name (DIR/ID.json), and answers the id it made. Needs a Bearer token.
// Alone: java stubs/com/example/stubs/DriveServer.java PORT DIR
package com.example.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class DriveServer {
    private DriveServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Drive server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts on 127.0.0.1 (port 0 takes a free one); set drive.rootUrl to http://127.0.0.1:PORT/. */
    public static HttpServer start(int port, Path dir) throws IOException {
        Files.createDirectories(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload/drive/v3/files", exchange -> {
            try (exchange) {
                handle(exchange, dir);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path dir) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty Bearer token passes here; the real Drive API rejects tokens it did not
        // issue or that lack the scope.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        // Only resumable uploads are served; multipart and media uploads, which Drive accepts, end
        // in a 404 here.
        if (exchange.getRequestMethod().equals("POST") && query != null && query.contains("uploadType=resumable")) {
            // Starts a session: the metadata is kept until the bytes arrive at the Location
            String id = UUID.randomUUID().toString().replace("-", "");
            Files.write(dir.resolve(id + ".json"), body.readAllBytes());
            exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI().getRawPath() + "?" + query + "&upload_id=" + id);
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        String id = query == null ? null : query.replaceAll(".*upload_id=([0-9a-f]+).*", "$1");
        if (!exchange.getRequestMethod().equals("PUT") || id == null || !Files.exists(dir.resolve(id + ".json"))) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        Files.write(dir.resolve(id), body.readAllBytes());
        // The answer holds only the id, whatever fields were asked for; Drive returns the fields
        // requested.
        byte[] answer = ("{\"id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
    }
}
