// Stand-in for the AldeTra update backend (setting update_base_url). It serves the files of one folder:
// GET /manifest.json is FOLDER/manifest.json (versionCode, versionName, required or minSupportedVersionCode,
// notes, url, sha256); when the manifest gives no sha256 and its url names a file of the folder, the
// stand-in adds that file's SHA-256. GET /NAME serves FOLDER/NAME (the build the manifest points at).
// Run alone:  java stubs/backend/UpdateStub.java FOLDER [port]      (default port 8092)
// Point the app at it with the setting update_base_url = http://<this machine>:<port>
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateStub {
    private static final Pattern URL = Pattern.compile("\"url\"\\s*:\\s*\"([^\"/]+)\"");
    private static HttpServer server;

    /** Starts the stand-in on {@code port} (0: any free port) serving {@code folder}; returns the bound port. */
    public static synchronized int start(Path folder, int port) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void serve(Path folder, HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        Path file = folder.resolve(name);
        int status = 200;
        byte[] body;
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            status = 404;
            body = ("Not found: " + name).getBytes(StandardCharsets.UTF_8);
        } else if (name.equals("manifest.json")) {
            body = withSha256(folder, Files.readString(file)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        }
        System.out.println("UpdateStub: GET /" + name + " -> " + status);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String withSha256(Path folder, String manifest) throws IOException {
        Matcher url = URL.matcher(manifest);
        int end = manifest.lastIndexOf('}');
        if (manifest.contains("\"sha256\"") || !url.find() || end < 0 || !Files.isRegularFile(folder.resolve(url.group(1)))) return manifest;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(folder.resolve(url.group(1))));
            return manifest.substring(0, end).stripTrailing() + ", \"sha256\": \"" + HexFormat.of().formatHex(hash) + "\"}";
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java stubs/backend/UpdateStub.java FOLDER [port]");
            System.exit(2);
        }
        int port = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8092);
        System.out.println("UpdateStub serving " + args[0] + " on port " + port);
    }
}
