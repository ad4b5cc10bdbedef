/*
 * Stand-in for the launcher's two servers (terminal.upgrade-server.example and
 * terminal.launcher.example), which cannot be had here. It does their work from a data folder:
 * - POST /api/v1/upgrade/rom: among the ROM files <model>_<project>_<version>.zip of the folder,
 *   the newest for the posted model and project, with its size, hash and download url;
 * - GET /rom/<file>: that file, from a "Range: bytes=N-" on as 206, else whole as 200;
 * - POST /api/v1/upgrade/result: appends the posted report to the folder's "reports" file;
 * - POST /api/v1/launcher/app/white-list: the packages of the folder's "white-list" file, one a line.
 * The app's URLs stay as written: the JVM's http.proxyHost / http.proxyPort point them here.
 * Alone (README): java -cp target/test-classes:<gson jar> standin.StandInServer <port> <folder>
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer implements HttpHandler {
    private static final Pattern ROM_NAME = Pattern.compile("(.+)_(.+)_([0-9.]+)\\.zip");
    private static final int CHUNK = 4 * 1024 * 1024;

    private final HttpServer server;
    private final File folder;
    private final Gson gson = new Gson();

    public StandInServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in server on localhost:" + server.port() + ", data in " + args[1]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Through a proxy the request line is absolute: route by its path alone.
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/api/v1/upgrade/rom")) {
                JsonObject request = gson.fromJson(readBody(exchange), JsonObject.class);
                sendJson(exchange, romInfo(request, exchange.getRequestHeaders().getFirst("Host")));
            } else if (path.equals("/api/v1/upgrade/result")) {
                Files.write(new File(folder, "reports").toPath(), (readBody(exchange) + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                sendJson(exchange, reply(null));
            } else if (path.equals("/api/v1/launcher/app/white-list")) {
                List<String> whitelist = new ArrayList<>();
                File file = new File(folder, "white-list");
                for (String line : file.isFile() ? Files.readAllLines(file.toPath()) : new ArrayList<String>()) {
                    if (!line.trim().isEmpty()) {
                        whitelist.add(line.trim());
                    }
                }
                Map<String, Object> ret = new HashMap<>();
                ret.put("whitelist", whitelist);
                sendJson(exchange, reply(ret));
            } else if (path.startsWith("/rom/") && new File(folder, path.substring(5)).isFile()) {
                sendFile(exchange, new File(folder, path.substring(5)));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> romInfo(JsonObject request, String host) throws IOException, GeneralSecurityException {
        File newest = null;
        String newestVersion = null;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher m = ROM_NAME.matcher(file.getName());
            if (m.matches() && m.group(1).equals(text(request, "model")) && m.group(2).equals(text(request, "project"))
                    && (newest == null || isNewer(m.group(3), newestVersion))) {
                newest = file;
                newestVersion = m.group(3);
            }
        }
        if (newest == null) {
            return reply(null);
        }
        Map<String, Object> ret = new HashMap<>();
        ret.put("model", text(request, "model"));
        ret.put("project", text(request, "project"));
        ret.put("version", newestVersion);
        ret.put("url", "http://" + host + "/rom/" + newest.getName());
        ret.put("fileSize", newest.length());
        ret.put("hash", hash(newest));
        return reply(ret);
    }

    private static String text(JsonObject json, String name) {
        return json != null && json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    private static boolean isNewer(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? Long.parseLong(a[i]) : 0, y = i < b.length ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /** The app's file hash: SHA-1 of each 4 MiB chunk; 0x16 + the one digest, or 0x96 + SHA-1 of them all. */
    private static String hash(File file) throws IOException, GeneralSecurityException {
        MessageDigest outer = MessageDigest.getInstance("SHA-1");
        byte[] single = null;
        int chunks = 0;
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[CHUNK];
            int n;
            while ((n = in.readNBytes(buffer, 0, CHUNK)) > 0) {
                MessageDigest chunk = MessageDigest.getInstance("SHA-1");
                chunk.update(buffer, 0, n);
                single = chunk.digest();
                outer.update(single);
                chunks++;
            }
        }
        byte[] digest = chunks == 1 ? single : outer.digest();
        byte[] out = new byte[digest.length + 1];
        out[0] = (byte) (chunks == 1 ? 0x16 : 0x96);
        System.arraycopy(digest, 0, out, 1, digest.length);
        return Base64.getUrlEncoder().encodeToString(out);
    }

    private static Map<String, Object> reply(Map<String, Object> ret) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("errcode", 0);
        if (ret != null) {
            reply.put("ret", ret);
        }
        return reply;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void sendJson(HttpExchange exchange, Object reply) throws IOException {
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        long total = file.length(), from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
            exchange.sendResponseHeaders(206, total - from);
        } else {
            exchange.sendResponseHeaders(200, total);
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skip(from);
            in.transferTo(out);
        }
    }
}
