/*
 * Stand-in for the game maker's servers (hot update, app update and trace collection), which can't
 * be had here: it serves a folder's files to GET, answers 404 for a missing file, and answers each
 * POST with 200, printing its path and body. AppConfig points the app at localhost:8765.
 * Alone: java stubs/start/com/drarotia/pricessdemo/start/StubServer.java stubs/served [port]
 */
package com.drarotia.pricessdemo.start;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    /** "METHOD path" of each request. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** "path body" of each POST. */
    public final List<String> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public StubServer(File root, int port, boolean print) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            File file = new File(root, path);
            if ("POST".equals(exchange.getRequestMethod())) {
                String post = path + " " + new String(body, StandardCharsets.UTF_8);
                posts.add(post);
                if (print) System.out.println("POST " + post);
                body = new byte[0];
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                body = null;
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765, true);
        server.start();
        System.out.println("serving " + args[0] + " on localhost:" + server.port());
    }
}
