/*
 * Stand-in for Velocity's API (not served by any registry): registers a plugin's commands.
 */
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
