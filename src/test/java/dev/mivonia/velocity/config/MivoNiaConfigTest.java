/*
 * Tests the rules of MivoNiaConfig.parse that start and reload rest on: each hard error that
 * refuses a config, and each warning that only reaches the user.
 */
package dev.mivonia.velocity.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MivoNiaConfigTest {

    @Test
    void hardErrorsRefuseTheConfig() {
        // Each key is a config text and each value a part of the message it must be refused with;
        // only that part is matched, so the rest of the wording can change.
        Map<String, String> errors = Map.of(
                "\"order\" = [\"mojang\"]", "do not quote top-level key",
                "[upstreams]\nMy_Auth = \"https://auth.example.com/hasJoined\"", "invalid upstream id 'My_Auth'",
                "[upstreams]\ncustom = \"http://auth.example.com/hasJoined\"", "must use https://",
                "order = [\"nowhere\"]", "unknown upstream 'nowhere'",
                "order = []", "order must contain at least one upstream",
                "stagger-ms = 30000", "must be an integer between 0 and 20000, got 30000",
                "[direct-bridge]\nbind = \"localhost\"", "direct-bridge.bind must be host:port");
        errors.forEach((toml, message) -> {
            // The one-argument parse is used here; each entry must throw instead of returning a
            // config.
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> MivoNiaConfig.parse(toml));
            // The failure message names the text and the error it gave, so a mismatch shows which
            // entry broke.
            assertTrue(error.getMessage().contains(message), toml + " gave: " + error.getMessage());
        });
    }

    @Test
    void softProblemsOnlyWarn() throws Exception {
        // Each text here is still accepted, and must produce exactly the one given warning.
        Map<String, String> warnings = Map.of(
                "extra = 1", "Unknown config.toml key 'extra' (ignored)",
                "upstream-timeout-ms = 3000\ndeadline-ms = 1000", "deadline-ms (1000) is lower than upstream-timeout-ms (3000)",
                "[direct-bridge]\nenabled = true", "'mojang' is not in order");
        warnings.forEach((toml, message) -> {
            List<String> received = new ArrayList<>();
            // This form of parse hands each warning to the consumer instead of failing.
            MivoNiaConfig.parse(toml, received::add);
            assertEquals(1, received.size(), toml + " gave: " + received);
            assertTrue(received.get(0).contains(message), toml + " gave: " + received);
        });

        // The bundled file that a first start copies holds exactly the defaults, with no warning.
        List<String> received = new ArrayList<>();
        try (InputStream bundled = MivoNiaConfig.class.getResourceAsStream("/config.toml")) {
            String toml = new String(bundled.readAllBytes(), StandardCharsets.UTF_8);
            // Parsing the bundled file must give a config equal to the defaults, so the file and
            // defaults() cannot drift apart.
            assertEquals(MivoNiaConfig.defaults(), MivoNiaConfig.parse(toml, received::add));
        }
        assertEquals(List.of(), received);
    }
}
