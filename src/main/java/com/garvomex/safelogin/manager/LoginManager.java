/*
 * Tracks whether players have logged in, and runs a one-digit colour challenge along with password
 * and challenge failure locks. Login state lives in the player's LoginCapability when it is
 * present, is mirrored in an in-memory UUID map, and is pushed into PlayerAuthState by
 * setLoggedInStatus. A challenge is five random digits, each given a distinct colour, with one
 * position picked as the target; only that position's digit is checked. Failure counts, window
 * starts and lock times are kept through PlayerDataManager, while pending challenges sit in a
 * concurrent UUID map with an expiry and a size cap.
 */
package com.garvomex.safelogin.manager;

import com.garvomex.safelogin.Config;
import com.garvomex.safelogin.SafeLoginMod;
import com.garvomex.safelogin.data.PlayerAuthState;
import com.garvomex.safelogin.data.PlayerDataManager;
import com.garvomex.safelogin.network.PacketFilterManager;
import com.garvomex.safelogin.util.EncryptionUtil;
import com.garvomex.safelogin.util.TextFormatter;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * 登录管理器：管理登录状态、验证码逻辑。
 */
public class LoginManager {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Number of wrong answers allowed within one failure window; reaching it sets a lock lasting
     * Config.getVerifyLockMinutes().
     */
    public static final int MAX_VERIFY_FAILS = 5;
    /**
     * Upper bound on pending challenges; cleanVerifyCache evicts the ones expiring soonest beyond
     * it.
     */
    private static final int MAX_VERIFY_CACHE = 10000;
    /**
     * Milliseconds a player must wait after a challenge's createTime before another one can be
     * generated.
     */
    private static final long VERIFY_GENERATE_CD = 10000;

    private static final ConcurrentHashMap<UUID, VerifyInfo> verifyMap = new ConcurrentHashMap<>();
    // 内存登录状态缓存：记录当前在线玩家的登录状态（内存中）
    private static final ConcurrentHashMap<UUID, Boolean> loggedInStatus = new ConcurrentHashMap<>();

    /**
     * COLORS and COLOR_NAMES are parallel arrays, so the name at index i belongs to the colour at
     * index i. At least five colours are needed, because generateVerifyCode reads colorList.get(i)
     * for i from 0 to 4.
     */
    private static final ChatFormatting[] COLORS = {
            ChatFormatting.RED, ChatFormatting.DARK_BLUE, ChatFormatting.GREEN,
            ChatFormatting.GOLD, ChatFormatting.LIGHT_PURPLE
    };
    private static final String[] COLOR_NAMES = {"红色", "深蓝色", "绿色", "金色", "紫色"};

    // ========== 登录状态查询（优先从capability，其次从内存缓存）==========
    public static boolean isLoggedIn(Player player) {
        // Uses the capability's flag when it is present; without it, falls back to the memory map,
        // where a missing entry means false.
        return player.getCapability(LoginCapabilityProvider.LOGIN_CAPABILITY)
                .map(cap -> cap.isLoggedIn())
                .orElseGet(() -> {
                    // 后备：检查内存缓存
                    Boolean fromMap = loggedInStatus.get(player.m_20148_());
                    return fromMap != null && fromMap;
                });
    }

    // ========== 登录状态设置（同时更新内存）==========
    public static void setLoggedIn(ServerPlayer player, boolean loggedIn) {
        // The capability is updated only if it is attached, and logging out also drops any pending
        // challenge. The memory map and PlayerAuthState are updated either way.
        player.getCapability(LoginCapabilityProvider.LOGIN_CAPABILITY).ifPresent(cap -> {
            cap.setLoggedIn(loggedIn);
            if (!loggedIn) verifyMap.remove(player.m_20148_());
            if (Config.isDebugMode())
                SafeLoginMod.LOGGER.debug("[SafeLogin] Set loggedIn={} for {}", loggedIn, player.m_7755_().getString());
        });
        setLoggedInStatus(player.m_20148_(), loggedIn);
    }

    public static LoginCapability getCapability(Player player) {
        // Returns null when the capability is absent, so callers must check before use.
        return player.getCapability(LoginCapabilityProvider.LOGIN_CAPABILITY).orElse(null);
    }

    // 内存状态同步方法
    public static void setLoggedInStatus(UUID uuid, boolean loggedIn) {
        // The map only ever holds true, so false is stored as the absence of an entry.
        if (loggedIn) {
            loggedInStatus.put(uuid, true);
        } else {
            loggedInStatus.remove(uuid);
        }
        // PlayerEventHandler reads login from PlayerAuthState, so it follows the state set here.
        PlayerAuthState authState = SafeLoginMod.getPlayerState(uuid);
        // true always sets LOGGED_IN, while false only demotes LOGGED_IN to REGISTERED and leaves
        // any other state as it is.
        if (loggedIn) {
            authState.setState(PlayerAuthState.LoginState.LOGGED_IN);
        } else if (authState.getState() == PlayerAuthState.LoginState.LOGGED_IN) {
            authState.setState(PlayerAuthState.LoginState.REGISTERED);
        }
    }

    public static Boolean getLoggedInStatus(UUID uuid) {
        // Returns true or null, never false.
        return loggedInStatus.get(uuid);
    }

    // ========== 登录成功后操作 ==========
    public static void login(ServerPlayer player) {
        // Login state is set and the pending challenge cleared before the packet filter is
        // reinjected. The info log below is written even when debug mode is off.
        setLoggedIn(player, true);
        verifyMap.remove(player.m_20148_());
        loggedInStatus.put(player.m_20148_(), true);
        // 重新注入包过滤器
        PacketFilterManager.reinject(player);
        SafeLoginMod.LOGGER.info("[SafeLogin] Player {} logged in, filter reinjected.", player.m_7755_().getString());
        if (Config.isDebugMode())
            SafeLoginMod.LOGGER.debug("[SafeLogin] Login complete for {}", player.m_7755_().getString());
    }

    // ========== 登出操作 ==========
    public static void logout(ServerPlayer player) {
        // Through setLoggedIn, this also demotes PlayerAuthState from LOGGED_IN to REGISTERED.
        setLoggedIn(player, false);
        verifyMap.remove(player.m_20148_());
        loggedInStatus.remove(player.m_20148_());
        if (Config.isDebugMode())
            SafeLoginMod.LOGGER.info("[SafeLogin] Player {} logged out", player.m_7755_().getString());
    }

    public static void clearVerify(ServerPlayer player) {
        verifyMap.remove(player.m_20148_());
        if (Config.isDebugMode())
            SafeLoginMod.LOGGER.debug("[SafeLogin] Cleared verify code for {}", player.m_7755_().getString());
    }

    // ========== 验证码缓存清理 ==========
    private static void cleanVerifyCache() {
        long now = System.currentTimeMillis();
        // Strict less-than keeps an entry whose expiry equals now, matching verifyCode, which
        // rejects a challenge only once now is past its expiry.
        verifyMap.entrySet().removeIf(e -> e.getValue().expiry < now);
        // Size cap: if, say, 10003 entries remain after the expiry pass, the three with the
        // earliest expiry are removed.
        if (verifyMap.size() > MAX_VERIFY_CACHE) {
            int toRemove = verifyMap.size() - MAX_VERIFY_CACHE;
            verifyMap.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue((a, b) -> Long.compare(a.expiry, b.expiry)))
                    .limit(toRemove)
                    .forEach(e -> verifyMap.remove(e.getKey()));
        }
    }

    // ========== 验证码生成控制 ==========
    public static boolean canGenerateVerify(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        // Refuses while a challenge lock is active, or within 10 s of the current challenge's
        // creation. An expired entry that has not yet been cleaned still counts here.
        long lockUntil = PlayerDataManager.getVerifyLockUntil(uuid);
        if (System.currentTimeMillis() < lockUntil) return false;
        VerifyInfo existing = verifyMap.get(uuid);
        if (existing != null) {
            long elapsed = System.currentTimeMillis() - existing.createTime;
            if (elapsed < VERIFY_GENERATE_CD) return false;
        }
        return true;
    }

    public static void generateVerifyCode(ServerPlayer player) {
        // Cleaning first means an expired challenge no longer triggers the cooldown.
        cleanVerifyCache();
        if (!canGenerateVerify(player)) {
            long remaining = 0;
            VerifyInfo existing = verifyMap.get(player.m_20148_());
            if (existing != null) {
                // Whole seconds left are truncated and then shown plus one: a challenge created
                // 3.4 s ago gives 6, displayed as 7. With no entry, or under a second left, the
                // lock message is shown instead.
                remaining = (VERIFY_GENERATE_CD - (System.currentTimeMillis() - existing.createTime)) / 1000;
            }
            if (remaining > 0) {
                player.m_213846_(TextFormatter.error("请等待 " + (remaining + 1) + " 秒后重新获取验证码"));
            } else {
                player.m_213846_(TextFormatter.error("验证码锁定中，请等待"));
            }
            return;
        }

        UUID uuid = player.m_20148_();
        long now = System.currentTimeMillis();
        long start = PlayerDataManager.getVerifyFailStartTime(uuid);
        int failCount = PlayerDataManager.getVerifyFailCount(uuid);
        int windowMinutes = Config.getVerifyFailWindowMinutes();
        // Opens a new failure window when none exists or the old one is older than the configured
        // minutes, and persists a count of 0 and a lock of 0. For example, with a 10-minute
        // window, a start 11 minutes ago resets.
        if (start == 0 || now - start > windowMinutes * 60 * 1000L) {
            start = now;
            failCount = 0;
            PlayerDataManager.updateVerifyFail(uuid, failCount, start, 0);
        }

        int[] digits = new int[5];
        // Digits are independent draws from 0 to 9, so repeats are possible and the target digit
        // may also appear at other positions.
        for (int i = 0; i < 5; i++) digits[i] = RANDOM.nextInt(10);

        // Each position takes the colour at the same index of a shuffled copy, so the colours are
        // distinct per position and the shared COLORS array is left unchanged.
        List<ChatFormatting> colorList = new ArrayList<>(Arrays.asList(COLORS));
        Collections.shuffle(colorList, RANDOM);
        Map<Integer, ChatFormatting> colorMap = new HashMap<>();
        for (int i = 0; i < 5; i++) colorMap.put(i, colorList.get(i));

        int targetPosition = RANDOM.nextInt(5);
        VerifyInfo info = new VerifyInfo(digits, colorMap, targetPosition);
        info.expiry = now + Config.getVerifyCodeTimeout() * 1000L;
        // Replaces any earlier challenge for this player.
        verifyMap.put(uuid, info);

        if (Config.isDebugMode())
            SafeLoginMod.LOGGER.debug("[SafeLogin] Generated verify code for {}", player.m_7755_().getString());
    }

    public static VerifyInfo getVerifyInfo(ServerPlayer player) {
        return verifyMap.get(player.m_20148_());
    }

    public static boolean verifyCode(ServerPlayer player, int inputDigit) {
        UUID uuid = player.m_20148_();
        VerifyInfo info = verifyMap.get(uuid);
        // With no pending challenge, the call fails quietly and no failure is counted.
        if (info == null) return false;

        long lockUntil = PlayerDataManager.getVerifyLockUntil(uuid);
        if (System.currentTimeMillis() < lockUntil) {
            long remain = (lockUntil - System.currentTimeMillis()) / 1000;
            player.m_213846_(TextFormatter.error("验证码锁定中，剩余 " + remain + " 秒"));
            return false;
        }
        // An expired challenge is dropped without counting a failure.
        if (System.currentTimeMillis() > info.expiry) {
            verifyMap.remove(uuid);
            return false;
        }

        long now = System.currentTimeMillis();
        long start = PlayerDataManager.getVerifyFailStartTime(uuid);
        int failCount = PlayerDataManager.getVerifyFailCount(uuid);
        int windowMinutes = Config.getVerifyFailWindowMinutes();

        // This window reset lives only in local variables; it is persisted by whichever
        // updateVerifyFail call follows.
        if (start == 0 || now - start > windowMinutes * 60 * 1000L) {
            start = now;
            failCount = 0;
        }

        // Reached when the stored count is already at the limit but no lock is active, for
        // instance when a lock shorter than the window has run out. It locks again and drops the
        // challenge, with no message to the player.
        if (failCount >= MAX_VERIFY_FAILS) {
            long newLock = now + Config.getVerifyLockMinutes() * 60 * 1000L;
            PlayerDataManager.updateVerifyFail(uuid, failCount, start, newLock);
            verifyMap.remove(uuid);
            return false;
        }

        // A match clears the challenge and resets all stored challenge failure data.
        if (inputDigit == info.targetDigit) {
            verifyMap.remove(uuid);
            PlayerDataManager.updateVerifyFail(uuid, 0, 0, 0);
        } else {
            // A wrong answer keeps the challenge so the player can retry. With a limit of 5,
            // answers that raise the count to 1 through 4 are only recorded; the fifth sets the
            // lock and tells the player.
            int newFailCount = failCount + 1;
            long newLock = 0;
            if (newFailCount >= MAX_VERIFY_FAILS) {
                newLock = now + Config.getVerifyLockMinutes() * 60 * 1000L;
                player.m_213846_(TextFormatter.error("验证码错误次数过多，已锁定 " + Config.getVerifyLockMinutes() + " 分钟"));
            }
            PlayerDataManager.updateVerifyFail(uuid, newFailCount, start, newLock);
            return false;
        }
        return true;
    }

    public static boolean hasPendingVerify(ServerPlayer player) {
        // Returns true even for an expired challenge that has not yet been cleaned or checked.
        return verifyMap.containsKey(player.m_20148_());
    }

    public static boolean isPasswordLocked(ServerPlayer player) {
        long lockUntil = PlayerDataManager.getPasswordLockUntil(player.m_20148_());
        // A stored value of 0, or any past time, means unlocked.
        return System.currentTimeMillis() < lockUntil;
    }

    public static void onPasswordSuccess(ServerPlayer player) {
        PlayerDataManager.updatePasswordFail(player.m_20148_(), 0, 0);
    }

    public static void upgradePassword(ServerPlayer player, String plainPassword) {
        // Rehashes the given password and saves it together with the player's current encrypted
        // IP, which is carried over unchanged.
        String newHash = EncryptionUtil.hashPassword(plainPassword);
        String encryptedIP = PlayerDataManager.getEncryptedIP(player.m_20148_());
        PlayerDataManager.savePlayer(player.m_20148_(), newHash, encryptedIP);
        if (Config.isDebugMode())
            SafeLoginMod.LOGGER.debug("[SafeLogin] Upgraded password hash for {}", player.m_7755_().getString());
    }

    public static void onPasswordFail(ServerPlayer player) {
        // The count is not reset when the lock is set, so once it reaches the limit each further
        // failure locks again until onPasswordSuccess clears it. With a limit of 3, the third
        // failure sets the lock.
        int failCount = PlayerDataManager.getPasswordFailCount(player.m_20148_()) + 1;
        long lock = 0;
        if (failCount >= Config.getPasswordMaxFails()) {
            lock = System.currentTimeMillis() + Config.getPasswordLockSeconds() * 1000L;
            player.m_213846_(TextFormatter.error("密码错误次数过多，已锁定 " + Config.getPasswordLockSeconds() + " 秒"));
        }
        PlayerDataManager.updatePasswordFail(player.m_20148_(), failCount, lock);
    }

    /**
     * Snapshot of one challenge; every field except expiry and failCount is fixed at construction.
     */
    public static class VerifyInfo {
        private final int[] digits;
        public final Map<Integer, ChatFormatting> colorMap;
        public final int targetPosition;
        public final int targetDigit;
        public final ChatFormatting targetColor;
        public final String targetColorName;
        public final long createTime;
        public long expiry;
        public int failCount;

        public VerifyInfo(int[] digits, Map<Integer, ChatFormatting> colorMap, int targetPosition) {
            // The digits and colours are copied, so later changes to the caller's array or map
            // don't alter the challenge.
            this.digits = digits.clone();
            this.colorMap = new HashMap<>(colorMap);
            this.targetPosition = targetPosition;
            this.targetDigit = digits[targetPosition];
            this.targetColor = colorMap.get(targetPosition);
            this.createTime = System.currentTimeMillis();
            // Finds the target colour's name by identity in COLORS; the fallback name remains only
            // if that colour is not in COLORS.
            String name = "未知";
            for (int i = 0; i < COLORS.length; i++) {
                if (COLORS[i] == targetColor) {
                    name = COLOR_NAMES[i];
                    break;
                }
            }
            this.targetColorName = name;
        }

        /**
         * The index must lie within the digit array; an index outside it throws
         * ArrayIndexOutOfBoundsException.
         */
        public int getDigit(int index) { return digits[index]; }
        /**
         * Returns a copy, so callers cannot change the stored digits.
         */
        public int[] getDigitsCopy() { return digits.clone(); }
    }
}
