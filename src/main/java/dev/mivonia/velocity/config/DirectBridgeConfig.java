/*
 * Immutable settings for the direct bridge: whether it is on, the local host and port to bind, and
 * an optional explicit target. The compact constructor enforces the rules at creation. Every
 * instance therefore has a non-blank bind host, ports in 1..65535, and either a complete target or
 * none. The helper methods turn these values into socket addresses and display text.
 */
package dev.mivonia.velocity.config;

import java.net.InetSocketAddress;
import java.util.Objects;

public record DirectBridgeConfig(
        boolean enabled,
        String bindHost,
        int bindPort,
        String targetHost,
        int targetPort
) {

    public static final String DEFAULT_BIND_HOST = "0.0.0.0";
    public static final int DEFAULT_BIND_PORT = 25566;

    public DirectBridgeConfig {
        Objects.requireNonNull(bindHost, "bindHost");
        if (bindHost.isBlank()) {
            throw new IllegalArgumentException("direct-bridge.bind host must not be blank");
        }
        if (bindPort < 1 || bindPort > 65535) {
            throw new IllegalArgumentException("direct-bridge.bind port must be between 1 and 65535, got " + bindPort);
        }
        if (targetHost != null) {
            if (targetHost.isBlank()) {
                throw new IllegalArgumentException("direct-bridge.target host must not be blank");
            }
            if (targetPort < 1 || targetPort > 65535) {
                throw new IllegalArgumentException("direct-bridge.target port must be between 1 and 65535, got " + targetPort);
            }
        } else if (targetPort != 0) {
            throw new IllegalArgumentException("direct-bridge.target port must be 0 when targetHost is null");
        }
    }

    public static DirectBridgeConfig disabled() {
        return new DirectBridgeConfig(false, DEFAULT_BIND_HOST, DEFAULT_BIND_PORT, null, 0);
    }

    public boolean hasExplicitTarget() {
        return targetHost != null;
    }

    public InetSocketAddress bindSocketAddress() {
        // This InetSocketAddress constructor tries to resolve a host name; if the lookup fails the
        // address is left unresolved rather than throwing.
        return new InetSocketAddress(bindHost, bindPort);
    }

    public InetSocketAddress explicitTargetAddress() {
        if (targetHost == null) {
            return null;
        }
        return new InetSocketAddress(targetHost, targetPort);
    }

    public String bindDisplay() {
        return formatHostPort(bindHost, bindPort);
    }

    public String targetDisplay() {
        return targetHost == null ? "auto" : formatHostPort(targetHost, targetPort);
    }

    /**
     * A host that contains a colon and is not already bracketed is taken as an IPv6 literal and
     * wrapped. For example, "::1" with 25566 becomes "[::1]:25566", while "[::1]" or "localhost"
     * pass through unchanged.
     */
    public static String formatHostPort(String host, int port) {
        if (host.contains(":") && !host.startsWith("[")) {
            return "[" + host + "]:" + port;
        }
        return host + ":" + port;
    }
}
