/*
 * Holds the version string that the plugin annotation reads at compile time.
 */
package dev.mivonia.velocity;

public final class BuildConstants {
    public static final String VERSION = "1.1.0";

    private BuildConstants() {
    }
}
