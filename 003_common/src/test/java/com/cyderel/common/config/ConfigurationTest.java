/*
 * Checks that a reload that fails leaves the earlier loaded configuration in force rather than
 * replacing or clearing it.
 */
package com.cyderel.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

    @TempDir
    Path dir;

    @Test
    void failedReloadKeepsLoadedConfiguration() throws Exception {
        File good = Files.writeString(dir.resolve("good.yaml"), "a:\n  b: 1\n").toFile();
        // An unclosed flow sequence, so the YAML cannot be parsed.
        File bad = Files.writeString(dir.resolve("bad.yaml"), "a: [\n").toFile();
        Configuration.loadConfigurations(good, true);
        // With true as the second argument the parse failure is thrown.
        assertThrows(ConfigurationLoadException.class, () -> Configuration.loadConfigurations(bad, true));
        assertEquals(1, Configuration.instance().getInt("a.b", 0));
        // The one-argument form does not throw here and still answers a.b = 1 from the good file.
        assertEquals(1, Configuration.loadConfigurations(bad).getInt("a.b", 0));
    }
}
