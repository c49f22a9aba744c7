/*
 * Stand-in for a Boppo server, which cannot be had here: just enough for the app to check an
 * address and open it. GET /api/health answers {"ok":true,"name":NAME}; GET / answers a page that
 * shows NAME and links back to the app's list with boppo-app:. When HARNESS_PUBLIC_HOSTS is set
 * (host or host:port, comma-separated), a request for any other Host gets 421.
 * Listens on this machine only. Run from the project's root: java stubs/BoppoServer.java PORT NAME
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class BoppoServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7420;
        String name = args.length > 1 ? args[1] : "Boppo";
        String hosts = System.getenv("HARNESS_PUBLIC_HOSTS");
        List<String> allowed = hosts == null || hosts.isBlank() ? null
            : Arrays.asList(hosts.toLowerCase().replace(" ", "").split(","));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", x -> {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).toLowerCase();
            if (allowed != null && !allowed.contains(host) && !allowed.contains(host.replaceAll(":\\d+$", ""))) {
                send(x, 421, "text/plain", "Misdirected Request: " + host);
            } else if (x.getRequestURI().getPath().equals("/api/health")) {
                send(x, 200, "application/json", "{\"ok\":true,\"name\":\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            } else if (x.getRequestURI().getPath().equals("/")) {
                String n = name.replace("&", "&amp;").replace("<", "&lt;");
                send(x, 200, "text/html", "<!doctype html><meta charset=utf-8><title>" + n + "</title>"
                    + "<h1>" + n + "</h1><p><a href=\"boppo-app:list\">回到服务器名单</a></p>");
            } else {
                send(x, 404, "text/plain", "Not Found");
            }
        });
        server.start();
        System.out.println("Boppo stand-in \"" + name + "\" on http://localhost:" + port);
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
