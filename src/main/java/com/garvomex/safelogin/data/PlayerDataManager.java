/*
 * Keeps each player's password hash, encrypted IP and lockout counters in one JSON file in the
 * world folder, keyed by the UUID's string form. Records are loaded lazily into a concurrent map
 * the first time any accessor runs, and reads use that map without taking LOCK. Each write takes
 * LOCK, changes the cached record, then rewrites the whole file from a copy: it writes a temp file
 * and moves it over the real one. The file path comes from the running server. clearCache empties
 * the map so the next access reads the file again.
 */
package com.garvomex.safelogin.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garvomex.safelogin.SafeLoginMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerDataManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type TYPE = new TypeToken<Map<String, PlayerData>>() {}.getType();
    /**
     * Guards loading, clearing and every write together with its file rewrite, so two writes
     * cannot interleave their saves.
     */
    private static final Object LOCK = new Object();

    /**
     * One record per player. Gson fills these fields from the JSON by name, and in a newly created
     * record the numeric fields start at 0.
     */
    private static class PlayerData {
        String passwordHash;
        String encryptedIP;
        int passwordFailCount = 0;
        long passwordLockUntil = 0L;
        long verifyLockUntil = 0L;
        int verifyFailCountWindow = 0;
        long verifyFailStartTime = 0;
    }

    /**
     * Throws IllegalStateException while no server exists, so loading and saving fail with it at
     * that time.
     */
    private static Path getDataPath() {
        MinecraftServer server = SafeLoginMod.getServer();
        if (server == null) throw new IllegalStateException("Server not started");
        return server.m_129843_(LevelResource.f_78182_).resolve("safe_login_data.json");
    }

    /**
     * The temp file sits beside the real one, so the move in saveMapUnsafe stays within one
     * directory.
     */
    private static Path getTempPath() {
        return getDataPath().resolveSibling("safe_login_data.json.tmp");
    }

    /**
     * Keys are UUID strings, matching the JSON object keys. cacheLoaded records whether this map
     * has been filled from the current world's file.
     */
    private static final Map<String, PlayerData> cachedData = new ConcurrentHashMap<>();
    private static boolean cacheLoaded = false;

    /**
     * Loads once per server; clearCache resets cacheLoaded when the server stops, so the next
     * world loads its own file. The second check inside the lock stops two threads from both
     * loading.
     */
    private static void ensureCacheLoaded() {
        if (!cacheLoaded) {
            synchronized (LOCK) {
                if (!cacheLoaded) {
                    Map<String, PlayerData> map = loadMapUnsafe();
                    cachedData.clear();
                    cachedData.putAll(map);
                    cacheLoaded = true;
                }
            }
        }
    }

    public static void clearCache() {
        synchronized (LOCK) {
            cachedData.clear();
            cacheLoaded = false;
        }
    }

    public static void update(UUID uuid, Consumer<PlayerData> action) {
        ensureCacheLoaded();
        synchronized (LOCK) {
            // An unknown UUID gets a fresh record first, so update both creates and changes
            // players. The action runs under LOCK, and the file is saved from a copy taken while
            // the lock is still held. If saving fails, the error is only logged and the cached
            // change stays.
            PlayerData data = cachedData.computeIfAbsent(uuid.toString(), k -> new PlayerData());
            action.accept(data);
            saveMapUnsafe(new HashMap<>(cachedData));
        }
    }

    public static <T> T read(UUID uuid, Function<PlayerData, T> getter) {
        ensureCacheLoaded();
        // Unlocked lookup. An unknown UUID yields null without creating a record, and so does a
        // getter whose field is null.
        PlayerData data = cachedData.get(uuid.toString());
        return data == null ? null : getter.apply(data);
    }

    private static Map<String, PlayerData> loadMapUnsafe() {
        Path path = getDataPath();
        // A missing file, a file Gson reads as null (such as an empty one) and an IOException all
        // give an empty map, so every player starts with no record.
        if (!Files.exists(path)) return new HashMap<>();
        try (Reader reader = Files.newBufferedReader(path)) {
            Map<String, PlayerData> map = GSON.fromJson(reader, TYPE);
            return map != null ? map : new HashMap<>();
        } catch (IOException e) {
            SafeLoginMod.LOGGER.error("Failed to load player data", e);
            return new HashMap<>();
        }
    }

    private static void saveMapUnsafe(Map<String, PlayerData> map) {
        Path tempPath = getTempPath();
        Path realPath = getDataPath();
        // Writes the full map to the temp file, then replaces the real file in one atomic move, so
        // the file holds either the old or the new content. On IOException the temp file is
        // removed and the real file is left as it was.
        try (Writer writer = Files.newBufferedWriter(tempPath)) {
            GSON.toJson(map, writer);
            writer.flush();
            Files.move(tempPath, realPath,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            SafeLoginMod.LOGGER.error("Failed to save player data", e);
            try { Files.deleteIfExists(tempPath); } catch (IOException ignored) {}
        }
    }

    /* ---------- 对外 API ---------- */

    public static String getPasswordHash(UUID uuid) {
        return read(uuid, data -> data.passwordHash);
    }

    public static String getEncryptedIP(UUID uuid) {
        return read(uuid, data -> data.encryptedIP);
    }

    public static int getPasswordFailCount(UUID uuid) {
        // The numeric getters turn the null from read into 0, so an unknown player has no failures
        // and a lock time of 0, which is already past.
        Integer result = read(uuid, data -> data.passwordFailCount);
        return result != null ? result : 0;
    }

    public static long getPasswordLockUntil(UUID uuid) {
        Long result = read(uuid, data -> data.passwordLockUntil);
        return result != null ? result : 0L;
    }

    public static int getVerifyFailCount(UUID uuid) {
        Integer result = read(uuid, data -> data.verifyFailCountWindow);
        return result != null ? result : 0;
    }

    public static long getVerifyFailStartTime(UUID uuid) {
        Long result = read(uuid, data -> data.verifyFailStartTime);
        return result != null ? result : 0L;
    }
    public static long getVerifyLockUntil(UUID uuid) {
        Long result = read(uuid, data -> data.verifyLockUntil);
        return result != null ? result : 0L;
    }


    /**
     * Sets the hash and the IP together in one locked update and one file write.
     */
    public static void savePlayer(UUID uuid, String passwordHash, String encryptedIP) {
        update(uuid, data -> {
            data.passwordHash = passwordHash;
            data.encryptedIP = encryptedIP;
        });
    }

    /**
     * Rewrites the file even when the UUID had no record.
     */
    public static void removePlayer(UUID uuid) {
        ensureCacheLoaded();
        synchronized (LOCK) {
            cachedData.remove(uuid.toString());
            saveMapUnsafe(new HashMap<>(cachedData));
        }
    }

    public static void updateIP(UUID uuid, String newEncryptedIP) {
        update(uuid, data -> data.encryptedIP = newEncryptedIP);
    }

    public static void updatePasswordFail(UUID uuid, int failCount, long lockUntil) {
        update(uuid, data -> {
            data.passwordFailCount = failCount;
            data.passwordLockUntil = lockUntil;
        });
    }

    /**
     * Replaces all three verification fields in one write. VerifyStartCommand treats a lockUntil
     * of 0, or any past time, as unlocked.
     */
    public static void updateVerifyFail(UUID uuid, int failCount, long startTime, long lockUntil) {
        update(uuid, data -> {
            data.verifyFailCountWindow = failCount;
            data.verifyFailStartTime = startTime;
            data.verifyLockUntil = lockUntil; // 保存冷却期
        });
    }

}
