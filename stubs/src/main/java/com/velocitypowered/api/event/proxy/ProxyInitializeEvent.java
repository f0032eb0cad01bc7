/*
 * Stand-in for Velocity's API (not served by any registry): fired once the proxy has started,
 * before it accepts players.
 */
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
