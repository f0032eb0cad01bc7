/*
 * Stand-in for Velocity's API (not served by any registry): fired when an operator reloads the
 * proxy's configuration (velocity reload).
 */
package com.velocitypowered.api.event.proxy;

public final class ProxyReloadEvent {
}
