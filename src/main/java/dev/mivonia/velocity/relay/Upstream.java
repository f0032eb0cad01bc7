/*
 * Names one hasJoined endpoint that the relay may ask to verify a login. The id is the key used in
 * config.toml's order and [upstreams] table, and the url is the endpoint without a query string.
 */
package dev.mivonia.velocity.relay;

public record Upstream(String id, String url) {
}
