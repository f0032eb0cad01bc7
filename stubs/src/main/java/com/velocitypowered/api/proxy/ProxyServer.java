/*
 * Stand-in for Velocity's API (not served by any registry): the running proxy as a plugin sees it.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;

import java.net.InetSocketAddress;

public interface ProxyServer {
    ProxyConfig getConfiguration();

    /**
     * The address that the proxy listens on for players (velocity.toml's bind).
     */
    InetSocketAddress getBoundAddress();

    CommandManager getCommandManager();
}
