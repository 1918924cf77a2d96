/*
 * Tests EncryptionUtil from outside, through its static methods. A new hash reports 120000 stored
 * iterations and accepts only its own password. A hash built with an explicit 16-byte salt and
 * 1000 iterations reports that count and still accepts its password. Encrypting one address twice
 * gives two different strings, and both decrypt back to that address.
 */
package com.garvomex.safelogin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvomex.safelogin.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionUtilTest {

    @Test
    void passwordChecksAgainstItsOwnHashOnly() {
        String hash = EncryptionUtil.hashPassword("abcd");
        assertEquals(120000, EncryptionUtil.getStoredIterations(hash));
        assertTrue(EncryptionUtil.checkPassword("abcd", hash));
        assertFalse(EncryptionUtil.checkPassword("abce", hash));
        assertFalse(EncryptionUtil.checkPassword("abcd", EncryptionUtil.hashPassword("wxyz")));
    }

    @Test
    void olderHashOfFewerIterationsStillChecks() {
        // Builds a hash at a lower iteration count through the overload that takes the salt and
        // the count.
        String old = EncryptionUtil.hashPassword("abcd", new byte[16], 1000);
        assertEquals(1000, EncryptionUtil.getStoredIterations(old));
        assertTrue(EncryptionUtil.checkPassword("abcd", old));
        assertFalse(EncryptionUtil.checkPassword("abcde", old));
    }

    @Test
    void addressSurvivesEncryptionAndEachEncryptionDiffers(@TempDir Path dir) throws Exception {
        TestServer.start(dir);
        String first = EncryptionUtil.encryptIP("127.0.0.1");
        String second = EncryptionUtil.encryptIP("127.0.0.1");
        // The two calls had the same input, so unequal outputs show that encryption is not
        // deterministic.
        assertNotEquals(first, second);
        assertEquals("127.0.0.1", EncryptionUtil.decryptIP(first));
        assertEquals("127.0.0.1", EncryptionUtil.decryptIP(second));
    }
}
