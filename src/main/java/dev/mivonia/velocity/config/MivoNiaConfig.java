/*
 * Loads and validates the proxy's TOML settings into an immutable record. The record holds the
 * upstream verification endpoints, the order they are tried in, three millisecond timing limits
 * and the direct-bridge listener settings. loadOrCreate makes sure the data directory exists,
 * copies the bundled config.toml into it on first run, and then passes the text to parse. parse
 * checks the top-level keys, merges custom upstreams over the built-ins, resolves the order
 * against that merged map, range-checks the integers and then parses the [direct-bridge] table.
 * Hard errors throw IllegalArgumentException with a user-facing message, while soft problems only
 * go to the warning consumer.
 */
package dev.mivonia.velocity.config;

import com.moandjiezana.toml.Toml;

import dev.mivonia.velocity.relay.Upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * upstreams maps an id to its endpoint, and order lists the ids to try. The compact constructor
 * copies both into immutable collections, so later changes to the caller's map or list do not
 * reach the record.
 */
public record MivoNiaConfig(Map<String, Upstream> upstreams,
                              List<String> order,
                              int upstreamTimeoutMs,
                              int staggerMs,
                              int deadlineMs,
                              DirectBridgeConfig directBridge) {

    /**
     * These endpoints exist even without an [upstreams] table. The map is unmodifiable, so parse
     * copies it before adding custom entries.
     */
    public static final Map<String, Upstream> BUILTIN_UPSTREAMS;
    /**
     * Allows 1 to 32 characters of lowercase letters, digits and hyphen: "my-auth" passes, while
     * "My_Auth" and an empty id fail.
     */
    private static final Pattern UPSTREAM_ID = Pattern.compile("^[a-z0-9-]{1,32}$");

    static {
        Map<String, Upstream> m = new LinkedHashMap<>();
        m.put("minehut",  new Upstream("minehut",  "https://api.minehut.com/mitm/proxy/session/minecraft/hasJoined"));
        m.put("minekeep", new Upstream("minekeep", "https://sessionserver.minekeep.net/session/minecraft/hasJoined"));
        m.put("mojang",   new Upstream("mojang",   "https://sessionserver.mojang.com/session/minecraft/hasJoined"));
        BUILTIN_UPSTREAMS = Collections.unmodifiableMap(m);
    }

    /**
     * Used by defaults() and whenever the order key is absent. It names only two of the three
     * built-ins, so "mojang" is tried only when order lists it explicitly.
     */
    private static final List<String> DEFAULT_ORDER = List.of("minehut", "minekeep");
    /**
     * Top-level keys that parse reads; any other key only produces a warning.
     */
    private static final Set<String> KNOWN_KEYS = Set.of(
            "order", "upstream-timeout-ms", "stagger-ms", "deadline-ms", "upstreams", "direct-bridge");
    private static final Set<String> KNOWN_BRIDGE_KEYS = Set.of("enabled", "bind", "target");

    /**
     * List.copyOf rejects null elements, so order must not contain nulls. A null directBridge is
     * normalised to a disabled bridge.
     */
    public MivoNiaConfig {
        upstreams = Collections.unmodifiableMap(new LinkedHashMap<>(upstreams));
        order = List.copyOf(order);
        directBridge = directBridge != null ? directBridge : DirectBridgeConfig.disabled();
    }

    public MivoNiaConfig(Map<String, Upstream> upstreams,
                           List<String> order,
                           int upstreamTimeoutMs,
                           int staggerMs,
                           int deadlineMs) {
        this(upstreams, order, upstreamTimeoutMs, staggerMs, deadlineMs, DirectBridgeConfig.disabled());
    }

    /**
     * These values must match the fallbacks passed to getInt in parse: 3500 ms per-upstream
     * timeout, 250 ms stagger and 4500 ms overall deadline.
     */
    public static MivoNiaConfig defaults() {
        return new MivoNiaConfig(BUILTIN_UPSTREAMS, DEFAULT_ORDER, 3500, 250, 4500,
                DirectBridgeConfig.disabled());
    }

    /**
     * Maps each id in order to its Upstream and silently skips ids missing from the map. parse
     * never produces such ids, but the public constructors accept any list.
     */
    public List<Upstream> orderedUpstreams() {
        List<Upstream> list = new ArrayList<>(order.size());
        for (String id : order) {
            Upstream u = upstreams.get(id);
            if (u != null) {
                list.add(u);
            }
        }
        return List.copyOf(list);
    }

    public static MivoNiaConfig loadOrCreate(Path dataDirectory) throws IOException {
        // Warnings are discarded.
        return loadOrCreate(dataDirectory, warning -> { });
    }

    public static MivoNiaConfig loadOrCreate(Path dataDirectory, Consumer<String> onWarning) throws IOException {
        Files.createDirectories(dataDirectory);

        Path configFile = dataDirectory.resolve("config.toml");
        // The bundled file is copied only when no config exists, so an existing file with user
        // edits is never overwritten.
        if (Files.notExists(configFile)) {
            try (InputStream in = MivoNiaConfig.class.getResourceAsStream("/config.toml")) {
                if (in == null) {
                    throw new IOException("Bundled default config.toml resource not found");
                }
                Files.copy(in, configFile);
            }
        }

        // The file is read as UTF-8; parse removes a leading byte order mark.
        return parse(Files.readString(configFile, StandardCharsets.UTF_8), onWarning);
    }

    public static MivoNiaConfig parse(String tomlContent) {
        return parse(tomlContent, warning -> { });
    }

    public static MivoNiaConfig parse(String tomlContent, Consumer<String> onWarning) {
        if (tomlContent == null) {
            throw new IllegalArgumentException("config.toml content is null");
        }
        // A null consumer is allowed and behaves like one that ignores every warning.
        Consumer<String> warn = onWarning != null ? onWarning : w -> { };

        // Removes a leading U+FEFF byte order mark, which some editors write, so that it does not
        // become part of the first key.
        String normalized = (!tomlContent.isEmpty() && tomlContent.charAt(0) == '\ufeff')
                ? tomlContent.substring(1)
                : tomlContent;

        Toml toml;
        try {
            toml = new Toml().read(normalized);
        } catch (IllegalStateException e) {
            // Syntax errors are rethrown as IllegalArgumentException, so callers need to catch
            // only one exception type for every config problem.
            throw new IllegalArgumentException("Invalid config.toml syntax: " + e.getMessage(), e);
        }

        // Reject quoted known top-level keys and warn about unknown ones.
        for (Map.Entry<String, Object> entry : toml.entrySet()) {
            String rawKey = entry.getKey();
            String unquoted = stripQuotes(rawKey);
            // If a raw key still carries its quotes, e.g. "\"order\"", the bare-name lookups below
            // would miss it and the value would be silently ignored, so it is rejected instead.
            if (!rawKey.equals(unquoted) && KNOWN_KEYS.contains(unquoted)) {
                throw new IllegalArgumentException(
                        "config.toml: do not quote top-level key " + rawKey + " (use " + unquoted + ")");
            }
            // Unknown keys, including quoted unknown ones, only produce a warning.
            if (!KNOWN_KEYS.contains(rawKey)) {
                warn.accept("Unknown config.toml key '" + rawKey + "' (ignored)");
            }
        }

        // Starting from the built-ins lets a custom entry with the same id replace one. For
        // example, a custom "mojang" URL overrides the built-in one and keeps that key's original
        // position in the map.
        Map<String, Upstream> upstreams = new LinkedHashMap<>(BUILTIN_UPSTREAMS);
        Toml customTable;
        try {
            customTable = toml.getTable("upstreams");
        } catch (ClassCastException e) {
            // A non-table value for upstreams shows up as a ClassCastException here.
            throw new IllegalArgumentException("upstreams must be a TOML table ([upstreams])", e);
        }
        if (customTable != null) {
            Set<String> seenCustom = new LinkedHashSet<>();
            for (Map.Entry<String, Object> entry : customTable.entrySet()) {
                // Keys are unquoted before validation, so a custom id written as 'custom' or
                // "custom" becomes the id custom.
                String id = stripQuotes(entry.getKey());
                if (!UPSTREAM_ID.matcher(id).matches()) {
                    throw new IllegalArgumentException(
                            "upstreams: invalid upstream id '" + id + "' (use lowercase a-z, 0-9, '-', max 32 chars)");
                }
                // Catches two keys that differ only in quoting but resolve to the same id.
                // Built-in ids are not in this set, so overriding a built-in is allowed.
                if (!seenCustom.add(id)) {
                    throw new IllegalArgumentException("upstreams: duplicate upstream id '" + id + "'");
                }
                if (!(entry.getValue() instanceof String url)) {
                    throw new IllegalArgumentException("upstreams." + id + " must be a string URL");
                }
                validateUpstreamUrl(id, url);
                upstreams.put(id, new Upstream(id, url));
            }
        }

        List<Object> rawOrder;
        try {
            rawOrder = toml.getList("order");
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("order must be a list of upstream ID strings", e);
        }

        List<String> order = new ArrayList<>();
        // A missing order key falls back to DEFAULT_ORDER. A present but empty list, or one with
        // only blank entries, reaches the empty-order error below instead.
        if (rawOrder == null) {
            order.addAll(DEFAULT_ORDER);
        } else {
            Set<String> seen = new LinkedHashSet<>();
            for (Object item : rawOrder) {
                if (!(item instanceof String s)) {
                    throw new IllegalArgumentException("order must be a list of upstream ID strings");
                }
                // Entries are trimmed but not lowercased, so " mojang " matches while "Mojang" is
                // reported as unknown.
                String id = s.trim();
                if (id.isEmpty()) {
                    continue;
                }
                // The check runs against the merged map, so custom upstreams can be ordered
                // alongside the built-ins.
                if (!upstreams.containsKey(id)) {
                    throw new IllegalArgumentException(
                            "order: unknown upstream '" + id + "'. Known upstreams: "
                                    + String.join(", ", upstreams.keySet()));
                }
                // Repeated ids are dropped and the first occurrence keeps its position: ["mojang",
                // "minehut", "mojang"] becomes ["mojang", "minehut"].
                if (seen.add(id)) {
                    order.add(id);
                }
            }
        }
        if (order.isEmpty()) {
            throw new IllegalArgumentException("order must contain at least one upstream");
        }

        // Allowed ranges are 100 to 20000 ms for the timeout and the deadline, and 0 to 20000 ms
        // for the stagger, where 0 is accepted.
        int upstreamTimeoutMs = getInt(toml, "upstream-timeout-ms", 3500, 100, 20000);
        int staggerMs         = getInt(toml, "stagger-ms",          250,  0,   20000);
        int deadlineMs        = getInt(toml, "deadline-ms",         4500, 100, 20000);

        // This is a warning only; both values are kept exactly as configured.
        if (deadlineMs < upstreamTimeoutMs) {
            warn.accept("deadline-ms (" + deadlineMs + ") is lower than upstream-timeout-ms ("
                    + upstreamTimeoutMs + "); the overall deadline will fire before a single upstream times out");
        }

        DirectBridgeConfig directBridge = parseDirectBridge(toml, warn);
        if (directBridge.enabled() && !order.contains("mojang")) {
            // Warn only: having 'mojang' in order is not required.
            warn.accept("direct-bridge is enabled, but 'mojang' is not in order; direct players will fail "
                    + "authentication unless another configured upstream verifies them");
        }

        return new MivoNiaConfig(upstreams, order, upstreamTimeoutMs, staggerMs, deadlineMs, directBridge);
    }

    // [direct-bridge] section. bind/target are host:port strings (IPv6 in brackets). target is
    // validated for shape only and never resolved here.
    private static DirectBridgeConfig parseDirectBridge(Toml toml, Consumer<String> warn) {
        Toml bridgeTable;
        try {
            bridgeTable = toml.getTable("direct-bridge");
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("direct-bridge must be a TOML table ([direct-bridge])", e);
        }
        // A missing [direct-bridge] table yields the same disabled bridge that defaults() uses.
        if (bridgeTable == null) {
            return DirectBridgeConfig.disabled();
        }

        // Applies the same quoted-key rule as the top level, but to the bridge table's own keys.
        for (Map.Entry<String, Object> entry : bridgeTable.entrySet()) {
            String rawKey = entry.getKey();
            String unquoted = stripQuotes(rawKey);
            if (!rawKey.equals(unquoted) && KNOWN_BRIDGE_KEYS.contains(unquoted)) {
                throw new IllegalArgumentException(
                        "direct-bridge: do not quote key " + rawKey + " (use " + unquoted + ")");
            }
            if (!KNOWN_BRIDGE_KEYS.contains(rawKey)) {
                warn.accept("Unknown direct-bridge key '" + rawKey + "' (ignored)");
            }
        }

        boolean enabled = false;
        // enabled defaults to false when the key is absent, while a present value that is not a
        // boolean throws.
        if (bridgeTable.contains("enabled")) {
            Boolean rawEnabled;
            try {
                rawEnabled = bridgeTable.getBoolean("enabled");
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("direct-bridge.enabled must be a boolean", e);
            }
            if (rawEnabled == null) {
                throw new IllegalArgumentException("direct-bridge.enabled must be a boolean");
            }
            enabled = rawEnabled;
        }

        // Fallback bind address is all IPv4 interfaces on port 25566. Unlike target, a blank bind
        // string throws from parseHostPort.
        HostPort bind = new HostPort(DirectBridgeConfig.DEFAULT_BIND_HOST, DirectBridgeConfig.DEFAULT_BIND_PORT);
        if (bridgeTable.contains("bind")) {
            String rawBind = getString(bridgeTable, "bind", "direct-bridge.bind");
            bind = parseHostPort(rawBind, "direct-bridge.bind");
        }

        // A null host and port 0 mean no target was configured, and these values are passed to
        // DirectBridgeConfig as they are.
        String targetHost = null;
        int targetPort = 0;
        if (bridgeTable.contains("target")) {
            // Trim once so a whitespace-only `target = "   "` is treated as absent,
            // matching a literally missing key instead of failing host:port parsing.
            String rawTarget = getString(bridgeTable, "target", "direct-bridge.target").trim();
            if (!rawTarget.isEmpty()) {
                HostPort target = parseHostPort(rawTarget, "direct-bridge.target");
                targetHost = target.host();
                targetPort = target.port();
            }
        }

        return new DirectBridgeConfig(enabled, bind.host(), bind.port(), targetHost, targetPort);
    }

    /**
     * Callers check contains first, so a null result here means the key holds a non-string value;
     * that case and a ClassCastException give the same message.
     */
    private static String getString(Toml table, String key, String displayName) {
        try {
            String val = table.getString(key);
            if (val == null) {
                throw new IllegalArgumentException(displayName + " must be a string");
            }
            return val;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(displayName + " must be a string", e);
        }
    }

    private record HostPort(String host, int port) {}

    private static HostPort parseHostPort(String raw, String fieldName) {
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " must be host:port");
        }
        String host;
        String portStr;
        if (trimmed.startsWith("[")) {
            int closeBracket = trimmed.indexOf(']');
            // closeBracket <= 1 rejects a missing ']' (-1) and an empty "[]". The length test
            // makes sure a character follows ']', so "[::1]" fails here, while "[::1]:" passes and
            // then fails port parsing on an empty string.
            if (closeBracket <= 1 || closeBracket + 2 > trimmed.length()
                    || trimmed.charAt(closeBracket + 1) != ':') {
                throw new IllegalArgumentException(
                        fieldName + " must be [ipv6]:port, got '" + raw + "'");
            }
            host = trimmed.substring(1, closeBracket).trim();
            portStr = trimmed.substring(closeBracket + 2).trim();
        } else {
            int colon = trimmed.lastIndexOf(':');
            // Rejects a missing colon (-1), a leading colon such as ":25565", and any string whose
            // first and last colon differ.
            if (colon <= 0 || trimmed.indexOf(':') != colon) {
                throw new IllegalArgumentException(
                        fieldName + " must be host:port (wrap IPv6 in brackets), got '" + raw + "'");
            }
            host = trimmed.substring(0, colon).trim();
            portStr = trimmed.substring(colon + 1).trim();
        }
        if (host.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " host must not be empty");
        }
        int port;
        try {
            // Accepts an optional sign and digits only, so "25565x" throws here. A value such as
            // "0" parses and is then rejected by the range check.
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(fieldName + " has an invalid port: '" + portStr + "'", e);
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException(fieldName + " port must be between 1 and 65535, got " + port);
        }
        return new HostPort(host, port);
    }

    private static String stripQuotes(String key) {
        // Strips only a matching pair of quotes at both ends. The length check keeps a lone quote
        // character unchanged.
        if (key.length() >= 2
                && ((key.startsWith("\"") && key.endsWith("\""))
                 || (key.startsWith("'")  && key.endsWith("'")))) {
            return key.substring(1, key.length() - 1);
        }
        return key;
    }

    private static void validateUpstreamUrl(String id, String url) {
        // Upstream URLs are hasJoined endpoints: no credentials, query strings or fragments,
        // and plain HTTP only for loopback hosts.
        if (url.contains("?") || url.contains("#")) {
            throw new IllegalArgumentException(
                    "upstreams." + id + " must be an https:// hasJoined URL without a query string or fragment");
        }
        URI uri;
        try {
            // A malformed URL, e.g. one containing a space, is reported as invalid here.
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("upstreams." + id + " is not a valid URL: " + e.getMessage(), e);
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Relative URLs such as "/session" have no scheme or host and are rejected.
        if (scheme == null || host == null) {
            throw new IllegalArgumentException("upstreams." + id + " must be an absolute https:// hasJoined URL");
        }
        boolean isHttps = "https".equalsIgnoreCase(scheme);
        // Plain http is accepted only when the host is loopback; any other scheme, for example
        // ftp, is rejected.
        boolean isLoopbackHttp = "http".equalsIgnoreCase(scheme) && isLoopbackHost(host);
        if (!isHttps && !isLoopbackHttp) {
            throw new IllegalArgumentException(
                    "upstreams." + id + " must use https:// (plain http:// is only allowed for loopback hosts)");
        }
        // getPort is -1 when the URL gives no port, which passes here; an explicit port of 0 or
        // one above 65535 is rejected.
        int port = uri.getPort();
        if (port == 0 || port > 65535) {
            throw new IllegalArgumentException("upstreams." + id + " has an invalid port: " + port);
        }
        if (uri.getUserInfo() != null) {
            throw new IllegalArgumentException("upstreams." + id + " must not contain credentials");
        }
    }

    private static boolean isLoopbackHost(String host) {
        String lower = host.toLowerCase(Locale.ROOT);
        return "localhost".equals(lower)
                || "127.0.0.1".equals(lower)
                || "[::1]".equals(lower)
                || "::1".equals(lower);
    }

    /**
     * A missing key returns def. TOML integers are read as Long, so a value beyond the int range
     * is caught by the range check before intValue. Example: stagger-ms = 30000 fails with "must
     * be an integer between 0 and 20000, got 30000". A string or float value arrives as a
     * ClassCastException.
     */
    private static int getInt(Toml toml, String key, int def, int min, int max) {
        if (!toml.contains(key)) {
            return def;
        }
        Long raw;
        try {
            raw = toml.getLong(key);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(
                    key + " must be an integer between " + min + " and " + max, e);
        }
        if (raw == null || raw < min || raw > max) {
            throw new IllegalArgumentException(
                    key + " must be an integer between " + min + " and " + max + ", got " + raw);
        }
        return raw.intValue();
    }
}
