/*
 * Implements the /mivonia admin command. With no argument or "status" it prints a coloured status
 * report built from the plugin's current state and config. With "reload" it asks the plugin to
 * reload its configuration, then reports success, warnings or the error; any other argument prints
 * usage. Tab completion offers the two subcommand names, and access is gated on one permission
 * node. All data comes from the MivoNiaPlugin given at construction, and the command keeps no
 * state of its own beyond shared colour constants.
 */
package dev.mivonia.velocity.command;

import static net.kyori.adventure.text.Component.text;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import dev.mivonia.velocity.BuildConstants;
import dev.mivonia.velocity.MivoNiaPlugin;
import dev.mivonia.velocity.config.DirectBridgeConfig;
import dev.mivonia.velocity.config.MivoNiaConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

public final class MivoNiaCommand implements SimpleCommand {

    /**
     * Permission node that hasPermission checks on the invoking source.
     */
    public static final String PERMISSION = "mivonia.admin";

    /**
     * Hex RGB palette shared by every message: ACCENT and DIM frame the prefix, MUTED marks
     * labels, VALUE marks values, and the last three signal outcomes.
     */
    private static final TextColor ACCENT   = TextColor.color(0x38BDF8);
    private static final TextColor MUTED    = TextColor.color(0x94A3B8);
    private static final TextColor DIM      = TextColor.color(0x64748B);
    private static final TextColor VALUE    = TextColor.color(0xF8FAFC);
    private static final TextColor SUCCESS  = TextColor.color(0x4ADE80);
    private static final TextColor WARN     = TextColor.color(0xFBBF24);
    private static final TextColor ERROR    = TextColor.color(0xF87171);

    private final MivoNiaPlugin plugin;

    public MivoNiaCommand(MivoNiaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // Subcommand matching ignores case, so "STATUS" and "Reload" both work; arguments after
        // the first are ignored.
        if (args.length == 0 || "status".equalsIgnoreCase(args[0])) {
            sendStatus(source);
            return;
        }

        if ("reload".equalsIgnoreCase(args[0])) {
            // reloadConfig reports failure through ReloadResult rather than by throwing. A
            // successful reload is still shown in the warning colour when status is anything but
            // ACTIVE, and warnings are listed only on success.
            MivoNiaPlugin.ReloadResult result = plugin.reloadConfig();
            if (result.ok()) {
                if (plugin.status() == MivoNiaPlugin.Status.ACTIVE) {
                    source.sendMessage(prefix().append(text("Config reloaded.", SUCCESS)));
                } else {
                    source.sendMessage(prefix().append(text("Config reloaded (plugin is inactive).", WARN)));
                }
                for (String warning : result.warnings()) {
                    source.sendMessage(text("Warning: " + warning, WARN));
                }
            } else {
                source.sendMessage(prefix().append(text("Reload failed: " + result.error(), ERROR)));
            }
            return;
        }

        source.sendMessage(prefix().append(text("Usage: /mivonia <status|reload>", WARN)));
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        String[] args = invocation.arguments();
        // Completes only the first argument, filtered by its lowercased text. "Re" yields
        // [reload], an empty line yields both names, and once a second argument starts nothing is
        // offered.
        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            return List.of("status", "reload")
                    .stream()
                    .filter(s -> s.startsWith(prefix))
                    .toList();
        }
        return List.of();
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        return invocation.source().hasPermission(PERMISSION);
    }

    /**
     * Sends one message per line: header, loopback state, online-mode warning, upstream order,
     * timing values, deadline, then direct bridge state.
     */
    private void sendStatus(CommandSource source) {
        MivoNiaConfig config = plugin.currentConfig();
        MivoNiaPlugin.Status status = plugin.status();

        // Header: "MivoNia v1.1.0 · Active"
        Component header = text().append(text("MivoNia", ACCENT, TextDecoration.BOLD))
                .append(text(" v" + BuildConstants.VERSION, MUTED))
                .append(text(" · ", DIM))
                .append(status == MivoNiaPlugin.Status.ACTIVE
                        ? text("Active", SUCCESS)
                        : text("Inactive", ERROR))
                .build();
        source.sendMessage(header);

        // Three loopback cases. ACTIVE shows the loopback port; EXTERNAL_PROPERTY reports the
        // externally set session server property; any other status says the loopback server is not
        // running.
        if (status == MivoNiaPlugin.Status.ACTIVE) {
            source.sendMessage(field("Loopback", "127.0.0.1:" + plugin.loopbackPort()));
        } else if (status == MivoNiaPlugin.Status.EXTERNAL_PROPERTY) {
            source.sendMessage(text("External -Dmojang.sessionserver is set", ERROR));
        } else {
            source.sendMessage(text("Loopback server is not running", ERROR));
        }

        if (!plugin.isOnlineMode()) {
            source.sendMessage(text("Warning: online-mode is false in velocity.toml", WARN));
        }

        // Joins the configured order with arrows, so [a, b, c] renders as "Order: a → b → c"; an
        // empty list leaves only the label.
        TextComponent.Builder orderLine = text().append(text("Order: ", MUTED));
        List<String> order = config.order();
        for (int i = 0; i < order.size(); i++) {
            if (i > 0) {
                orderLine.append(text(" → ", DIM));
            }
            orderLine.append(text(order.get(i), VALUE));
        }
        source.sendMessage(orderLine.build());

        source.sendMessage(text()
                .append(text("Timeout: ", MUTED)).append(text(config.upstreamTimeoutMs() + "ms", VALUE))
                .append(text(" · ", DIM))
                .append(text("Stagger: ", MUTED)).append(text(config.staggerMs() + "ms", VALUE))
                .build());

        source.sendMessage(field("Deadline", config.deadlineMs() + "ms"));

        // Bridge line priority: an active bridge shows its bound and target addresses with its
        // live connection count. Otherwise a recorded error is shown in preference to plain
        // Disabled.
        if (plugin.isDirectBridgeActive()) {
            InetSocketAddress bound = plugin.directBridgeBoundAddress();
            InetSocketAddress target = plugin.directBridgeTargetAddress();
            int active = plugin.directBridgeActiveConnections();
            source.sendMessage(text()
                    .append(text("Direct bridge: ", MUTED))
                    .append(text(formatAddress(bound) + " → " + formatAddress(target), VALUE))
                    .append(text(" (" + active + " active)", MUTED))
                    .build());
        } else if (plugin.directBridgeError() != null) {
            source.sendMessage(text()
                    .append(text("Direct bridge: ", MUTED))
                    .append(text("Error (" + plugin.directBridgeError() + ")", ERROR))
                    .build());
        } else {
            source.sendMessage(text()
                    .append(text("Direct bridge: ", MUTED))
                    .append(text("Disabled", DIM))
                    .build());
        }
    }

    /**
     * Prefers the resolved numeric IP and falls back to the host string for an unresolved address.
     * formatHostPort then brackets IPv6, so ::1 with port 25566 gives [::1]:25566; a null address
     * prints "unknown".
     */
    private static String formatAddress(InetSocketAddress address) {
        if (address == null) {
            return "unknown";
        }
        InetAddress addr = address.getAddress();
        String host = addr != null ? addr.getHostAddress() : address.getHostString();
        return DirectBridgeConfig.formatHostPort(host, address.getPort());
    }

    /**
     * Bold brand name plus separator, prepended to reload results and the usage message.
     */
    private static Component prefix() {
        return text().append(text("MivoNia", ACCENT, TextDecoration.BOLD))
                .append(text(" · ", DIM))
                .build();
    }

    /**
     * Builds a "label: value" line with a muted label and a bright value.
     */
    private static Component field(String label, String value) {
        return text().append(text(label + ": ", MUTED)).append(text(value, VALUE)).build();
    }
}
