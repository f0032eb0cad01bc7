/*
 * Stand-in for Velocity's API (not served by any registry): a command that gets its arguments as
 * a string array, split on spaces after the alias.
 */
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    List<String> suggest(Invocation invocation);

    /**
     * Checked by the proxy before execute and suggest.
     */
    boolean hasPermission(Invocation invocation);

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
