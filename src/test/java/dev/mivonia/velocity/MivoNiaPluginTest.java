/*
 * One test a job of the plugin, run as the host stand-in runs it: the plugin is created through
 * the host's Guice bindings with a temporary plugins directory, its events are fired by the host,
 * and console lines go through the host to the registered /mivonia command.
 */
package dev.mivonia.velocity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;

import dev.mivonia.stubs.VelocityHost;
import dev.mivonia.velocity.bridge.ProxyProtocolV2;
import dev.mivonia.velocity.command.MivoNiaCommand;
import dev.mivonia.velocity.relay.LocalSessionServerTest;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets a new host, a new temporary plugins directory and a new plugin, and ends with a
 * shutdown, so no port, bridge or session-server property carries over into the next test.
 */
class MivoNiaPluginTest {
    /**
     * JUnit makes a new directory for each test and hands it to the host as the plugins directory;
     * the plugin's config lives in its mivonia subfolder.
     */
    @TempDir
    Path plugins;

    /**
     * What the host's console printed.
     */
    private final List<String> console = new ArrayList<>();
    private VelocityHost host;
    private MivoNiaPlugin plugin;

    @BeforeEach
    void loadPlugin() {
        // The property is set JVM-wide, so a value left by an earlier test would make start stand
        // aside; clearing it first lets each test decide.
        System.clearProperty(MivoNiaPlugin.SESSION_SERVER_PROPERTY);
        // Every console line the host prints is collected in console, and the tests compare it
        // line by line.
        host = new VelocityHost(new InetSocketAddress("127.0.0.1", 25577), true, console::add);
        plugin = (MivoNiaPlugin) host.load(MivoNiaPlugin.class, plugins);
    }

    @AfterEach
    void shutDown() throws Exception {
        // Running shutdown fires the plugin's shutdown, which frees the loopback server and any
        // bridge port, as shutdownStopsTheSessionServerAndTheBridge checks; the property is
        // cleared again because start set it for the whole JVM.
        host.runLine("shutdown");
        System.clearProperty(MivoNiaPlugin.SESSION_SERVER_PROPERTY);
    }

    @Test
    void startCreatesTheConfigAndPointsTheSessionServerPropertyAtTheLoopbackServer() throws Exception {
        host.fire(new ProxyInitializeEvent());

        assertEquals(MivoNiaPlugin.Status.ACTIVE, plugin.status());
        // With no config.toml in the temporary directory, start copies the bundled one, byte for
        // byte.
        try (InputStream bundled = MivoNiaPlugin.class.getResourceAsStream("/config.toml")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(plugins.resolve("mivonia/config.toml")));
        }
        // The property carries the port that the loopback server was given when it bound port 0.
        assertEquals("http://127.0.0.1:" + plugin.loopbackPort() + "/session/minecraft/hasJoined",
                System.getProperty(MivoNiaPlugin.SESSION_SERVER_PROPERTY));
        host.runLine("mivonia");
        assertEquals("MivoNia v1.1.0 · Active", console.get(0));
    }

    @Test
    void presetSessionServerPropertyMakesThePluginStandAside() throws Exception {
        System.setProperty(MivoNiaPlugin.SESSION_SERVER_PROPERTY, "https://sessions.example.com/hasJoined");
        host.fire(new ProxyInitializeEvent());

        assertEquals(MivoNiaPlugin.Status.EXTERNAL_PROPERTY, plugin.status());
        assertEquals("https://sessions.example.com/hasJoined", System.getProperty(MivoNiaPlugin.SESSION_SERVER_PROPERTY));
        host.runLine("mivonia status");
        // The status command prints its header line first, so the reason for standing aside is at
        // index 1.
        assertEquals("External -Dmojang.sessionserver is set", console.get(1));
    }

    @Test
    void loginIsVerifiedByTheFirstUpstreamThatKnowsThePlayer() throws Exception {
        HttpServer refusing = LocalSessionServerTest.upstream(204, "", 0);
        HttpServer verifying = LocalSessionServerTest.upstream(200, "{\"name\": \"Alice\"}", 0);
        // The ids minehut and minekeep are pointed at the test's own upstreams; minehut refuses
        // with 204, so the login can only succeed through minekeep.
        writeConfig("[upstreams]\n"
                + "minehut = \"" + LocalSessionServerTest.url(refusing.getAddress().getPort()) + "\"\n"
                + "minekeep = \"" + LocalSessionServerTest.url(verifying.getAddress().getPort()) + "\"\n");
        host.fire(new ProxyInitializeEvent());

        // The host simulates a login and prints the session server's status and body as one line.
        host.runLine("login Alice 1234");
        assertEquals(List.of("200 {\"name\": \"Alice\"}"), console);
        refusing.stop(0);
        verifying.stop(0);
    }

    @Test
    void statusReportsTheStateAndTabCompletesBehindThePermission() throws Exception {
        host.fire(new ProxyInitializeEvent());

        host.runLine("mivonia status");
        // The tab asks for completions of "re", which the host prints in brackets as the last
        // line.
        host.runLine("mivonia re\t");
        // With no edit, status shows the defaults; the lines come in the order of this list.
        assertEquals(List.of("MivoNia v1.1.0 · Active", "Loopback: 127.0.0.1:" + plugin.loopbackPort(),
                "Order: minehut → minekeep", "Timeout: 3500ms · Stagger: 250ms", "Deadline: 4500ms",
                "Direct bridge: Disabled", "[reload]"), console);
        assertTrue(new MivoNiaCommand(plugin).hasPermission(invokedBy(MivoNiaCommand.PERMISSION)));
        // The lambda in invokedBy grants only the one given permission, so a player holding an
        // unrelated permission is refused.
        assertFalse(new MivoNiaCommand(plugin).hasPermission(invokedBy("velocity.command.server")));
    }

    @Test
    void reloadAppliesAnEditKeepsTheOldConfigOnAnErrorAndRunsOnVelocityReload() throws Exception {
        host.fire(new ProxyInitializeEvent());

        writeConfig("order = [\"mojang\", \"minehut\"]\nextra = 1\n");
        host.runLine("mivonia reload");
        host.runLine("mivonia status");
        // The reload reports success first, then the warning for the unknown key.
        assertEquals("MivoNia · Config reloaded.", console.get(0));
        assertEquals("Warning: Unknown config.toml key 'extra' (ignored)", console.get(1));
        // Index 4 follows from the two reload lines and the header and loopback lines that status
        // prints before the order.
        assertEquals("Order: mojang → minehut", console.get(4));

        writeConfig("order = [\"minekeep\"]\nstagger-ms = \"soon\"\n");
        // Clearing first leaves only the failure line, so the assertion shows that the failed
        // reload prints nothing else.
        console.clear();
        host.runLine("mivonia reload");
        assertEquals(List.of("MivoNia · Reload failed: stagger-ms must be an integer between 0 and 20000"), console);
        // A refused config leaves the one from the previous reload in place.
        assertEquals(List.of("mojang", "minehut"), plugin.currentConfig().order());

        writeConfig("order = [\"minekeep\"]\n");
        // The proxy's own reload fires the reload event, which the plugin answers by rereading
        // config.toml.
        host.runLine("velocity reload");
        assertEquals(List.of("minekeep"), plugin.currentConfig().order());
    }

    @Test
    void directBridgeForwardsWithAProxyHeaderAndStopsWhenDisabled() throws Exception {
        int bridgePort = freePort();
        try (ServerSocket backend = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            writeConfig(bridgeConfig(true, bridgePort, backend.getLocalPort()));
            host.fire(new ProxyInitializeEvent());

            try (Socket client = new Socket("127.0.0.1", bridgePort);
                 Socket accepted = backend.accept()) {
                client.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
                // An IPv4 PROXY v2 header is 16 fixed bytes (12 signature bytes, version and
                // command, family, 2-byte length) plus 12 address bytes, so 28; "hello" adds 5.
                byte[] received = new byte[28 + 5];
                new DataInputStream(accepted.getInputStream()).readFully(received);
                // The expected header has the player's own address as source and the bridge
                // address it connected to as destination.
                byte[] header = ProxyProtocolV2.encode((InetSocketAddress) client.getLocalSocketAddress(),
                        (InetSocketAddress) client.getRemoteSocketAddress());
                // ISO-8859-1 maps each byte to one character, so the binary header compares
                // exactly as a string.
                assertEquals(new String(header, StandardCharsets.ISO_8859_1) + "hello",
                        new String(received, StandardCharsets.ISO_8859_1));
                // Bytes written by the backend must reach the client, so the bridge relays in both
                // directions.
                accepted.getOutputStream().write("world".getBytes(StandardCharsets.UTF_8));
                assertEquals("world", new String(client.getInputStream().readNBytes(5), StandardCharsets.UTF_8));
            }
            host.runLine("mivonia status");
            // The sixth status line describes the bridge; only its start is checked, so anything
            // printed after the addresses does not matter.
            assertTrue(console.get(5).startsWith("Direct bridge: 127.0.0.1:" + bridgePort
                    + " → 127.0.0.1:" + backend.getLocalPort()), console.get(5));

            writeConfig(bridgeConfig(false, bridgePort, backend.getLocalPort()));
            host.runLine("velocity reload");
            assertFalse(plugin.isDirectBridgeActive());
            // Binding the bridge port again would throw if the disabled bridge still held it.
            new ServerSocket(bridgePort, 50, InetAddress.getLoopbackAddress()).close();
        }
    }

    @Test
    void shutdownStopsTheSessionServerAndTheBridge() throws Exception {
        int bridgePort = freePort();
        // The target is only used as an address to forward to; this test never connects through
        // the bridge.
        writeConfig(bridgeConfig(true, bridgePort, 25577));
        host.fire(new ProxyInitializeEvent());
        assertTrue(plugin.isDirectBridgeActive());

        assertFalse(host.runLine("shutdown"));
        assertEquals(MivoNiaPlugin.Status.NOT_STARTED, plugin.status());
        assertEquals(-1, plugin.loopbackPort());
        // As after the reload, binding the port proves the bridge released it.
        new ServerSocket(bridgePort, 50, InetAddress.getLoopbackAddress()).close();
    }

    private void writeConfig(String toml) throws Exception {
        // Tests write the config before start has run, so the mivonia folder may not exist yet.
        Files.createDirectories(plugins.resolve("mivonia"));
        Files.writeString(plugins.resolve("mivonia/config.toml"), toml);
    }

    private static String bridgeConfig(boolean enabled, int bridgePort, int targetPort) {
        // Listing mojang in order avoids the warning that an enabled bridge gives when mojang is
        // missing from order, as MivoNiaConfigTest shows.
        return "order = [\"mojang\"]\n[direct-bridge]\nenabled = " + enabled + "\n"
                + "bind = \"127.0.0.1:" + bridgePort + "\"\ntarget = \"127.0.0.1:" + targetPort + "\"\n";
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port; the probe is closed on return so the
        // bridge can bind the same port.
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    /**
     * An invocation by a player who holds only the given permission.
     */
    private static SimpleCommand.Invocation invokedBy(String permission) {
        // The lambda is the source's hasPermission, true only for the given string.
        CommandSource player = permission::equals;
        return new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return player;
            }

            @Override
            public String[] arguments() {
                return new String[0];
            }
        };
    }
}
