/*
 * Serves Velocity's hasJoined request on a loopback port that the system picks. Each request takes
 * the config of that moment from the supplier, so a reload applies to the next login, and hands
 * its query string unchanged to the relay. The first verification is answered with 200 and the
 * upstream's profile; none within the deadline with 204 and no body, which makes Velocity refuse
 * the login.
 */
package dev.mivonia.velocity.relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.mivonia.velocity.config.MivoNiaConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;

public final class LocalSessionServer implements AutoCloseable {
    /**
     * The path that Velocity's hasJoined URL ends in.
     */
    public static final String PATH = "/session/minecraft/hasJoined";

    private final Supplier<MivoNiaConfig> configSupplier;
    private final HasJoinedRelay relay;
    private final Logger logger;
    /**
     * Null until start() has bound it.
     */
    private volatile HttpServer server;

    public LocalSessionServer(Supplier<MivoNiaConfig> configSupplier, HasJoinedRelay relay, Logger logger) {
        this.configSupplier = configSupplier;
        this.relay = relay;
        this.logger = logger;
    }

    /**
     * Binds 127.0.0.1 on a port that the system picks.
     */
    public void start() throws IOException {
        HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        created.createContext(PATH, this::handle);
        created.start();
        server = created;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String sessionServerUrl() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    @Override
    public void close() {
        HttpServer running = server;
        if (running != null) {
            running.stop(0);
        }
    }

    /**
     * Returns at once and answers from the relay's thread when the result is known, so the
     * server's thread is free for the next login and logins are served concurrently.
     */
    private void handle(HttpExchange exchange) {
        String query = Objects.requireNonNullElse(exchange.getRequestURI().getRawQuery(), "");
        relay.verify(configSupplier.get(), query).whenComplete((verification, error) -> {
            try (exchange) {
                if (verification == null) {
                    exchange.sendResponseHeaders(204, -1);
                    return;
                }
                logger.info("Upstream {} verified {}", verification.upstream().id(), username(query));
                byte[] body = verification.body().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (IOException e) {
                // Velocity has gone away, for example because it timed out first.
                logger.debug("Failed to answer hasJoined request: {}", e.getMessage());
            }
        });
    }

    private static String username(String query) {
        for (String pair : query.split("&")) {
            if (pair.startsWith("username=")) {
                return URLDecoder.decode(pair.substring("username=".length()), StandardCharsets.UTF_8);
            }
        }
        return "an unnamed player";
    }
}
