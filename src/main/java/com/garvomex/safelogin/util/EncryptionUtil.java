/*
 * Turns passwords into salted PBKDF2-HMAC-SHA256 strings and checks them, and encrypts addresses
 * with AES-GCM under a key kept in a static field. initAESKey must run before encryptIP or
 * decryptIP, since both read aesKey. Each call to it replaces the key for the whole process. Each
 * hash carries its own count and salt, so checkPassword needs no settings.
 */
package com.garvomex.safelogin.util;

import com.garvomex.safelogin.Config;
import com.garvomex.safelogin.SafeLoginMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Password hashing (salted PBKDF2) and IP encryption (AES-GCM with the world's key).
 */
public class EncryptionUtil {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Public so callers can compare a stored hash's count against it; hashes made with another
     * count still check correctly.
     */
    public static final int ITERATIONS = 120000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;
    private static final int IV_BYTES = 12;
    private static final String KEY_FILE = "safe_login_aes.key";

    /**
     * Null until initAESKey runs; a later call for another world replaces it.
     */
    private static SecretKey aesKey;

    /**
     * Loads the key from the world folder. A missing key is generated and saved only when
     * allowGenerateAESKey is true; otherwise this throws, so the start fails.
     */
    public static void initAESKey(MinecraftServer server) {
        Path keyPath = server.m_129843_(LevelResource.f_78182_).resolve(KEY_FILE);
        try {
            if (Files.exists(keyPath)) {
                // trim lets a trailing newline in the file pass the decoder.
                byte[] key = Base64.getDecoder().decode(Files.readString(keyPath, StandardCharsets.UTF_8).trim());
                aesKey = new SecretKeySpec(key, "AES");
                return;
            }
            if (!Config.isAllowGenerateAESKey()) {
                // Thrown outside the catch below, which only wraps IOException and
                // GeneralSecurityException, so this message reaches the caller as is and no key
                // file is written.
                throw new IllegalStateException("[SafeLogin] AES key file " + keyPath + " is missing and allowGenerateAESKey is false");
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // A 256-bit key, written below as 44 Base64 characters.
            generator.init(256, RANDOM);
            aesKey = generator.generateKey();
            Files.createDirectories(keyPath.getParent());
            Files.writeString(keyPath, Base64.getEncoder().encodeToString(aesKey.getEncoded()), StandardCharsets.UTF_8);
            SafeLoginMod.LOGGER.info("[SafeLogin] Generated a new AES key at {}", keyPath);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("[SafeLogin] Failed to load the AES key " + keyPath, e);
        }
    }

    /**
     * Returns "iterations:salt:hash", salt and hash in Base64.
     */
    public static String hashPassword(String password) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        // Example: the 16-byte salt and the 32-byte hash give "120000:" followed by 24 and then 44
        // Base64 characters.
        return hashPassword(password, salt, ITERATIONS);
    }

    /**
     * The same hash for a given salt and iteration count.
     */
    public static String hashPassword(String password, byte[] salt, int iterations) {
        Base64.Encoder base64 = Base64.getEncoder();
        return iterations + ":" + base64.encodeToString(salt) + ":" + base64.encodeToString(pbkdf2(password, salt, iterations));
    }

    /**
     * The iteration count stored in a hash, or 0 when the hash has none.
     */
    public static int getStoredIterations(String storedHash) {
        try {
            // "1000:abc:def" gives 1000. A string with no colon makes substring(0, -1) throw, a
            // non-number fails parsing, and both cases become 0.
            return Integer.parseInt(storedHash.substring(0, storedHash.indexOf(':')));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Checks with the stored hash's own iteration count, so older hashes still match.
     */
    public static boolean checkPassword(String password, String storedHash) {
        String[] parts = storedHash.split(":");
        int iterations = getStoredIterations(storedHash);
        // Rejects anything not split into exactly three parts, or without a positive leading count
        // such as "0:a:b" or "x:a:b", before any decoding.
        if (parts.length != 3 || iterations <= 0) return false;
        byte[] salt = Base64.getDecoder().decode(parts[1]);
        byte[] expected = Base64.getDecoder().decode(parts[2]);
        // isEqual compares all bytes instead of stopping at the first mismatch; a different length
        // simply gives false.
        return MessageDigest.isEqual(expected, pbkdf2(password, salt, iterations));
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 unavailable", e);
        }
    }

    /**
     * Encrypts with a fresh random IV, so the same address never gives the same text twice.
     */
    public static String encryptIP(String ip) throws GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        // Twelve fresh random bytes per call, because GCM must never reuse an IV with the same
        // key.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(ip.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, IV_BYTES + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_BYTES, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * Reverses encryptIP's layout: the first IV_BYTES bytes are the IV and the rest is ciphertext
     * plus tag. It needs initAESKey first. A different key or an altered string fails the tag
     * check in doFinal with a GeneralSecurityException.
     */
    public static String decryptIP(String encrypted) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, data, 0, IV_BYTES));
        return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
    }
}
