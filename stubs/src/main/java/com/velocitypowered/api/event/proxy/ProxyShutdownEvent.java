/*
 * Stand-in for Velocity's API (not served by any registry): fired when the proxy shuts down.
 */
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
