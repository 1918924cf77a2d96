/*
 * Defines the mod's common TOML settings and gives the rest of the mod static getters for them. A
 * static initializer builds one spec and its value handles together through
 * ForgeConfigSpec.Builder. register() hands that spec to Forge under a fixed file name, and each
 * getter then reads the loaded value through the shared COMMON handles. Maintenance mode is the
 * one setting read from a separate in-memory flag instead: the file value only seeds that flag at
 * server start, and later toggles change memory but not the file.
 */
package com.garvomex.safelogin;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only static state, so every reader in the mod shares one spec and one set of value
 * handles.
 */
public class Config {

    public static final CommonConfig COMMON;
    public static final ForgeConfigSpec COMMON_SPEC;

    static {
        // configure calls the CommonConfig constructor with the builder before building, so every
        // define call has run by the time the spec exists; the pair carries the filled handle
        // object on the left and the finished spec on the right.
        Pair<CommonConfig, ForgeConfigSpec> specPair = new ForgeConfigSpec.Builder()
                .configure(CommonConfig::new);
        // Both fields come from the same pair, so the handles in COMMON are the ones bound to the
        // spec that register() hands to Forge.
        COMMON_SPEC = specPair.getRight();
        COMMON = specPair.getLeft();
    }

    // ========== 运行时维护模式覆盖（仅存内存，不持久化） ==========
    private static boolean maintenanceModeOverride = false;

    /**
     * Returns only the in-memory flag, never COMMON.maintenanceMode directly, so it reports false
     * until a server start copies the file value in or setMaintenanceMode changes it.
     */
    public static boolean isMaintenanceMode() {
        return maintenanceModeOverride;
    }

    /**
     * Changes the flag for the running process only; the TOML value stays as it was and replaces
     * this flag again at the next server start.
     */
    public static void setMaintenanceMode(boolean mode) {
        maintenanceModeOverride = mode;
    }

    /**
     * Holds one typed handle per setting; a handle only names a key with its default and rules,
     * and its value becomes readable once Forge has loaded the file.
     */
    public static class CommonConfig {

        // ===== 基本设置 =====
        public final ForgeConfigSpec.IntValue loginTimeoutSeconds;
        public final ForgeConfigSpec.DoubleValue maxMoveRadius;
        public final ForgeConfigSpec.BooleanValue allowVerticalMovement;
        public final ForgeConfigSpec.BooleanValue blockDamage;
        public final ForgeConfigSpec.BooleanValue blockMonsterTarget;
        public final ForgeConfigSpec.BooleanValue debugMode;

        // ===== 白名单指令 =====
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> whitelistCommands;

        // ===== IP 二次验证 =====
        public final ForgeConfigSpec.BooleanValue enableIpVerify;
        public final ForgeConfigSpec.IntValue verifyCodeTimeout;

        // ===== 网络拦截 =====
        public final ForgeConfigSpec.BooleanValue allowChatBeforeLogin;
        public final ForgeConfigSpec.BooleanValue allowUnknownPayloadBeforeLogin;
        public final ForgeConfigSpec.BooleanValue strictPacketMode;

        // ===== 死亡后登录状态 =====
        public final ForgeConfigSpec.BooleanValue resetLoginAfterDeath;  // 旧字段，保留兼容
        /**
         * The two death flags are separate keys with separate getters, and nothing in this class
         * reconciles them.
         */
        public final ForgeConfigSpec.BooleanValue keepLoginAfterDeath;    // 新字段

        // ===== 安全进阶 =====
        public final ForgeConfigSpec.IntValue verifyFailWindowMinutes;
        public final ForgeConfigSpec.IntValue passwordMaxFails;
        public final ForgeConfigSpec.IntValue passwordLockSeconds;
        public final ForgeConfigSpec.IntValue verifyLockMinutes;
        public final ForgeConfigSpec.BooleanValue allowGenerateAESKey;

        // ===== /forget 冷却 =====
        public final ForgeConfigSpec.IntValue forgetCooldown;

        // ===== CustomPayload 命名空间白名单 & 黑名单 =====
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> payloadWhitelist;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> blockedPayloadNamespaces;

        // ===== 维护模式 =====
        public final ForgeConfigSpec.BooleanValue maintenanceMode;

        /**
         * Each push opens a nested TOML table and each pop closes the most recent one, so pushes
         * and pops must pair up in order; keys land at paths such as
         * general.timeout.loginTimeoutSeconds.
         */
        CommonConfig(ForgeConfigSpec.Builder builder) {
            builder.push("general");

            builder.push("timeout");
            // defineInRange stores the default and the bounds together, here 30 seconds with 5 to
            // 120 allowed; Forge corrects a file value outside the bounds when it loads.
            loginTimeoutSeconds = builder
                    .comment("登录超时（秒）")
                    .defineInRange("loginTimeoutSeconds", 30, 5, 120);
            builder.pop();

            builder.push("movement");
            // 0.0 lies inside the range and, per the key's comment, means no movement at all; 10.0
            // is the ceiling.
            maxMoveRadius = builder
                    .comment("允许移动半径（0=完全禁止）")
                    .defineInRange("maxMoveRadius", 2.0, 0.0, 10.0);
            allowVerticalMovement = builder
                    .comment("允许垂直移动")
                    .define("allowVerticalMovement", true);
            builder.pop();

            builder.push("features");
            blockDamage = builder
                    .comment("禁止受伤（无敌）")
                    .define("blockDamage", true);
            blockMonsterTarget = builder
                    .comment("禁止怪物索敌")
                    .define("blockMonsterTarget", true);
            enableIpVerify = builder
                    .comment("启用IP变化二次验证")
                    .define("enableIpVerify", true);
            verifyCodeTimeout = builder
                    .comment("验证码有效期（秒）")
                    .defineInRange("verifyCodeTimeout", 60, 10, 300);
            // Kept as its own key next to keepLoginAfterDeath, so files that still set it keep
            // loading and stay readable through isResetLoginAfterDeath.
            resetLoginAfterDeath = builder
                    .comment("死亡后重置登录状态（已废弃，请使用 keepLoginAfterDeath）")
                    .define("resetLoginAfterDeath", false);
            keepLoginAfterDeath = builder
                    .comment("死亡后是否保持登录状态（false=强制重新验证）")
                    .define("keepLoginAfterDeath", true);
            builder.pop();

            builder.push("security");
            // With the defaults, 5 consecutive wrong passwords (allowed 1 to 20) pair with a
            // 30-second lock (allowed 5 to 600), as the key comments describe.
            passwordMaxFails = builder
                    .comment("密码连续错误最大次数")
                    .defineInRange("passwordMaxFails", 5, 1, 20);
            passwordLockSeconds = builder
                    .comment("密码错误后锁定秒数")
                    .defineInRange("passwordLockSeconds", 30, 5, 600);
            // The verification-code window and lock are both measured in minutes, unlike the
            // password lock just above, which is in seconds.
            verifyFailWindowMinutes = builder
                    .comment("验证码失败统计窗口（分钟）")
                    .defineInRange("verifyFailWindowMinutes", 5, 1, 30);
            verifyLockMinutes = builder
                    .comment("验证码失败后锁定分钟数")
                    .defineInRange("verifyLockMinutes", 5, 1, 60);
            allowGenerateAESKey = builder
                    .comment("是否允许自动生成AES密钥（生产环境建议true，若false则缺失key时启动失败）")
                    .define("allowGenerateAESKey", true);
            builder.pop();

            // Defined after the security pop and before the commands push, so its path is
            // general.debugMode rather than inside a subtable.
            debugMode = builder
                    .comment("调试模式（警告：会输出敏感信息）")
                    .define("debugMode", false);

            builder.push("commands");
            // The validator accepts only String elements, so a file entry of another type fails
            // validation; the defaults are bare command names without a leading slash.
            whitelistCommands = builder
                    .comment("未登录可用的指令白名单")
                    .defineList("whitelistCommands",
                            Arrays.asList("zc", "dl", "yzing", "qpzm", "forget", "verify_start", "help", "list", "tell"),
                            o -> o instanceof String);
            // The range starts at 0, so a zero cooldown is a valid setting.
            forgetCooldown = builder
                    .comment("/forget 冷却时间（秒）")
                    .defineInRange("forgetCooldown", 60, 0, 600);
            builder.pop();

            builder.push("network");
            allowChatBeforeLogin = builder
                    .comment("允许未登录玩家聊天")
                    .define("allowChatBeforeLogin", false);
            allowUnknownPayloadBeforeLogin = builder
                    .comment("允许未知CustomPayload")
                    .define("allowUnknownPayloadBeforeLogin", false);
            strictPacketMode = builder
                    .comment("严格模式：拒绝所有未知普通包")
                    .define("strictPacketMode", false);
            // This list and blockedPayloadNamespaces are independent keys; a namespace may appear
            // in both, and this class does not decide which one wins.
            payloadWhitelist = builder
                    .comment("放行的CustomPayload namespace")
                    .defineList("payloadWhitelist",
                            Arrays.asList("fml", "forge", "minecraft"),
                            o -> o instanceof String);
            blockedPayloadNamespaces = builder
                    .comment("拦截的CustomPayload namespace")
                    .defineList("blockedPayloadNamespaces",
                            Arrays.asList("ftbquests"),
                            o -> o instanceof String);
            builder.pop();

            // ===== 维护模式（配置文件写入初始值）=====
            builder.push("maintenance");
            // Only the initial value of the runtime flag. SafeLoginMod copies it into
            // maintenanceModeOverride at each server start.
            maintenanceMode = builder
                    .comment("维护模式（true=拦截所有普通玩家登录，OP 不受影响）")
                    .define("maintenanceMode", false);
            builder.pop();

            // Closes the general table pushed at the start of the constructor, balancing the first
            // push.
            builder.pop();
        }
    }

    /**
     * Registers COMMON_SPEC as a common-type config named safe_login-common.toml; Forge then loads
     * the file and fills the handles, after which the getters below can be read.
     */
    public static void register() {
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON,
                COMMON_SPEC,
                "safe_login-common.toml");
    }

    // ===== 静态访问方法 =====
    public static int getLoginTimeoutSeconds() { return COMMON.loginTimeoutSeconds.get(); }
    /**
     * Each getter calls get() on its handle on every call instead of caching, so callers see
     * whatever Forge last loaded; calling one before the file is loaded fails inside Forge.
     */
    public static double getMaxMoveRadius() { return COMMON.maxMoveRadius.get(); }
    public static boolean allowVerticalMovement() { return COMMON.allowVerticalMovement.get(); }
    public static boolean blockDamage() { return COMMON.blockDamage.get(); }
    public static boolean blockMonsterTarget() { return COMMON.blockMonsterTarget.get(); }
    public static boolean isDebugMode() { return COMMON.debugMode.get(); }
    public static boolean isIpVerifyEnabled() { return COMMON.enableIpVerify.get(); }
    public static int getVerifyCodeTimeout() { return COMMON.verifyCodeTimeout.get(); }
    public static boolean isResetLoginAfterDeath() { return COMMON.resetLoginAfterDeath.get(); }
    public static boolean isKeepLoginAfterDeath() { return COMMON.keepLoginAfterDeath.get(); }
    /**
     * The wildcard type lets callers read the entries as Strings but not add to the list.
     */
    public static List<? extends String> getWhitelistCommands() { return COMMON.whitelistCommands.get(); }
    public static boolean isChatAllowedBeforeLogin() { return COMMON.allowChatBeforeLogin.get(); }
    public static boolean isAllowUnknownPayloadBeforeLogin() { return COMMON.allowUnknownPayloadBeforeLogin.get(); }
    public static boolean isStrictPacketMode() { return COMMON.strictPacketMode.get(); }
    public static List<? extends String> getPayloadWhitelist() { return COMMON.payloadWhitelist.get(); }
    public static List<? extends String> getBlockedPayloadNamespaces() { return COMMON.blockedPayloadNamespaces.get(); }
    public static int getPasswordMaxFails() { return COMMON.passwordMaxFails.get(); }
    public static int getPasswordLockSeconds() { return COMMON.passwordLockSeconds.get(); }
    public static int getVerifyFailWindowMinutes() { return COMMON.verifyFailWindowMinutes.get(); }
    public static int getVerifyLockMinutes() { return COMMON.verifyLockMinutes.get(); }
    public static boolean isAllowGenerateAESKey() { return COMMON.allowGenerateAESKey.get(); }
    public static int getForgetCooldown() { return COMMON.forgetCooldown.get(); }
}
