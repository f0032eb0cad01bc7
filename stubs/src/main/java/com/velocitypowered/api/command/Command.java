/*
 * Stand-in for Velocity's API (not served by any registry): any command that can be registered.
 */
package com.velocitypowered.api.command;

public interface Command {
}
