/*
 * Stand-in for the Velocity proxy itself, which no registry here serves: one short host program
 * that does Velocity's part for a plugin and no more. It reads bind and online-mode from
 * velocity.toml, loads the plugin jar, creates the @Plugin class through Guice, fires the proxy
 * events at its @Subscribe methods, keeps its registered commands and runs console lines as
 * Velocity's console does. It also listens on its bound address as Velocity does with
 * haproxy-protocol on, printing the client address of each PROXY v2 header and echoing the rest.
 */
package dev.mivonia.stubs;

import com.google.inject.Guice;
import com.moandjiezana.toml.Toml;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyReloadEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarFile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VelocityHost implements ProxyServer, ProxyConfig, CommandManager {
    /**
     * Where Velocity asks whether a player has joined when the mojang.sessionserver property is
     * not set.
     */
    private static final String DEFAULT_SESSION_SERVER = "https://sessionserver.mojang.com/session/minecraft/hasJoined";

    private final InetSocketAddress boundAddress;
    private final boolean onlineMode;
    /**
     * Receives every line the console prints: command messages, login answers and notices.
     */
    private final Consumer<String> output;
    /**
     * Registered commands by alias.
     */
    private final Map<String, SimpleCommand> commands = new HashMap<>();
    /**
     * The console runs every command: it has every permission.
     */
    private final CommandSource console = new CommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            output.accept(PlainTextComponentSerializer.plainText().serialize(message));
        }
    };
    private Object plugin;

    public VelocityHost(InetSocketAddress boundAddress, boolean onlineMode, Consumer<String> output) {
        this.boundAddress = boundAddress;
        this.onlineMode = onlineMode;
        this.output = output;
    }

    /**
     * Usage: VelocityHost &lt;plugin jar&gt;. Runs from the working directory, which holds
     * velocity.toml and plugins/.
     */
    public static void main(String[] args) throws Exception {
        File velocityToml = new File("velocity.toml");
        Toml settings = velocityToml.exists() ? new Toml().read(velocityToml) : new Toml();
        String bind = settings.getString("bind", "0.0.0.0:25577");
        int colon = bind.lastIndexOf(':');
        InetSocketAddress bound = new InetSocketAddress(
                bind.substring(0, colon).replace("[", "").replace("]", ""),
                Integer.parseInt(bind.substring(colon + 1)));
        VelocityHost host = new VelocityHost(bound, settings.getBoolean("online-mode", true), System.out::println);

        // The plugin sees the API, Guice, Adventure, toml4j and SLF4J through the host's loader.
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()},
                VelocityHost.class.getClassLoader());
        Class<?> pluginClass = null;
        try (JarFile jar = new JarFile(args[0])) {
            for (String name : jar.stream().map(entry -> entry.getName()).filter(n -> n.endsWith(".class")).toList()) {
                Class<?> candidate = Class.forName(name.replace('/', '.').replace(".class", ""), false, loader);
                if (candidate.isAnnotationPresent(Plugin.class)) {
                    pluginClass = candidate;
                    break;
                }
            }
        }
        if (pluginClass == null) {
            throw new IllegalArgumentException("No @Plugin class in " + args[0]);
        }
        host.load(pluginClass, Path.of("plugins"));

        Thread listener = new Thread(host::listen, "proxy-protocol-listener");
        listener.setDaemon(true);
        listener.start();
        host.fire(new ProxyInitializeEvent());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // The end of input shuts the proxy down as the shutdown command does.
        do {
            line = in.readLine();
        } while (host.runLine(line == null ? "shutdown" : line));
        System.exit(0);
    }

    /**
     * Creates the plugin through Guice with the bindings Velocity gives it: this proxy, a logger
     * named after the plugin id and the data directory pluginsDirectory/&lt;id&gt;.
     */
    public Object load(Class<?> pluginClass, Path pluginsDirectory) {
        String id = pluginClass.getAnnotation(Plugin.class).id();
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsDirectory.resolve(id));
        }).getInstance(pluginClass);
        return plugin;
    }

    /**
     * Calls each of the plugin's @Subscribe methods that takes this event's type.
     */
    public void fire(Object event) throws ReflectiveOperationException {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[]{event.getClass()})) {
                method.invoke(plugin, event);
            }
        }
    }

    /**
     * Runs one console line; returns false once the proxy has shut down. A line that ends in a Tab
     * prints the command's suggestions instead of running it.
     */
    public boolean runLine(String line) throws Exception {
        boolean suggest = line.endsWith("\t");
        // Suggestions keep a trailing space, which starts a new, empty argument.
        String text = suggest ? line.substring(0, line.length() - 1) : line.strip();
        String[] words = text.split(" ", -1);
        String[] arguments = Arrays.copyOfRange(words, 1, words.length);
        if (text.equals("shutdown")) {
            fire(new ProxyShutdownEvent());
            return false;
        } else if (text.equals("velocity reload")) {
            fire(new ProxyReloadEvent());
            output.accept("The proxy configuration has been reloaded.");
        } else if (words[0].equals("login") && arguments.length == 2) {
            login(arguments[0], arguments[1]);
        } else if (commands.containsKey(words[0])) {
            SimpleCommand command = commands.get(words[0]);
            SimpleCommand.Invocation invocation = new SimpleCommand.Invocation() {
                @Override
                public CommandSource source() {
                    return console;
                }

                @Override
                public String[] arguments() {
                    return arguments;
                }
            };
            if (!command.hasPermission(invocation)) {
                output.accept("You do not have permission to run this command.");
            } else if (suggest) {
                output.accept(command.suggest(invocation).toString());
            } else {
                command.execute(invocation);
            }
        } else if (!words[0].isEmpty()) {
            output.accept("Unknown command: " + words[0]);
        }
        return true;
    }

    /**
     * Does what Velocity does on an online-mode login: asks the hasJoined URL whether the player
     * has joined, and prints the status and body of the answer.
     */
    private void login(String username, String serverId) throws Exception {
        String url = System.getProperty("mojang.sessionserver", DEFAULT_SESSION_SERVER)
                + "?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
                + "&serverId=" + URLEncoder.encode(serverId, StandardCharsets.UTF_8);
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        output.accept(response.statusCode() + " " + response.body());
    }

    /**
     * Accepts connections on the bound address; each must start with a PROXY v2 header, whose
     * source address is printed before the rest of the connection is echoed back.
     */
    private void listen() {
        try (ServerSocket server = new ServerSocket()) {
            server.bind(boundAddress);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> {
                    try (socket) {
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        byte[] prefix = new byte[16];
                        in.readFully(prefix);
                        byte[] addresses = new byte[((prefix[14] & 0xFF) << 8) | (prefix[15] & 0xFF)];
                        in.readFully(addresses);
                        // 0x11 is TCP over IPv4 (4-byte addresses), 0x21 TCP over IPv6 (16-byte).
                        int length = prefix[13] == 0x11 ? 4 : 16;
                        InetAddress source = InetAddress.getByAddress(Arrays.copyOf(addresses, length));
                        int port = ((addresses[2 * length] & 0xFF) << 8) | (addresses[2 * length + 1] & 0xFF);
                        output.accept("PROXY v2 client " + new InetSocketAddress(source, port));
                        in.transferTo(socket.getOutputStream());
                    } catch (Exception e) {
                        output.accept("PROXY v2 connection failed: " + e);
                    }
                }).start();
            }
        } catch (Exception e) {
            output.accept("Cannot listen on " + boundAddress + ": " + e);
        }
    }

    @Override
    public ProxyConfig getConfiguration() {
        return this;
    }

    @Override
    public InetSocketAddress getBoundAddress() {
        return boundAddress;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public boolean isOnlineMode() {
        return onlineMode;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new Meta(alias);
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        commands.put(((Meta) meta).alias(), (SimpleCommand) command);
    }

    /**
     * A command's registration: its alias is all that the host keeps.
     */
    private record Meta(String alias) implements CommandMeta, CommandMeta.Builder {
        @Override
        public CommandMeta.Builder plugin(Object plugin) {
            return this;
        }

        @Override
        public CommandMeta build() {
            return this;
        }
    }
}
