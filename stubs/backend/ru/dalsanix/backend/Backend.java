// Stand-in for the app's server: starts the replacement backend (JSON-RPC and files over HTTP, chat over websocket).
package ru.dalsanix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * HTTP on localhost:backend.port (default 18080): POST /rpc (JSON-RPC 2.0), GET /photo/<driverId>.jpg,
 * GET /img/<file> (from the data directory's img/), GET /sms?number=<digits> (last code sent there),
 * GET /tokens (push tokens by user key), GET /coords?key=<key> (a user's "lat,lon"). Websocket chat on backend.port + 1.
 * Data directory: backend.data (default stubs/backend/data).
 */
public final class Backend {

    private static Store store;

    private Backend() {
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        if (store == null) {
            System.err.println("backend: port " + Integer.getInteger("backend.port", 18080) + " is taken");
            System.exit(1);
        }
        while (true) Thread.sleep(Long.MAX_VALUE);
    }

    /** Starts the backend once per JVM; returns quietly when the port is taken (it already runs). */
    public static synchronized void start() {
        if (store != null) return;
        final int port = Integer.getInteger("backend.port", 18080);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final Store s;
        try {
            s = new Store(new File(System.getProperty("backend.data", "stubs/backend/data")));
        } catch (Exception e) {
            http.stop(0);
            throw new IllegalStateException("backend data: " + e, e);
        }
        ChatServer chat = new ChatServer(new InetSocketAddress(loopback, port + 1), s);
        final RpcMethods rpc = new RpcMethods(s, chat, port);
        http.createContext("/rpc", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            reply(ex, 200, "application/json; charset=utf-8", rpc.handle(body).getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/photo/", ex -> {
            byte[] photo = null;
            String name = ex.getRequestURI().getPath().substring("/photo/".length());
            if (name.matches("\\d+\\.jpg")) {
                synchronized (s) {
                    Store.User u = s.driverById(Integer.parseInt(name.substring(0, name.length() - 4)));
                    if (u != null) photo = u.photo;
                }
            }
            if (photo == null) notFound(ex);
            else reply(ex, 200, "image/jpeg", photo);
        });
        http.createContext("/img/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/img/".length());
            File f = new File(new File(s.dataDir, "img"), name);
            if (name.contains("/") || name.startsWith(".") || !f.isFile()) notFound(ex);
            else reply(ex, 200, Files.probeContentType(f.toPath()), Files.readAllBytes(f.toPath()));
        });
        http.createContext("/sms", ex -> {
            String code;
            synchronized (s) {
                code = s.codes.get(query(ex, "number").replaceAll("\\D", ""));
            }
            if (code == null) notFound(ex);
            else reply(ex, 200, "text/plain", code.getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/tokens", ex -> {
            String tokens;
            synchronized (s) {
                tokens = s.tokens.toString();
            }
            reply(ex, 200, "application/json; charset=utf-8", tokens.getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/coords", ex -> {
            String coords = null;
            synchronized (s) {
                Store.User u = s.byKey.get(query(ex, "key"));
                if (u != null) coords = u.lat + "," + u.lon;
            }
            if (coords == null) notFound(ex);
            else reply(ex, 200, "text/plain", coords.getBytes(StandardCharsets.UTF_8));
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        chat.start();
        store = s;
        System.out.println("backend: http://localhost:" + port + "/rpc, ws://localhost:" + (port + 1) + "/<key>/");
    }

    private static String query(HttpExchange ex, String name) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null)
            for (String pair : q.split("&"))
                if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        return "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void notFound(HttpExchange ex) throws IOException {
        reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
