/*
 * Tests the relay's rules through the loopback session server, as MivoNiaPlugin joins the two:
 * a slow upstream overtaken after the stagger, an upstream that times out followed at once by the
 * next, and the overall deadline. The upstreams are served on loopback by the test itself.
 */
package dev.mivonia.velocity.relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.mivonia.velocity.config.MivoNiaConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Public so that MivoNiaPluginTest can reuse upstream and url for its own upstreams.
 */
public class LocalSessionServerTest {

    /**
     * Serves a hasJoined endpoint on a loopback port that answers every request with status and
     * body after delayMs.
     */
    public static HttpServer upstream(int status, String body, long delayMs) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" matches every path, so the upstream answers whatever path url gives.
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // The interrupt flag is kept, and the answer is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which is how an empty body is
            // sent with the 204.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // A slow answer must not hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static String url(int port) {
        return "http://127.0.0.1:" + port + "/session/minecraft/hasJoined";
    }

    @Test
    void slowFirstUpstreamIsOvertakenByTheNextAfterTheStagger() throws Exception {
        HttpServer slow = upstream(200, "{\"name\": \"slow\"}", 1500);
        HttpServer fast = upstream(200, "{\"name\": \"fast\"}", 0);
        long start = System.nanoTime();
        // Timeout 3000, stagger 300, deadline 4000: slow is asked at 0 and would answer at 1500,
        // fast is asked at 300 and answers at once, so the login ends at about 300 ms with fast's
        // profile.
        HttpResponse<String> response = login(3000, 300, 4000, slow.getAddress().getPort(), fast.getAddress().getPort());
        long elapsedMs = (System.nanoTime() - start) / 1_000_000;

        assertEquals(200, response.statusCode());
        assertEquals("{\"name\": \"fast\"}", response.body());
        // The session server sets this header itself; it is not copied from the upstream.
        assertEquals("application/json", response.headers().firstValue("Content-Type").orElseThrow());
        assertTrue(elapsedMs >= 300 && elapsedMs < 1500, "answered after " + elapsedMs + " ms");
        slow.stop(0);
        fast.stop(0);
    }

    @Test
    void timedOutUpstreamIsFollowedAtOnceAndNoVerificationAnswers204BeforeTheDeadline() throws Exception {
        // The socket is bound but accept is never called, so connections wait in the backlog and
        // the request only ends by timing out.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            HttpServer refusing = upstream(204, "", 0);
            long start = System.nanoTime();
            // Timeout 400, stagger 2000: silent times out at about 400 ms, and with every asked
            // upstream answered the relay asks refusing at once instead of at 2000; its 204 leaves
            // no upstream to try, so the login ends near 400 ms.
            HttpResponse<String> response = login(400, 2000, 4000, silent.getLocalPort(), refusing.getAddress().getPort());
            long elapsedMs = (System.nanoTime() - start) / 1_000_000;

            assertEquals(204, response.statusCode());
            assertEquals("", response.body());
            // The upper bound of 1500, below the 2000 ms stagger, shows the stagger was not waited
            // for.
            assertTrue(elapsedMs >= 400 && elapsedMs < 1500, "answered after " + elapsedMs + " ms");
            refusing.stop(0);
        }
    }

    @Test
    void upstreamThatNeverAnswersGives204AtTheDeadline() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            long start = System.nanoTime();
            // One upstream, timeout 3000, deadline 600: the deadline ends the attempt at 600 ms,
            // long before the request would time out.
            HttpResponse<String> response = login(3000, 0, 600, silent.getLocalPort());
            long elapsedMs = (System.nanoTime() - start) / 1_000_000;

            assertEquals(204, response.statusCode());
            assertTrue(elapsedMs >= 600 && elapsedMs < 2000, "answered after " + elapsedMs + " ms");
        }
    }

    /**
     * Asks a new session server, set to the upstreams on these ports in order, as Velocity does.
     */
    private static HttpResponse<String> login(int timeoutMs, int staggerMs, int deadlineMs, int... ports)
            throws Exception {
        // A LinkedHashMap keeps the ports in argument order, so the order list built from its keys
        // asks them in that order.
        Map<String, Upstream> upstreams = new LinkedHashMap<>();
        for (int port : ports) {
            upstreams.put("upstream-" + port, new Upstream("upstream-" + port, url(port)));
        }
        // The config is built directly, without parse, so these short times need no config.toml.
        MivoNiaConfig config = new MivoNiaConfig(upstreams, List.copyOf(upstreams.keySet()), timeoutMs, staggerMs, deadlineMs);
        // Closing both after the answer stops the loopback server and shuts down the relay's
        // scheduler.
        try (HasJoinedRelay relay = new HasJoinedRelay();
             LocalSessionServer server = new LocalSessionServer(() -> config, relay, LoggerFactory.getLogger("test"))) {
            server.start();
            // The query is sent as Velocity would send it, and the relay passes it on to each
            // upstream unchanged.
            return HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(server.sessionServerUrl() + "?username=Alice&serverId=x")).build(),
                    HttpResponse.BodyHandlers.ofString());
        }
    }
}
