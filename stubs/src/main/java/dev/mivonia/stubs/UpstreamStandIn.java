/*
 * Stand-in for a remote hasJoined session server (Minehut, MineKeep, Mojang), which cannot be
 * reached from here. Usage: UpstreamStandIn <port> [--delay-ms N] <name>... On 127.0.0.1:<port> it
 * answers a GET of any path, such as .../hasJoined?username=...&serverId=..., with 200 and a
 * profile when the username is one of its names, else with 204, each answer after N ms, and
 * prints each request.
 */
package dev.mivonia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class UpstreamStandIn {

    private UpstreamStandIn() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        boolean delayed = args.length > 2 && args[1].equals("--delay-ms");
        long delayMs = delayed ? Long.parseLong(args[2]) : 0;
        List<String> names = List.of(args).subList(delayed ? 3 : 1, args.length);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, names, delayMs));
        // Each answer waits its delay on its own thread, so one slow answer holds up no other.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("hasJoined stand-in on 127.0.0.1:" + port + " knows " + names);
    }

    private static void answer(HttpExchange exchange, List<String> names, long delayMs) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String username = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("username=")) {
                username = URLDecoder.decode(pair.substring("username=".length()), StandardCharsets.UTF_8);
            }
        }
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!names.contains(username)) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        String id = UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        byte[] body = ("{\"id\": \"" + id + "\", \"name\": \"" + username + "\", \"properties\": []}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
