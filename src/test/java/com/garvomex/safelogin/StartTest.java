/*
 * Checks what a first start produces: a config file with default values, exactly the seven mod
 * commands at the command root, and a new AES key in the world folder. It also checks that a start
 * with key generation turned off and no key file fails before writing one.
 */
package com.garvomex.safelogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void startWritesConfigRegistersCommandsAndCreatesKey(@TempDir Path dir) throws Exception {
        TestServer test = TestServer.start(dir);
        String config = Files.readString(dir.resolve("config/safe_login-common.toml"));
        assertTrue(config.contains("loginTimeoutSeconds = 30"), config);
        assertTrue(config.contains("maintenanceMode = false"), config);
        Set<String> commands = test.server.getCommands().getRoot().getChildren().stream()
                .map(node -> node.getName()).collect(Collectors.toSet());
        // Set equality means no command is missing and no extra one is registered at the root.
        assertEquals(Set.of("zc", "dl", "yzing", "qpzm", "forget", "verify_start", "intercept"), commands);
        assertTrue(Files.exists(dir.resolve("world/safe_login_aes.key")));
        test.run("stop");
    }

    @Test
    void startRefusedWithoutKeyWhenGeneratingIsOff(@TempDir Path dir) throws Exception {
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> TestServer.start(dir, "[general.security]", "allowGenerateAESKey = false"));
        // The message names the setting, so whoever reads the failed start knows what to change.
        assertTrue(refused.getMessage().contains("allowGenerateAESKey"), refused.getMessage());
        assertFalse(Files.exists(dir.resolve("world/safe_login_aes.key")));
    }
}
