/*
 * Asks the configured upstream hasJoined endpoints whether a player has joined, and reports the
 * first verification. The first upstream is asked at once and each next one stagger-ms after the
 * one before it, or at once when every upstream asked so far has answered without verifying. Each
 * request times out after upstream-timeout-ms, and the verification gives up deadline-ms after the
 * first request. The relay owns the HTTP client and the scheduler that times the stagger and the
 * deadline; each login keeps its own progress in an Attempt.
 */
package dev.mivonia.velocity.relay;

import dev.mivonia.velocity.config.MivoNiaConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class HasJoinedRelay implements AutoCloseable {

    /**
     * The upstream that verified a login, and the profile it answered with.
     */
    public record Verification(Upstream upstream, String body) {
    }

    private final HttpClient client = HttpClient.newHttpClient();
    /**
     * Times the stagger and the deadline. Its thread is a daemon, so it never keeps the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "mivonia-relay");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Asks config's ordered upstreams for {@code <url>?<query>}. Completes with the first 200
     * answer, or with null once every upstream has answered without one or the deadline has
     * passed; either way the requests still open are cancelled.
     */
    public CompletableFuture<Verification> verify(MivoNiaConfig config, String query) {
        return new Attempt(config, query).result;
    }

    @Override
    public void close() {
        scheduler.shutdownNow();
    }

    /**
     * One login's verification. Its methods run on the caller's, the scheduler's and the HTTP
     * client's threads, so they synchronize on the attempt.
     */
    private final class Attempt {
        private final MivoNiaConfig config;
        private final List<Upstream> upstreams;
        private final String query;
        private final CompletableFuture<Verification> result = new CompletableFuture<>();
        /**
         * Open requests and timers, cancelled once the result is known.
         */
        private final List<Future<?>> pending = new ArrayList<>();
        private ScheduledFuture<?> nextAsk;
        private int asked;
        private int answered;

        Attempt(MivoNiaConfig config, String query) {
            this.config = config;
            this.upstreams = config.orderedUpstreams();
            this.query = query;
            result.whenComplete((verification, error) -> {
                synchronized (this) {
                    pending.forEach(future -> future.cancel(true));
                }
            });
            synchronized (this) {
                pending.add(scheduler.schedule(() -> result.complete(null), config.deadlineMs(), TimeUnit.MILLISECONDS));
                askNext();
            }
        }

        private synchronized void askNext() {
            if (result.isDone() || asked == upstreams.size()) {
                return;
            }
            Upstream upstream = upstreams.get(asked++);
            // The next upstream's timer is set before this request is sent, so an answer that
            // arrives at once can still replace it.
            if (nextAsk != null) {
                nextAsk.cancel(false);
            }
            if (asked < upstreams.size()) {
                nextAsk = scheduler.schedule(this::askNext, config.staggerMs(), TimeUnit.MILLISECONDS);
                pending.add(nextAsk);
            }
            HttpRequest request = HttpRequest.newBuilder(URI.create(upstream.url() + "?" + query))
                    .timeout(Duration.ofMillis(config.upstreamTimeoutMs()))
                    .build();
            CompletableFuture<HttpResponse<String>> response =
                    client.sendAsync(request, HttpResponse.BodyHandlers.ofString());
            pending.add(response);
            response.whenComplete((answer, error) -> onAnswer(upstream, answer));
        }

        /**
         * A null answer is an error, a timeout or a cancelled request; like any status but 200,
         * it means that upstream did not verify the player.
         */
        private synchronized void onAnswer(Upstream upstream, HttpResponse<String> answer) {
            if (result.isDone()) {
                return;
            }
            if (answer != null && answer.statusCode() == 200) {
                result.complete(new Verification(upstream, answer.body()));
                return;
            }
            answered++;
            if (answered == upstreams.size()) {
                result.complete(null);
            } else if (answered == asked) {
                askNext();
            }
        }
    }
}
