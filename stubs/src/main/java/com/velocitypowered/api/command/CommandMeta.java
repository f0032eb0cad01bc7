/*
 * Stand-in for Velocity's API (not served by any registry): how a command is registered, built by
 * CommandManager.metaBuilder.
 */
package com.velocitypowered.api.command;

public interface CommandMeta {

    interface Builder {
        /**
         * Names the plugin that owns the command.
         */
        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
