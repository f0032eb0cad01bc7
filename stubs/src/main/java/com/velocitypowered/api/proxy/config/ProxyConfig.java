/*
 * Stand-in for Velocity's API (not served by any registry): the proxy's settings from
 * velocity.toml.
 */
package com.velocitypowered.api.proxy.config;

public interface ProxyConfig {
    boolean isOnlineMode();
}
