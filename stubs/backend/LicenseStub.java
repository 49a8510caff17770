// Stand-in for the AldeTra licence backend (BuildConfig.LICENSING_BASE_URL, POST /v1/license/check).
// It refuses every request: HTTP 403 with an unsigned JSON reason naming the device's activation code,
// which the app shows as a refusal. It holds no key and never grants a licence.
// Run alone:  java stubs/backend/LicenseStub.java [port]        (default port 8091)
// Point the app at it with the setting licensing_base_url = http://<this machine>:<port>
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenseStub {
    private static final Pattern CODE = Pattern.compile("\"activationCode\"\\s*:\\s*\"([A-Z0-9-]{1,32})\"");
    private static HttpServer server;

    /** Starts the stand-in on {@code port} (0: any free port) and returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", LicenseStub::refuse);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher matcher = CODE.matcher(request);
        String code = matcher.find() ? matcher.group(1) : "";
        System.out.println("LicenseStub: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " code=" + code + " -> 403");
        String reason = code.isEmpty()
            ? "Servidor de licenças de teste: pedido sem código de ativação."
            : "Servidor de licenças de teste: nenhuma licença é concedida ao aparelho " + code + ".";
        byte[] body = ("{\"status\":\"DENIED\",\"activationCode\":\"" + code + "\",\"reason\":\"" + reason + "\"}")
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("LicenseStub refusing every licence request on port " + port);
    }
}
