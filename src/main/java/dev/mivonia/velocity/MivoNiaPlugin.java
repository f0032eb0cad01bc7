/*
 * Serves as the Velocity plugin entry point. It loads config.toml, starts a loopback session
 * server backed by a relay, and points the mojang.sessionserver system property at that server,
 * unless an operator has already set the property. The session server reads the active config
 * through configRef::get, so a reload swaps the reference without restarting it.
 * reconcileDirectBridge starts, replaces or stops an optional direct bridge under bridgeLock, but
 * reloadConfig only does this while status is ACTIVE. shutdownResources tears everything down in
 * the order bridge, session server, relay.
 */
package dev.mivonia.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyReloadEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import dev.mivonia.velocity.bridge.DirectProxyBridge;
import dev.mivonia.velocity.command.MivoNiaCommand;
import dev.mivonia.velocity.config.DirectBridgeConfig;
import dev.mivonia.velocity.config.MivoNiaConfig;
import dev.mivonia.velocity.relay.HasJoinedRelay;
import dev.mivonia.velocity.relay.LocalSessionServer;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

@Plugin(
        id = "mivonia",
        name = "MivoNia",
        version = BuildConstants.VERSION,
        description = "Local multi-upstream session verifier for Minehut and MineKeep on Velocity",
        authors = "Jordan Sample"
)
public final class MivoNiaPlugin {
    /**
     * Checked at startup to detect a value set from outside, and otherwise set to the loopback
     * server's URL.
     */
    public static final String SESSION_SERVER_PROPERTY = "mojang.sessionserver";

    /**
     * ACTIVE after the loopback server started and the property was set. EXTERNAL_PROPERTY when a
     * preset property made the plugin stand aside. NOT_STARTED before initialization, after a
     * failed start, or after shutdown.
     */
    public enum Status { ACTIVE, EXTERNAL_PROPERTY, NOT_STARTED }

    /**
     * error is null on success. warnings holds the loader warnings plus any bridge start failure,
     * copied into an unmodifiable list.
     */
    public record ReloadResult(String error, List<String> warnings) {
        public boolean ok() {
            return error == null;
        }
    }

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;

    /**
     * Seeded with defaults so currentConfig() never returns null, even when the file fails to load
     * at startup.
     */
    private final AtomicReference<MivoNiaConfig> configRef = new AtomicReference<>(MivoNiaConfig.defaults());
    /**
     * Makes bridge reconciliation and shutdown mutually exclusive, so closing and starting bridges
     * cannot interleave.
     */
    private final Object bridgeLock = new Object();

    /**
     * Volatile because the status accessors read these without locking; each is null while the
     * plugin is inactive.
     */
    private volatile HasJoinedRelay relay;
    private volatile LocalSessionServer sessionServer;
    private volatile DirectProxyBridge directBridge;
    /**
     * The config the running bridge was started with; comparing the next config against it avoids
     * needless restarts.
     */
    private volatile DirectBridgeConfig activeBridgeConfig;
    /**
     * Last bridge resolve or start failure; cleared on success, on disable and on shutdown.
     */
    private volatile String directBridgeError;
    private volatile Status status = Status.NOT_STARTED;

    @Inject
    public MivoNiaPlugin(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    /**
     * Uses the highest priority value so this handler is ordered ahead of lower-priority
     * initialize listeners.
     */
    @Subscribe(priority = Short.MAX_VALUE)
    public void onProxyInitialize(ProxyInitializeEvent event) {
        MivoNiaConfig config;
        // A config that cannot be read or parsed aborts startup: no command is registered and
        // status stays NOT_STARTED.
        try {
            config = MivoNiaConfig.loadOrCreate(dataDirectory, logger::warn);
        } catch (IOException | IllegalArgumentException e) {
            logger.error("Failed to load MivoNia config.toml; plugin will not start: {}", errorMessage(e), e);
            return;
        }
        configRef.set(config);

        if (!proxy.getConfiguration().isOnlineMode()) {
            logger.warn("Velocity online-mode is false; session verification is bypassed until online-mode = true.");
        }

        // A non-blank preset property wins. The command is still registered, but no server or
        // bridge starts.
        String existingProperty = System.getProperty(SESSION_SERVER_PROPERTY);
        if (existingProperty != null && !existingProperty.isBlank()) {
            logger.warn("System property -D{}=... is already set ({}). Leaving it untouched; remove -D{} from your startup flags to use MivoNia.",
                    SESSION_SERVER_PROPERTY, existingProperty, SESSION_SERVER_PROPERTY);
            status = Status.EXTERNAL_PROPERTY;
            registerCommand();
            return;
        }

        // Fields are assigned before start() so that shutdownResources can close the relay and
        // server if binding fails.
        try {
            HasJoinedRelay newRelay = new HasJoinedRelay();
            relay = newRelay;
            LocalSessionServer newServer = new LocalSessionServer(configRef::get, newRelay, logger);
            sessionServer = newServer;
            newServer.start();
        } catch (IOException e) {
            logger.error("Failed to bind local loopback session server on 127.0.0.1", e);
            shutdownResources();
            return;
        }

        LocalSessionServer activeServer = sessionServer;
        // Set only after start() succeeded, so the property never names an unbound port.
        System.setProperty(SESSION_SERVER_PROPERTY, activeServer.sessionServerUrl());
        status = Status.ACTIVE;
        registerCommand();
        logger.info("MivoNia v{} active on 127.0.0.1:{} (order={})",
                BuildConstants.VERSION, activeServer.port(), String.join(" -> ", config.order()));

        // A bridge failure here is logged and stored in directBridgeError, but it does not undo
        // the ACTIVE state.
        if (config.directBridge().enabled()) {
            reconcileDirectBridge(config.directBridge());
        }
    }

    @Subscribe
    public void onProxyReload(ProxyReloadEvent event) {
        // A failed reload leaves the previous config and bridge in place.
        ReloadResult result = reloadConfig();
        if (result.ok()) {
            if (status == Status.ACTIVE) {
                logger.info("Reloaded MivoNia configuration.");
            } else {
                logger.info("Reloaded MivoNia configuration (plugin is currently inactive).");
            }
        } else {
            logger.error("Failed to reload MivoNia configuration: {}", result.error());
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        shutdownResources();
    }

    /**
     * Swaps the new config into configRef only after it has loaded, then reconciles the bridge if
     * ACTIVE. Warnings are both logged and collected. A load failure returns its message together
     * with the warnings gathered so far.
     */
    public ReloadResult reloadConfig() {
        List<String> warnings = new ArrayList<>();
        try {
            MivoNiaConfig reloaded = MivoNiaConfig.loadOrCreate(dataDirectory, w -> {
                warnings.add(w);
                logger.warn(w);
            });
            configRef.set(reloaded);
            if (status == Status.ACTIVE) {
                String bridgeErr = reconcileDirectBridge(reloaded.directBridge());
                if (bridgeErr != null) {
                    warnings.add("Direct bridge failed to start: " + bridgeErr);
                }
            }
            return new ReloadResult(null, List.copyOf(warnings));
        } catch (IOException | IllegalArgumentException e) {
            return new ReloadResult(errorMessage(e), List.copyOf(warnings));
        }
    }

    public MivoNiaConfig currentConfig() {
        return configRef.get();
    }

    public Status status() {
        return status;
    }

    /**
     * Returns -1 when no loopback server is running.
     */
    public int loopbackPort() {
        LocalSessionServer server = sessionServer;
        return server != null ? server.port() : -1;
    }

    public boolean isOnlineMode() {
        return proxy.getConfiguration().isOnlineMode();
    }

    public boolean isDirectBridgeActive() {
        return directBridge != null;
    }

    public InetSocketAddress directBridgeBoundAddress() {
        DirectProxyBridge bridge = directBridge;
        return bridge != null ? bridge.boundAddress() : null;
    }

    public InetSocketAddress directBridgeTargetAddress() {
        DirectProxyBridge bridge = directBridge;
        return bridge != null ? bridge.targetAddress() : null;
    }

    public int directBridgeActiveConnections() {
        DirectProxyBridge bridge = directBridge;
        return bridge != null ? bridge.activeConnections() : 0;
    }

    public String directBridgeError() {
        return directBridgeError;
    }

    /**
     * Returns an error message or null. A disabled config stops any running bridge. An equal
     * config with the same resolved target keeps the running one. Otherwise the old bridge is
     * closed before the new one binds, so the same bind address can be reused. Example: if only
     * the target changes, the old bridge closes and a new one starts; if that start throws, no
     * bridge runs and directBridgeError holds the message.
     */
    private String reconcileDirectBridge(DirectBridgeConfig nextConfig) {
        synchronized (bridgeLock) {
            if (!nextConfig.enabled()) {
                directBridgeError = null;
                if (directBridge != null) {
                    directBridge.close();
                    directBridge = null;
                    activeBridgeConfig = null;
                    logger.info("Stopped direct PROXY v2 bridge.");
                }
                return null;
            }

            InetSocketAddress target;
            try {
                // A resolution failure leaves any running bridge untouched.
                target = resolveBridgeTarget(nextConfig);
            } catch (IOException | IllegalStateException e) {
                String msg = errorMessage(e);
                directBridgeError = msg;
                logger.error("Failed to resolve direct bridge target: {}", msg);
                return msg;
            }

            // The target is compared as well as the config, because a config without an explicit
            // target follows Velocity's bound address, which can differ between calls.
            if (directBridge != null
                    && nextConfig.equals(activeBridgeConfig)
                    && target.equals(directBridge.targetAddress())) {
                directBridgeError = null;
                return null;
            }

            if (directBridge != null) {
                directBridge.close();
                directBridge = null;
                activeBridgeConfig = null;
            }

            try {
                DirectProxyBridge started = new DirectProxyBridge(nextConfig.bindSocketAddress(), target, logger);
                started.start();
                directBridge = started;
                activeBridgeConfig = nextConfig;
                directBridgeError = null;
                logger.info("Direct PROXY v2 bridge listening on {} -> {}",
                        formatSocketAddress(started.boundAddress()),
                        formatSocketAddress(target));
                return null;
            } catch (IOException | RuntimeException e) {
                String msg = errorMessage(e);
                directBridgeError = msg;
                logger.error("Failed to start direct PROXY v2 bridge on {}: {}", nextConfig.bindDisplay(), msg, e);
                return msg;
            }
        }
    }

    private InetSocketAddress resolveBridgeTarget(DirectBridgeConfig cfg) throws IOException {
        if (cfg.hasExplicitTarget()) {
            return cfg.explicitTargetAddress();
        }

        InetSocketAddress bound = proxy.getBoundAddress();
        // A null address or a non-positive port leaves no listener to target.
        if (bound == null || bound.getPort() <= 0) {
            throw new IllegalStateException(
                    "Velocity bound address is unavailable; set direct-bridge.target in config.toml");
        }

        InetAddress addr = bound.getAddress();
        if (addr != null && addr.isAnyLocalAddress()) {
            InetAddress loopback = addr instanceof Inet6Address
                    ? InetAddress.getByName("::1")
                    : InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            return new InetSocketAddress(loopback, bound.getPort());
        }
        return bound;
    }

    /**
     * Prefers the numeric address, so logs show the resolved IP; an unresolved address falls back
     * to its host string.
     */
    private static String formatSocketAddress(InetSocketAddress address) {
        InetAddress addr = address.getAddress();
        String host = addr != null ? addr.getHostAddress() : address.getHostString();
        return DirectBridgeConfig.formatHostPort(host, address.getPort());
    }

    private void registerCommand() {
        CommandManager commands = proxy.getCommandManager();
        // Reached on both the ACTIVE and EXTERNAL_PROPERTY paths, never after a failed load or
        // bind.
        CommandMeta meta = commands.metaBuilder("mivonia").plugin(this).build();
        commands.register(meta, new MivoNiaCommand(this));
    }

    /**
     * Marks the plugin inactive first. Each field is cleared before its resource is closed, so the
     * accessors stop reporting it. A second call finds only nulls and does nothing more.
     */
    private void shutdownResources() {
        status = Status.NOT_STARTED;
        synchronized (bridgeLock) {
            DirectProxyBridge bridge = directBridge;
            directBridge = null;
            activeBridgeConfig = null;
            directBridgeError = null;
            if (bridge != null) {
                bridge.close();
            }
        }
        LocalSessionServer server = sessionServer;
        sessionServer = null;
        if (server != null) {
            server.close();
        }
        HasJoinedRelay currentRelay = relay;
        relay = null;
        if (currentRelay != null) {
            currentRelay.close();
        }
    }

    /**
     * Falls back to the class name so callers always get non-blank text; for example, a
     * message-less NullPointerException yields "NullPointerException".
     */
    private static String errorMessage(Throwable e) {
        String msg = e.getMessage();
        return msg == null || msg.isBlank() ? e.getClass().getSimpleName() : msg;
    }
}
