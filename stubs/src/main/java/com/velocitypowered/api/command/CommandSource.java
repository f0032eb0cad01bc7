/*
 * Stand-in for Velocity's API (not served by any registry): whoever runs a command, such as the
 * console or a player.
 */
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
